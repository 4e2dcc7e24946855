/*
 * Stand-in for the app's bundled JSON library (see JSONObject): the checked exception
 * into which org.json's own errors are turned.
 */
package unnamed;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
