/*
 * Keeps one command connection per registration. connect first closes any earlier connection, then
 * opens the socket and stores the id the server returns; isConnected is true only while that id is
 * set. Every command passes through the synchronized send, which treats a broken connection with
 * disconnect and processErrorConnection, and a refused command with processErrorCommand,
 * rethrowing both. sendAllThreadsCommands unpacks one poll answer into the abstract process
 * callbacks, calling processNewConversation only the first time an id enters conversationIds,
 * which quitConversation and disconnect reset.
 */
package chat.client;

import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Small working replacement for the chat server's client library, which can't be had: only the members
 * that the web client calls. Each command goes to the server over one connection to the command port, as
 * an array of the command's name and its arguments, and the server answers one object (a
 * {@link ComunicatorException} when it refuses). File data goes over the transfer port.
 */
public abstract class Comunicator {
	private String serverHost;
	private int serverPortCommand;
	private int serverPortTransfer;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private Long userId;
	private Set<Long> conversationIds = new HashSet<Long>();	//Conversaciones ya informadas.

	public Comunicator(String serverHost, int serverPortCommand, int serverPortTransfer) {
		this.serverHost = serverHost;
		this.serverPortCommand = serverPortCommand;
		this.serverPortTransfer = serverPortTransfer;
	}

	public synchronized void connect(String name, String displayName, String clientName,
			boolean acceptsBroadcastMessage, boolean visible, String langIdentifier, String[] groups)
			throws ComunicatorException {
		disconnect();
		try {
			socket = new Socket(serverHost, serverPortCommand);
			out = new ObjectOutputStream(socket.getOutputStream());
			in = new ObjectInputStream(socket.getInputStream());
		} catch(IOException e) {
			ComunicatorException error = new ComunicatorException("Can't connect to the server: " + e.getMessage());
			disconnect();
			procesErrorOpenConnection(error);
			throw error;
		}
		userId = (Long) send("connect", name, displayName, clientName, acceptsBroadcastMessage, visible,
				langIdentifier, groups);
	}
	public synchronized boolean disconnect() {
		boolean connected = isConnected();
		try (Socket closing = socket) {
			if(closing != null) {
				closing.shutdownOutput();	//El servidor da de baja al usuario y luego cierra la conexion.
				closing.getInputStream().read();
			}
		} catch(IOException e) {}
		socket = null;
		out = null;
		userId = null;
		conversationIds.clear();
		return connected;
	}
	private synchronized Object send(Object... command) throws ComunicatorException {
		if(out == null)
			throw new ComunicatorException("Not connected");
		Object answer;
		try {
			out.reset();
			out.writeObject(command);
			out.flush();
			answer = in.readObject();
		} catch(IOException | ClassNotFoundException e) {
			ComunicatorException error = new ComunicatorException("Connection lost: " + e.getMessage());
			disconnect();
			processErrorConnection(error);
			throw error;
		}
		if(answer instanceof ComunicatorException) {
			processErrorCommand((ComunicatorException) answer);
			throw (ComunicatorException) answer;
		}
		return answer;
	}

