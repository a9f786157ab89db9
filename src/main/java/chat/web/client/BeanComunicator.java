/*
 * Connects a chat client to a web page: request handlers read servlet parameters, call the
 * inherited client operations, and mostly answer with a small XML status document. The process
 * methods keep in-memory tables of users, groups, conversation requests, conversations and
 * broadcast messages up to date. getXml turns those tables into one <client> XML snapshot and
 * empties the message queues it has written out, so each message reaches the page once. The
 * transfers map links the page's own transfer ids to server transfer ids for sending, cancelling
 * and reporting files. Removing the instance from its HTTP session disconnects it and resets the
 * tables.
 */
package chat.web.client;

import biz.statum.sdk.util.StringUtil;

import chat.client.Comunicator;
import chat.client.ComunicatorException;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;
import chat.web.client.vo.ConversationVo;
import chat.web.client.vo.GroupVo;
import chat.web.client.vo.MessageVo;
import chat.web.client.vo.RequestVo;
import chat.web.client.vo.UserVo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import au.com.flyingkite.mobiledetect.UAgentInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Clase que sirve de interfaz con para el Servidor de Chat y una pagina WEB.
 */
public class BeanComunicator extends Comunicator implements HttpSessionBindingListener {
//Constants---------------------------------------------------------------------------------------
	public static String VERSION = "0.9.9.20190425";
//Attributes--------------------------------------------------------------------------------------
	private String clientName = "WebGeneric";
	/**
	 * When true, every XML string built by this instance starts with the XML declaration; the
	 * static noConnectionXml takes its own flag instead.
	 */
	private boolean includeXmlHeader = true;
	
//Tablas de BEANs.
	private HashMap<Long, UserVo> users;
	/**
	 * Groups keyed by group id, kept in step with the server list by processListOfGroups.
	 */
	private HashMap<Long, GroupVo> groups;
	private HashMap<Long, ConversationVo> conversations;
	private HashMap<Long, RequestVo> requests;
	/**
	 * Broadcast messages waiting to be written out; getXml empties this list after each snapshot.
	 */
	private Collection<MessageVo> broadcastMessages;
	/**
	 * Maps the transfer id string chosen by the page to the server transfer id returned by
	 * sendFile; decodeExtraId reads it in reverse.
	 */
	private HashMap<String, Long> transfers;
	/**
	 * Created on the first addAttribute; init does not touch it, so stored attributes survive a
	 * disconnect.
	 */
	private HashMap<String, Object> clientAttributes;
	
