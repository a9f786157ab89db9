/*
 * Drives the web client's chat page end to end. A Jetty server runs the web app from
 * src/main/webapp on a free port, and the in-memory chat server listens on the fixed ports 4444
 * and 4445. Each test acts through User objects that post form actions to /chat and read the XML
 * the page answers. Each User keeps its own cookies, so it owns one HTTP session and one
 * registration. The servers and the URL are static and shared by all tests, and the chat server
 * keeps every registration made, so each test uses its own user, group and title names and checks
 * the XML with contains rather than exact equality.
 */
package chat.web.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chat.server.ChatServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the web client, run through UrlParser in the web app by users with HTTP sessions of their
 * own, against the stand-in chat server.
 */
class UrlParserTest {
	/**
	 * Replaced by registerNeedsANameAndTheServer, which closes it and opens a new one on the same
	 * ports; the new instance starts with no users, groups or conversations.
	 */
	private static ChatServer chatServer;
	private static Server jetty;
	private static WebAppContext webApp;
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		chatServer = new ChatServer(4444, 4445);
		// Port 0 lets the system pick a free port; the real one is read back from the first
		// connector once Jetty has started.
		jetty = new Server(new InetSocketAddress("localhost", 0));
		webApp = new WebAppContext("src/main/webapp", "/");
		jetty.setHandler(webApp);
		jetty.start();
		url = "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/chat";
	}
	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
		chatServer.close();
	}

	/**
	 * A user of the page, with a session of its own.
	 */
	private static class User {
		/**
		 * Holds the session cookie that the web app sets on the first request, so every later call
		 * of this User lands in the same HTTP session.
		 */
		CookieManager cookies = new CookieManager();
		HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
		String registered;
		String id;

		/**
		 * name and params go into the form unencoded, so callers pass values that are already
		 * URL-encoded, and params must start with '&' or be empty. find fails the test unless the
		 * answer holds a status element with a non-empty id, even when the registration is
		 * refused.
		 */
		User(String name, String params) throws Exception {
			registered = call("action=register&name=" + name + params);
			id = find("<status id='(\\w+)'", registered);
		}
		/**
		 * POSTs a form-encoded body and returns the answer untrimmed; callers that compare the
		 * whole answer trim it themselves.
		 */
		String call(String form) throws Exception {
			return new String(send(HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form))).body(), UTF_8);
		}
		HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
			return http.send(request.build(), BodyHandlers.ofByteArray());
		}
		/**
		 * Sends a GET with the query in the URL and trims the answer, so a bare true or false can
		 * be compared directly.
		 */
		String get(String query) throws Exception {
			return new String(send(HttpRequest.newBuilder(URI.create(url + "?" + query))).body(), UTF_8).trim();
		}
		/**
		 * The callback action answers the XML with the users, groups, requests, conversations,
		 * messages and broadcasts that the tests look for.
		 */
		String poll() throws Exception {
			return call("action=callback");
		}
	}
	/**
	 * Returns the first capture group of the first match only, and fails the test with the whole
	 * XML as its message when regex finds nothing.
	 */
	private static String find(String regex, String xml) {
		Matcher matcher = Pattern.compile(regex).matcher(xml);
		assertTrue(matcher.find(), xml);
		return matcher.group(1);
	}
	/**
	 * title goes into the regex as it is, so titles must hold no regex metacharacters; each call
	 * polls as that user.
	 */
	private static String conversationId(User user, String title) throws Exception {
		return find("<conversation id='(\\d+)' title='" + title + "'>", user.poll());
	}

	@Test
	void registerNeedsANameAndTheServer() throws Exception {
		User ana = new User("ana1", "&displayName=Ana&broadcasts=true&group=g1");
		assertTrue(ana.registered.contains("connected='true'"), ana.registered);
		// An empty name gives a disconnected status, and no entry with an empty name shows up in
		// ana's list.
		assertTrue(new User("", "").registered.contains("connected='false'"));
		assertFalse(ana.poll().contains("name=''"));
		// Closing the listening sockets leaves connections already accepted open, so users
		// registered earlier keep their connections; only new registrations fail.
		chatServer.close();
		try {
			assertTrue(new User("bob1", "").registered.contains("connected='false'"));
		} finally {
			// Reopened in finally so that the other tests, in whatever order JUnit runs them, find
			// a server on the same ports even when the assertion above fails.
			chatServer = new ChatServer(4444, 4445);
		}
	}
	@Test
	void pollListsTheOthersFilteredAndTheGroups() throws Exception {
		User ana = new User("ana2", "&group=g2");
		User bob = new User("bob2", "&displayName=Robert&group=g2");
		String xml = ana.poll();
		// The list shows bob's name and display name but leaves out ana herself, and the group
		// count includes both members of g2.
		assertTrue(xml.contains("<user id='" + bob.id + "' name='bob2' display='Robert'"), xml);
		assertFalse(xml.contains("<user id='" + ana.id + "'"), xml);
		assertTrue(xml.contains("name='g2' members='2'"), xml);
		// The filter robert matches bob2 only through the display name Robert, so the match
		// ignores case.
		assertTrue(ana.call("action=callback&usrFilter=robert").contains("name='bob2'"));
		assertFalse(ana.call("action=callback&usrFilter=nobody").contains("name='bob2'"));
	}
	@Test
	void conversationAndMessages() throws Exception {
		User ana = new User("ana3", "");
		User bob = new User("bob3", "");
		ana.call("action=startConversation&title=t3&userId=" + bob.id);
		String xml = bob.poll();
		assertTrue(xml.contains("<members><user id='" + ana.id + "'") && xml.contains("<user id='" + bob.id + "'"), xml);
		// The encoded text is 'hi <bob>'; it comes back with the angle brackets escaped as XML
		// entities, and a plain message has type 0 and extraId='null'.
		ana.call("action=sendMessage&message=hi%20%3Cbob%3E&conversationId=" + conversationId(ana, "t3"));
		assertTrue(ana.poll().contains("<message from='ana3' fromMe='true' type='0' extraId='null'>hi &lt;bob&gt;</message>"));
		assertTrue(bob.poll().contains("<message from='ana3' fromMe='false' type='0' extraId='null'>hi &lt;bob&gt;</message>"));
	}
	@Test
	void requestsToAGroupAreSeenAndAccepted() throws Exception {
		User ana = new User("ana4", "&group=g4");
		User bob = new User("bob4", "&group=g4");
		String groupId = find("<group id='(\\d+)' name='g4'", ana.poll());
		ana.call("action=sendConversationRequest&title=t4&groupId=" + groupId);
		// Requests are written with double-quoted attributes, unlike the other elements; bob sees
		// ana's request because he is in g4.
		String requestId = find("<request id=\"(\\d+)\" user=\"ana4\" groupId=\"" + groupId + "\" group=\"g4\">t4</request>", bob.poll());
		bob.call("action=acceptConversationRequest&groupId=" + groupId + "&requestId=" + requestId);
		String conversationId = conversationId(ana, "t4");
		// Accepting removes the request, so bob's request list is empty and the new conversation
		// follows it.
		assertTrue(bob.poll().contains("<requests></requests><conversations><conversation id='" + conversationId + "'"));

		User cid = new User("cid4", "&group=g4");
		// With a conversationId and transfer=true, the accepting user joins that conversation and
		// the sender leaves it.
		bob.call("action=sendConversationRequest&title=more&groupId=" + groupId + "&conversationId=" + conversationId + "&transfer=true");
		requestId = find("<request id=\"(\\d+)\" user=\"bob4\"", cid.poll());
		cid.call("action=acceptConversationRequest&groupId=" + groupId + "&requestId=" + requestId);
		String xml = ana.poll();
		// ana sees an empty request list, cid among the members, bob no longer first among them,
		// and bob's leave message of type 2.
		assertTrue(xml.contains("<requests></requests>") && xml.contains("name='cid4'") && !xml.contains("<members><user id='" + bob.id + "'")
				&& xml.contains("<message from='bob4' fromMe='false' type='2'"), xml);
	}
	@Test
	void cancelledRequestLeavesTheLists() throws Exception {
		User ana = new User("ana7", "&group=g7");
		User bob = new User("bob7", "&group=g7");
		String groupId = find("<group id='(\\d+)' name='g7'", ana.poll());
		ana.call("action=sendConversationRequest&title=t7&groupId=" + groupId);
		String cancel = "action=cancelConversationRequest&groupId=" + groupId + "&requestId="
				+ find("<request id=\"(\\d+)\" user=\"ana7\"", bob.poll());
		// The first cancel removes the request and answers true; sending the same request id again
		// finds nothing and answers false.
		assertEquals("true", bob.get(cancel));
		assertEquals("false", bob.get(cancel));
		assertTrue(ana.poll().contains("<requests></requests>"));
	}
	@Test
	void joinTransferAndQuitAConversation() throws Exception {
		User ana = new User("ana8", "");
		User bob = new User("bob8", "");
		User cid = new User("cid8", "");
		ana.call("action=startConversation&title=t8&userId=" + bob.id);
		String conversationId = conversationId(ana, "t8");
		// Joining works by naming a user who is already in the conversation. ana is one, but
		// server ids start at 1, so userId=0 names no member and that join answers false.
		assertEquals("true", cid.call("action=joinToConversation&conversationId=" + conversationId + "&userId=" + ana.id).trim());
		assertEquals(conversationId, conversationId(cid, "t8"));
		// A join reaches the other members as a type 1 message from the user who joined.
		assertTrue(bob.poll().contains("<message from='cid8' fromMe='false' type='1'"));
		assertEquals("false", cid.call("action=joinToConversation&conversationId=" + conversationId + "&userId=0").trim());

		// bob is already a member, so the transfer adds no new member and ana leaves; cid then
		// sees bob but not ana.
		assertEquals("true", ana.call("action=transferConversation&conversationId=" + conversationId + "&userId=" + bob.id).trim());
		String members = find("<members>(.*)</members>", cid.poll());
		assertTrue(members.contains("name='bob8'") && !members.contains("name='ana8'"), members);

		bob.call("action=quitConversation&conversationId=" + conversationId);
		// Quitting drops the conversation from bob's list; the remaining member cid is now listed
		// first and gets a type 2 message from bob.
		assertFalse(bob.poll().contains("title='t8'"));
		String xml = cid.poll();
		assertTrue(xml.contains("<members><user id='" + cid.id + "' name='cid8'") && xml.contains("<message from='bob8' fromMe='false' type='2'"), xml);
	}
	@Test
	void broadcastReachesTheUsersThatAcceptItInTheGroupsNamed() throws Exception {
		User ana = new User("ana11", "&broadcasts=true&group=g11");
		User bob = new User("bob11", "&broadcasts=true&group=g11");
		User cid = new User("cid11", "&broadcasts=false&group=g11");
		User dan = new User("dan11", "&broadcasts=true");
		String groupId = find("<group id='(\\d+)' name='g11'", ana.poll());
		// ana addresses group g11 only. ana and bob are in it and accept broadcasts, cid refuses
		// them and dan is in no group, so only the first two get the message, marked block='true'.
		assertEquals("true", ana.call("action=broadcast&message=news&blocing=true&group=" + groupId).trim());
		assertTrue(ana.poll().contains("<broadcasts><message from='ana11' fromMe='true' block='true'>news</message></broadcasts>"));
		assertTrue(bob.poll().contains("<broadcasts><message from='ana11' fromMe='false' block='true'>news</message></broadcasts>"));
		assertTrue(cid.poll().contains("<broadcasts></broadcasts>"));
		assertTrue(dan.poll().contains("<broadcasts></broadcasts>"));
	}
	@Test
	void unregisterAndSessionEndLeaveTheServer() throws Exception {
		User ana = new User("ana12", "");
		User bob = new User("bob12", "");
		User cid = new User("cid12", "");
		assertTrue(bob.call("action=unregister").contains("connected='false'"));
		// The first cookie in cid's store is taken as the session cookie; getId turns its value
		// into the id that the session handler looks up before invalidating.
		String session = cid.cookies.getCookieStore().getCookies().get(0).getValue();
		webApp.getSessionHandler().getSession(webApp.getSessionHandler().getSessionIdManager().getId(session)).invalidate();
		String xml = ana.poll();
		// Both the user who unregistered and the user whose session ended are gone from ana's
		// list.
		assertFalse(xml.contains("name='bob12'") || xml.contains("name='cid12'"), xml);
	}
	@Test
	void fileTransferAndCancel() throws Exception {
		User ana = new User("ana13", "");
		User bob = new User("bob13", "");
		ana.call("action=startConversation&title=t13&userId=" + bob.id);
		String conversationId = conversationId(bob, "t13");
		// A fixed seed gives the same 100000 bytes on every run.
		byte[] data = new byte[100000];
		new java.util.Random(13).nextBytes(data);
		// The page names this transfer page1; the server gives it a numeric id of its own.
		ana.call("action=newTransfer&fileName=a%20b.bin&transferId=page1&conversationId=" + conversationId);
		String boundary = "----boundary13";
		// The multipart body is built by hand from three parts: this header, the raw file bytes,
		// then the closing boundary.
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a b.bin\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8);
		HttpResponse<byte[]> upload = ana.send(HttpRequest.newBuilder(URI.create(url + "?action=startTransfer&transferId=page1&conversationId=" + conversationId))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(BodyPublishers.concat(BodyPublishers.ofByteArray(head),
						BodyPublishers.ofByteArray(data), BodyPublishers.ofString("\r\n--" + boundary + "--\r\n"))));
		assertEquals("<ok>close window</ok>", new String(upload.body(), UTF_8).trim());
		// The sender sees its own page id page1 as extraId, while bob below sees the server's
		// numeric id for the same type 1001 message.
		assertTrue(ana.poll().contains("<message from='ana13' fromMe='true' type='1001' extraId='page1'>a b.bin</message>"));
		String transferId = find("type='1001' extraId='(\\d+)'>a b.bin</message>", bob.poll());
		// Downloads as bob with the server's transfer id; the space in the file name becomes an
		// underscore in the attachment header.
		String accept = url + "?action=aceptTransfer&fileName=a%20b.bin&conversationId=" + conversationId + "&transferId=" + transferId;
		HttpResponse<byte[]> download = bob.send(HttpRequest.newBuilder(URI.create(accept)));
		assertEquals("attachment; filename=a_b.bin", download.headers().firstValue("Content-Disposition").get());
		assertArrayEquals(data, download.body());

		// After the cancel, ana gets a type 1003 message carrying her page id, and a second
		// download of the same transfer gives an error.txt attachment instead of the data.
		bob.call("action=cancelTransfer&fileName=a%20b.bin&conversationId=" + conversationId + "&transferId=" + transferId);
		assertTrue(ana.poll().contains("<message from='bob13' fromMe='false' type='1003' extraId='page1'>a b.bin</message>"));
		download = bob.send(HttpRequest.newBuilder(URI.create(accept)));
		assertEquals("attachment; filename=error.txt", download.headers().firstValue("Content-Disposition").get());
	}
}
