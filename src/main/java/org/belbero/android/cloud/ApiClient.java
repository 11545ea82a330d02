/*
 * Keeps the device's account on a remote sync service and makes its HTTP calls: sign-up, sign-in,
 * device and push registration, stats, categories, category links, manga lists, read marks,
 * complaints and catalogue search. The login, the hashed password, the nickname and an
 * "unauthorized" flag are loaded from the default SharedPreferences when the client is built, and
 * saveAuth writes them back. Most account calls first check isAuth, then add login and pass (often
 * also regId and deviceId) to a GET query or POST body through the Methods helpers. Replies are
 * read either as JSON ("item" or "items") or as raw text that starts with "OK", often followed by
 * "::" and a number.
 */
package org.belbero.android.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.belbero.android.ApplicationEx;
import org.belbero.android.helpers.ComplainHelper;
import org.belbero.android.items.CategoryItem;
import org.belbero.android.items.LinkCategory;
import org.belbero.android.stat.StatItem;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.items.BaseMangaItem;
import org.welvovan.mangawatchman.items.HashHelper;
import org.welvovan.mangawatchman.items.proto.MangaProtos;
import org.welvovan.mangawatchman.parser.ParserClass;

public class ApiClient {
    /**
     * Prefix shared by the four preference keys below, so the account values sit under their own
     * names in the app's default preferences.
     */
    private static final String ACCOUNT_PREFIX = "mw7.org";

    /**
     * The manga-sync and stats endpoints build on API_URI, while sign-in, sign-up and search build
     * on API_HTTPS_URI; both hold the same text here, so changing only one splits those two groups
     * onto different hosts.
     */
    static final String API_URI = "https://cloud-sync.example/pages/";
    static final String API_HTTPS_URI = "https://cloud-sync.example/pages/";
    /**
     * Root for the catalogue calls: MANGA_GET, SITES_GET and COMPLAIN_POST.
     */
    static final String BASE_APIV1 = "https://cloud-sync.example/api/v1/";
    static final String BASE_URI = API_URI + "manga/";
    static final String BASE_HTTPS_URI = API_HTTPS_URI + "manga/";
    static final String TAG = "ApiClient";

    /**
     * Keys read by loadAuth and written by saveAuth and saveState; PREF_PASS stores the hashed
     * password from encryptPass, not the typed one.
     */
    private static final String PREF_LOGIN = ACCOUNT_PREFIX + "_login";
    private static final String PREF_PASS = ACCOUNT_PREFIX + "_pass";
    private static final String PREF_NICK = ACCOUNT_PREFIX + "_nick";
    private static final String PREF_UNAUTH = ACCOUNT_PREFIX + "_unauth";

    /**
     * Used as the Context for preferences, the content resolver and GCM, and for parser lookup
     * during search.
     */
    final ApplicationEx app;
    /**
     * Read once from ANDROID_ID in the constructor; sent with registration and stats calls, and
     * used by getStats when no device id is given.
     */
    public final String deviceId;

    /**
     * login and pass are empty strings when signed out, which is what isAuth tests; pass holds the
     * value from encryptPass after signUp or signIn.
     */
    public String login = "";
    public String pass = "";
    /**
     * Null means no nickname is known yet; getUser fills it from the server's "name" field.
     */
    public String nick;
    /**
     * Set to true when getUser gets an UnauthorizedException and back to false on its next
     * successful reply; kept in preferences by saveState.
     */
    public boolean unathorized;
    static final String AUTH_URI = API_HTTPS_URI + "manga/auth/";
    static final String AUTH_SIGN_UP = AUTH_URI + "signup";
    static final String AUTH_SIGN_IN = AUTH_URI + "signin";
    /**
     * Format with two %s slots, filled in order by recoveryStart with the email and then the site.
     */
    static final String AUTH_RECOVERY = "https://cloud-sync.example/recovery/%s/%s";

