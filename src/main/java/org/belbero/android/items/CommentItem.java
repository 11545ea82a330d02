/*
 * A reply in a feed thread: parsed like a feed item, plus an optional reply id and a
 * comma-separated parents list, and linked to the item it replies to.
 */
package org.belbero.android.items;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentItem extends BaseFeedItem {
	public String replyId;
	public BaseFeedItem parent;
	public String[] parents;

	public CommentItem() {
	}

	public CommentItem(CommentItem parent) {
		this.parent = parent;
	}

	public CommentItem(BaseFeedItem parentItem, JSONObject json) throws JSONException {
		parent = parentItem;
		fromJson(json);
	}

	@Override
	public void fromJson(JSONObject jsonObject) throws JSONException {
		super.fromJson(jsonObject);
		if (jsonObject.has("reply_id"))
			replyId = jsonObject.getString("reply_id");
		if (jsonObject.has("parents"))
			parents = jsonObject.getString("parents").split(",");
	}
	
	@Override
	public String getParents() {
		// Without a parents list this falls back to the share link of its own id; otherwise it
		// rejoins the list with commas, e.g. ["a","b"] gives "a,b".
		if (parents == null)
			return super.getParents();
		String s = "";
		for (String link : parents) {
			if (s.length() > 0)
				s = s + ",";
			s = s + link;
		}
		return s;
	}
	
	public String getParentShare() {
		// Needs parents to be non-null; returns the first entry that InnLink accepts as a share
		// link, or null.
		for(String link: parents)
			if (InnLink.isShareLink(link))
				return link;
		return null;
	}
}
