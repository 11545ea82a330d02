/*
 * Wraps a remote social service's HTTP API: feeds, comments, shares, follows, messages, user and
 * group pages, and picture uploads. Each method builds a URL from an endpoint constant, appends
 * the client's login and pass plus its own query parameters, and sends it through the Methods
 * helpers. It then pulls "items" or "item" out of the JSON reply. Checked errors are printed and
 * turned into a null or false result, so callers only see that result. followingList is shared
 * state that followings, followTo and unfollowTo keep in step with the server. The nested wrappers
 * turn a user or group page reply into plain fields.
 */
package org.belbero.android.cloud;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.mangawatchman.items.JSON;
import org.belbero.android.items.InnLink;
import org.belbero.android.items.ShareItem;

public class SocialApi {

    /**
     * Endpoints that end in "/" have an id or link appended directly by their callers. FOLLOWINGS
     * has no trailing slash, so followTo and unfollowTo insert one themselves.
     */
    static final String BASE_APIV1 = "http://social.example/api/v1/";
    static final String COMMENTS = BASE_APIV1 + "comments";
    static final String DEL_COMMENT = BASE_APIV1 + "comments/";
    static final String FEED = BASE_APIV1 + "feed";
    static final String RESHARE = BASE_APIV1+ "feed/reshare/";
    static final String SHARES = BASE_APIV1 + "user/feed/shares";
    static final String DEL_POST = BASE_APIV1 + "feed/";
    static final String MY_FEED = BASE_APIV1 + "feed/my";
    static final String FOLLOWINGS = BASE_APIV1 + "user/following";


    static final String USER_FEED = BASE_APIV1 + "user/";
    static final String GROUP_FEED = BASE_APIV1 + "group/";

    static final String MESSAGES_FROM = BASE_APIV1 + "messages/from";
    static final String MESSAGES_TO = BASE_APIV1 + "messages/to";

    static final String LINK = BASE_APIV1 + "link/";
    static final String UPLOAD_PIC = BASE_APIV1 + "user/upload/url";
    static final String SEARCH_USERS = BASE_APIV1 + "user/search";

    /**
     * Source of the login and pass sent with each authenticated request, and of isAuth(), which
     * most methods check before doing any network work.
     */
    final ApiClient client;
    private static final String TAG = "SocialApi";

    public SocialApi(ApiClient client) {
        this.client = client;
    }

