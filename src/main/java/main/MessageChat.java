/*
 * Holds one conversation between two ids as a list of message texts and a parallel sender list of
 * "You" or "Friend", with index 0 shown first. The constructor builds the send and list URLs,
 * starts one fetch at once, then starts a Timer whose PollTask launches another fetch every
 * Timing.delay milliseconds. Each FetchTask downloads the list URL with httpGet and passes the
 * parsed array to handleMessages, which rebuilds both lists and redraws through the owning Main.
 * The midlet must therefore be a Main. sendMessage adds the text locally and sends it through a
 * SendTask on its own thread, and the static helpers encode and clean ids and text.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageChat {

    private MIDlet midlet;
    private Timer timer;
    private PollTask pollTask;
    private String sendUrl;
    private String listUrl;
    /**
     * The two vectors are parallel: the same index in each describes one message.
     */
    private Vector messages;
    private Vector senders;
    private SendTask sendTask;
    private Thread sendThread;
    /**
     * Holds the _id of the last array element from the previous fetch, and stays null until the
     * first fetch.
     */
    private String lastMessageId;
    private Thread checkThread;
    private FetchTask checkTask;

    public MessageChat(MIDlet midlet, String fromId, String toId) {

        // Initializing
        this.midlet = midlet;
        this.sendUrl = "http://chat.example/message/send?from=" + urlEncode(fromId) + "&to=" + urlEncode(toId)
                + "&message=";
        this.listUrl = "http://chat.example/message/?from=" + urlEncode(fromId) + "&to=" + urlEncode(toId);
        messages = new Vector();
        senders = new Vector();

        // One fetch runs at once, and the timer's first tick comes after Timing.delay, which is 10
        // seconds.
        startChecking();  //without delay
        startPolling();

    }

    public final void startChecking() {
        System.out.println("____ start check new msg");
        this.checkTask = new FetchTask(this);
        this.checkThread = new Thread(checkTask);
        this.checkThread.start();
    }

    /**
     * Each call creates a new Timer, so stopPolling must run before startPolling is called again,
     * or the old timer keeps ticking.
     */
    public final void startPolling() {
        this.pollTask = new PollTask(this);
        this.timer = new Timer();
        this.timer.schedule(pollTask, Timing.delay, Timing.delay);
    }

    /**
     * Timer.cancel stops later ticks but not a fetch thread already started.
     */
    public final void stopPolling() {
        System.out.println("____ start check new msg");
        this.timer.cancel();
    }

    public final String getMessage(int index) {
        return (String) messages.elementAt(index);
    }

    public final boolean isOwnMessage(int index) {
        return ((String) senders.elementAt(index)).equals("You");
    }

    public final int getMessageCount() {
        return messages.size();
    }

    /**
     * The text is shown at index 0 before it is encoded and sent. A later fetch whose last id
     * differs replaces it with the server's list.
     */
    public final void sendMessage(String message) {
        // Inserting message immediately
        messages.insertElementAt(message, 0);
        senders.insertElementAt("You", 0);
        message = urlEncode(message);
        // Sending message to server
        this.sendTask = new SendTask(sendUrl + message);
        this.sendThread = new Thread(sendTask);
        this.sendThread.start();
    }

    static String getListUrl(MessageChat chat) {
        return chat.listUrl;
    }

    /**
     * An empty array redraws the current vectors unchanged. Otherwise only the last element's _id
     * is compared with the stored one. If it differs, both vectors are cleared and refilled from
     * the last element down to the first, so index 0 holds the array's last element. Example: ids
     * A,B,C give messages C,B,A, and a next reply ending in C changes nothing. Any from value
     * other than "You" is stored as "Friend".
     */
    static void handleMessages(MessageChat chat, JSONArray messagesJson) throws JSONException, IOException {
        boolean hasNewMessage;
        if (messagesJson.length() <= 0) {
            ((Main) chat.midlet).refreshConversation();
            return;
        }
        int start = messagesJson.length() - 1;
        int end = 0;

        JSONObject lastMessage = messagesJson.getJSONObject(messagesJson.length() - 1);
        String lastMessageId = lastMessage.getString("_id");

        //check new message
        if (chat.lastMessageId != null && lastMessageId.equals(chat.lastMessageId)) {
            hasNewMessage = false;
        } else {
            chat.lastMessageId = lastMessageId;
            hasNewMessage = true;
        }

        if (hasNewMessage) {
            System.out.println("is Has new msg");
            chat.messages.removeAllElements();
            chat.senders.removeAllElements();

            for (int i = start; i >= end; i--) {
                JSONObject messageJson = messagesJson.getJSONObject(i);
                chat.messages.addElement(messageJson.getString("content"));
                String sender = messageJson.getString("from");
                if (sender.equals("You")) {
                    chat.senders.addElement("You");
                } else {
                    chat.senders.addElement("Friend");
                }
            }
            System.out.println(chat.messages.toString());
            System.out.println(chat.senders.toString());
            ((Main) chat.midlet).refreshConversation();
        } else {
            System.out.println("____No new msg");
        }
    }

    /**
     * Works by recursion, prepending the first piece to the split of the rest. Example:
     * split("a,b", ",") recurses on "b", which has no separator and yields [b], then prepends a to
     * give [a, b]. "a," yields only [a], because the empty rest returns an empty vector.
     */
    public static Vector split(String original, String separator) {
        Vector nodes = new Vector();
        if (original.equals("")) {
            return nodes;
        }
        // Parse nodes into vector
        int index = original.indexOf(separator);
        if (index >= 0) {
            nodes = split(original.substring(index + separator.length()), separator);
        } else {
            index = original.length();
        }
        // Prepend the current node
        nodes.insertElementAt(original.substring(0, index), 0);
        return nodes;
    }

    /**
     * Replaces every occurrence of src in s with dst, searching again from the start after each
     * replacement.
     */
    public static String replaceAll(String src, String dst, String s) {
        int idx;
        while ((idx = s.indexOf(src)) >= 0) {
            if (idx == 0) {
                s = dst + s.substring(src.length());
            } else {
                s = s.substring(0, idx) + dst + s.substring(idx + src.length());
            }
        }
        return s;
    }

    /**
     * Each byte is masked to 0 to 255. Letters, digits and -_.~ pass through, and other bytes
     * become % with two lowercase hex digits. Example: a space is 0x20, plus 0x100 gives 0x120,
     * hex "120", and dropping the first digit gives %20. The platform default charset is used if
     * UTF-8 is unsupported.
     */
    public static String urlEncode(String s) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.~".indexOf(b) >= 0) {
                encoded.append((char) b);
            } else {
                encoded.append('%').append(Integer.toHexString(b + 0x100).substring(1));
            }
        }
        return encoded.toString();
    }

    public static String sanitize(String s) {
        s = replaceAll(" ", "-", s);
        s = replaceAll("\n", "-", s);
        s = replaceAll("~", "-", s);
        s = replaceAll("`", "-", s);
        s = replaceAll("!", "-", s);
        s = replaceAll("@", "-", s);
        s = replaceAll("#", "-", s);
        s = replaceAll("$", "-", s);
        s = replaceAll("%", "-", s);
        s = replaceAll("^", "-", s);
        s = replaceAll("&", "-", s);
        s = replaceAll("*", "-", s);
        s = replaceAll("(", "-", s);
        s = replaceAll(")", "-", s);
        s = replaceAll("{", "-", s);
        s = replaceAll("}", "-", s);
        s = replaceAll("[", "-", s);
        s = replaceAll("]", "-", s);
        s = replaceAll(":", "-", s);
        s = replaceAll(";", "-", s);
        s = replaceAll("\"", "-", s);
        s = replaceAll("'", "-", s);
        s = replaceAll("|", "-", s);
        s = replaceAll("\\", "-", s);
        s = replaceAll("<", "-", s);
        s = replaceAll(">", "-", s);
        s = replaceAll(",", "-", s);
        s = replaceAll("/", "-", s);
        s = replaceAll("&", "-", s);
        s = replaceAll("?", "-", s);
        return s;
    }

    /**
     * Returns the body decoded as UTF-8 on a 200 reply, and an empty string on any other status, a
     * SecurityException or an IOException. The stream and the connection are closed in finally
     * either way.
     */
    public static String httpGet(String strURL) {
        HttpConnection http = null;
        InputStream iStrm = null;
        String errVal = "";
        try {
            http = (HttpConnection) Connector.open(strURL);
            http.setRequestMethod(HttpConnection.GET);
            http.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
            http.setRequestProperty("Accept_Language", "en-US");

            http.setRequestProperty("Content-Language", "en-US");
            http.setRequestProperty("Accept", "text/plain");
            http.setRequestProperty("Content-Type", "text/plain");
            http.setRequestProperty("charset", "utf-8");
            http.setRequestProperty("Connection", "close");


            int respCode = http.getResponseCode();
            if (respCode == HttpConnection.HTTP_OK) {
                iStrm = http.openDataInputStream();
                Reader rd = new InputStreamReader(iStrm, "UTF-8");

                char[] buffer = new char[1024];
                StringBuffer response = new StringBuffer(1024);
                for (int length = 0;
                        (length = rd.read(buffer, 0, buffer.length)) != -1;) {
                    response.append(buffer, 0, length);
                }
                return response.toString();

            } else {
                System.out.println("Error in opening HTTP Connection."
                        + " Error#" + respCode);
                return errVal;
            }
        } catch (SecurityException s) {
            return errVal;
        } catch (IOException ie) {
            ie.printStackTrace();
            return errVal;
        } finally {
            if (iStrm != null) {
                try {
                    iStrm.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (http != null) {
                try {
                    http.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
