/*
 * A message between two feeds, read from a JSON object in which id, from, to, toLink, fromLink,
 * text, date and read are all required; a missing one makes the getter throw JSONException.
 * Parsing never sets kind, so it stays 0, which equals REPLY.
 */
package org.belbero.android.items;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectMessage {
	public InnLink fromFeed;
	public String text;
	public String fromLink;
	public String toLink;
	public String msgId;
	
	public String toFeedId;
	public boolean read;
	public long dateLong;

	public int kind;
	
	public final static int REPLY = 0;
	public final static int RESHARE = 1;
	public final static int DIRECT = 2;

	public DirectMessage() {
	}
	
	public DirectMessage(JSONObject jsonObject) throws JSONException{
		fromJson(jsonObject);
	}

	void fromJson(JSONObject jsonObject) throws JSONException {
		msgId = jsonObject.getString("id");
		fromFeed = new InnLink(jsonObject.getJSONObject("from"));
		toFeedId = jsonObject.getString("to");
		toLink = jsonObject.getString("toLink");
		fromLink = jsonObject.getString("fromLink");
		text = jsonObject.getString("text");
		dateLong = jsonObject.getLong("date");
		read = jsonObject.getBoolean("read");
		
	}
}