    /**
     * Fetches the comments for the item identified by mhash. Only one of replyId, parentLink or
     * parentId is sent. Unlike most methods here it runs without the isAuth() check.
     */
    public JSONArray comments(String mhash, String parentId, String parentLink, String replyId) {
        JSONArray res = null;
        try {
            final StringBuilder url = new StringBuilder(COMMENTS);
            Methods.addGetParam(url, "login", client.login);
            Methods.addGetParam(url, "pass", client.pass);
            Methods.addGetParam(url, "hash", mhash);
            // Precedence is replyId, then parentLink, then parentId. For example, replyId "7" with
            // parentLink "x" sends only reply_id=7. parentId is sent, even when null, only if both
            // others are null.
            if (replyId != null)
                Methods.addGetParam(url, "reply_id", replyId);
            else if (parentLink != null)
                Methods.addGetParam(url, "parent_link", parentLink);
            else
                Methods.addGetParam(url, "parent_id", parentId);

            // A null reply leaves res null. A reply without "items" throws JSONException, which is
            // caught below and also yields null.
            final JSONObject json = Methods.getUrlGetRequest(url);
            if (json != null) {
                res = json.getJSONArray("items");
            }
        } catch (UnsupportedEncodingException e) {
            // Every failure is printed and swallowed here, so the caller only ever sees the null
            // result.
            e.printStackTrace();
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Posts a comment. All parameters travel in the query string and each is added whether or not
     * it is null. The new comment is returned from the reply's "item" key.
     */
    public JSONObject reply(String text, String replyId, String mhash, String chash, String link, String parentLink) {
        JSONObject res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(COMMENTS);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                Methods.addGetParam(url, "text", text);
                Methods.addGetParam(url, "mhash", mhash);
                Methods.addGetParam(url, "chash", chash);
                Methods.addGetParam(url, "link", link);
                Methods.addGetParam(url, "parent_link", parentLink);
                Methods.addGetParam(url, "reply_id", replyId);

                // The POST carries no body (null data), since everything is already in the URL.
                final JSONObject json = Methods.getUrlPostRequest(url.toString(), null);
                if (json != null) {
                    res = json.getJSONObject("item");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Reads the friends feed page by page. oldThenId and newThenId are passed through unchanged as
     * the paging cursors, and the page's "items" array is returned.
     */
    public JSONArray friendsFeed(String oldThenId, String newThenId) {
        JSONArray res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(FEED);
                Methods.addGetParam(url, "old_then_id", oldThenId);
                Methods.addGetParam(url, "new_then_id", newThenId);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);

                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = json.getJSONArray("items");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Same flow as friendsFeed but against MY_FEED, so it returns the account's own posts.
     */
    public JSONArray ownFeed(String oldThenId, String newThenId) {
        JSONArray res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(MY_FEED);
                Methods.addGetParam(url, "old_then_id", oldThenId);
                Methods.addGetParam(url, "new_then_id", newThenId);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);

                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = json.getJSONArray("items");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Creates a new post with text and link in the query string. The optional data is sent as the
     * POST body. Returns the created post from "item", or null on any failure or when not
     * authenticated.
     */
    public JSONObject share2(String text, String link, StringBuilder data, JSONArray tags) {
        JSONObject res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(FEED);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                Methods.addGetParam(url, "link", link);
                Methods.addGetParam(url, "text", text);
                // tags is sent as its JSON text, for example ["a","b"]. The parameter is left out
                // entirely when tags is null.
                if (tags != null)
                    Methods.addGetParam(url, "tags", tags.toString());

                final JSONObject json = Methods.getUrlPostRequest(url.toString(), data);
                if (json != null) {
                    res = json.getJSONObject("item");
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Deletes a post by id. Success means only that the raw DELETE reply was non-null. The body is
     * never parsed, which is why no JSONException can arise here.
     */
    public boolean removeShare(String shareId) {
        boolean res = false;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(DEL_POST + shareId);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                final StringBuilder resp = Methods.getUrlDeleteRequestRaw(url.toString());
                if (resp != null)
                    res = true;
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Deletes a comment by id in the same way as removeShare, but without the isAuth() check.
     */
    public boolean removeComment(String commentId) {
        boolean res = false;
        try {
            final StringBuilder url = new StringBuilder(DEL_COMMENT + commentId);
            Methods.addGetParam(url, "login", client.login);
            Methods.addGetParam(url, "pass", client.pass);
            final StringBuilder resp = Methods.getUrlDeleteRequestRaw(url.toString());
            if (resp != null)
                res = true;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reshares a post by id using a GET request and returns the resulting post from "item".
     */
    public JSONObject reshare(String shareId) {
        JSONObject res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(RESHARE + shareId);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = json.getJSONObject("item");
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Returns one page of the user's shares. nextPage is the paging token passed through as
     * next_page.
     */
    public JSONArray shares(String nextPage) {
        JSONArray res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(SHARES);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                Methods.addGetParam(url, "next_page", nextPage);
                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = json.getJSONArray("items");
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Links of the accounts being followed, as last seen by this object. followings() replaces its
     * contents, followTo appends, and unfollowTo removes.
     */
    public final ArrayList<String> followingList = new ArrayList<String>();

    /**
     * Fetches the followed accounts, rebuilds followingList from each item's "link" in reply
     * order, and returns the raw array.
     */
    public JSONArray followings() {
        JSONArray res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(FOLLOWINGS);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    // The list is cleared only after a non-null reply. A failed or unauthenticated
                    // call therefore leaves the previous list untouched.
                    followingList.clear();
                    res = json.getJSONArray("items");
                    for (int i = 0; i < res.length(); i++) {
                        final JSONObject item = res.getJSONObject(i);
                        followingList.add(item.getString("link"));
                    }
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                // If an item lacks "link", the list is left partly rebuilt and the caller gets
                // null rather than a half-read array.
                res = null;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Follows the account at link with a POST and returns the server's "item". On a non-null reply
     * the link is also recorded in followingList.
     */
    public JSONObject followTo(String link) {

        JSONObject res = null;
        if (client.isAuth())
            try {
                // link is appended after an explicit "/" because FOLLOWINGS has no trailing slash.
                final StringBuilder url = new StringBuilder(FOLLOWINGS + "/" + link);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                final JSONObject json = Methods.getUrlPostRequest(url.toString(), null);
                if (json != null) {
                    // The link is added before "item" is read. A reply without "item" still
                    // updates the list but returns null. The list does not check for duplicates,
                    // so following twice adds the link twice.
                    followingList.add(link);
                    res = json.getJSONObject("item");
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Unfollows with a DELETE. True means a non-null raw reply, and only then is the link dropped
     * from followingList.
     */
    public boolean unfollowTo(String link) {
        boolean res = false;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(FOLLOWINGS + "/" + link);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                res = Methods.getUrlDeleteRequestRaw(url.toString()) != null;
                // ArrayList.remove(Object) drops only the first matching entry, so a link added
                // twice keeps one copy.
                if (res)
                    followingList.remove(link);

            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Returns the whole search reply rather than unwrapping "items", so callers read the result
     * fields themselves.
     */
    public JSONObject searchUsers(String q) {
        JSONObject res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(SEARCH_USERS);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                Methods.addGetParam(url, "q", q);
                res = Methods.getUrlGetRequest(url);
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Loads a user page and wraps it in UserPageWrapper. A JSONException while building the
     * wrapper, such as a malformed share item, is caught and gives null.
     */
    public UserPageWrapper user(String link) {
        UserPageWrapper res = null;
        if (client.isAuth())
            try {
                // A link that InnLink already accepts as a user link is used as is. Any other link
                // is converted with getLinkToUser before being appended to USER_FEED.
                final String user = InnLink.isUserLink(link) ? link : InnLink.getLinkToUser(link);
                final StringBuilder url = new StringBuilder(USER_FEED + user);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = new UserPageWrapper(json);
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Mirror of user() for groups: normalizes with the InnLink group helpers, then wraps the reply
     * in GroupPageWrapper.
     */
    public GroupPageWrapper group(String link) {
        GroupPageWrapper res = null;
        if (client.isAuth())
            try {
                final String group = InnLink.isGroupLink(link) ? link : InnLink.getLinkToGroup(link);
                final StringBuilder url = new StringBuilder(GROUP_FEED + group);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = new GroupPageWrapper(json);
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * dir selects the mailbox: true reads MESSAGES_TO, false reads MESSAGES_FROM.
     */
    public JSONArray messages(boolean dir) {
        JSONArray res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(dir ? MESSAGES_TO : MESSAGES_FROM);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = json.getJSONArray("items");
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Looks up a link without credentials or the isAuth() check. Because no query parameter is
     * added, UnsupportedEncodingException cannot occur and is not caught.
     */
    public JSONObject link(String link) {
        JSONObject res = null;
        try {
            final StringBuilder url = new StringBuilder(LINK + link);
            final JSONObject json = Methods.getUrlGetRequest(url);
            if (json != null) {
                res = json.getJSONObject("item");
            }
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Asks the server for upload target details and returns its "item" object.
     */
    public JSONObject getUploadUrls(boolean raw) {
        JSONObject res = null;
        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(UPLOAD_PIC);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                // Only the presence of raw is controlled here; its value is always the fixed "_".
                if (raw)
                    Methods.addGetParam(url, "raw", "_");

                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    res = json.getJSONObject("item");
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Uploads a local image in two steps. First it asks UPLOAD_PIC for a target URL for the given
     * kind. Then it POSTs the file's bytes to that URL. On a non-null upload reply it returns the
     * image link built from the target URL's "name" query parameter, and otherwise returns null.
     */
    public String uploadPic(boolean newShare, Uri uri) {
        String res = null;
        // The path is read before the isAuth() check, so a null uri fails here even when not
        // authenticated.
        final String imagePath = uri.getPath();

        if (client.isAuth())
            try {
                final StringBuilder url = new StringBuilder(UPLOAD_PIC);
                Methods.addGetParam(url, "login", client.login);
                Methods.addGetParam(url, "pass", client.pass);
                // newShare picks the upload kind: true gives "share", false gives "user_pic".
                Methods.addGetParam(url, "kind", newShare ? "share" : "user_pic");

                final JSONObject json = Methods.getUrlGetRequest(url);
                if (json != null) {
                    final String jsonUrl = json.getJSONObject("item").getString("url");
                    // A missing file throws FileNotFoundException after the first request has
                    // already been made, and the method returns null.
                    final FileInputStream fileInputStream = new FileInputStream(new File(imagePath));
                    final StringBuilder resp = Methods.getUrlPostRequestRaw(jsonUrl, fileInputStream);
                    Log.i(TAG, "uploadPic: " + resp + " url: " + jsonUrl);
                    if (resp != null) {
                        // For example, a target URL whose query contains name=abc gives
                        // InnLink.getLinkToImage("abc"). If the query has no name, null is passed
                        // on.
                        res = InnLink.getLinkToImage(Uri.parse(jsonUrl).getQueryParameter("name"));
                    }
                }
            } catch (Methods.UnauthorizedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        return res;
    }

    /**
     * Common fields of a user or group page, read from the page JSON. Each scalar field has an
     * explicit fallback passed to the JSON helpers.
     */
    public static class BasePageWrapper {

        BasePageWrapper(JSONObject item) throws JSONException {
            name = JSON.getStringSafe(item, "name", "");
            canFollow = JSON.getBooleanSafe(item, "can_follow", false);
            canSendMessage = JSON.getBooleanSafe(item, "can_send_message", false);
            follow = JSON.getBooleanSafe(item, "follow", false);
            // followersCount falls back to -1 instead of 0.
            followersCount = JSON.getIntSafe(item, "followers_count", -1);

            // shares is filled from "items" in reply order and stays empty when "items" is absent.
            // mangas is kept as the raw array, possibly null.
            final JSONArray items = JSON.getArraySafe(item, "items");
            mangas = JSON.getArraySafe(item, "mangas");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    // A malformed entry throws JSONException out of the constructor, so no wrapper
                    // is returned to the caller.
                    final ShareItem value = new ShareItem(items.getJSONObject(i));
                    shares.add(value);
                }
            }

        }

        public String name;
        public boolean canFollow;
        public boolean canSendMessage;
        public boolean follow;
        public int followersCount;
        public JSONArray mangas;

        public final ArrayList<ShareItem> shares = new ArrayList<ShareItem>();
    }

    /**
     * Adds user-only data to the base page: "times" and "badges" as raw JSON, plus the manga
     * count.
     */
    public static class UserPageWrapper extends BasePageWrapper {
        public UserPageWrapper(JSONObject item) throws JSONException {
            super(item);
            times = JSON.getObjectSafe(item, "times");
            badges = JSON.getArraySafe(item, "badges");
            // mangaCount falls back to 0, unlike followersCount in the base class, which uses -1.
            mangaCount = JSON.getIntSafe(item, "mangas_count", 0);
        }

        public JSONObject times;
        public JSONArray badges;
        public int mangaCount;
    }

    public static class GroupPageWrapper extends BasePageWrapper {
        public String description;
        public JSONArray tags;
        public long parserId;
        public int kind;

        /**
         * Reads the group-only fields after the base constructor has filled the shared ones.
         */
        public GroupPageWrapper(JSONObject item) throws JSONException {
            super(item);
            description = JSON.getStringSafe(item, "description", "");
            tags = JSON.getArraySafe(item, "tags");
            // The fallback is kind's own current value, which is still the int default 0 at this
            // point because the field has no initializer.
            kind = JSON.getIntSafe(item, "kind", kind);
        }
    }
}
