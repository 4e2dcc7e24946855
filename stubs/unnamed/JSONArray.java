/*
 * Stand-in for the app's bundled JSON library (see JSONObject): an adapter over
 * org.json.JSONArray with only the members the app calls.
 */
package unnamed;

public class JSONArray {

    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    /** The length. */
    public int a() {
        return json.length();
    }

    /** The object at an index. */
    public JSONObject a(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
