/*
 * Holds one feed post parsed from JSON, plus a list of its comment replies that is built up on
 * demand. The comments are exposed through an adapter-style count and item pair that depends on an
 * expanded flag. fromJson requires id, feed and date_long, and reads reply_count, inn_link and
 * text only when present. The date is derived from dateLong. getCount stays zero until expanded is
 * set to TRUE, so a collapsed item shows no comments even when they are loaded.
 */
package org.belbero.android.items;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseFeedItem {
	public String text; 
	public InnLink feed;
	public String innLink;
	public String id;
	public int replyCount;
	public Date date;
	public long dateLong;
	
	public List<CommentItem> items;
	/**
	 * Null counts as collapsed, the same as FALSE.
	 */
	private Boolean expanded;
	
	public String userName(){
		return feed.name;
	}

	public String userImage(){
		return feed.image();
	}
	
	public String getParents(){
		return InnLink.getLinkToShare(id);
	}

	public void fromJson(JSONObject jsonObject) throws JSONException {
		id = jsonObject.getString("id");
		feed = new InnLink(jsonObject.getJSONObject("feed"));
		dateLong = jsonObject.getLong("date_long");
		if (jsonObject.has("reply_count"))
			replyCount = jsonObject.getInt("reply_count");
		if (jsonObject.has("inn_link"))
			innLink = jsonObject.getString("inn_link");
		if (jsonObject.has("text"))
			text = jsonObject.getString("text");
		// Date is built last from the epoch-millisecond value read above.
		date = new Date(dateLong);
	}

	public Boolean getExpanded() {
		return expanded;
	}

	public void setExpanded(Boolean expanded) {
		this.expanded = expanded;
	}

	public int getCount() {
		return items != null && expanded != null && expanded.booleanValue() ? items.size() : 0;
	}
	
	public CommentItem getItem(int position) {
		return items == null ? null : items.get(position);
	}
	
	/**
	 * When no list exists yet, the passed list itself is adopted rather than copied, so later
	 * addComment calls also add to the caller's list.
	 */
	public void addComments(List<CommentItem> comments) {
		if (items == null)
			items = comments;
		else
			items.addAll(comments);
	}

	public void addComment(CommentItem comment) {
		if (items == null)
			items = new ArrayList<CommentItem>();
		items.add(comment);
	}
}
