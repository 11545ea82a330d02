/*
 * Builds and parses compact link strings made of a one-letter type prefix followed by an id, such
 * as "u" plus a user id, or "c" plus a manga hash, a dash and a chapter hash. It also turns links
 * and image names into absolute image URLs. The link builders and the is...Link tests share the
 * LNK_ prefix constants, so a string made by getLinkToManga passes isMangaLink and getMhash can
 * take it apart again. Instances pair a link with a display name, read from a JSON object's "link"
 * and "name" fields.
 */
package org.belbero.android.items;

import org.json.JSONException;
import org.json.JSONObject;

public class InnLink
{
	public final static String LNK_USER = "u";
	public final static String LNK_GROUP = "g";
	public final static String LNK_ACHIEVE = "a";
	public final static String LNK_MANGA = "m";
	public final static String LNK_CHAPTER = "c";
	public final static String LNK_IMAGE = "p";
	public final static String LNK_SHARE = "i";
	public final static String LNK_REPLY = "r";


	public final static String END_POINT_USERS = "users";
	public final static String END_POINT_MANGAS = "mangas";
	public final static String END_POINT_CHARS = "chars";

	public String link;
	public String name;

	private static Object linkToImage;

	public InnLink()
	{
	}

	public InnLink(String link, String name)
	{
		this.link = link;
		this.name = name;
	}

	public InnLink(JSONObject obj) throws JSONException
	{
		// getString throws JSONException when either key is missing, so a partial object yields no
		// instance.
		link = obj.getString("link");
		name = obj.getString("name");
	}

	public String image()
	{
		// Drops the one-letter prefix and uses the rest as the file name, so a link "u42" gives
		// UPLOAD_URL + "/images/users/60/42.jpg".
		return String.format("%s/images/users/60/%s.jpg", UPLOAD_URL, link.substring(1));
	}

	public boolean isUser()
	{
		return isUserLink(link);
	}

	public boolean isGroup()
	{
		return isGroupLink(link);
	}

	public static String getLinkToGroup(String id)
	{
		return LNK_GROUP + id.toString();
	}

	public static String getLinkToUser(String id)
	{
		return LNK_USER + id;
	}

	public static String getLinkToManga(String mhash)
	{
		return LNK_MANGA + mhash;
	}

	public static String getLinkToChapter(String mhash, String chash)
	{
		// getMhash and getChash split on the first dash, so a manga hash containing a dash would
		// not come back intact, while the chapter hash may contain dashes.
		return LNK_CHAPTER + mhash + "-" + chash;
	}

	public static String getLinkToImage(String link)
	{
		return LNK_IMAGE + link;
	}

	public static String getLinkToUserAchieve(String uid, String id)
	{
		return LNK_ACHIEVE + uid.toString() + "-" + id;
	}

	public static String getLinkToShare(String id)
	{
		return LNK_SHARE + id;
	}

	public static String getLinkToReply(String id)
	{
		return LNK_REPLY + id;
	}

	/**
	 * For a manga link this returns the text after the prefix, and for a chapter link the text
	 * between the prefix and the first dash ("cabc-7" gives "abc"); for any other link, or null,
	 * it returns null.
	 */
	public static String getMhash(String link)
	{
		String mHash = null;
		if (isMangaLink(link))
		{
			mHash = link.substring(1);
		}
		else
		{
			if (isChapterLink(link))
			{
				mHash = link.substring(1, link.indexOf('-'));
			}
		}
		return mHash;
	}

	public static String getChash(String link)
	{
		// With no dash indexOf gives -1, so the whole link, prefix included, is returned;
		// getAchieveId behaves the same way.
		return link.substring(link.indexOf('-') + 1);
	}

	public static String getAchieveId(String link)
	{
		return link.substring(link.indexOf('-') + 1);
	}

	public static String getImageUrl(String link)
	{
		String url;
		// For an image link such as "pfoo/bar.jpg" the prefix is dropped and a slash is added,
		// giving UPLOAD_URL + "/foo/bar.jpg".
		if (isImageLink(link))
		{
			url = link.substring(1);
			if (!url.startsWith("/"))
				url = "/" + url;
			url = UPLOAD_URL + url;
		}
		else
		{
			url = link;
			// Any other value starting with "http" is treated as an absolute URL and returned
			// unchanged; everything else is treated as a path under UPLOAD_URL.
			if (!link.startsWith("http"))
			{
				if (!url.startsWith("/"))
					url = "/" + url;
				url = UPLOAD_URL + url;
			}
		}
		return url;
	}

	public static boolean isUserLink(String link)
	{
		// Only the leading letter is compared, so each of these tests is false for null and true
		// for any string starting with that letter.
		return link == null ? false : link.startsWith(LNK_USER);
	}

	public static boolean isGroupLink(String link)
	{
		return link == null ? false : link.startsWith(LNK_GROUP);
	}

	public static boolean isAchieveLink(String link)
	{
		return link == null ? false : link.startsWith(LNK_ACHIEVE);
	}

	public static boolean isMangaLink(String link)
	{
		return link == null ? false : link.startsWith(LNK_MANGA);
	}

	public static boolean isChapterLink(String link)
	{
		return link == null ? false : link.startsWith(LNK_CHAPTER);
	}

	public static boolean isImageLink(String link)
	{
		return link == null ? false : link.startsWith(LNK_IMAGE);
	}

	public static boolean isShareLink(String link)
	{
		return link == null ? false : link.startsWith(LNK_SHARE);
	}

	public static boolean isReplyLink(String link)
	{
		return link == null ? false : link.startsWith(LNK_REPLY);
	}
	

    public static String mangaImage(int size, String link) {
        return image(END_POINT_MANGAS, size, link);
    }

    public static String userImage(int size, String link) {
        return image(END_POINT_USERS, size, link);
    }

    public static String charImage(int size, String link) {
        return image(END_POINT_CHARS, size, link);
    }

    /**
     * Appends ".jpg" only when it is missing, so image("mangas", 120, "abc") and image("mangas",
     * 120, "abc.jpg") both end in "/images/mangas/120/abc.jpg" on the fixed host.
     */
    public static String image(String type, int size, String link) {
        if (!link.endsWith(".jpg"))
            link += ".jpg";
        return String.format("http://s3.comicapp.example/images/%s/%d/%s", type, size, link);
    }

	final static String UPLOAD_URL = "http://img.comicapp.example";
}
