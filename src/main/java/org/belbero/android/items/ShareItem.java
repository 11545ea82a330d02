/*
 * Parses a feed entry from JSON on top of BaseFeedItem and answers what kind of content it
 * carries. The type of innLink decides whether content is shown as a manga, chapter, achievement
 * or image, and the accessors read fields out of the content object. Missing keys give "" or null;
 * any JSONException is printed and swallowed. TagItem turns each parsed tag into a link target and
 * a label for display.
 */
package org.belbero.android.items;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.achieves.BaseAchievement;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.JSON;

public class ShareItem extends BaseFeedItem {
    /**
     * Stays -1 until fromJson reads the required "kind" value.
     */
    public int kind = -1;
    public int reshareCount;
    public String reshareId;
    /**
     * Raw content object. It is only set when the JSON has "content", and the content checks below
     * return false while it is null.
     */
    public JSONObject content;
    public boolean shared;
    /**
     * When present, this second feed becomes the displayed author, and the item's own feed is
     * reported by reshareName.
     */
    public InnLink reshareFeed;
    public List<TagItem> tags;

    public static final int MSG_KIND_COMMENT = 0;
    public static final int MSG_KIND_MESSAGE = 1;
    public static final int MSG_KIND_ART = 2;
    public static final int MSG_KIND_MANGA_ADD = 3;
    public static final int MSG_KIND_MANGA_SHARE = 4;
    public static final int MSG_KIND_CHAPTER_SHARE = 5;
    public static final int MSG_KIND_ACHIEVES_SHARE = 6;

    public ShareItem() {

    }

    public ShareItem(JSONObject jRes) throws JSONException {
        fromJson(jRes);
    }

    /**
     * The manga, chapter and achievement checks all need parsed content and differ only in link
     * type. The image check below needs only the link.
     */
    public boolean isMangaContent() {
        return content != null && InnLink.isMangaLink(innLink);
    }

    public boolean isChapterContent() {
        return content != null && InnLink.isChapterLink(innLink);
    }

    public boolean isAchieveContent() {
        return content != null && InnLink.isAchieveLink(innLink);
    }

    public boolean isImageContent() {
        return InnLink.isImageLink(innLink);
    }

    /**
     * True when a link exists but no content came with it, for example a manga link whose content
     * was not sent.
     */
    public boolean isBrokenContent() {
        return content == null && GlobalStringUtils.isNotEmpty(innLink);
    }


    @Override
    public String getParents() {
        // Adds the reshare feed's link as one more comma-separated parent when there is one.
        String result = super.getParents();
        if (reshareFeed != null) result += ","+reshareFeed.link;
        return result;
    }

    @Override
    public String userName() {
        return reshareFeed != null ? reshareFeed.name : feed.name;
    }

    @Override
    public String userImage() {
        return reshareFeed != null ? reshareFeed.image() : feed.image();
    }

    public String reshareName() {
        // Returns the item's own feed name only for reshared entries, and null otherwise.
        return reshareFeed == null ? null : feed.name;
    }

    @Override
    public void fromJson(JSONObject jRes) throws JSONException {
        super.fromJson(jRes);
        // "kind" and "reshare_count" are required: getInt throws JSONException if either is
        // absent, which aborts the parse.
        kind = jRes.getInt("kind");
        reshareCount = jRes.getInt("reshare_count");
        // Optional keys are only assigned when present, so calling fromJson again on a used object
        // keeps older values for keys the new JSON lacks.
        if (jRes.has("reshare_id")) {
            reshareId = jRes.getString("reshare_id");
        }
        if (jRes.has("reshare_feed")) {
            reshareFeed = new InnLink(jRes.getJSONObject("reshare_feed"));
        }
        if (jRes.has("content")) {
            content = jRes.getJSONObject("content");
        }
        if (jRes.has("shared")) {
            shared = jRes.getBoolean("shared");
        }
        // With no "tags" array, tags stays null rather than becoming an empty list, and callers
        // check for both.
        JSONArray jas = JSON.getArraySafe(jRes, "tags");
        if (jas != null) {
            tags = new ArrayList<>();
            for (int q = 0; q < jas.length(); q++) {
                tags.add(new TagItem(jas.getJSONObject(q)));
            }
        }
    }