	/**
	 * Only set through setSessionId; both disconnect methods set it back to null.
	 */
	private String sessionId;
//Constructors------------------------------------------------------------------------------------
	/**
	 * Constructor de la clase {@link BeanComunicator}.
	 * @param serverHost Direccion del Servidor.
	 * @param serverPortCommand Puerto de Comunicacion para Comandos.
	 * @param serverPortTransfer Puerto para Transferencia de Archivos
	 */
	public BeanComunicator(String serverHost,
			int serverPortCommand, int serverPortTransfer) {
		super(serverHost, serverPortCommand, serverPortTransfer);
		// The tables are created here rather than at the field declarations, so each constructor
		// must call init.
		init();
	}
	public BeanComunicator(String serverHost,
			int serverPortCommand, int serverPortTransfer,
			String clientName) {
		super(serverHost, serverPortCommand, serverPortTransfer);
		// Overrides the default "WebGeneric", which connect and connectUser fall back on when no
		// client name is given.
		this.clientName = clientName;
		init();
	}
	public BeanComunicator(String serverHost,
			int serverPortCommand, int serverPortTransfer,
			String clientName, boolean includeXmlHeader) {
		super(serverHost, serverPortCommand, serverPortTransfer);
		this.clientName = clientName;
		this.includeXmlHeader = includeXmlHeader;
		init();
	}
	/**
	 * Replaces every table with a new empty one, which drops all cached users, groups, messages
	 * and transfers; clientAttributes and sessionId are left as they are.
	 */
	public void init() {
		users = new HashMap<Long, UserVo>();
		groups = new HashMap<Long, GroupVo>();
		conversations = new HashMap<Long, ConversationVo>();
		requests = new HashMap<Long, RequestVo>();
		broadcastMessages = new ArrayList<MessageVo>();
		transfers = new HashMap<String, Long>();
	}
//Methods-----------------------------------------------------------------------------------------
	private String getDefaultXml(boolean recall) {
		StringBuilder buffer = new StringBuilder();
		if(includeXmlHeader)
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

		buffer.append("<client>");

		buffer.append("<status id='" + getUserId() + "' connected='" + isConnected() + "' recall='" + recall + "' />");
		
		buffer.append("</client>");
		return buffer.toString();
	}
	/**
	 * String.valueOf turns null into the text "null" instead of throwing. All five special
	 * characters are escaped because attributes here use both quote styles, e.g. "a<'b'" becomes
	 * "a&lt;&apos;b&apos;".
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (int idx = 0; idx < text.length(); idx++) {
			char c = text.charAt(idx);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	/**
	 * For the six file-transfer message types, searches transfers for an entry whose server id
	 * equals extraId and returns the page's key. Example: with {"f1" -> 42} and extraId 42 it
	 * returns "f1". A null type, any other type, or no match returns extraId unchanged.
	 */
	private Object decodeExtraId(Integer type, Object extraId) {
		if(type != null) {//TODO ver que valor usar para el parseo segun el tipo de mensaje.
			switch (type) {
				//Mensajes de transferencia: el extraId es el id. de transferencia del servidor.
				case MessageVo.TYPE_NEW_FILE_TRANFER:
				case MessageVo.TYPE_ACCEPT_FILE_TRANFER:
				case MessageVo.TYPE_CANCEL_FILE_TRANFER:
				case MessageVo.TYPE_COMPLET_FILE_TRANFER:
				case MessageVo.TYPE_SENDING_FILE_TRANFER:
				case MessageVo.TYPE_ERROR_FILE_TRANFER:
					Iterator<Map.Entry<String, Long>> iteratorEntry = transfers.entrySet().iterator();
					while (iteratorEntry.hasNext()) {
						Map.Entry<String, Long> entry = iteratorEntry.next();
						if(entry.getValue().equals(extraId))
							return entry.getKey();
					}
					break;
			}
		}
		return extraId;
	}

	
	/**
	 * Builds the full snapshot. Besides reading the tables, it empties broadcastMessages and each
	 * conversation's message list and replaces null message texts with "", so a second call in a
	 * row lists no messages. usrLenght caps the number of users; null, zero or a negative value
	 * lists them all.
	 */
	protected String getXml(String usrFilter, Integer usrLenght) {
		Collection<UserVo> users = Collections.unmodifiableCollection(this.users.values());				//Obtengo usuarios.
		Collection<GroupVo> groups = Collections.unmodifiableCollection(this.groups.values());			//Obtengo los grupos.
		Collection<MessageVo> messages = Collections.unmodifiableCollection(this.broadcastMessages);	//Obtengo los mensajes de difusion.
		Collection<ConversationVo> conversations = Collections.unmodifiableCollection(this.conversations.values());	//Obtengo las conversaciones.
		Collection<RequestVo> requests = Collections.unmodifiableCollection(this.requests.values());	//Obtengo los requerimientos.
		
		StringBuilder buffer = new StringBuilder();
		if(includeXmlHeader)
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<client>");
		
		buffer.append("<status id='" + getUserId() + "' connected='" + isConnected() + "' recall=\"true\" />");
		
		buffer.append("<users>");
		int i = 0;
		// An empty filter turns into null, which switches filtering off; otherwise the match
		// ignores case.
		usrFilter = StringUtil.isEmpty(usrFilter)? null : usrFilter.toLowerCase();
		for(UserVo usrVo : users) {
			// The connected user's own entry is left out of the list.
			if(usrVo.id.equals(getUserId())) continue; //No agrego mi usuario para otro lado.
			// A user is skipped only when name and display are both non-null and neither contains
			// the filter. Example: filter "an" keeps name "Ana" with display "Bob", and keeps any
			// user whose name or display is null.
			if(usrFilter != null && !"".equals(usrFilter))
				if((usrVo.name != null && !usrVo.name.toLowerCase().contains(usrFilter))
					&& (usrVo.display != null && !usrVo.display.toLowerCase().contains(usrFilter))) continue;
			
			buffer.append("<user id='" + usrVo.id +
					"' name='" + escapeXml(usrVo.name) +
					"' display='" + escapeXml(usrVo.display) +
					"' client='" + escapeXml(usrVo.client) +
					"' status='" + escapeXml(usrVo.statusCode) +
					"' message='" + escapeXml(usrVo.statusMessage) +
					"'/>");
			// The count goes up only for users actually written, so with usrLenght 2 the loop
			// stops after the second written user.
			i++;
			if(usrLenght != null && i == usrLenght) break;
		}
		buffer.append("</users>");
		
		buffer.append("<groups>");
		for(GroupVo groupVo : groups)
			buffer.append("<group id='" + groupVo.id + "' name='" + escapeXml(groupVo.name) + "' members='" + groupVo.amountMembers + "'/>");
		buffer.append("</groups>");
		
		buffer.append("<broadcasts>");
		for(MessageVo msgVo : messages)
			buffer.append("<message from='" + escapeXml(msgVo.userVo.name) +
					"' fromMe='" + (getUserId().equals(msgVo.userVo.id)) +
					"' block='" + msgVo.block +
					"'>" +
					escapeXml(msgVo.message) +
					"</message>");
		buffer.append("</broadcasts>");
		// Cleared right after writing, so these broadcasts are not sent again on the next poll.
		broadcastMessages.clear(); //Limpio los mensajes ya procesados.
		
		buffer.append("<requests>");
		for(RequestVo requestVo : requests) {
			buffer.append("<request id=\"" + requestVo.id +
					"\" user=\"" + escapeXml(requestVo.user.name) +
					"\" groupId=\"" + requestVo.group.id +
					"\" group=\"" + escapeXml(requestVo.group.name) +
					"\">" +
					escapeXml(requestVo.title) +
					"</request>");
		}
		buffer.append("</requests>");
		
		buffer.append("<conversations>");
		// Each conversation writes its members and any messages queued since the last snapshot.
		for(ConversationVo conversationVo : conversations) {
			buffer.append("<conversation id='" + conversationVo.id + "' title='" + escapeXml(conversationVo.title) + "'>");
			
			Collection<UserVo> members = Collections.unmodifiableCollection(conversationVo.members);
			buffer.append("<members>");
			for(UserVo usrVo : members) {
				buffer.append("<user id='" + usrVo.id +
						"' name='" + escapeXml(usrVo.name) +
						"' display='" + escapeXml(usrVo.display) +
						"' client='" + escapeXml(usrVo.client) +
						"' status='" + escapeXml(usrVo.statusCode) +
						"' message='" + escapeXml(usrVo.statusMessage) +
						"'/>");	
			}
			buffer.append("</members>");
			
			Collection<MessageVo> conMessages = Collections.unmodifiableCollection(conversationVo.messages);
			buffer.append("<messages>");
			for(MessageVo msgVo : conMessages) {
				// Transfer messages carry the page's own transfer id when one is known, so the
				// page can match them to its upload or download.
				Object extraId = decodeExtraId(msgVo.type, msgVo.extraId);
				if(msgVo.message == null) msgVo.message = "";
				// A message with no sender is written as coming from 'n/a' and never marked
				// fromMe.
				if(msgVo.userVo == null)
					buffer.append("<message from='n/a" +
						"' fromMe='false" +
						"' type='" + msgVo.type +
						"' extraId='" + escapeXml(extraId) +
						"'>" +
						escapeXml(msgVo.message) +
						"</message>");
				else
					buffer.append("<message from='" + escapeXml(msgVo.userVo.name) +
							"' fromMe='" + (getUserId() != null && getUserId().equals(msgVo.userVo.id)) +
							"' type='" + msgVo.type +
							"' extraId='" + escapeXml(extraId) +
							"'>" +
							escapeXml(msgVo.message) +
							"</message>");
			}
			buffer.append("</messages>");
			// Emptied after writing, like the broadcast list; members are kept.
			conversationVo.messages.clear();
			
			buffer.append("</conversation>");
		}
		buffer.append("</conversations>");
		
		buffer.append("</client>");
		return buffer.toString();
	}
	/**
	 * Any exception from the client disconnect is swallowed, and false is returned in that case.
	 * The finally block always clears the session id and the tables, whatever the outcome.
	 */
	@Override
	public boolean disconnect() {
		boolean result = false;
		try {
			result = super.disconnect();
		} catch(Exception e) {}
		finally {
			sessionId = null;
			init();
		}
		return result;
	}

