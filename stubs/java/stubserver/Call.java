/*
 * Stand-in for the app's backend server, which can't be had: one REST request of the stub
 * server, /rest/<Service>/<Method>/<args...>, with its path arguments and its JSON body.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Call {
	/** A REST method: returns the reply (a JSONObject/JSONArray, a number, a boolean, text or null). */
	interface Handler {
		Object run(Call c) throws Exception;
	}

	final String[] args;
	final String body;

	Call(String[] args, String body) {
		this.args = args;
		this.body = body;
	}

	String s(int n) {
		return n < args.length ? args[n] : "";
	}

	int i(int n) {
		try {
			return Integer.parseInt(s(n).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The body as an object; the app writes unset fields as null, which count as absent. */
	JSONObject obj() throws JSONException {
		JSONObject o = new JSONObject(body.trim());
		for (java.util.Iterator<String> keys = o.keys(); keys.hasNext();)
			if (o.isNull(keys.next()))
				keys.remove();
		return o;
	}

	JSONArray arr() throws JSONException {
		return new JSONArray(body.trim());
	}
}
