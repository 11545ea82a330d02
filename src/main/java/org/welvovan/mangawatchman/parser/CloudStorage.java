package org.welvovan.mangawatchman.parser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud drive whose sign-in is kept with the user's account, under getKey().
 */
public interface CloudStorage {

	String getKey();

	String getUserName();

	void loadCredentalsFromJson(JSONObject obj) throws JSONException;

	JSONObject credentalsToJson() throws JSONException;

	/**
	 * Link the file can be downloaded from directly.
	 */
	String downloadUrl(String path);

	boolean isAuth();
}
