/*
 * Dispatches chat requests to a communicator object kept in the HTTP session, selected by the
 * "action" request parameter. GET and POST take the same path: doPost reads the action, looks up
 * or creates the session's communicator, calls the matching handler and writes its string result
 * as UTF-8 XML. The accept-transfer action is the one exception and writes straight to the
 * response. An action that is missing, unknown, or whose handler returns null is answered with an
 * error element.
 */
package chat.web.client;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlParser extends HttpServlet {

	/**
	 * Session attribute key for the communicator; one communicator lives in each HTTP session and
	 * is reused by later requests in that session.
	 */
	public static final String BEAN_SESSION_NAME = "beanChat";

	/**
	 * Its value is compared with the ACTION_ constants using equals, so matching is exact and
	 * case-sensitive.
	 */
	public static final String PARAM_ACTION = "action";

	// REGISTER/UNREGISTER PARAM
	public static final String ACTION_REGISTER = "register";

	public static final String ACTION_UNREGISTER = "unregister";

	public static final String ACTION_BROADCAST = "broadcast";

	// CONVERSATION PARAM
	public static final String ACTION_SEND_MESSAGE = "sendMessage";

	public static final String ACTION_START_CONVERSATION = "startConversation";

	public static final String ACTION_SEND_CONVERSATION_REQUEST = "sendConversationRequest";

	public static final String ACTION_ACCEPT_CONVERSATION_REQUEST = "acceptConversationRequest";

	public static final String ACTION_CANCEL_CONVERSATION_REQUEST = "cancelConversationRequest";

	public static final String ACTION_JOIN_TO_CONVERSATION = "joinToConversation";

	public static final String ACTION_TRANSFER_CONVERSATION = "transferConversation";

	// CONVERSATION QUIT
	public static final String ACTION_QUIT_CONVERSATION = "quitConversation";

	// FILE TRANSFER PARAM
	public static final String ACTION_NEW_TRANSFER = "newTransfer";

	public static final String ACTION_START_TRANSFER = "startTransfer";

	/**
	 * Handled in doPost rather than doProcess, because its handler writes the response body
	 * itself.
	 */
	public static final String ACTION_ACEPT_TRANSFER = "aceptTransfer";

	public static final String ACTION_CANCEL_TRANSFER = "cancelTransfer";

	// COMON PARAM
	public static final String ACTION_CALLBACK = "callback";

	private static final long serialVersionUID = 4206262558051123007L;

	/**
	 * Obtiene el bean original, creándolo en la sesión si no existe
	 */
	private static BeanComunicator getBeanComunicator(HttpServletRequest req) {
		Object aBean = req.getSession().getAttribute(BEAN_SESSION_NAME);
		// The instanceof test also replaces an attribute of any other type, so the cast below
		// cannot fail.
		if (aBean == null || !(aBean instanceof BeanComunicator)) {
			// Built with the fixed arguments shown and stored at once, so every later call in this
			// session gets this same instance.
			aBean = new BeanComunicator("localhost", 4444, 4445);
			req.getSession().setAttribute(BEAN_SESSION_NAME, aBean);
		}
		return (BeanComunicator) aBean;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// GET runs the same action dispatch as POST.
		doPost(req, resp);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// Null when the parameter is absent; that case matches no constant and ends in the error
		// element.
		String action = req.getParameter(PARAM_ACTION);
		// The file is written into the response itself.
		if (ACTION_ACEPT_TRANSFER.equals(action)) {
			getBeanComunicator(req).aceptTransfer(req, res);
			return;
		}

		String actionResult = doProcess(req, action);

		// The content type and charset are set before getWriter is first called, so the writer
		// encodes the result as UTF-8.
		res.setContentType("text/xml; charset=utf-8");
		res.getWriter().println(actionResult);

	}

	/**
	 * Realiza el procesamiento de la acción
	 */
	public static String doProcess(HttpServletRequest req, String action) {
		BeanComunicator comunicator = getBeanComunicator(req);
		String actionResult = null;
		// REGISTER USER
		if (ACTION_REGISTER.equals(action)) {
			actionResult = comunicator.connect(req);
		}
		// UNREGISTER USER
		if (ACTION_UNREGISTER.equals(action)) {
			actionResult = comunicator.disconnect(req);
		}
		// SEND MESSAGE
		if (ACTION_SEND_MESSAGE.equals(action)) {
			actionResult = comunicator.sendMessage(req);
		}
		// START CONVERSATION
		if (ACTION_START_CONVERSATION.equals(action)) {
			actionResult = comunicator.startConversation(req);
		}
		// SEND CONVERSATION REQUEST
		if (ACTION_SEND_CONVERSATION_REQUEST.equals(action)) {
			actionResult = comunicator.sendConversationRequest(req);
		}
		// ACCEPT CONVERSATION REQUEST
		if (ACTION_ACCEPT_CONVERSATION_REQUEST.equals(action)) {
			actionResult = comunicator.acceptConversationRequest(req);
		}

		// CANCEL CONVERSATION REQUEST
		if (ACTION_CANCEL_CONVERSATION_REQUEST.equals(action)) {
			actionResult = String.valueOf(comunicator.cancelConversationRequest(req));
		}
		// JOIN TO CONVERSATION
		if (ACTION_JOIN_TO_CONVERSATION.equals(action)) {
			actionResult = String.valueOf(comunicator.joinToConversation(req));
		}
		// TRANSFER CONVERSATION
		if (ACTION_TRANSFER_CONVERSATION.equals(action)) {
			actionResult = String.valueOf(comunicator.transferConversation(req));
		}
		// BROADCAST
		if (ACTION_BROADCAST.equals(action)) {
			actionResult = String.valueOf(comunicator.broadcast(req));
		}
		// FILE TRANSFER
		if (ACTION_NEW_TRANSFER.equals(action)) {
			actionResult = comunicator.newTransfer(req);
		}
		if (ACTION_START_TRANSFER.equals(action)) {
			actionResult = comunicator.startTransfer(req);
		}
		if (ACTION_CANCEL_TRANSFER.equals(action)) {
			actionResult = comunicator.cancelTransfer(req);
		}

		// QUIT CONVERSATION
		if (ACTION_QUIT_CONVERSATION.equals(action)) {
			actionResult = comunicator.quitConversation(req);
		}

		if (ACTION_CALLBACK.equals(action)) {
			actionResult = comunicator.updateStatus(req, null);
		}
		// Reached when no action matched or the chosen handler returned null; for example,
		// action=foo yields "<error>Not valid action</error>".
		if (actionResult == null) {
			actionResult = "<error>Not valid action</error>";
		}

		return actionResult;
	}
}