    static final String REGISTRATION_URI = BASE_URI + "register";
    /**
     * Used both for the GET in getUser and as the POST target of setBadgesAndTimes and
     * appendCredentials.
     */
    static final String USER_GET = BASE_URI + "user";
    static final String MANGAS_URI = BASE_URI + "mangas/";
    static final String MANGAS_GET = BASE_URI + "mangas/get";
    static final String MANGAS_ARR = BASE_URI + "mangas/array";
    static final String MANGAS_DEL = BASE_URI + "mangas/remove";
    static final String MANGAS_ADD = BASE_URI + "mangas/add";
    static final String READED_ARR = BASE_URI + "readed/array";
    static final String READED_MAX = BASE_URI + "readed/max";
    static final String READED_GET = BASE_URI + "readed/get";
    static final String STATS_GET = API_URI + "stats/get";
    static final String STATS_ARRAY = API_URI + "stats/array";
    static final String READED_URI = BASE_URI + "readed/";
    static final String MANGA_GET = BASE_APIV1 + "mangas/";
    static final String SITE_MANGA_SEARCH = BASE_HTTPS_URI + "search";
    static final String CATEGS_ARRAY = BASE_URI + "categs/array";
    static final String CATEGS_REMOVE = BASE_URI + "categs/remove";
    static final String CATEGS_ADD = BASE_URI + "categs/add";
    static final String CATEGS_GET = BASE_URI + "categs/get";
    static final String LINKS_ARRAY = BASE_URI + "links/array";
    static final String LINKS_REMOVE = BASE_URI + "links/remove";
    static final String LINKS_ADD = BASE_URI + "links/add";
    /**
     * Prefix that marks success in raw replies; several calls expect "OK::<number>" and parse the
     * part after "::".
     */
    public static final String RESULT_OK = "OK";
    static final String SITES_GET = BASE_APIV1 + "sites";
    static final String COMPLAIN_POST = BASE_APIV1 + "complain";

    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_REG_ID = "reg_id";
    public static final String PARAM_REGISTER = "register";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_CATEGORY_SYNC = "syncId";
    public static final String PARAM_MANGA_LINK = "manga_link";
    public static final String PARAM_MANGA_SYNC = "manga_sync";
    public static final String PARAM_NEW_THEN = "new_then_id";
    public static final String PARAM_OLD_THEN = "old_then_id";
    public static final String PARAM_LINK = "link";
    public static final String PARAM_HASH = "hash";
    public static final String PARAM_ITEM = "item";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_OFFSET = "offset";
    public static final String PARAM_CHASH = "chash";
    public static final String PARAM_WITH_CHAPTERS = "with_chapters";
    public static final String PARAM_LAST = "last";
    public static final String PARAM_LOGIN = "login";
    public static final String PARAM_PASS = "pass";
    public static final String PARAM_CONTENT_ID = "content_id";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_QUERY = "q";
    public static final String PARAM_GENRES = "genres";
    public static final String PARAM_ID = "id";
    public static final String PARAM_CONTENT = "content";
    public static final String PARAM_REASON = "reason";
    public static final String PARAM_KIND = "kind";
    public static final String PARAM_MHASH = "mhash";
    public static final String PARAM_ITEMS = "items";

    /**
     * The constructor reads the device id and loads the stored account, but does not call
     * registerDevice, so regId stays null until something else does.
     */
    public ApiClient(ApplicationEx app) {
        this.app = app;

        deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);