	public void valueBound(HttpSessionBindingEvent event) {}
	/**
	 * Runs when the session drops this attribute or expires, so the server connection closes
	 * together with the HTTP session.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		disconnect();
	}

	public static String noConnectionXml() {
		return noConnectionXml(true);
	}
	/**
	 * Static, so it can answer before any BeanComunicator exists; the status always has an empty
	 * id, connected false and recall false.
	 */
	public static String noConnectionXml(boolean includeXmlHeader) {
		StringBuilder buffer = new StringBuilder();
		if(includeXmlHeader)
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<client>");
		buffer.append("<status id='' connected='false' recall=\"false\"/>");
		buffer.append("</client>");
		return buffer.toString();
	}
	
	/**
	 * Does the same reset as disconnect() and answers with a status whose recall is false; req is
	 * not read.
	 */
	public String disconnect(HttpServletRequest req) {
		try {
			super.disconnect();
		} catch(Exception e) {}
		finally {
			sessionId = null;
			init();
		}
		return getDefaultXml(false);
	}
	
	/**
	 * displayName falls back to name, and clientName to this instance's name; broadcasts are
	 * accepted only when the parameter is exactly "true".
	 */
	public String connect(HttpServletRequest req) {
		String name = req.getParameter("name");
		String displayName = StringUtil.get(req.getParameter("displayName"),name);
		boolean acceptsBroadcastMessage = "true".equals(req.getParameter("broadcasts"));
		String[] groups = req.getParameterValues("group");
		String clientName = StringUtil.get(req.getParameter("clientName"),this.clientName);
		return connectUser(name, displayName, clientName, acceptsBroadcastMessage, groups);
	}
	
