/*
 * Stand-in for the app's bundled JSON library, known to the code under the names
 * unnamed.JSONObject/JSONArray/JSONException. A thin adapter that hands on to the
 * org.json package, with only the members the app calls.
 */
package unnamed;

public class JSONObject {

    public static final Boolean a = Boolean.TRUE;
    public static final Boolean b = Boolean.FALSE;

    private final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject(String source) throws JSONException {
        try {
            this.json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** The value under a key; a nested object or array comes back as this package's type. */
    public Object a(String key) throws JSONException {
        try {
            Object value = json.get(key);
            if (value instanceof org.json.JSONObject) {
                return new JSONObject((org.json.JSONObject) value);
            }
            if (value instanceof org.json.JSONArray) {
                return new JSONArray((org.json.JSONArray) value);
            }
            return value;
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** The string value under a key. */
    public String b(String key) throws JSONException {
        try {
            return json.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** A key quoted for messages. */
    public static String c(String key) {
        return org.json.JSONObject.quote(key);
    }
}