        loadAuth();
    }

    /**
     * Signed out gives "", signed in with no known nickname gives the login, and otherwise the
     * nickname; for example login "amy" with nick null returns "amy".
     */
    public String getNick() {
        return isAuth() ? nick == null ? login : nick : "";
    }

    /**
     * Both fields must be non-empty, so a login without a stored password counts as signed out.
     */
    public boolean isAuth() {
        return GlobalStringUtils.isNotEmpty(login) && GlobalStringUtils.isNotEmpty(pass);
    }

    /**
     * The nickname is cleared first so that saveAuth writes the null nickname along with the empty
     * login and password; the empty values then make registerDevice drop any push registration.
     */
    public void clearAuth() {
        nick = null;
        saveAuth("", "");
    }

    /**
     * The unauthorized flag falls back to the field's current value, which is false in a newly
     * built client.
     */
    void loadAuth() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        login = pref.getString(PREF_LOGIN, "");
        pass = pref.getString(PREF_PASS, "");
        nick = pref.getString(PREF_NICK, null);
        unathorized = pref.getBoolean(PREF_UNAUTH, unathorized);
    }

    /**
     * The fields are set before registerDevice runs, so it sees the new signed-in or signed-out
     * state; apply writes the preferences without waiting for the disk.
     */
    void saveAuth(String nlogin, String npass) {
        login = nlogin;
        pass = npass;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PREF_LOGIN, nlogin);
        edit.putString(PREF_PASS, npass);
        edit.putString(PREF_NICK, nick);
        edit.apply();

        registerDevice(app);
    }

    /**
     * Refreshes regId from GCM, then matches the push registration to the account: signed out with
     * an id unregisters, signed in without an id (empty string) starts a GCM registration, and
     * signed in with an id only logs.
     */
    public void registerDevice(Context context) {
        regId = GCMRegistrar.getRegistrationId(context);
        if (!isAuth()) {
            if (!regId.equals(""))
                unregisterDevice();
        } else {
            if (regId.equals(""))
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            else
                Log.v(TAG, "Already registered");
        }
    }

    public void unregisterDevice() {
        GCMRegistrar.unregister(app);
    }

    /**
     * The password is hashed with encryptPass before it is sent and stored. A null reply returns
     * false and saves nothing; an UnauthorizedException is turned into an Exception telling the
     * user the account already exists; success saves the credentials through saveAuth, which also
     * updates the push registration.
     */
    public boolean signUp(String nlogin, String npass) throws Exception {
        String encryptedPass = encryptPass(nlogin, npass);

        StringBuilder request = new StringBuilder(AUTH_SIGN_UP);
        Methods.addGetParam(request, PARAM_LOGIN, nlogin);
        Methods.addGetParam(request, PARAM_PASS, encryptedPass);

        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            if (result == null)
                return false;
            saveAuth(nlogin, encryptedPass);
            return true;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
            throw new Exception("Error! User already exists!");
        }
    }

    /**
     * Same flow as signUp, but against the sign-in endpoint, and an UnauthorizedException becomes
     * an incorrect login or password error.
     */
    public boolean signIn(String nlogin, String npass) throws Exception {
        String encryptedPass = encryptPass(nlogin, npass);

        StringBuilder request = new StringBuilder(AUTH_SIGN_IN);
        Methods.addGetParam(request, PARAM_LOGIN, nlogin);
        Methods.addGetParam(request, PARAM_PASS, encryptedPass);

        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            if (result == null)
                return false;
            saveAuth(nlogin, encryptedPass);
            return true;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
            throw new Exception("Error! Incorrect login or password!");
        }
    }

    /**
     * Email and site go into the URL path through String.format rather than through addGetParam;
     * true means any JSON reply came back, and an UnauthorizedException is not caught here.
     */
    public boolean recoveryStart(String email, String site) throws Exception {
        StringBuilder request = new StringBuilder(String.format(AUTH_RECOVERY, email, site));
        JSONObject result = Methods.getUrlGetRequest(request);
        return result != null;
    }

    /**
     * Registering needs an account, but unregistering (register false) still sends the request,
     * with whatever login and pass are held. The reply is not read, and encoding or authorization
     * errors are only printed.
     */
    public void registrationDevice(String name, boolean register) {
        if (!isAuth() && register)
            return;
        try {
            StringBuilder request = new StringBuilder(REGISTRATION_URI);
            Methods.addGetParam(request, PARAM_LOGIN, login);
            Methods.addGetParam(request, PARAM_PASS, pass);
            Methods.addGetParam(request, PARAM_REG_ID, regId);
            Methods.addGetParam(request, PARAM_DEVICE_ID, deviceId);
            Methods.addGetParam(request, PARAM_REGISTER, String.valueOf(register));
            Methods.addGetParam(request, PARAM_NAME, name);

            Methods.getUrlGetRequestRaw(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Push registration id, set only by registerDevice; before that it is null when sent with
     * requests.
     */
    public String regId;
    /**
     * Field initializers run before the constructor body, so SocialApi receives this client before
     * deviceId is set and the account is loaded.
     */
    public final SocialApi social = new SocialApi(this);

    /**
     * Sends light=true and returns the reply's "item" object, or null when signed out, on a null
     * reply, or after an authorization failure. Along the way it updates the unauthorized flag and
     * nickname and saves them.
     */
    public JSONObject getUser() throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return null;

        StringBuilder request = new StringBuilder(USER_GET);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, "light", "true");
        try {
            JSONObject res = Methods.getUrlGetRequest(request);
            if (res == null)
                return null;

            // A successful reply proves the stored credentials work, so a previous unauthorized
            // mark is cleared and saved.
            if (unathorized) {
                unathorized = false;
                saveState();
            }

            JSONObject json = res.getJSONObject("item");
            // The nickname is only taken from the server when none is known, so a stored nickname
            // is not replaced by later replies.
            if (nick == null) {
                if (json.has("name")) {
                    nick = json.getString("name");
                    saveState();
                }
            }
            return json;
        } catch (Methods.UnauthorizedException e) {
            // The flag is saved only when it changes, so repeated failures do not rewrite
            // preferences each time.
            if (!unathorized) {
                unathorized = true;
                saveState();
            }
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes the unauthorized flag and, only when known, the nickname; a null nickname leaves any
     * stored one in place, unlike saveAuth.
     */
    private void saveState() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(PREF_UNAUTH, unathorized);
        if (nick != null)
            edit.putString(PREF_NICK, nick);
        edit.apply();
    }

    /**
     * POSTs badges and times to the user endpoint; a null array is left out of the body. Any
     * non-null reply counts as success, whatever its text.
     */
    public boolean setBadgesAndTimes(JSONArray badges, JSONArray times) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return false;

        StringBuilder request = new StringBuilder();
        Methods.addPostParam(request, PARAM_LOGIN, login);
        Methods.addPostParam(request, PARAM_PASS, pass);
        Methods.addPostParam(request, PARAM_REG_ID, regId);
        if (badges != null)
            Methods.addPostParam(request, "badges", badges.toString());
        if (times != null)
            Methods.addPostParam(request, "times", times.toString());
        try {
            StringBuilder res = Methods.getUrlPostRequestRaw(USER_GET, request);
            if (res == null)
                return false;

            return true;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Same pattern as setBadgesAndTimes, sending the credentials object as one JSON string when it
     * is not null.
     */
    public boolean appendCredentials(JSONObject credentials) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return false;

        StringBuilder request = new StringBuilder();
        Methods.addPostParam(request, PARAM_LOGIN, login);
        Methods.addPostParam(request, PARAM_PASS, pass);
        Methods.addPostParam(request, PARAM_REG_ID, regId);
        if (credentials != null)
            Methods.addPostParam(request, "credentials", credentials.toString());
        try {
            StringBuilder res = Methods.getUrlPostRequestRaw(USER_GET, request);
            if (res == null)
                return false;

            return true;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A null deviceId asks for this device's stats, and a kind of zero or below sends no kind
     * filter. Each reply item becomes a StatItem built from kind, date (epoch milliseconds),
     * period and reserve, with date_long set afterwards; a missing field throws JSONException.
     */
    public ArrayList<StatItem> getStats(String deviceId, int kind) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return null;

        if (deviceId == null)
            deviceId = this.deviceId;

        StringBuilder request = new StringBuilder(STATS_GET);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_DEVICE_ID, deviceId);
        if (kind > 0)
            Methods.addGetParam(request, PARAM_KIND, String.valueOf(kind));
        try {
            JSONObject res = Methods.getUrlGetRequest(request);
            if (res == null)
                return null;

            ArrayList<StatItem> result = new ArrayList<StatItem>();
            JSONArray items = res.getJSONArray(PARAM_ITEMS);
            JSONObject obj;
            StatItem add;
            for (int i = 0; i < items.length(); i++) {
                obj = items.getJSONObject(i);
                add = new StatItem(obj.getInt(PARAM_KIND), new Date(obj.getLong("date")), obj.getLong("period"), obj.getInt("reserve"));
                add.dateLong = obj.getLong("date_long");
                result.add(add);
            }
            return result;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends every item as one JSON array. On an "OK" reply, the number after "::" is written into
     * each item's dateLong, or -1 if it does not parse; for example "OK::1500" sets dateLong to
     * 1500 on all items.
     */
    public boolean addStats(ArrayList<StatItem> items) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return false;

        JSONArray jitems = new JSONArray();
        for (StatItem item : items)
            jitems.put(item.toJSON());

        StringBuilder request = new StringBuilder();
        Methods.addPostParam(request, PARAM_LOGIN, login);
        Methods.addPostParam(request, PARAM_PASS, pass);
        Methods.addPostParam(request, PARAM_REG_ID, regId);
        Methods.addPostParam(request, PARAM_DEVICE_ID, deviceId);
        Methods.addPostParam(request, PARAM_ITEMS, jitems.toString());

        try {
            StringBuilder res = Methods.getUrlPostRequestRaw(STATS_ARRAY, request);
            if (res != null) {
                String result = res.toString();
                // the reply has the form "OK::<dateLong>"
                if (result.startsWith(RESULT_OK)) {
                    String[] splits = result.split("::");
                    long dateLong = GlobalTypeUtils.getLongDef(splits[1], -1);
                    for (StatItem item : items)
                        item.dateLong = dateLong;
                    return true;
                }
            }
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the reply's "item" object, or null when signed out, on a null reply or on an
     * authorization failure.
     */
    public JSONObject getCategories() throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return null;

        StringBuilder request = new StringBuilder(CATEGS_GET);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        try {
            JSONObject res = Methods.getUrlGetRequest(request);
            if (res == null)
                return null;

            return res.getJSONObject(PARAM_ITEM);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Category titles are joined with ";;;" and any ';' inside a title becomes ',', so a title
     * cannot add a separator; titles "A;B" and "C" are sent as "A,B;;;C". Returns the reply's
     * "items" array.
     */
    public JSONArray addCategories(ArrayList<CategoryItem> items) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return null;

        StringBuilder request = new StringBuilder(CATEGS_ARRAY);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_REG_ID, regId);

        StringBuilder items_str = new StringBuilder();
        for (CategoryItem categ : items) {
            if (items_str.length() > 0)
                items_str.append(";;;");
            items_str.append(categ.Title.replace(';', ','));
        }
        Methods.addGetParam(request, "names", items_str.toString());
        try {
            JSONObject res = Methods.getUrlGetRequest(request);
            if (res == null)
                return null;

            return res.getJSONArray(PARAM_ITEMS);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Expects "OK::<id>" and returns the id, for example "OK::12" gives 12; every other outcome,
     * including signed out, a null reply or a number that does not parse, gives -1.
     */
    public int addCategory(String name) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return -1;

        StringBuilder request = new StringBuilder(CATEGS_ADD);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_REG_ID, regId);
        Methods.addGetParam(request, PARAM_NAME, name);

        try {
            StringBuilder res = Methods.getUrlGetRequestRaw(request);
            if (res == null)
                return -1;

            String[] splits = res.toString().split("::");
            if (splits.length >= 2 && splits[0].startsWith(RESULT_OK))
                return GlobalTypeUtils.getIntDef(splits[1], -1);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Needs a name or an id of zero or above; whichever is given is sent, and both are sent when
     * both are given. True only when the raw reply starts with "OK".
     */
    public boolean removeCategory(String name, int id) throws UnsupportedEncodingException {
        if (!isAuth() || (name == null && id < 0))
            return false;

        StringBuilder request = new StringBuilder(CATEGS_REMOVE);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_REG_ID, regId);
        if (name != null)
            Methods.addGetParam(request, PARAM_NAME, name);
        if (id >= 0)
            Methods.addGetParam(request, PARAM_ID, String.valueOf(id));

        try {
            StringBuilder res = Methods.getUrlGetRequestRaw(request);
            if (res == null)
                return false;

            if (res.toString().startsWith(RESULT_OK))
                return true;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only links with a mangaSync and a categorySync of zero or above are sent, each as
     * "mangaSync:categorySync" joined by ";;;"; for example "m1:3;;;m2:5". On "OK::<n>" every link
     * in the list, including those left out, gets dateLong n, or 0 if n does not parse.
     */
    public boolean arrayLinksMangaWithCategory(ArrayList<LinkCategory> items) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return false;

        StringBuilder request = new StringBuilder(LINKS_ARRAY);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_REG_ID, regId);

        StringBuilder items_str = new StringBuilder();
        for (LinkCategory link : items)
            if (link.mangaSync != null && link.categorySync >= 0) {
                if (items_str.length() > 0)
                    items_str.append(";;;");
                items_str.append(link.mangaSync).append(":").append(link.categorySync);
            }
        Methods.addGetParam(request, PARAM_ITEMS, items_str.toString());
        try {
            StringBuilder res = Methods.getUrlGetRequestRaw(request);
            if (res == null)
                return false;

            String[] splits = res.toString().split("::");
            if (splits.length >= 2 && splits[0].startsWith(RESULT_OK)) {
                long dateLong = GlobalTypeUtils.getLongDef(splits[1], 0);
                for (LinkCategory link : items)
                    link.dateLong = dateLong;

                return true;
            }
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns the number after "OK::", or 0 when signed out, when the link lacks a mangaSync or
     * has a negative categorySync, or when the reply is missing or not "OK".
     */
    public long addLinkMangaWithCategory(LinkCategory item) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return 0;
        if (item.mangaSync == null || item.categorySync < 0)
            return 0;

        StringBuilder request = new StringBuilder(LINKS_ADD);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_MANGA_SYNC, item.mangaSync);
        Methods.addGetParam(request, PARAM_CATEGORY_SYNC, String.valueOf(item.categorySync));
        Methods.addGetParam(request, PARAM_REG_ID, regId);

        try {
            StringBuilder res = Methods.getUrlGetRequestRaw(request);
            if (res == null)
                return 0;

            String[] splits = res.toString().split("::");
            if (splits.length >= 2 && splits[0].startsWith(RESULT_OK))
                return GlobalTypeUtils.getLongDef(splits[1], 0);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Checks the same as the add call, then returns whether the raw reply starts with "OK".
     */
    public boolean removeLinkMangaWithCategory(LinkCategory item) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return false;
        if (item.mangaSync == null || item.categorySync < 0)
            return false;

        StringBuilder request = new StringBuilder(LINKS_REMOVE);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_MANGA_SYNC, item.mangaSync);
        Methods.addGetParam(request, PARAM_CATEGORY_SYNC, String.valueOf(item.categorySync));
        Methods.addGetParam(request, PARAM_REG_ID, regId);

        try {
            StringBuilder res = Methods.getUrlGetRequestRaw(request);
            if (res == null)
                return false;

            return res.toString().startsWith(RESULT_OK);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Unlike most calls here, failures throw: a null reply throws an Exception with no message, a
     * non-"OK" reply throws one carrying the reply text, and an UnauthorizedException is passed
     * on. The number is read only when the reply splits into exactly two parts: "OK::42" gives 42,
     * while "OK" or "OK::1::2" gives 0.
     */
    public long addManga(JSONObject item) throws Exception {
        if (!isAuth())
            return 0;

        StringBuilder request = new StringBuilder();
        Methods.addPostParam(request, PARAM_LOGIN, login);
        Methods.addPostParam(request, PARAM_PASS, pass);
        Methods.addPostParam(request, PARAM_REG_ID, regId);
        Methods.addPostParam(request, PARAM_CONTENT, item.toString());

        StringBuilder res = Methods.getUrlPostRequestRaw(MANGAS_ADD, request);
        if (res == null)
            throw new Exception();

        String result = res.toString();
        if (!result.startsWith(RESULT_OK))
            throw new Exception(result);

        String[] s = result.split("::");

        return s.length == 2 ? GlobalTypeUtils.getLongDef(s[1].trim(), 0) : 0;
    }

    /**
     * Same reply handling as addManga; the link is sent together with the mhash that
     * HashHelper.getMHash2 computes from it.
     */
    public long removeManga(String mangaLink) throws Exception {
        if (!isAuth())
            return 0;

        StringBuilder request = new StringBuilder(MANGAS_DEL);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_REG_ID, regId);
        Methods.addGetParam(request, PARAM_LINK, mangaLink);
        Methods.addGetParam(request, PARAM_MHASH, HashHelper.getMHash2(mangaLink));

        StringBuilder res = Methods.getUrlGetRequestRaw(request);
        if (res == null)
            throw new Exception();

        String result = res.toString();
        if (!result.startsWith(RESULT_OK))
            throw new Exception(result);

        String[] s = result.split("::");

        return s.length == 2 ? GlobalTypeUtils.getLongDef(s[1].trim(), 0) : 0;
    }

    /**
     * Returns the reply's "items" array as a list of strings, in reply order.
     */
    public List<String> getMangasMHashArray() throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return null;

        StringBuilder request = new StringBuilder(MANGAS_ARR);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            if (result == null)
                return null;

            List<String> ret = new ArrayList<String>();
            JSONArray items = result.getJSONArray(PARAM_ITEMS);
            for (int i = 0; i < items.length(); i++)
                ret.add(items.getString(i));
            return ret;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Pages through the server's manga list with count, offset and last; with_read=false is always
     * sent.
     */
    public JSONArray getMangas(long last, int offset, int count) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return null;

        StringBuilder request = new StringBuilder(MANGAS_GET);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_COUNT, String.valueOf(count));
        Methods.addGetParam(request, PARAM_OFFSET, String.valueOf(offset));
        Methods.addGetParam(request, PARAM_LAST, String.valueOf(last));
        Methods.addGetParam(request, "with_read", "false");
        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            if (result == null)
                return null;

            return result.getJSONArray(PARAM_ITEMS);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Prints the items to standard output, then POSTs them; returns the number after "OK::"
     * (exactly two parts, trimmed), or 0 on any failure.
     */
    public long arrayReaded(JSONArray items) throws UnsupportedEncodingException {
        if (!isAuth())
            return 0;

        System.out.println("items: " + items.toString());

        StringBuilder request = new StringBuilder();
        Methods.addPostParam(request, PARAM_LOGIN, login);
        Methods.addPostParam(request, PARAM_PASS, pass);
        Methods.addPostParam(request, PARAM_REG_ID, regId);
        Methods.addPostParam(request, PARAM_ITEMS, items.toString());

        try {
            StringBuilder res = Methods.getUrlPostRequestRaw(READED_ARR, request);
            if (res == null)
                return 0;

            String result = res.toString();
            if (!result.startsWith(RESULT_OK))
                return 0;

            String[] s = result.split("::");

            return s.length == 2 ? GlobalTypeUtils.getLongDef(s[1].trim(), 0) : 0;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Long.MAX_VALUE stands for "no value" and is returned when signed out, on a null reply, on an
     * authorization failure, or when the raw reply does not parse as a long.
     */
    public long getReadedMaxDateLong() throws UnsupportedEncodingException {
        if (!isAuth())
            return Long.MAX_VALUE;

        StringBuilder request = new StringBuilder(READED_MAX);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        try {
            StringBuilder result = Methods.getUrlGetRequestRaw(request);
            if (result == null)
                return Long.MAX_VALUE;

            return GlobalTypeUtils.getLongDef(result.toString(), Long.MAX_VALUE);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return Long.MAX_VALUE;
    }

    /**
     * skip is sent as offset and ix as last; returns the reply's "items" array.
     */
    public JSONArray getReaded(int skip, int count, long ix) throws UnsupportedEncodingException, JSONException {
        if (!isAuth())
            return null;
        // A count of zero or below is replaced by a page size of 50.
        if (count <= 0)
            count = 50;

        StringBuilder request = new StringBuilder(READED_GET);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        Methods.addGetParam(request, PARAM_COUNT, String.valueOf(count));
        Methods.addGetParam(request, PARAM_OFFSET, String.valueOf(skip));
        Methods.addGetParam(request, PARAM_LAST, String.valueOf(ix));

        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            if (result == null)
                return null;

            return result.getJSONArray(PARAM_ITEMS);
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * All fields are added as query parameters to the complaint URL, and the full URL string is
     * passed to the POST helper. Returns the raw reply text, or null when signed out, on a null
     * reply or on a caught error; kind and reason are sent as their toString() text.
     */
    public String complainReport(ComplainHelper.ComplainKind kind, ComplainHelper.ComplainReason reason, String content_id, String name, String email, String country, String message) {
        String result_str = null;
        if (!isAuth())
            return result_str;

        StringBuilder request = new StringBuilder(COMPLAIN_POST);
        try {
            Methods.addGetParam(request, PARAM_LOGIN, login);
            Methods.addGetParam(request, PARAM_PASS, pass);
            Methods.addGetParam(request, PARAM_KIND, kind.toString());
            Methods.addGetParam(request, PARAM_REASON, reason.toString());
            Methods.addGetParam(request, PARAM_CONTENT_ID, content_id);
            Methods.addGetParam(request, PARAM_NAME, name);
            Methods.addGetParam(request, PARAM_EMAIL, email);
            Methods.addGetParam(request, PARAM_COUNTRY, country);
            Methods.addGetParam(request, PARAM_MESSAGE, message);

            StringBuilder result = Methods.getUrlPostRequestRaw(request.toString());
            if (result != null)
                result_str = result.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return result_str;
    }

    public JSONObject getSiteMangaByMHash(String mhash) throws UnsupportedEncodingException, JSONException {
        // The mhash becomes the last path segment. There is no isAuth check here, so the current
        // login and pass are sent even when empty.
        StringBuilder request = new StringBuilder(MANGA_GET + mhash);
        Methods.addGetParam(request, PARAM_LOGIN, login);
        Methods.addGetParam(request, PARAM_PASS, pass);
        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            // A reply without "item" is treated the same as no reply.
            if (result != null && result.has(PARAM_ITEM))
                result = result.getJSONObject(PARAM_ITEM);
            else
                result = null;
            return result;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Needs no account and sends no credentials; returns the reply's "items" array, or null when
     * it is missing.
     */
    public JSONArray getSites() throws UnsupportedEncodingException, JSONException {
        StringBuilder request = new StringBuilder(SITES_GET);
        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            if (result != null && result.has(PARAM_ITEMS))
                return result.getJSONArray(PARAM_ITEMS);

            return null;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Searches by text alone, with no site or genre filters.
     */
    public SearchResult searchSiteMangas(String query) throws UnsupportedEncodingException, JSONException {
        return searchSiteMangas(query, null, null);
    }

    /**
     * Genres are sent as a comma list of their toString() values, and only when the list is
     * non-empty. Each result is matched to a local parser by parser_id: items whose parser is
     * unknown are skipped without a mark, and each result is built into a ProtoManga with
     * mangaFromJSON.
     */
    public SearchResult searchSiteMangas(String query, ArrayList<Long> SiteIDs, ArrayList<BaseMangaItem.MangaGenre> Genres) throws UnsupportedEncodingException, JSONException {
        StringBuilder request = new StringBuilder(SITE_MANGA_SEARCH);
        Methods.addGetParam(request, PARAM_QUERY, query);
        if (Genres != null && Genres.size() > 0) {
            StringBuilder genresStr = new StringBuilder();
            for (BaseMangaItem.MangaGenre g : Genres) {
                if (genresStr.length() > 0)
                    genresStr.append(',');
                genresStr.append(g.toString());
            }
            Methods.addGetParam(request, PARAM_GENRES, genresStr.toString());
        }
        try {
            JSONObject result = Methods.getUrlGetRequest(request);
            if (result == null)
                return null;

            SearchResult ret = new SearchResult();
            JSONArray itemsJson = result.getJSONArray(PARAM_ITEMS);
            if (itemsJson != null && itemsJson.length() != 0) {
                // One builder is reused for every item; mangaFromJSON clears it, so nothing from
                // one manga carries into the next.
                MangaProtos.ProtoManga.Builder b = MangaProtos.ProtoManga.newBuilder();
                for (int i = 0; i < itemsJson.length(); i++) {
                    JSONObject item = itemsJson.getJSONObject(i);
                    long parserId = item.getLong("parser_id");
                    ParserClass parser = app.Parsers.getParserByLocalId(parserId);
                    if (parser == null)
                        continue;
                    // results from locked hidden parsers are dropped and reported as cut
                    if (!ApplicationEx.unlocked && parser.isHidden && !parser.unlocked) {
                        ret.cutted = true;
                        continue;
                    }
                    b.clear();
                    mangaFromJSON(b, item);
                    ret.mangas.add(b.build());
                }
            }
            return ret;
        } catch (Methods.UnauthorizedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the builder and fills it from one search item. title, author, link, uniq, genres,
     * rating, status, image, description, reading_direction and parser_id are required, and any of
     * them missing throws JSONException; image_s2, ihash and chapter_count are optional.
     */
    public static void mangaFromJSON(MangaProtos.ProtoManga.Builder b, JSONObject item) throws JSONException {
        b.clear();
        b.setTitle(item.getString("title"));
        b.setAuthor(item.getString("author"));
        b.setLink(item.getString("link"));
        b.setUniq(item.getString("uniq"));

        String genresStr = item.getString("genres");
        // Genres come as comma-separated numbers; a part that does not parse or is zero or below
        // is skipped, so "3,x,0,7" adds genres 3 and 7.
        String[] genresArr = genresStr.split(",");
        for (String g : genresArr) {
            int igenre = GlobalTypeUtils.getIntDef(g, -1);
            if (igenre <= 0)
                continue;
            b.addGenres(igenre);
        }

        b.setRating(item.getInt("rating"));
        b.setStatus(item.getInt("status"));
        b.setCover(item.getString("image"));
        b.setSummary(item.getString("description"));
        b.setReadingDir(item.getBoolean("reading_direction"));
        if (item.has("image_s2"))
            b.setImageS2(item.getString("image_s2"));
        if (item.has("ihash"))
            b.setIhash(item.getString("ihash"));
        if (item.has("chapter_count"))
            b.setChapterCount(item.getInt("chapter_count"));
        // parser_id is read as a long but stored as an int.
        b.setParserId((int) item.getLong("parser_id"));
    }

    /**
     * Holds the mangas a search returned; cutted is true when at least one result was dropped
     * because its parser is hidden and locked.
     */
    public static class SearchResult {
        public ArrayList<MangaProtos.ProtoManga> mangas;
        public boolean cutted;

        public SearchResult() {
            mangas = new ArrayList<MangaProtos.ProtoManga>();
        }
    }

    /**
     * Applies the string helper twice: first to the password, then to the login joined with that
     * result, so login "a" and password "p" give helper("a" + helper("p")). The same password
     * therefore gives different stored values under different logins.
     */
    public static String encryptPass(String login, String pass) {
        return GlobalStringUtils.getWrongStringToMD5(login + GlobalStringUtils.getWrongStringToMD5(pass));
    }
}