	/**
	 * This overload and the next ones fill in defaults step by step: this.clientName, then visible
	 * true, then a null language.
	 */
	public String connectUser(String name, String displayName, boolean acceptsBroadcastMessage,
			String[] groups) {
		return connectUser(name, displayName, this.clientName, acceptsBroadcastMessage, groups);
	}
	public String connectUser(String name, String displaName, String clientName, boolean acceptsBroadcastMessage,
			String[] groups) {
		return connectUser(name, displaName, clientName, acceptsBroadcastMessage, true, groups);
	}
	public String connectUser(String name, String displaName, String clientName, boolean acceptsBroadcastMessage,
			boolean visible, String[] groups) {
		return connectUser(name, displaName, clientName, acceptsBroadcastMessage, visible, null, groups);
	}
	/**
	 * A login is attempted only when name, display name and client name are all non-empty, and
	 * connect failures are swallowed. The answer shows isConnected() as both connected and recall,
	 * so a failed or skipped login reports false for both.
	 */
	public String connectUser(String name, String displaName, String clientName, boolean acceptsBroadcastMessage,
			boolean visible, String langIdentifier, String[] groups) {
		boolean canDoLogin = true;
		canDoLogin &= name != null && name.length() > 0;
		canDoLogin &= displaName != null && displaName.length() > 0;
		canDoLogin &= clientName != null && clientName.length() > 0;

		try {
			if(canDoLogin) {
				connect(name, displaName, clientName, acceptsBroadcastMessage, visible, langIdentifier, groups);
			}
		} catch(Exception e) {}
		
		StringBuilder buffer = new StringBuilder();
		if(includeXmlHeader)
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<client>");
		buffer.append("<status id='" + getUserId() + "' connected='" + isConnected() + "' recall=\"" + isConnected() + "\"/>");
		buffer.append("</client>");
		
		return buffer.toString();
	}
	
