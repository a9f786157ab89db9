/*
 * Serves each accepted connection on its own thread. A command connection gets a fresh User record
 * that register fills in, and when that connection ends the user is unregistered, leaving its
 * conversations and dropping its own requests. State changes run under the server's monitor,
 * through the synchronized execute and unregister or the synchronized block in serveTransfer. One
 * counter gives ids to users, groups, conversations, requests and transfers, so ids never collide
 * and start at 1. post drops each conversation event into every member's mailbox, poll empties the
 * caller's mailbox, and a download waits up to one minute for the matching upload or cancel, which
 * wake it with notifyAll.
 */
package chat.server;

import chat.client.ComunicatorException;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plain stand-in for the chat server, which can't be had: it keeps users, groups, conversations, requests,
 * broadcasts and files in memory and answers the commands of the replacement {@link chat.client.Comunicator}
 * on the command port, and file data on the transfer port.
 */
public class ChatServer {
	private long lastId;
	private Map<Long, User> users = new LinkedHashMap<Long, User>();
	private Map<String, RegisterGroup> groups = new LinkedHashMap<String, RegisterGroup>();
	private Map<Long, Conversation> conversations = new HashMap<Long, Conversation>();
	private Map<Long, ConversationRequest> requests = new LinkedHashMap<Long, ConversationRequest>();
	private Map<Long, Transfer> transfers = new HashMap<Long, Transfer>();
	private ServerSocket commandSocket;
	private ServerSocket transferSocket;

	private static class User {
		RegisterUser info = new RegisterUser();
		boolean broadcasts;
		boolean visible;
		Set<Long> groupIds = new HashSet<Long>();
		List<NewMessage> messages = new ArrayList<NewMessage>();	//Mensajes desde el ultimo pedido.
	}
	private static class Conversation {
		Long id;
		String title;
		Set<Long> members = new LinkedHashSet<Long>();
	}
	private static class Transfer {
		Long id;
		Long conversationId;
		String fileName;
		RegisterUser from;
		byte[] data;
	}

	public static void main(String[] args) throws IOException {
		new ChatServer(4444, 4445);
		System.out.println("Chat server stand-in listening on ports 4444 (commands) and 4445 (files)");
	}

	public ChatServer(int portCommand, int portTransfer) throws IOException {
		commandSocket = new ServerSocket(portCommand);
		transferSocket = new ServerSocket(portTransfer);
		listen(commandSocket, this::serveCommands);
		listen(transferSocket, this::serveTransfer);
	}
	private static void listen(ServerSocket serverSocket, Consumer<Socket> service) {
		new Thread(() -> {
			try {
				while(true) {
					Socket socket = serverSocket.accept();
					new Thread(() -> service.accept(socket)).start();
				}
			} catch(IOException e) {}	//Servidor cerrado.
		}).start();
	}
	public void close() throws IOException {
		commandSocket.close();
		transferSocket.close();
	}

