/*
 * Runs one fetch for a MessageChat on a background thread: it downloads the list URL, checks the
 * reply's success flag and the shape of data.messages, then passes that array to
 * MessageChat.handleMessages, only printing any parse or I/O failure.
 */
package main;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FetchTask implements Runnable {

    private MessageChat owner;

    FetchTask(MessageChat chat) {
        this.owner = chat;
    }

    public final void run() {
        System.out.println("api: " + MessageChat.getListUrl(owner));
        try {
            // httpGet returns an empty string on a non-200 reply or a connection error, and
            // parsing that throws JSONException, so a failed round ends in the catch below and
            // leaves the chat unchanged.
            JSONObject messagesJson = new JSONObject(MessageChat.httpGet(MessageChat.getListUrl(owner)));
            String successKey = "success";
            Object successValue = messagesJson.get(successKey);
            boolean success;
            // Accept Boolean values as well as "true"/"false" strings
            if (successValue.equals(Boolean.FALSE)
                    || (successValue instanceof String && ((String) successValue).toLowerCase().equals("false"))) {
                success = false;
            } else if (successValue.equals(Boolean.TRUE)
                    || (successValue instanceof String && ((String) successValue).toLowerCase().equals("true"))) {
                success = true;
            } else {
                throw new JSONException("JSONObject[" + JSONObject.quote(successKey) + "] is not a Boolean.");
            }
            // A false flag ends the round quietly, while a missing success, data or messages key
            // makes get throw JSONException.
            if (success) {
                String dataKey = "data";
                Object dataValue = messagesJson.get(dataKey);
                if (!(dataValue instanceof JSONObject)) {
                    throw new JSONException("JSONObject[" + JSONObject.quote(dataKey) + "] is not a JSONObject.");
                }
                JSONObject data = (JSONObject) dataValue;
                String messagesKey = "messages";
                Object messagesValue = data.get(messagesKey);
                if (!(messagesValue instanceof JSONArray)) {
                    throw new JSONException("JSONObject[" + JSONObject.quote(messagesKey) + "] is not a JSONArray.");
                }
                JSONArray messages = (JSONArray) messagesValue;
                // The IOException here comes from the image loading in Main.refreshConversation.
                try {
                    MessageChat.handleMessages(owner, messages);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