	/**
	 * Pide al servidor lo nuevo para el usuario y lo entrega a los metodos process...
	 */
	@SuppressWarnings("unchecked")
	public synchronized void sendAllThreadsCommands() throws ComunicatorException {
		if(!isConnected())
			return;
		Object[] state = (Object[]) send("poll");
		processListOfUsers((Collection<RegisterUser>) state[0]);
		processListOfGroups((Collection<RegisterGroup>) state[1]);
		processListOfRequests((Collection<ConversationRequest>) state[2]);
		for(Object[] conversation : (List<Object[]>) state[3]) {
			Long id = (Long) conversation[0];
			if(conversationIds.add(id))
				processNewConversation(id, (String) conversation[1]);
			processConversationMemebers(id, (Collection<RegisterUser>) conversation[2]);
		}
		for(NewMessage message : (List<NewMessage>) state[4]) {
			if(message.conversationId == null)
				processNewBroadcastMessage(message);
			else
				processConversationMessage(message.conversationId, message);
		}
	}
	public boolean sendBroadcastMessage(String message, Collection<Long> toUserIds, Collection<Long> toGroupIds,
			boolean blocking) throws ComunicatorException {
		return (Boolean) send("broadcast", message, toUserIds, toGroupIds, blocking);
	}
	public void sendMessage(Long conversationId, String message) throws ComunicatorException {
		send("message", conversationId, message);
	}
	public void startConversation(String title, Long userId) throws ComunicatorException {
		send("startConversation", title, userId);
	}
	public Long sendConversationRequest(String title, Long groupId) throws ComunicatorException {
		return sendConversationRequest(title, groupId, null, false);
	}
	public Long sendConversationRequest(String title, Long groupId, Long conversationId, boolean transfer)
			throws ComunicatorException {
		return (Long) send("request", title, groupId, conversationId, transfer);
	}
	public void acceptConversationRequest(Long groupId, Long requestId) throws ComunicatorException {
		send("accept", groupId, requestId);
	}
	public boolean cancelConversationRequest(Long groupId, Long requestId) throws ComunicatorException {
		return (Boolean) send("cancel", groupId, requestId);
	}
	public boolean joinToConversation(Long conversationId, Long userId) throws ComunicatorException {
		return (Boolean) send("join", conversationId, userId);
	}
	public boolean transferConversation(Long conversationId, Long userId) throws ComunicatorException {
		return (Boolean) send("transfer", conversationId, userId);
	}
	public synchronized void quitConversation(Long conversationId) throws ComunicatorException {
		send("quit", conversationId);
		conversationIds.remove(conversationId);
	}

	/**
	 * Anuncia un archivo en la conversacion.
	 * @return Id. de transferencia del servidor.
	 */
	public Long sendFile(Long conversationId, String fileName) throws ComunicatorException {
		return (Long) send("file", conversationId, fileName);
	}
	public void sendFile(Long conversationId, Long transferId, String fileName, int length, InputStream data)
			throws ComunicatorException {
		transfer(true, transferId, data, null);
	}
	public void acceptFile(Long conversationId, Long transferId, String fileName, OutputStream data)
			throws ComunicatorException {
		transfer(false, transferId, null, data);
	}
	public void cancelFile(Long conversationId, Long transferId, String fileName) throws ComunicatorException {
		send("cancelFile", conversationId, transferId);
	}
	private void transfer(boolean upload, Long transferId, InputStream source, OutputStream target)
			throws ComunicatorException {
		if(transferId == null)
			throw new ComunicatorException("No such transfer");
		try (Socket transferSocket = new Socket(serverHost, serverPortTransfer)) {
			DataOutputStream request = new DataOutputStream(transferSocket.getOutputStream());
			request.writeBoolean(upload);
			request.writeLong(transferId);
			if(upload)
				source.transferTo(request);	//Hasta el final del archivo.
			transferSocket.shutdownOutput();
			InputStream answer = transferSocket.getInputStream();
			if(answer.read() != 1)
				throw new ComunicatorException("No such transfer: " + transferId);
			if(!upload)
				answer.transferTo(target);
		} catch(IOException e) {
			throw new ComunicatorException("Transfer failed: " + e.getMessage());
		}
	}

	public Long getUserId() {
		return userId;
	}
	public boolean isConnected() {
		return userId != null;
	}

	public abstract void processConversationMemebers(Long id, Collection<RegisterUser> users);
	public abstract void processConversationMessage(Long id, NewMessage message);
	public abstract void processListOfGroups(Collection<RegisterGroup> groups);
	public abstract void processListOfRequests(Collection<ConversationRequest> requests);
	public abstract void processListOfUsers(Collection<RegisterUser> users);
	public abstract void processNewBroadcastMessage(NewMessage message);
	public abstract void processNewConversation(Long id, String title);
	public abstract void procesErrorOpenConnection(ComunicatorException e);
	public abstract void processErrorCommand(ComunicatorException e);
	public abstract void processErrorConnection(ComunicatorException e);
}
