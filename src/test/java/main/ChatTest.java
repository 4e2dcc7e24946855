/*
 * End-to-end tests of the message screens against a ChatServer in this JVM. Before each test the
 * server starts on a free port and the JVM's HTTP proxy points at it, so requests to chat.example
 * reach it. send posts a message as the friend's phone would. After each test, Phone.stopAll
 * cancels the app's timers and the server stops.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import chat.ChatServer;

import com.sun.net.httpserver.HttpServer;

public class ChatTest {

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // proxy setting.
        server = ChatServer.start(0);
        // With these properties, URLs opened with java.net.URL in this JVM go to the local server
        // whatever their host name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        Phone.stopAll();
        server.stop(0);
    }

    /** A message sent as the friend's phone sends it, through the proxy settings. */
    private static void send(String from, String to, String message) throws IOException {
        // The text is encoded with the app's own urlEncode, so the server decodes it the same way
        // as a message the app sends.
        new URL("http://chat.example/message/send?from=" + from + "&to=" + to + "&message="
                + MessageChat.urlEncode(message)).openStream().close();
    }

    private static Phone openConversation(String userId, String friendId) {
        Phone phone = Phone.start();
        phone.login(userId);
        phone.addFriend(friendId);
        // showsRows retries until the list holds the row, so select never finds an empty list.
        phone.showsRows("To: " + friendId);
        phone.select(0);
        phone.shows("To: " + friendId);
        return phone;
    }

    private static boolean own(Phone phone, int row) {
        // messenger is a private field of Main, read by reflection.
        return ((MessageChat) phone.field("messenger")).isOwnMessage(row);
    }

    @Test
    public void aConversationShowsTheMessagesNewestFirstAndIsRedrawnOnlyForANewOne() throws IOException {
        send("bob", "alice", "hi alice");
        Phone phone = openConversation("alice", "bob");
        phone.showsRows("hi alice");
        assertFalse(own(phone, 0));

        ((List) phone.current()).append("not redrawn", null);
        // Phone.start sets Timing.delay to 200, so this pause is 600 ms.
        Phone.pause(3 * Timing.delay);
        phone.showsRows("hi alice", "not redrawn");
        send("bob", "alice", "still there");
        // The new message redraws the list from the server, which drops the hand-added row.
        phone.showsRows("still there", "hi alice");
    }

    @Test
    public void aSentMessageShowsAtOnceAndReachesTheFriend() throws IOException {
        Phone alice = openConversation("alice", "bob");
        alice.showsRows();
        alice.fire("newMessageCommand");
        alice.shows("Enter your message:");
        alice.type("hello bob");
        alice.fire("sendCommand");
        alice.shows("To: bob");
        alice.showsRows("hello bob");
        assertTrue(own(alice, 0));

        Phone bob = openConversation("bob", "alice");
        bob.showsRows("hello bob");
        assertFalse(own(bob, 0));
        bob.fire("newMessageCommand");
        bob.shows("Enter your message:");
        // The text holds "&", "#", "%" and a non-ASCII letter, each of which arrives intact only
        // if encoded in the query.
        String text = "tea & cake at #5, 100% café";
        bob.type(text);
        bob.fire("sendCommand");
        bob.showsRows(text, "hello bob");
        assertTrue(own(bob, 0));

        bob.fire("backCommand");
        bob.shows("[bob] Messages");
        bob.select(0); // read anew from the server
        bob.showsRows(text, "hello bob");
        assertTrue(own(bob, 0));
        // Row 1 is alice's message, which is not bob's own.
        assertFalse(own(bob, 1));
    }

    @Test
    public void aFullMessageStopsPollingUntilBack() throws IOException {
        String text = "a message longer than the row of a list on a small phone screen";
        send("bob", "alice", text);
        Phone phone = openConversation("alice", "bob");
        phone.showsRows(text);

        phone.select(0);
        phone.shows("Full message:");
        // The full-message form's first item is a TextField holding the whole text.
        assertEquals(text, ((TextField) ((Form) phone.current()).get(0)).getString());
        send("bob", "alice", "later");
        Phone.pause(3 * Timing.delay);
        // The count stays at 1 although "later" was sent, because no polling happens while the
        // full message is shown.
        assertEquals(1, ((MessageChat) phone.field("messenger")).getMessageCount());

        phone.fire("backCommand");
        phone.shows("To: bob");
        // After back, polling resumes and the newer message comes first.
        phone.showsRows("later", text);
    }

    @Test
    public void withNoServerTheConversationKeepsLoading() {
        // With the server stopped before the conversation opens, the list never gets past its
        // "Loading..." row, and back still returns to the list.
        server.stop(0);
        Phone phone = openConversation("alice", "bob");
        Phone.pause(3 * Timing.delay);
        phone.showsRows("Loading...");
        phone.fire("backCommand");
        phone.shows("[alice] Messages");
    }
}