	private void serveCommands(Socket socket) {
		User me = new User();
		try (socket) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				while(true) {
					Object[] command = (Object[]) in.readObject();
					Object answer;
					try {
						answer = execute(me, command);
					} catch(ComunicatorException e) {
						answer = e;
					}
					out.reset();
					out.writeObject(answer);
					out.flush();
				}
			} finally {
				unregister(me);	//Fin de la conexion: baja del usuario antes de cerrarla.
			}
		} catch(IOException | ClassNotFoundException e) {}
	}
	@SuppressWarnings("unchecked")
	private synchronized Object execute(User me, Object[] c) throws ComunicatorException {
		switch((String) c[0]) {
			case "connect":
				return register(me, (String) c[1], (String) c[2], (String) c[3], (Boolean) c[4], (Boolean) c[5], (String[]) c[7]);
			case "poll":
				return poll(me);
			case "message":
				post(conversationOf(me, (Long) c[1]), 0, (String) c[2], null, me.info);
				return null;
			case "broadcast":
				return broadcast(me, (String) c[1], (Collection<Long>) c[2], (Collection<Long>) c[3], (Boolean) c[4]);
			case "startConversation":
				if(!users.containsKey(c[2]))
					throw new ComunicatorException("No such user: " + c[2]);
				newConversation((String) c[1], me.info.id, (Long) c[2]);
				return null;
			case "request":
				return request(me, (String) c[1], (Long) c[2], (Long) c[3], (Boolean) c[4]);
			case "accept":
				accept(me, (Long) c[2]);
				return null;
			case "cancel":
				return requests.remove(c[2]) != null;
			case "join":
				Conversation conversation = conversations.get(c[1]);
				if(conversation == null || !conversation.members.contains(c[2]))
					return false;
				join(conversation, me.info);
				return true;
			case "transfer":
				conversation = conversations.get(c[1]);
				User to = users.get(c[2]);
				if(conversation == null || to == null || !conversation.members.contains(me.info.id))
					return false;
				join(conversation, to.info);
				leave(conversation, me.info);
				return true;
			case "quit":
				leave(conversationOf(me, (Long) c[1]), me.info);
				return null;
			case "file":
				return newTransfer(me, conversationOf(me, (Long) c[1]), (String) c[2]);
			case "cancelFile":
				Transfer transfer = transfers.remove(c[2]);
				if(transfer != null)
					post(conversations.get(transfer.conversationId), 1003, transfer.fileName, transfer.id, me.info);
				notifyAll();
				return null;
			default:
				throw new ComunicatorException("Unknown command: " + c[0]);
		}
	}
	private Long register(User me, String name, String displayName, String clientName, boolean broadcasts,
			boolean visible, String[] groupNames) {
		me.info.id = ++lastId;
		me.info.name = name;
		me.info.displayName = displayName;
		me.info.clientName = clientName;
		me.broadcasts = broadcasts;
		me.visible = visible;
		if(groupNames != null)
			for(String groupName : groupNames)
				me.groupIds.add(groups.computeIfAbsent(groupName, n -> new RegisterGroup(++lastId, n)).id);
		users.put(me.info.id, me);
		return me.info.id;
	}
	private synchronized void unregister(User me) {
		if(users.remove(me.info.id) == null)
			return;
		for(Conversation conversation : new ArrayList<Conversation>(conversations.values()))
			if(conversation.members.contains(me.info.id))
				leave(conversation, me.info);
		requests.values().removeIf(request -> request.user.id.equals(me.info.id));
	}
	private Object[] poll(User me) {
		List<RegisterUser> userList = new ArrayList<RegisterUser>();
		for(User user : users.values())
			if(user.visible || user == me)
				userList.add(user.info);
		for(RegisterGroup group : groups.values())
			group.amountUsers = (int) users.values().stream().filter(user -> user.groupIds.contains(group.id)).count();
		List<ConversationRequest> requestList = new ArrayList<ConversationRequest>();
		for(ConversationRequest request : requests.values())
			if(request.user.id.equals(me.info.id) || me.groupIds.contains(request.group.id))
				requestList.add(request);
		List<Object[]> conversationList = new ArrayList<Object[]>();
		for(Conversation conversation : conversations.values())
			if(conversation.members.contains(me.info.id)) {
				List<RegisterUser> members = new ArrayList<RegisterUser>();
				for(Long id : conversation.members)
					members.add(users.get(id).info);
				conversationList.add(new Object[] {conversation.id, conversation.title, members});
			}
		List<NewMessage> messages = new ArrayList<NewMessage>(me.messages);
		me.messages.clear();
		return new Object[] {userList, new ArrayList<RegisterGroup>(groups.values()), requestList, conversationList, messages};
	}
	private boolean broadcast(User me, String message, Collection<Long> toUserIds, Collection<Long> toGroupIds,
			boolean block) {
		NewMessage broadcast = new NewMessage(null, message, me.info, block, 0, null);
		for(User user : users.values())
			if(user.broadcasts && (toUserIds.isEmpty() && toGroupIds.isEmpty()
					|| toUserIds.contains(user.info.id) || !Collections.disjoint(toGroupIds, user.groupIds)))
				user.messages.add(broadcast);
		return true;
	}
	private Long request(User me, String title, Long groupId, Long conversationId, boolean transfer)
			throws ComunicatorException {
		for(RegisterGroup group : groups.values())
			if(group.id.equals(groupId)) {
				ConversationRequest request = new ConversationRequest(++lastId, title, me.info, group, conversationId, transfer);
				requests.put(request.id, request);
				return request.id;
			}
		throw new ComunicatorException("No such group: " + groupId);
	}
	private void accept(User me, Long requestId) throws ComunicatorException {
		ConversationRequest request = requests.remove(requestId);
		if(request == null)
			throw new ComunicatorException("No such request: " + requestId);
		if(request.conversationId == null) {
			newConversation(request.title, request.user.id, me.info.id);
			return;
		}
		Conversation conversation = conversations.get(request.conversationId);
		if(conversation == null)
			throw new ComunicatorException("No such conversation: " + request.conversationId);
		join(conversation, me.info);
		if(request.transfer)
			leave(conversation, request.user);
	}
	private void newConversation(String title, Long... members) {
		Conversation conversation = new Conversation();
		conversation.id = ++lastId;
		conversation.title = title;
		Collections.addAll(conversation.members, members);
		conversations.put(conversation.id, conversation);
	}
	private Conversation conversationOf(User me, Long conversationId) throws ComunicatorException {
		Conversation conversation = conversations.get(conversationId);
		if(conversation == null || !conversation.members.contains(me.info.id))
			throw new ComunicatorException("Not a member of conversation " + conversationId);
		return conversation;
	}
	private void join(Conversation conversation, RegisterUser user) {
		conversation.members.add(user.id);
		post(conversation, 1, null, null, user);
	}
	private void leave(Conversation conversation, RegisterUser user) {
		conversation.members.remove(user.id);
		post(conversation, 2, null, null, user);
		if(conversation.members.isEmpty())
			conversations.remove(conversation.id);
	}
	private void post(Conversation conversation, int type, String message, Long extraId, RegisterUser user) {
		NewMessage newMessage = new NewMessage(conversation.id, message, user, false, type, extraId);
		for(Long id : conversation.members)
			users.get(id).messages.add(newMessage);
	}

	private Long newTransfer(User me, Conversation conversation, String fileName) {
		Transfer transfer = new Transfer();
		transfer.id = ++lastId;
		transfer.conversationId = conversation.id;
		transfer.fileName = fileName;
		transfer.from = me.info;
		transfers.put(transfer.id, transfer);
		post(conversation, 1001, fileName, transfer.id, me.info);
		return transfer.id;
	}
	/**
	 * Un pedido del puerto de archivos: si es subida, su id. y los bytes hasta el final; si es bajada, su id.
	 * La respuesta es 1 y, en una bajada, los bytes; o 0 si no hay tal transferencia.
	 */
	private void serveTransfer(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			boolean upload = in.readBoolean();
			Long transferId = in.readLong();
			byte[] data = upload ? in.readAllBytes() : null;
			synchronized(this) {
				Transfer transfer = transfers.get(transferId);
				if(transfer != null && upload) {
					transfer.data = data;
					post(conversations.get(transfer.conversationId), 1004, transfer.fileName, transfer.id, transfer.from);
					notifyAll();
				}
				long end = System.currentTimeMillis() + 60000;	//Una bajada espera la subida un tiempo acotado.
				while(transfer != null && transfer.data == null && transfers.get(transferId) == transfer
						&& System.currentTimeMillis() < end)
					wait(end - System.currentTimeMillis());
				data = transfer == null || transfers.get(transferId) != transfer ? null : transfer.data;
			}
			out.write(data == null ? 0 : 1);
			if(data != null && !upload)
				out.write(data);
		} catch(IOException | InterruptedException e) {}
	}
}