	/**
	 * The blocking flag comes from the parameter "blocing" as spelled. User and group ids are
	 * parsed outside the try, so a non-numeric id throws NumberFormatException to the caller,
	 * while a failed send returns false.
	 */
	public boolean broadcast(HttpServletRequest req) {
		String message = req.getParameter("message");								//mensaje.
		boolean blocking = "true".equals(req.getParameter("blocing"));				//Bloqueado.
		String[] users = req.getParameterValues("user");							//Usuario destino de broadcast. Si es null no aplica.
		String[] groups = req.getParameterValues("group");							//Grupos de broadcast. Si es null no aplica.
		Collection<Long> toUserIds = new ArrayList<Long>();
		Collection<Long> toGroupIds = new ArrayList<Long>();
		if(users != null) for(String user : users) toUserIds.add(Long.valueOf(user));
		if(groups != null) for(String group : groups) toGroupIds.add(Long.valueOf(group));
		try {
			return sendBroadcastMessage(message, toUserIds, toGroupIds, blocking);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Parsing happens inside the try, so a missing or non-numeric conversationId silently sends
	 * nothing; the answer is the same status either way.
	 */
	public String sendMessage(HttpServletRequest req) {
		String message = req.getParameter("message");				//Mensaje.
		Long conversationId = null;									//Id. de conversacion donde mandar mensaje.
		try {
			conversationId = Long.valueOf(req.getParameter("conversationId"));
			if(conversationId != null)
				sendMessage(conversationId, message);
		} catch(Exception e) {}
		return getDefaultXml(false);
	}
	
	public String startConversation(HttpServletRequest req) {
		String title = req.getParameter("title");						//Titulo de la conversacion.
		// Parsed outside the try, so a missing or bad userId throws to the caller, while a failed
		// start is swallowed.
		Long userId = Long.valueOf(req.getParameter("userId"));			//Id. de usuario con el cual se pide la conversacion.
		try {
			startConversation(title, userId);
		} catch(Exception e) {}
		return getDefaultXml(false);
	}
	
	/**
	 * This overload and the next two read whichever of title and groupId is not passed from the
	 * request parameters.
	 */
	public String sendConversationRequest(HttpServletRequest req) {
		String title = req.getParameter("title");				//Titulo de la conversacion.
		Long groupId = Long.valueOf(req.getParameter("groupId"));//Id. del grupo con el cual se pide la conversacion.
		return sendConversationRequest(req,title,groupId);
	}
	public String sendConversationRequest(HttpServletRequest req, String title) {
		Long groupId = Long.valueOf(req.getParameter("groupId"));//Id. del grupo con el cual se pide la conversacion.
		return sendConversationRequest(req,title,groupId);
	}
	public String sendConversationRequest(HttpServletRequest req, Long groupId) {
		String title = req.getParameter("title");				//Titulo de la conversacion.
		return sendConversationRequest(req,title,groupId);
	}
	public Long getConversationRequestId(HttpServletRequest req, Long groupId) {
		String title = req.getParameter("title");				//Titulo de la conversacion.
		return getConversationRequestId(req,title,groupId);
	}
	public String sendConversationRequest(HttpServletRequest req, String title, Long groupId) {
		getConversationRequestId(req, title, groupId);
		return getDefaultXml(false);
	}
	/**
	 * With a non-empty conversationId parameter, the request moves an existing conversation and
	 * its transfer flag is read; otherwise a plain request is sent. Returns null when the send
	 * throws; a bad conversationId or groupId throws NumberFormatException.
	 */
	public Long getConversationRequestId(HttpServletRequest req, String title, Long groupId) {
		Long conversationId = null;								//Id. de la conversacion si se quiere cambiar el pedido
																//de conversacion si el cliente estaba en una.
		boolean transfer = false;									//Transfiere la conversacion a nuevo destino si
																//el cliente estaba en una.
		if (req.getParameter("conversationId") != null && req.getParameter("conversationId").length() > 0) {
			conversationId = Long.valueOf(req.getParameter("conversationId"));
			transfer = "true".equals(req.getParameter("transfer"));
		}
		Long requestId = null;
		try {
			if(conversationId == null)
				requestId = sendConversationRequest(title, groupId);
			else
				requestId = sendConversationRequest(title, groupId, conversationId, transfer);
		} catch(Exception e) {}
		return requestId;
	}
	
	/**
	 * Both ids are parsed before the try, so bad parameters throw; a failed accept is swallowed.
	 */
	public String acceptConversationRequest(HttpServletRequest req) {
		Long groupId = Long.valueOf(req.getParameter("groupId"));//Id. del grupo que acepto mi pedido.
		Long requestId = Long.valueOf(req.getParameter("requestId"));//Id. del requerimiento.
		try {
			acceptConversationRequest(groupId, requestId);
		} catch(Exception e) {}
		return getDefaultXml(false);
	}
	
	/**
	 * Parse errors reach the caller; client errors become false.
	 */
	public boolean cancelConversationRequest(HttpServletRequest req) {
		Long groupId = Long.valueOf(req.getParameter("groupId"));//Id. del grupo que acepto mi pedido.
		Long requestId = Long.valueOf(req.getParameter("requestId"));//Id. del requerimiento.
		try {
			return cancelConversationRequest(groupId, requestId);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Same split: bad ids throw, a failed join returns false.
	 */
	public boolean joinToConversation(HttpServletRequest req) {
		Long conversationId = Long.valueOf(req.getParameter("conversationId"));	//Id. de la conversacion donde debe ingresar.
		Long userId = Long.valueOf(req.getParameter("userId"));					//Id. del usuario del cual quiero aceptar la invitacion.
		try {
			return joinToConversation(conversationId, userId);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Same split: bad ids throw, a failed transfer returns false.
	 */
	public boolean transferConversation(HttpServletRequest req) {
		Long conversationId = Long.valueOf(req.getParameter("conversationId"));		//Id. de la conversacion.
		Long userId = Long.valueOf(req.getParameter("userId"));						//Id. del usuario el cual se transfiere la conversacion.
		try {
			return transferConversation(conversationId, userId);
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * The local conversation is removed only when quitConversation returns without throwing; parse
	 * and client errors are both swallowed.
	 */
	public String quitConversation(HttpServletRequest req) {
		try {
			Long conversationId = Long.valueOf(req.getParameter("conversationId"));		//Id. de la conversacion. 
			quitConversation(conversationId);
			conversations.remove(conversationId);		//Remuevo la conversacion si la habia.
		} catch(Exception e) {}
		return getDefaultXml(false);
	}
	
	/**
	 * Sends the pending client commands first, then builds the snapshot with countUsrsList as the
	 * user cap. On failure it logs the error; the getStatus result is discarded and the full
	 * snapshot is still returned. A null req means no user filter.
	 */
	public String updateStatus(HttpServletRequest req,Integer countUsrsList) {
		try {
			sendAllThreadsCommands();
		} catch(Exception e) {
			System.out.println("Error while sending update status: " + e.getLocalizedMessage());
			e.printStackTrace();
			getStatus(req);
		}
		String usrFilter = req == null?null:req.getParameter("usrFilter");
		return getXml(usrFilter, countUsrsList);
	}
	public String getStatus(HttpServletRequest req) {
		return getDefaultXml(true);
	}
	/**
	 * Registers the page's transfer id against the server id from sendFile; if sendFile throws,
	 * nothing is stored.
	 */
	public String newTransfer(HttpServletRequest req) {
		String fileName = req.getParameter("fileName");								//Nombre del archivo.
		Long conversationId = Long.valueOf(req.getParameter("conversationId"));		//Id. de la conversacion.
		String htmlTransferId = req.getParameter("transferId");						//Id. de transferencia.
		
		try {
			transfers.put(htmlTransferId, sendFile(conversationId, fileName));
		} catch(Exception e) {}
		return getDefaultXml(false);
	}
	
	/**
	 * transferId may be a numeric server id; anything else is looked up as a page transfer id,
	 * giving null when unknown.
	 */
	public String cancelTransfer(HttpServletRequest req) {
		Long conversationId = Long.valueOf(req.getParameter("conversationId"));		//Id. de la conversacion.
		Long transferId = null;
		try {
			transferId = Long.valueOf(req.getParameter("transferId"));					//Id. de transferencia.
		} catch(NumberFormatException e) {
			transferId = transfers.get(req.getParameter("transferId"));					//Id. de transferencia.
		}
		String fileName = req.getParameter("fileName");								//Nombre del archivo.
		try {
			cancelFile(conversationId, transferId, fileName);
		} catch(Exception e) {}
		return getDefaultXml(false);
	}
	
	/**
	 * Needs a multipart request. Only the first non-form item is sent, under the server id
	 * registered by newTransfer, and "<ok>close window</ok>" is returned after it. Client, I/O and
	 * upload errors come back as an escaped <error> element.
	 */
	public String startTransfer(HttpServletRequest req) {
		//Verifico si viene el archivo.
		boolean isMultipart = ServletFileUpload.isMultipartContent(req);
		if (!isMultipart)
			return "<error>Not valid action</error>";
		
		Long conversationId = Long.valueOf(req.getParameter("conversationId"));		//Id. de la conversacion.
		Long transferId = transfers.get(req.getParameter("transferId"));			//Id. de transferencia.
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		try {
			List<FileItem> items = upload.parseRequest(req);
			Iterator<FileItem> iterator = items.iterator();
			while (iterator.hasNext()) {
				FileItem item = iterator.next();
				if (!item.isFormField()) {
					
					BufferedInputStream bis = new BufferedInputStream(item.getInputStream());
					try {
						sendFile(conversationId, transferId, item.getName(), (int) item.getSize(), bis);
					} catch(ComunicatorException e) {
						return "<error>" + escapeXml(e.getMessage()) + "</error>";
					} finally {
						// The input stream is closed on success and on failure before the answer
						// is returned.
						if(bis != null) bis.close();
					}
					return "<ok>close window</ok>";
				}
			}
			return "<error>Not valid action, no file</error>";
		} catch (IOException e) {
			return "<error>" + escapeXml(e.getMessage()) + "</error>";
		} catch (FileUploadException e) {
			return "<error>" + escapeXml(e.getMessage()) + "</error>";
		}
	}
	
	/**
	 * Streams an accepted file to the browser as an attachment. Android clients get a headers-only
	 * first answer per transfer and session, and only a later request receives the file. If
	 * acceptFile fails, the stack trace is sent as error.txt; an I/O failure only sets the headers
	 * of cant_download.error.
	 */
	public void aceptTransfer(HttpServletRequest req, HttpServletResponse rep) {
		Long conversationId = Long.valueOf(req.getParameter("conversationId"));		//Id. de la conversacion.
		Long transferId = Long.valueOf(req.getParameter("transferId"));				//Id. de transferencia.
		String fileName = req.getParameter("fileName");								//Nombre del archivo.
        String userAgent = req.getHeader("User-Agent");
        String httpAccept = req.getHeader("Accept");
        UAgentInfo detector = new UAgentInfo(userAgent, httpAccept);
        if (detector.detectAndroid()) {
            // The session attribute "fileTransfer"+transferId marks that the empty first answer
            // was already sent for this transfer.
            Object firstCall = req.getSession().getAttribute("fileTransfer"+transferId);
            if(firstCall == null) {
                req.getSession().setAttribute("fileTransfer"+transferId, false);
                rep.setContentType("APPLICATION/OCTET-STREAM");
                rep.setHeader("Content-Disposition", "attachment; filename=" + fileName);
    			try {
                    BufferedOutputStream bos = new BufferedOutputStream(rep.getOutputStream());
                    bos.flush();
                } catch (IOException e) {
                    rep.setContentType("APPLICATION/OCTET-STREAM");
                    rep.setHeader("Content-Disposition", "attachment; filename=cant_download.error");
                }
                return;
            }
        }
		
		try {
			BufferedOutputStream bos = new BufferedOutputStream(rep.getOutputStream());

			int i;
			// Replaces every space so the unquoted Content-Disposition filename stays one token,
			// e.g. "my file.txt" becomes "my_file.txt".
			while((i = fileName.indexOf(" ")) != -1) {
				fileName = fileName.substring(0,i) + "_" + fileName.substring(i+1);
			}
			try {
				// Headers are set before acceptFile starts writing into bos, since they can no
				// longer change once the response is committed.
				rep.setContentType("APPLICATION/OCTET-STREAM");
				rep.setHeader("Content-Disposition", "attachment; filename=" + fileName);
				acceptFile(conversationId, transferId, fileName, bos);
				bos.flush();
			} catch(ComunicatorException e) {
				rep.setContentType("APPLICATION/OCTET-STREAM");
				rep.setHeader("Content-Disposition", "attachment; filename=error.txt");
				PrintWriter writer = new PrintWriter(bos, true);
				e.printStackTrace(writer);
				bos.toString();
			}
		} catch(IOException e) {
			rep.setContentType("APPLICATION/OCTET-STREAM");
			rep.setHeader("Content-Disposition", "attachment; filename=cant_download.error");
		}
	}
	
	/**
	 * Replaces the member list of a known conversation with new UserVo objects; an unknown id is
	 * ignored and a null list leaves no members.
	 */
	public void processConversationMemebers(Long id, Collection<RegisterUser> users) {
		ConversationVo conversationVo = conversations.get(id); //Obtengo la conversacion.
		if(conversationVo == null)
			return; //No hay conversacion para actualizar.
		
		conversationVo.members = new ArrayList<UserVo>();
		if(users != null)
			for(RegisterUser user : users)
				conversationVo.members.add(new UserVo(user));
	}
	
	/**
	 * Queues the message until the next getXml writes it out; messages for an unknown conversation
	 * are dropped.
	 */
	public void processConversationMessage(Long id, NewMessage message) {
		ConversationVo conversationVo = conversations.get(id); //Obtengo la conversacion.
		if(conversationVo == null)
			return; //No hay conversacion para actualizar.
		
		conversationVo.messages.add(new MessageVo(message));
	}
	
	/**
	 * Brings groups in line with the given list: known groups keep their object and only update
	 * amountMembers, new ones are added, and ones not listed are removed. Example: table {1,2} and
	 * list {2,3} ends as {2,3}. A null list throws.
	 */
	public void processListOfGroups(Collection<RegisterGroup> groups) {
		Collection<Long> toRemove = new ArrayList<Long>(this.groups.size());
		toRemove.addAll(this.groups.keySet());
		for(RegisterGroup group : groups) {
			if(this.groups.containsKey(group.id)) {
				this.groups.get(group.id).amountMembers = group.amountUsers;
				toRemove.remove(group.id);
			}
			else {
				this.groups.put(group.id, new GroupVo(group));
			}
		}
		for(Long id : toRemove) {
			this.groups.remove(id);
		}
	}
	/**
	 * Same sync for requests, but known requests are kept unchanged; a null list removes every
	 * request.
	 */
	public void processListOfRequests(Collection<ConversationRequest> requests) {
		Collection<Long> toRemove = new ArrayList<Long>(this.requests.size());
		toRemove.addAll(this.requests.keySet());
		if(requests != null) {
			for(ConversationRequest request : requests) {
				if(this.requests.containsKey(request.id)) {
					toRemove.remove(request.id);
				}
				else {
					this.requests.put(request.id, new RequestVo(request));
				}
			}
		}
		for(Long id : toRemove) {
			this.requests.remove(id);
		}
	}
	/**
	 * Every listed user is stored as a new UserVo, new or not, so changed names and statuses
	 * replace the old ones; unlisted users are removed and a null list throws.
	 */
	public void processListOfUsers(Collection<RegisterUser> users) {
		Collection<Long> toRemove = new ArrayList<Long>(this.users.size());
		toRemove.addAll(this.users.keySet());
		for(RegisterUser user: users) {
			if(this.users.containsKey(user.id)) {
				this.users.put(user.id, new UserVo(user));
				toRemove.remove(user.id);
			}
			else {
				this.users.put(user.id, new UserVo(user));
			}
		}
		for(Long id : toRemove) {
			this.users.remove(id);
		}
	}
	
	/**
	 * Queued until the next getXml, which empties the list.
	 */
	public void processNewBroadcastMessage(NewMessage message) {
		broadcastMessages.add(new MessageVo(message));
	}
	
	/**
	 * Puts a new ConversationVo under id, replacing any entry already stored there.
	 */
	public void processNewConversation(Long id, String title) {
		conversations.put(id, new ConversationVo(id,title));
	}
	public void procesErrorOpenConnection(ComunicatorException e) {
		//TODO ver que val hacer con esto.
	}
	public void processErrorCommand(ComunicatorException e) {
		//TODO ver que val hacer con esto.
	}
	public void processErrorConnection(ComunicatorException e) {
		//TODO ver que val hacer con esto.
	}
	
	//Getter y Setters.-------------------------------------------------------------------------------
	public void addAttribute(String name, Object attribute) {
		// The map is created on the first add; getAttribute and removeAttribute return null until
		// then.
		if(clientAttributes == null) clientAttributes = new HashMap<String, Object>(1);
		clientAttributes.put(name, attribute);
	}
	public Object getAttribute(String name) {
		if(clientAttributes == null) return null;
		return clientAttributes.get(name);
	}
	public Object removeAttribute(String name) {
		if(clientAttributes == null) return null;
		return clientAttributes.remove(name);
	}
	public Collection<UserVo> getUsers() {
		// A read-only view of the table's values, so it shows later changes and rejects changes
		// through the view.
		return Collections.unmodifiableCollection(users.values());
	}
	public Collection<GroupVo> getGroups() {
		return Collections.unmodifiableCollection(groups.values());
	}
	
	public String getSessionId() {
		// Null after a disconnect until setSessionId is called again.
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getClientName() {
		return clientName;
	}
}
