/*
 * Small stand-in for the outside library dhroid (net.duohuo.dhroid), which no registry serves.
 * Written from this app's callers: only the members they use.
 */
package net.duohuo.dhroid.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one {@link DhNet} request: the body read as a JSON object. A failed request, or a
 * body that is no JSON object, has no JSON.
 */
public final class Response {
	private final JSONObject json;

	Response(String body) {
		JSONObject jo = null;
		if (body != null) {
			try {
				jo = new JSONObject(body);
			} catch (JSONException e) {
				jo = null;
			}
		}
		json = jo;
	}

	/** The parsed body, or null. */
	public JSONObject jSON() {
		return json;
	}
}