    /**
     * Returns "" when there is no content or no "mhash" key. chash below follows the same rule for
     * "chash".
     */
    public String mhash() {
        try {
            if (content != null && content.has("mhash")) {
                return content.getString("mhash");
            }
            return "";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String chash() {
        try {
            if (content != null && content.has("chash")) return content.getString("chash");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }



    JSONObject getAchieveObject() throws JSONException {
        return (content != null && content.has("achieve")) ? content.getJSONObject("achieve") : null;
    }

    /**
     * Only achievement content is looked up. The "id" of the nested "achieve" object is resolved
     * through the app's achievement helper, and null comes back if any step is missing.
     */
    public BaseAchievement getAchievement(ApplicationEx app) {
        BaseAchievement achieve = null;
        if (isAchieveContent()) {
            try {
                JSONObject jObject = getAchieveObject();
                if (jObject != null) {
                    achieve = app.achievementHelper.getAchievementById(jObject.getString("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return achieve;
    }

    public int achievementImage(ApplicationEx app) {
        BaseAchievement achieve = getAchievement(app);
        // 0 signals that there is no local icon. ShareViewHolder then loads the remote image
        // instead.
        return achieve == null? 0 : achieve.iconGranted;
    }

    public String achievementTitle() {
        try {
            JSONObject jObject = getAchieveObject();
            if (jObject != null) return jObject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    public String achievementUserName() {
        try {
            if (isAchieveContent()) {
                // Reads the name from a nested "userName" object. If that key is missing,
                // getJSONObject throws, the exception is caught, and null is returned.
                JSONObject user = content.getJSONObject("userName");
                if (user != null && user.has("name")) {
                    return user.getString("name");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String achievementId() {
        try {
            JSONObject jObject = getAchieveObject();
            if (jObject != null) return jObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    public String achievementImageUrl60() {
        return achievementImageUrlN(60);
    }
    public String achievementImageUrl100() {
        return achievementImageUrlN(100);
    }
    public String achievementImageUrl160() {
        return achievementImageUrlN(160);
    }
    public String achievementImageUrl200() {
        return achievementImageUrlN(200);
    }

    /**
     * Joins the size and the achievement id as path segments under a fixed covers path, so size
     * 100 and id "x" end in "/100/x". Without an id the result is null.
     */
    String achievementImageUrlN(int size) {
        String achId = achievementId();
        return achId == null ? null : "http://s2.readerapp.example/covers/" + size + "/" + achId;
    }

    private Object imageUrl;
    public Object getImageUrl() {
        try {
            if (content != null ) {
                // Returns the raw "image" value of the content, of any JSON type. If content
                // exists without "image", get throws, the exception is caught, and the URL derived
                // from innLink is used instead.
                return content.get("image");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return InnLink.getImageUrl(innLink);
    }


    public static class TagItem {
        public String innLink;
        public String webLink;
        public String text;

        public TagItem(String innLink, String webLink, String text) {
            this.innLink = innLink;
            this.webLink = webLink;
            this.text = text;
        }

        public TagItem(JSONObject jObject) throws JSONException {
            innLink = JSON.getStringSafe(jObject,"inn_link");
            webLink = JSON.getStringSafe(jObject,"web_link");
            text = JSON.getStringSafe(jObject,"text");
        }

        public String href() {
            // An explicit web link wins. Otherwise the manga, user or group page path is built
            // from innLink minus its first character, and chapter or other links give null.
            if (webLink != null) return webLink;
            if (InnLink.isMangaLink(innLink)) {
                return "http://readerapp.example/manga/" + innLink.substring(1);
            }
            if (InnLink.isUserLink(innLink)) {
                return "http://readerapp.example/user/" + innLink.substring(1);
            }
            if (InnLink.isGroupLink(innLink)) {
                return "http://readerapp.example/group/" + innLink.substring(1);
            }
            return null;
        }

        public String name() {
            // Explicit text wins. Otherwise a generic word for the link type is used, and null if
            // the type is unknown.
            if (text != null) return text;
            if (InnLink.isMangaLink(innLink)) {
                return "manga";
            }
            if (InnLink.isChapterLink(innLink)) {
                return "chapter";
            }
            if (InnLink.isUserLink(innLink)) {
                return "user";
            }
            if (InnLink.isGroupLink(innLink)) {
                return "group";
            }
            return null;
        }
    }
}
