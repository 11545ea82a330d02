/*
 * A follower parsed from JSON link and name. userId is the link without its first character (link
 * "/abc" gives "abc"), and images come from InnLink.userImage at sizes 60 and 200. The JSON
 * constructor leaves follow false.
 */
package org.belbero.android.items;

import org.json.JSONException;
import org.json.JSONObject;

public class Follower {
	public String userId;
	public String link;
	public String name;
	public boolean follow;
	
	public Follower(){
	}
	
	public Follower(JSONObject jsonObject) throws JSONException{
		link = jsonObject.getString("link");
		userId = link.substring(1);
		name = jsonObject.getString("name");
	}

	public String image(){
		return InnLink.userImage(60, userId + ".jpg");
	}
	
	public String imageBig(){
		return InnLink.userImage(200, userId + ".jpg");
	}
	
}
