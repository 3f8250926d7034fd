/*
 * Returns the "items" array of a JSON object, or null after printing the stack trace when that key
 * is missing or is not an array.
 */
package com.tordenor.service;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFunctions {

	private JSONParser jsonParser = new JSONParser();

	public JSONArray parse(JSONObject json) {

		JSONArray rs = null;
		try {
			rs = json.getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rs;
	}

}
