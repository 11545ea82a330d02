// Stands in for the app's own cloud, sync and social service (https://cloud-sync.example/{pages,api/v1,recovery}
// and http://social.example/api/v1) and for the small outside hosts the app reads: the parser-template host
// (s3.parsers.example/files), the Google Fusion Tables query (characters), a wiki look-up, the auto-update
// download page, the picture host (img.comicapp.example, s3.comicapp.example) and the cloud drives (Yandex Disk
// over WebDAV, the Dropbox API v1 and the Google Drive API v2 with their OAuth token calls), which show one shared
// file tree. JDK HttpServer on a free loopback port, all data in memory. Path prefixes: /cloud, /social, /s3parsers,
// /fusion, /wiki, /downloads, /img, /yadisk, /dropbox, /gdrive.
package org.belbero.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.mangawatchman.items.HashHelper;

@SuppressWarnings("unchecked")
public class StandInServer {
    public static final String CLOUD = "/cloud", SOCIAL = "/social", PARSERS = "/s3parsers", FUSION = "/fusion",
            WIKI = "/wiki", DOWNLOADS = "/downloads", IMAGES = "/img", YANDEX = "/yadisk", DROPBOX = "/dropbox", GDRIVE = "/gdrive";
    static final List<String> GENRES = Arrays.asList(("Action,Adult,Adventure,Comedy,Doujinshi,Drama,Ecchi,Fantasy,GenderBender,"
            + "Harem,Historical,Horror,Josei,Magic,MartialArts,Mecha,Mystery,OneShot,Psychological,Romance,SchoolLife,SciFi,"
            + "Seinen,Shoujo,ShoujoAi,Shounen,ShounenAi,SliceOfLife,Sports,Supernatural,Tragedy,Yaoi,Yuri").split(","));
    static final int PAGE = 20;

    public static class User {
        public int id;
        public String login, pass, name;
        public final Map<String, JSONObject> mangas = new LinkedHashMap<>();  // mhash -> manga JSON as the app sends it
        public final Map<String, JSONObject> readed = new LinkedHashMap<>();  // chash -> {chash,link,is_read,mhash,date_long}
        public final Map<Integer, String> categories = new LinkedHashMap<>();
        public final Map<String, Long> links = new LinkedHashMap<>();         // "mangaSync:categoryId" -> date_long
        public final Map<String, JSONObject> stats = new LinkedHashMap<>();
        public final Map<String, String> credentials = new LinkedHashMap<>();
        public final Map<String, JSONObject> badges = new LinkedHashMap<>();  // id -> {id,summary}
        public final Map<String, String> devices = new LinkedHashMap<>();     // device_id -> reg_id
        public final Set<String> following = new LinkedHashSet<>();
        public JSONObject times = new JSONObject();
        public long categoriesDate, linksDate;
        int nextCategory = 1;

        public String link() {
            return "u" + id;
        }
    }

    /** A feed post, or a comment when share is set. */
    public static class Post {
        public long id, date;
        public int kind;
        public User user;
        public String link, text, mhash, parents;
        public JSONObject content;
        public JSONArray tags;
        public Post share, replyTo, reshareOf;
        public final Set<User> resharedBy = new HashSet<>();
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, JSONObject> siteMangas = new LinkedHashMap<>(); // mhash -> catalogue entry with "items" chapters
    public final List<Post> posts = new ArrayList<>();
    public final List<JSONObject> messages = new ArrayList<>();
    public final Map<String, JSONObject> groups = new LinkedHashMap<>();     // "g<id>" -> {name,description,tags,kind,mangas}
    public final List<JSONObject> complaints = new ArrayList<>();
    public final List<String> recoveries = new ArrayList<>();
    public final Map<String, byte[]> pictures = new HashMap<>();
    final Map<String, String> siteFiles = new LinkedHashMap<>();
    final List<JSONArray> characters = new ArrayList<>();
    final Map<String, String> wiki = new LinkedHashMap<>();
    final Set<String> uploads = new HashSet<>();
    final Map<String, byte[]> driveFiles = new TreeMap<>();     // path on the drives ("/Manga/1/01.png") -> content
    final Map<String, String> driveTokens = new HashMap<>();    // token -> the drive user's name
    String updateVersion, updateDate;
    byte[] updateApk;
    long stamp, nextPost, nextUpload;
    HttpServer http;

    public synchronized StandInServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** http://127.0.0.1:port; each host lives under its prefix, e.g. base() + CLOUD stands for https://cloud-sync.example */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- seeding and reading, for tests and the start runner

    /** Makes an account as signup does, hashing the password the way the device does; returns the user link. */
    public synchronized String addUser(String login, String password) {
        return newUser(login, md5w(login + md5w(password))).link();
    }

    public synchronized User user(String login) {
        return users.get(login);
    }

    /** A manga of the site catalogue (search, mangas/&lt;mhash&gt;); genres as the app stores them ("0,3"). Returns mhash. */
    public synchronized String addSiteManga(long parserId, String title, String author, String link, String genres, String description) {
        return putSite(HashHelper.getMHash2(link), parserId, title, author, link, genres, description);
    }

    String putSite(String mhash, long parserId, String title, String author, String link, String genres, String description) {
        siteMangas.put(mhash, o("parser_id", parserId, "title", title, "author", author, "link", link, "uniq", lastSegment(link),
                "description", description, "image", "", "genres", genres, "rating", 0, "status", 0, "reading_direction", false,
                "items", new JSONArray()));
        return mhash;
    }

    public synchronized void addSiteChapter(String mhash, String title, String link, long date) {
        ((JSONArray) siteMangas.get(mhash).get("items")).add(o("title", title, "link", link, "date", date));
    }

    /** Puts a manga into a user's library as if a device had uploaded it; returns its mhash. */
    public synchronized String addUserManga(String login, long parserId, String title, String link) {
        JSONObject site = siteMangas.get(HashHelper.getMHash2(link));
        addManga(users.get(login), o("parser_id", "" + parserId, "title", enc(title), "author", enc(site == null ? "" : (String) site.get("author")),
                "image", "", "catalog", link, "uniq", lastSegment(link), "mature", "0", "rating", "0", "status", "0",
                "reading_direction", false, "genre", site == null ? "" : site.get("genres")));
        return HashHelper.getMHash2(link);
    }

    /** A read mark as another device of the account sends it; returns the chapter's chash. */
    public synchronized String addReaded(String login, String mangaLink, String link, boolean read) {
        return putReaded(users.get(login), HashHelper.getCHashFromLinks2(mangaLink, link), link, read, HashHelper.getMHash2(mangaLink), ++stamp);
    }

    /** A category of the account linked to mangas (their sync ids), as another device makes it; returns its id. */
    public synchronized int addCategory(String login, String name, String... mangaSyncIds) {
        User u = users.get(login);
        int id = category(u, name);
        for (String m : mangaSyncIds)
            u.links.put(m + ":" + id, u.linksDate = ++stamp);
        return id;
    }

    /** A parser template served at /s3parsers/files/&lt;filename&gt; and listed by api/v1/sites with its "version". */
    public synchronized void addSite(String filename, String templateJson) {
        siteFiles.put(filename, templateJson);
    }

    /** A Fusion Tables character row; mangaList is like "[uuid1],[uuid2]". */
    public synchronized void addCharacter(String name, String summary, String cover, String link, String mangaList) {
        JSONArray row = new JSONArray();
        row.addAll(Arrays.asList(name, summary, cover, link, mangaList));
        characters.add(row);
    }

    public synchronized void addWikiPage(String title, String text) {
        wiki.put(title, text);
    }

    /** The APK the download page lists as manga-watcher-&lt;version&gt;.apk. */
    public synchronized void setUpdate(String version, byte[] apk) {
        updateVersion = version;
        updateApk = apk;
        updateDate = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date());
    }

    /** A file of the tree the three cloud drives show; its folders follow from the path. */
    public synchronized void putDriveFile(String path, byte[] content) {
        driveFiles.put(path, content);
    }

    /** Signs the user in at a drive's sign-in page: the token (Yandex Disk) or code (Dropbox, Google Drive) its redirect carries. */
    public synchronized String driveSignIn(String name) {
        String token = "tk" + (driveTokens.size() + 1) + Long.toHexString(System.nanoTime());
        driveTokens.put(token, name);
        return token;
    }

    /** A group page of site mangas; returns the group link "g&lt;n&gt;". */
    public synchronized String addGroup(String name, String description, String... mhashes) {
        String link = "g" + (groups.size() + 1);
        JSONArray m = new JSONArray();
        m.addAll(Arrays.asList(mhashes));
        groups.put(link, o("name", name, "description", description, "kind", 0, "mangas", m));
        return link;
    }

    public synchronized void follow(String login, String link) {
        users.get(login).following.add(link);
    }

    /** A feed post as share2 makes it; returns its id. */
    public synchronized String addPost(String login, String link, String text) {
        return "" + post(users.get(login), link, text, null, null).id;
    }

    /** A reply as the comments POST makes it (and the message it sends); returns its id. */
    public synchronized String addReply(String login, String postId, String replyId, String text) {
        return "" + reply(users.get(login), text, replyId, null, null, null, "i" + postId).id;
    }

    // ---- HTTP

    void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object res;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.startsWith(YANDEX + "/") || path.startsWith(DROPBOX + "/") || path.startsWith(GDRIVE + "/")) {
                    Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
                    p.putAll(form(ex.getRequestURI().getRawQuery()));
                    res = drive(ex.getRequestMethod(), path, p, ex.getRequestHeaders().getFirst("Authorization"));
                } else
                    res = route(ex.getRequestMethod(), path, form(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (Fail f) {
            code = f.code;
            // Every failure, under every prefix, answers with a JSON object that holds only info
            // and the message, and any other exception becomes status 500. The real Google Drive,
            // Dropbox and WebDAV services report errors in their own formats, such as Google's
            // error object with its code and message list.
            res = o("info", f.getMessage());
        } catch (Exception e) {
            code = 500;
            res = o("info", String.valueOf(e));
        }
        String s = res instanceof JSONAware ? ((JSONAware) res).toJSONString() : res instanceof byte[] ? null : String.valueOf(res);
        byte[] out = s == null ? (byte[]) res : s.getBytes(StandardCharsets.UTF_8);
        // Any byte body is labelled image/jpeg unless the path ends in .apk. A drive download of a
        // .png file therefore goes out here as image/jpeg, where the real drives send the file's
        // own type. PROPFIND XML does not start with <html, so it goes out as text/plain.
        ex.getResponseHeaders().set("Content-Type", res instanceof JSONAware ? "application/json" : s == null
                ? (path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg")
                : s.startsWith("<html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    Object route(String m, String path, Map<String, String> q, byte[] body) throws Exception {
        if (path.startsWith(IMAGES + "/"))
            return picture(m, path.substring(IMAGES.length()), q, body);
        Map<String, String> f = m.equals("GET") ? new HashMap<>() : form(new String(body, StandardCharsets.UTF_8));
        Map<String, String> p = new HashMap<>(f);
        p.putAll(q);
        if (path.startsWith(CLOUD + "/pages/"))
            return cloud(m, path.substring(CLOUD.length() + 7), p);
        if (path.startsWith(CLOUD + "/api/v1/"))
            return api(path.substring(CLOUD.length() + 8), p);
        if (path.startsWith(CLOUD + "/recovery/")) {
            String[] a = path.substring(CLOUD.length() + 10).split("/");
            if (!users.containsKey(a[0]))
                throw new Fail(404, "No such account");
            recoveries.add(path.substring(CLOUD.length() + 10));
            return o("result", "OK");
        }
        if (path.startsWith(SOCIAL + "/api/v1/"))
            return social(m, path.substring(SOCIAL.length() + 8), p, q, f);
        if (path.startsWith(PARSERS + "/files/") && siteFiles.containsKey(path.substring(PARSERS.length() + 7)))
            return siteFiles.get(path.substring(PARSERS.length() + 7));
        if (path.startsWith(FUSION + "/"))
            return fusion(p.get("sql"));
        if (path.startsWith(WIKI + "/"))
            return wiki(path.substring(WIKI.length()), p.get("search"));
        if (path.startsWith(DOWNLOADS + "/"))
            return downloads(path);
        throw new Fail(404, "Not found");
    }

    // ---- cloud: account, library, read marks, categories, links, stats

    Object cloud(String m, String r, Map<String, String> p) throws Exception {
        if (r.equals("manga/search"))
            return o("items", search(v(p, "q"), v(p, "genres")));
        if (r.equals("manga/auth/signup")) {
            if (v(p, "login") == null || v(p, "pass") == null)
                throw new Fail(400, "Login and password are required");
            if (users.containsKey(p.get("login")))
                throw new Fail(401, "User already exists");
            return o("item", userJson(newUser(p.get("login"), p.get("pass"))));
        }
        User u = auth(p, true);
        switch (r) {
            case "manga/auth/signin":
                return o("item", userJson(u));
            case "manga/register":
                if (Boolean.parseBoolean(p.get("register")))
                    u.devices.put(p.get("device_id"), p.get("reg_id"));
                else
                    u.devices.remove(p.get("device_id"));
                return "OK";
            case "manga/user":
                if (m.equals("GET"))
                    return o("item", userJson(u));
                setAccount(u, p);
                return "OK";
            case "stats/get": {
                JSONArray items = new JSONArray();
                for (JSONObject s : u.stats.values())
                    if (match(p, "device_id", s) && match(p, "kind", s))
                        items.add(s);
                return o("items", items);
            }
            case "stats/array": {
                long d = ++stamp;
                for (Object i : (JSONArray) JSONValue.parse(p.get("items"))) {
                    JSONObject s = (JSONObject) i;
                    s.put("device_id", p.get("device_id"));
                    s.put("date_long", d);
                    u.stats.put(p.get("device_id") + "/" + s.get("kind") + "/" + s.get("date"), s);
                }
                return "OK::" + d;
            }
            case "manga/categs/get": {
                JSONArray c = new JSONArray(), l = new JSONArray();
                for (Map.Entry<Integer, String> e : u.categories.entrySet())
                    c.add(o("title", e.getValue(), "id", e.getKey()));
                for (Map.Entry<String, Long> e : u.links.entrySet()) {
                    int i = e.getKey().lastIndexOf(':');
                    l.add(o("manga_sync", e.getKey().substring(0, i), "category_sync", Integer.valueOf(e.getKey().substring(i + 1)), "date_long", e.getValue()));
                }
                return o("item", o("categories", c, "links", l));
            }
            case "manga/categs/array": {
                JSONArray items = new JSONArray();
                for (String name : p.get("names").split(";;;"))
                    if (!name.isEmpty())
                        items.add(o("title", name, "id", category(u, name)));
                return o("items", items);
            }
            case "manga/categs/add":
                return "OK::" + category(u, p.get("name"));
            case "manga/categs/remove": {
                Integer id = v(p, "id") != null ? Integer.valueOf(p.get("id")) : null;
                for (Map.Entry<Integer, String> e : u.categories.entrySet())
                    if (id == null && e.getValue().equalsIgnoreCase(p.get("name")))
                        id = e.getKey();
                if (id == null || u.categories.remove(id) == null)
                    throw new Fail(404, "No such category");
                final String tail = ":" + id;
                if (u.links.keySet().removeIf(k -> k.endsWith(tail)))
                    u.linksDate = ++stamp;
                u.categoriesDate = ++stamp;
                return "OK";
            }
            case "manga/links/array":
            case "manga/links/add": {
                long d = ++stamp;
                String items = r.endsWith("add") ? p.get("manga_sync") + ":" + p.get("syncId") : p.get("items");
                for (String l : items.split(";;;"))
                    if (l.indexOf(':') > 0 && u.categories.containsKey(Integer.valueOf(l.substring(l.lastIndexOf(':') + 1))))
                        u.links.put(l, d);
                    else if (r.endsWith("add"))
                        throw new Fail(404, "No such category");
                u.linksDate = d;
                return "OK::" + d;
            }
            case "manga/links/remove":
                if (u.links.remove(p.get("manga_sync") + ":" + p.get("syncId")) != null)
                    u.linksDate = ++stamp;
                return "OK";
            case "manga/mangas/add":
                return "OK::" + addManga(u, (JSONObject) JSONValue.parse(p.get("content")));
            case "manga/mangas/remove":
                u.mangas.remove(v(p, "mhash") != null ? p.get("mhash") : HashHelper.getMHash2(p.get("link")));
                return "OK::" + ++stamp;
            case "manga/mangas/array": {
                JSONArray items = new JSONArray();
                items.addAll(u.mangas.keySet());
                return o("items", items);
            }
            case "manga/mangas/get":
                return o("items", page(u.mangas.values(), p));
            case "manga/readed/array": {
                long d = ++stamp;
                for (Object i : (JSONArray) JSONValue.parse(p.get("items"))) {
                    JSONObject c = (JSONObject) i;
                    putReaded(u, c.get("chash") != null ? (String) c.get("chash") : HashHelper.getCHashFromLinks2((String) c.get("manga_link"), (String) c.get("link")),
                            c.get("link"), c.get("is_read"), c.get("mhash"), d);
                }
                return "OK::" + d;
            }
            case "manga/readed/max": {
                long max = 0;
                for (JSONObject c : u.readed.values())
                    max = Math.max(max, (Long) c.get("date_long"));
                return "" + max;
            }
            case "manga/readed/get":
                return o("items", page(u.readed.values(), p));
        }
        throw new Fail(404, "Not found");
    }

    Object api(String r, Map<String, String> p) {
        if (r.equals("sites")) {
            JSONArray items = new JSONArray();
            for (Map.Entry<String, String> e : siteFiles.entrySet()) {
                Object ver = ((JSONObject) JSONValue.parse(e.getValue())).get("version");
                items.add(o("filename", e.getKey(), "version_num", ver == null ? 0L : ver));
            }
            return o("items", items);
        }
        User u = auth(p, r.equals("complain"));
        if (r.equals("complain")) {
            JSONObject c = new JSONObject(p);
            c.remove("pass");
            complaints.add(c);
            return "OK";
        }
        JSONObject s = r.startsWith("mangas/") ? siteMangas.get(r.substring(7)) : null;
        if (s == null)
            throw new Fail(404, "Not found");
        JSONObject item = new JSONObject(s), mine = u == null ? null : u.mangas.get(r.substring(7));
        JSONArray chapters = new JSONArray();
        for (Object i : (JSONArray) s.get("items")) {
            JSONObject c = new JSONObject((JSONObject) i);
            String chash = HashHelper.getCHash2(r.substring(7), (String) c.get("link"));
            JSONArray chashs = new JSONArray();
            chashs.add(chash);
            c.put("chashs", chashs);
            if (u != null && u.readed.containsKey(chash))
                c.put("is_read", u.readed.get(chash).get("is_read"));
            chapters.add(c);
        }
        item.put("items", chapters);
        item.put("in_library", mine != null);
        item.put("date_long", mine == null ? 0L : mine.get("date_long"));
        return o("item", item);
    }

    JSONArray search(String q, String genres) {
        JSONArray items = new JSONArray();
        for (JSONObject s : siteMangas.values()) {
            boolean ok = q == null || (s.get("title") + "\n" + s.get("author")).toLowerCase().contains(q.toLowerCase());
            // the sent genres are the set to search in: a manga holding any of them is kept
            List<String> has = Arrays.asList(String.valueOf(s.get("genres")).split(","));
            boolean inGenres = genres == null || genres.isEmpty();
            for (String g : inGenres ? new String[0] : genres.split(","))
                inGenres |= has.contains(g.matches("\\d+") ? g : "" + GENRES.indexOf(g));
            ok &= inGenres;
            if (ok) {
                JSONObject i = new JSONObject(s);
                i.put("chapter_count", ((JSONArray) i.remove("items")).size());
                items.add(i);
            }
        }
        return items;
    }

    long addManga(User u, JSONObject m) {
        String mhash = m.get("mhash") != null ? (String) m.get("mhash") : HashHelper.getMHash2((String) m.get("catalog"));
        m.put("mhash", mhash);
        m.put("date_long", ++stamp);
        u.mangas.remove(mhash);
        u.mangas.put(mhash, m);
        if (!siteMangas.containsKey(mhash)) {
            putSite(mhash, Long.parseLong("" + m.get("parser_id")), dec(m.get("title")), dec(m.get("author")), (String) m.get("catalog"),
                    m.get("genre") == null ? "" : "" + m.get("genre"), "");
            for (String k : new String[]{"uniq", "image", "rating", "status", "reading_direction"})
                if (m.get(k) != null)
                    siteMangas.get(mhash).put(k, m.get(k));
        }
        return stamp;
    }

    String putReaded(User u, String chash, Object link, Object read, Object mhash, long d) {
        u.readed.remove(chash);
        u.readed.put(chash, o("chash", chash, "link", link, "is_read", read, "mhash", mhash, "date_long", d));
        return chash;
    }

    void setAccount(User u, Map<String, String> p) {
        if (v(p, "credentials") != null)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) JSONValue.parse(p.get("credentials"))).entrySet())
                u.credentials.put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : JSONValue.toJSONString(e.getValue()));
        if (v(p, "times") != null) {
            JSONArray t = (JSONArray) JSONValue.parse(p.get("times"));
            u.times = o("month", t.get(0), "year", t.get(1), "alltime", t.get(2));
        }
        if (v(p, "badges") != null)
            for (Object i : (JSONArray) JSONValue.parse(p.get("badges"))) {
                JSONObject b = (JSONObject) i;
                if (u.badges.put((String) b.get("id"), b) == null) {
                    JSONObject content = o("achieve", o("id", b.get("id"), "title", b.get("summary")), "user", feed(u), "userName", feed(u));
                    post(u, "a" + u.id + "-" + b.get("id"), null, content, null);
                }
            }
    }

    JSONObject userJson(User u) {
        JSONArray badges = new JSONArray();
        for (JSONObject b : u.badges.values())
            badges.add(b.toJSONString());
        return o("name", u.name, "credentials", new JSONObject(u.credentials), "date_long_category", u.categoriesDate,
                "date_long_links", u.linksDate, "badges", badges);
    }

    int category(User u, String name) {
        for (Map.Entry<Integer, String> e : u.categories.entrySet())
            if (e.getValue().equalsIgnoreCase(name))
                return e.getKey();
        u.categories.put(u.nextCategory, name);
        u.categoriesDate = ++stamp;
        return u.nextCategory++;
    }

    /** Items newer than "last" in date_long order, "offset" and "count" paging. */
    static JSONArray page(Collection<JSONObject> all, Map<String, String> p) {
        long last = Long.parseLong(p.getOrDefault("last", "0"));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject i : all)
            if ((Long) i.get("date_long") > last)
                l.add(i);
        l.sort(Comparator.comparing(i -> (Long) i.get("date_long")));
        int from = Math.min(l.size(), Integer.parseInt(p.getOrDefault("offset", "0")));
        JSONArray res = new JSONArray();
        res.addAll(l.subList(from, Math.min(l.size(), from + Integer.parseInt(p.getOrDefault("count", "10")))));
        return res;
    }

    // ---- social: feed, comments, follows, pages, messages, uploads

    Object social(String m, String r, Map<String, String> p, Map<String, String> q, Map<String, String> f) {
        if (r.startsWith("link/"))
            return o("item", linkJson(r.substring(5), auth(p, false)));
        if (r.equals("comments") && m.equals("GET"))
            return o("items", comments(p, auth(p, false)));
        User u = auth(p, true);
        if (r.equals("comments"))
            return o("item", json(reply(u, v(p, "text"), v(p, "reply_id"), v(p, "mhash"), v(p, "chash"), v(p, "link"), v(p, "parent_link")), u));
        if (r.startsWith("comments/") || (r.startsWith("feed/") && m.equals("DELETE"))) {
            Post it = find(r.substring(r.indexOf('/') + 1));
            if (it == null || (it.share != null) != r.startsWith("comments"))
                throw new Fail(404, "Not found");
            if (it.user != u && (it.share == null || it.share.user != u))
                throw new Fail(403, "Not yours");
            posts.removeIf(c -> c == it || c.share == it || c.replyTo == it);
            if (it.reshareOf != null)
                it.reshareOf.resharedBy.remove(u);
            return "OK";
        }
        if (r.equals("feed") && m.equals("POST")) {
            if (v(q, "link") == null && v(q, "text") == null)
                throw new Fail(400, "Empty post");
            return o("item", json(post(u, v(q, "link"), v(q, "text"), f.isEmpty() ? null : new JSONObject(f),
                    v(q, "tags") == null ? null : (JSONArray) JSONValue.parse(q.get("tags"))), u));
        }
        if (r.equals("feed") || r.equals("feed/my")) {
            Set<String> groupMangas = new HashSet<>();
            for (String l : u.following)
                if (groups.containsKey(l))
                    groupMangas.addAll((JSONArray) groups.get(l).get("mangas"));
            List<Post> l = new ArrayList<>();
            for (Post it : posts)
                if (it.share == null && (it.user == u || (r.equals("feed") && (u.following.contains(it.user.link()) || groupMangas.contains(it.mhash)))))
                    l.add(it);
            return o("items", feed(l, u, v(p, "old_then_id"), v(p, "new_then_id")));
        }
        if (r.startsWith("feed/reshare/")) {
            Post src = find(r.substring(13));
            if (src == null || src.share != null)
                throw new Fail(404, "Not found");
            if (src.reshareOf != null)
                src = src.reshareOf;
            for (Post it : posts)
                if (it.reshareOf == src && it.user == u)
                    return o("item", json(it, u));
            Post it = post(u, src.link, null, null, null);
            it.reshareOf = src;
            src.resharedBy.add(u);
            return o("item", json(it, u));
        }
        if (r.equals("user/feed/shares")) {
            JSONArray items = new JSONArray();
            for (Post it : posts)
                if (it.user == u && it.share == null && it.link != null)
                    items.add(it.link);
            return o("items", items);
        }
        if (r.equals("user/following")) {
            JSONArray items = new JSONArray();
            for (String l : u.following)
                items.add(linkJson(l, u));
            return o("items", items);
        }
        if (r.startsWith("user/following/")) {
            String l = r.substring(15);
            JSONObject target = linkJson(l, u);
            if (m.equals("DELETE"))
                u.following.remove(l);
            else if (l.equals(u.link()))
                throw new Fail(400, "Can not follow yourself");
            else
                u.following.add(l);
            return m.equals("DELETE") ? "OK" : o("item", target);
        }
        if (r.equals("user/search")) {
            String s = p.getOrDefault("q", "").toLowerCase();
            JSONArray us = new JSONArray(), gs = new JSONArray();
            for (User x : users.values())
                if (x != u && (x.name.toLowerCase().contains(s) || x.login.toLowerCase().contains(s)))
                    us.add(feed(x));
            for (String g : groups.keySet())
                if (String.valueOf(groups.get(g).get("name")).toLowerCase().contains(s))
                    gs.add(linkJson(g, u));
            return o("users", us, "groups", gs);
        }
        if (r.equals("user/upload/url")) {
            String name = "share".equals(v(p, "kind")) ? "/shares/" + ++nextUpload + ".jpg" : "/images/users/60/" + u.id + ".jpg";
            uploads.add(name);
            String url = base() + IMAGES + "/upload?name=" + enc(name);
            return o("item", o("url", url, "raw", url));
        }
        if (r.startsWith("user/") || r.startsWith("group/")) {
            String l = r.substring(r.indexOf('/') + 1);
            User x = userByLink(l);
            JSONObject g = groups.get(l);
            if ((x == null) == (g == null) || r.startsWith("user/") != (x != null))
                throw new Fail(404, "Not found");
            List<Post> l2 = new ArrayList<>();
            Collection<Object> mhashes = x != null ? (Collection) x.mangas.keySet() : (JSONArray) g.get("mangas");
            for (Post it : posts)
                if (it.share == null && (x != null ? it.user == x : mhashes.contains(it.mhash)))
                    l2.add(it);
            JSONArray mangas = new JSONArray(), tags = new JSONArray();
            for (Object mh : mhashes) {
                JSONObject s = siteMangas.get(mh);
                if (s != null)
                    mangas.add(o("title", s.get("title"), "ihash", GlobalStringUtils.md5Hex("" + s.get("image")), "mhash", mh));
                for (String i : s == null ? new String[0] : String.valueOf(s.get("genres")).split(","))
                    if (i.matches("\\d+") && Integer.parseInt(i) < GENRES.size() && !tags.contains(GENRES.get(Integer.parseInt(i))))
                        tags.add(GENRES.get(Integer.parseInt(i)));
            }
            int followers = 0;
            for (User y : users.values())
                followers += y.following.contains(l) ? 1 : 0;
            JSONObject page = o("name", x != null ? x.name : g.get("name"), "can_follow", x != u, "can_send_message", x != null && x != u,
                    "follow", u.following.contains(l), "followers_count", followers, "items", feed(l2, u, null, null), "mangas", mangas);
            if (g != null) {
                page.put("description", g.get("description"));
                page.put("tags", tags);
                page.put("kind", g.get("kind"));
                return page;
            }
            JSONArray badges = new JSONArray();
            for (JSONObject b : x.badges.values())
                badges.add(o("id", b.get("id"), "title", b.get("summary"), "image", "http://s2.readerapp.example/covers/60/" + b.get("id")));
            page.put("badges", badges);
            page.put("times", x.times);
            page.put("mangas_count", x.mangas.size());
            return page;
        }
        if (r.equals("messages/to") || r.equals("messages/from")) {
            JSONArray items = new JSONArray();
            for (JSONObject msg : messages)
                if (u.link().equals(r.endsWith("to") ? msg.get("to") : ((JSONObject) msg.get("from")).get("link"))) {
                    items.add(new JSONObject(msg));
                    if (r.endsWith("to"))
                        msg.put("read", true);
                }
            return o("items", items);
        }
        throw new Fail(404, "Not found");
    }

    Post post(User u, String link, String text, JSONObject content, JSONArray tags) {
        Post it = new Post();
        it.id = ++nextPost;
        it.date = System.currentTimeMillis();
        it.user = u;
        it.link = link;
        it.text = text;
        it.content = content;
        it.tags = tags;
        it.kind = link == null ? 1 : link.startsWith("m") ? 4 : link.startsWith("c") ? 5 : link.startsWith("p") ? 2 : link.startsWith("a") ? 6 : 1;
        it.mhash = content != null && content.get("mhash") != null ? (String) content.get("mhash")
                : link != null && link.startsWith("m") ? link.substring(1)
                : link != null && link.startsWith("c") && link.indexOf('-') > 0 ? link.substring(1, link.indexOf('-')) : null;
        posts.add(it);
        return it;
    }

    Post reply(User u, String text, String replyId, String mhash, String chash, String link, String parents) {
        if (text == null || text.trim().isEmpty())
            throw new Fail(400, "Empty reply");
        Post to = replyId == null ? null : find(replyId), share = to == null ? null : to.share;
        if (to != null && share == null) {  // a reply to the post itself, as a manga page's comment list sends it
            share = to;
            to = null;
        }
        for (String l : (parents == null ? "" : parents).split(","))
            if (share == null && l.startsWith("i"))
                share = find(l.substring(1));
        if (share == null || share.share != null || (to != null && to.share != share))
            throw new Fail(404, "No such post");
        Post c = post(u, mhash != null ? (chash != null ? "c" + mhash + "-" + chash : "m" + mhash) : link, text, null, null);
        c.share = share;
        c.replyTo = to;
        c.parents = parents != null ? parents : "i" + share.id;
        User rcpt = (to != null ? to : share).user;
        if (rcpt != u)
            messages.add(o("id", "" + c.id, "from", feed(u), "to", rcpt.link(), "toLink", "r" + c.id,
                    "fromLink", to != null ? "r" + to.id : "i" + share.id, "text", text, "date", c.date, "read", false));
        return c;
    }

    JSONArray comments(Map<String, String> p, User u) {
        String replyId = v(p, "reply_id"), parentId = v(p, "parent_id"), parentLink = v(p, "parent_link"), hash = v(p, "hash");
        JSONArray items = new JSONArray();
        for (Post it : posts) {
            boolean ok = replyId != null ? it.replyTo != null && ("" + it.replyTo.id).equals(replyId)
                    : parentLink != null ? it.share != null && Arrays.asList(it.parents.split(",")).contains(parentLink)
                    : parentId != null ? it.share != null && ("" + it.share.id).equals(parentId)
                    : it.share == null && it.text != null && hash != null && hash.equals(it.mhash);
            if (ok)
                items.add(json(it, u));
        }
        return items;
    }

    JSONArray feed(List<Post> l, User u, String older, String newer) {
        l.sort((a, b) -> Long.compare(b.id, a.id));
        JSONArray items = new JSONArray();
        for (Post it : l)
            if ((older == null || it.id < Long.parseLong(older)) && (newer == null || it.id > Long.parseLong(newer)) && items.size() < PAGE)
                items.add(json(it, u));
        return items;
    }

    JSONObject json(Post it, User u) {
        Post src = it.reshareOf != null ? it.reshareOf : it;
        int replies = 0;
        for (Post c : posts)
            replies += c.share == it || c.replyTo == it ? 1 : 0;
        JSONObject j = o("id", "" + it.id, "feed", feed(it.user), "date_long", it.date, "inn_link", src.link, "text", src.text, "reply_count", replies);
        if (it.share != null) {
            j.put("parents", it.parents);
            if (it.replyTo != null)
                j.put("reply_id", "" + it.replyTo.id);
            return j;
        }
        j.putAll(o("kind", src.kind, "reshare_count", src.resharedBy.size(), "shared", src.resharedBy.contains(u), "content", src.content, "tags", src.tags));
        if (it.reshareOf != null)
            j.putAll(o("reshare_id", "" + src.id, "reshare_feed", feed(src.user)));
        return j;
    }

    JSONObject linkJson(String l, User u) {
        Post it = l.startsWith("i") || l.startsWith("r") ? find(l.substring(1)) : null;
        if (it != null && (it.share != null) == l.startsWith("r"))
            return json(it, u);
        if (userByLink(l) != null)
            return feed(userByLink(l));
        if (groups.containsKey(l))
            return o("link", l, "name", groups.get(l).get("name"));
        throw new Fail(404, "Not found");
    }

    static JSONObject feed(User u) {
        return o("link", u.link(), "name", u.name);
    }

    Post find(String id) {
        for (Post it : posts)
            if (("" + it.id).equals(id))
                return it;
        return null;
    }

    User userByLink(String l) {
        for (User u : users.values())
            if (u.link().equals(l))
                return u;
        return null;
    }

    Object picture(String m, String path, Map<String, String> q, byte[] body) {
        if (path.equals("/upload") && !m.equals("GET")) {
            String name = q.get("name");
            if (!uploads.contains(name))
                throw new Fail(403, "No such upload");
            pictures.put(name, body);
            if (name.startsWith("/images/users/60/"))
                pictures.put(name.replace("/60/", "/200/"), body);
            return "OK";
        }
        if (!pictures.containsKey(path))
            throw new Fail(404, "Not found");
        return pictures.get(path);
    }

    // ---- the other hosts

    /** Fusion Tables: "SELECT ... WHERE manga_list CONTAINS '[value]' ORDER BY link" over the character rows. */
    JSONObject fusion(String sql) {
        // Only the quoted value after CONTAINS is read. The table id, the selected columns and any
        // other condition are ignored, and every reply has the same five columns in fixed order. A
        // backslash takes the next character literally, and the match is a case-insensitive
        // substring test on manga_list. Rows are always sorted by the link column, whatever ORDER
        // BY names. Fusion Tables evaluates the whole statement.
        int i = sql == null ? -1 : sql.indexOf("CONTAINS '");
        if (i < 0)
            throw new Fail(400, "Unsupported query");
        StringBuilder value = new StringBuilder();
        for (i += 10; i < sql.length() && sql.charAt(i) != '\''; i++)
            value.append(sql.charAt(i) == '\\' ? sql.charAt(++i) : sql.charAt(i));
        JSONArray rows = new JSONArray(), columns = new JSONArray();
        for (JSONArray row : characters)
            if (((String) row.get(4)).toLowerCase().contains(value.toString().toLowerCase()))
                rows.add(row);
        rows.sort(Comparator.comparing(row -> (String) ((JSONArray) row).get(3)));
        columns.addAll(Arrays.asList("name", "summary", "cover", "link", "manga_list"));
        return o("kind", "fusiontables#sqlresponse", "columns", columns, "rows", rows);
    }

    /** /w/api.php?search=title gives [search, [titles], [descriptions], [page urls]]; /wiki/&lt;title&gt; is the page. */
    Object wiki(String path, String search) {
        if (path.startsWith("/wiki/") && wiki.containsKey(path.substring(6)))
            return "<html><head><title>" + path.substring(6) + "</title></head><body><h1>" + path.substring(6) + "</h1><p>"
                    + wiki.get(path.substring(6)) + "</p></body></html>";
        if (!path.equals("/w/api.php") || search == null)
            throw new Fail(404, "Not found");
        JSONArray titles = new JSONArray(), texts = new JSONArray(), urls = new JSONArray(), res = new JSONArray();
        for (Map.Entry<String, String> e : wiki.entrySet())
            if (e.getKey().toLowerCase().contains(search.toLowerCase())) {
                titles.add(e.getKey());
                texts.add(e.getValue());
                urls.add(base() + WIKI + "/wiki/" + enc(e.getKey()).replace("+", "%20"));
            }
        res.addAll(Arrays.asList(search, titles, texts, urls));
        return res;
    }

    /** The download page AutoUpdater scrapes, and the APK it links to. */
    Object downloads(String path) {
        String file = "manga-watcher-" + updateVersion + ".apk";
        if (path.endsWith(".apk")) {
            if (updateApk == null || !path.endsWith("/" + file))
                throw new Fail(404, "Not found");
            return updateApk;
        }
        return "<html><body><table class=\"iconized-links\">\n" + (updateApk == null ? "" : "<a href=\"downloads/" + file + "\">" + file + "</a>\n"
                + "<span class=\"size\">" + updateApk.length + " bytes</span>\n<time class=\"date\" datetime=\"" + updateDate + "\">"
                + updateDate + "</time>\n") + "</table></body></html>\n";
    }

    // ---- cloud drives: one file tree seen through WebDAV (Yandex Disk), Dropbox and Google Drive

    Object drive(String m, String path, Map<String, String> p, String auth) throws Exception {
        if (path.endsWith("/oauth2/token")) {
            String code = p.containsKey("code") ? p.get("code") : p.get("refresh_token");
            if (!driveTokens.containsKey(code))
                throw new Fail(400, "invalid_grant");
            // Any code or refresh token that driveSignIn issued comes back unchanged as both
            // access and refresh token, for Dropbox and Google alike. The reply has a fixed
            // expires_in and a uid taken from its hashCode. Grant type, client id, secret and
            // redirect URI go unchecked. The real endpoints issue new tokens for a code, and
            // Google's reply carries no uid.
            return o("access_token", code, "refresh_token", code, "token_type", "bearer", "expires_in", 3600, "uid", "" + code.hashCode());
        }
        String token = auth == null ? "" : auth.substring(auth.indexOf(' ') + 1), name = driveTokens.get(token);
        if (name == null)
            throw new Fail(401, "Unauthorized");
        if (path.startsWith(YANDEX + "/")) {
            String file = path.substring(YANDEX.length());
            if (p.containsKey("userinfo"))
                return "login:" + name + "\n";
            // PROPFIND ignores the Depth header and the request body. It always lists the folder
            // itself and its direct children, and answers status 200, where WebDAV answers 207
            // Multi-Status and honours Depth 0. For a file path, driveDir finds no children and
            // throws 404 instead of describing the file.
            if (m.equals("PROPFIND")) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
                davEntry(xml, driveDir(file), null);
                for (Map.Entry<String, byte[]> e : driveList(file).entrySet())
                    davEntry(xml, e.getKey(), e.getValue());
                return xml.append("</d:multistatus>").toString();
            }
            // Every other method, PUT, MKCOL, DELETE and MOVE included, only reads the file at the
            // path or answers 404. Writes and deletions therefore leave driveFiles as it was,
            // unlike a real WebDAV disk.
            return driveFile(file);
        }
        if (path.startsWith(DROPBOX + "/1/")) {
            String r = path.substring(DROPBOX.length() + 3);
            if (r.equals("account/info"))
                return o("display_name", name, "uid", "" + token.hashCode());
            if (r.startsWith("files/auto/"))
                return driveFile(r.substring(10));
            if (!r.startsWith("metadata/auto/"))
                throw new Fail(404, "Not found");
            // metadata answers only folders. For a file path the listing is empty, so driveDir
            // gives 404, while Dropbox returns the file's own entry. Entries also lack the rev and
            // modified fields Dropbox sends.
            String dir = driveDir(r.substring(13));
            JSONArray contents = new JSONArray();
            for (Map.Entry<String, byte[]> e : driveList(dir).entrySet())
                contents.add(o("path", e.getKey(), "is_dir", e.getValue() == null, "bytes", e.getValue() == null ? 0 : e.getValue().length,
                        "mime_type", mime(e.getKey(), e.getValue()), "root", "dropbox"));
            return o("path", dir, "is_dir", true, "root", "dropbox", "contents", contents);
        }
        String r = path.substring(GDRIVE.length());
        if (r.equals("/drive/v2/about"))
            return o("name", name, "user", o("displayName", name));
        if (r.equals("/drive/v2/files")) {
            String q = p.get("q");
            // Only the first quoted string of q is read, as the parent folder's id. For example,
            // "'root' in parents and trashed=false" lists the top folder, and the trashed
            // condition, like any title or mimeType term, is ignored. There is no paging. A
            // request without q throws and answers 500, where Drive v2 lists every file.
            String dir = driveDir(driveId(q.substring(q.indexOf('\'') + 1, q.indexOf('\'', q.indexOf('\'') + 1)), true));
            JSONArray items = new JSONArray();
            for (Map.Entry<String, byte[]> e : driveList(dir).entrySet())
                items.add(driveItem(e.getKey(), e.getValue()));
            return o("items", items);
        }
        if (!r.startsWith("/drive/v2/files/"))
            throw new Fail(404, "Not found");
        String file = driveId(r.substring(16), true);
        // An alt parameter of any value returns the bytes. Without alt, metadata is built even for
        // a path that is neither file nor folder: it shows as an empty folder instead of the 404
        // Drive gives for an unknown id.
        return p.containsKey("alt") ? driveFile(file) : driveItem(file, driveFiles.get(file));
    }

    /** Google Drive ids: "root" for the top, else the path's bytes in hex; back with toPath. */
    static String driveId(String s, boolean toPath) {
        // Ids follow from the path, so a folder's id is the same on every run and changes if its
        // path changes, unlike Drive's opaque, stable ids. An id that is not even-length hex makes
        // parseHex throw IllegalArgumentException, which is answered as 500 rather than 404.
        if (!toPath)
            return s.equals("/") ? "root" : HexFormat.of().formatHex(s.getBytes(StandardCharsets.UTF_8));
        return s.equals("root") ? "/" : new String(HexFormat.of().parseHex(s), StandardCharsets.UTF_8);
    }

    JSONObject driveItem(String path, byte[] content) {
        String parent = path.substring(0, Math.max(1, path.lastIndexOf('/')));
        JSONArray parents = new JSONArray();
        parents.add(o("id", driveId(parent, false), "isRoot", parent.equals("/")));
        // File resources carry only id, title, mimeType, fileSize and parents. Drive v2 also sends
        // downloadUrl, modifiedDate and md5Checksum, and encodes fileSize as a string, where this
        // gives a JSON number.
        return o("id", driveId(path, false), "title", path.substring(path.lastIndexOf('/') + 1), "mimeType", content == null
                ? "application/vnd.google-apps.folder" : mime(path, content), "fileSize", content == null ? 0 : content.length, "parents", parents);
    }

    void davEntry(StringBuilder xml, String path, byte[] content) {
        xml.append("<d:response><d:href>").append(enc(path).replace("%2F", "/").replace("+", "%20")).append(content == null && !path.equals("/") ? "/" : "")
                .append("</d:href><d:propstat><d:prop><d:displayname>").append(path.substring(path.lastIndexOf('/') + 1)).append("</d:displayname>")
                .append(content == null ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:resourcetype/><d:getcontentlength>" + content.length
                        + "</d:getcontentlength><d:getcontenttype>" + mime(path, content) + "</d:getcontenttype>")
                .append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }

    /** The entries right in folder dir: path -> content, null for a folder. */
    Map<String, byte[]> driveList(String dir) {
        String pre = dir.endsWith("/") ? dir : dir + "/";
        Map<String, byte[]> res = new TreeMap<>();
        for (Map.Entry<String, byte[]> e : driveFiles.entrySet())
            if (e.getKey().startsWith(pre)) {
                int i = e.getKey().indexOf('/', pre.length());
                res.put(i < 0 ? e.getKey() : e.getKey().substring(0, i), i < 0 ? e.getValue() : null);
            }
        return res;
    }

    /** The folder's path without a trailing slash ("/" for the top); 404 when there is no such folder. */
    String driveDir(String path) {
        String dir = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (!dir.equals("/") && driveList(dir).isEmpty())
            throw new Fail(404, "Not found");
        return dir;
    }

    byte[] driveFile(String path) {
        if (!driveFiles.containsKey(path))
            throw new Fail(404, "Not found");
        return driveFiles.get(path);
    }

    static String mime(String path, byte[] content) {
        String type = content == null ? null : java.net.URLConnection.guessContentTypeFromName(path);
        return type != null ? type : content == null ? null : "application/octet-stream";
    }

    // ---- helpers

    User newUser(String login, String pass) {
        User u = new User();
        u.id = users.size() + 1;
        u.login = login;
        u.pass = pass;
        u.name = login;
        users.put(login, u);
        return u;
    }

    /** The account of the login and pass sent; 401 when they do not match, null when none is sent and none is needed. */
    User auth(Map<String, String> p, boolean required) {
        if (v(p, "login") == null && !required)
            return null;
        User u = users.get(p.get("login"));
        if (u == null || !u.pass.equals(p.get("pass")))
            throw new Fail(401, "Incorrect login or password");
        return u;
    }

    static String md5w(String s) {
        return GlobalStringUtils.getWrongStringToMD5(s);
    }

    static boolean match(Map<String, String> p, String key, JSONObject item) {
        return v(p, key) == null || p.get(key).equals(String.valueOf(item.get(key)));
    }

    /** A parameter, or null when it is missing, empty or "null". */
    static String v(Map<String, String> p, String key) {
        String s = p.get(key);
        return s == null || s.isEmpty() || s.equals("null") ? null : s;
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null)
                j.put(kv[i], kv[i + 1]);
        return j;
    }

    static Map<String, String> form(String s) {
        Map<String, String> res = new HashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            res.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return res;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String dec(Object s) {
        return URLDecoder.decode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    static String lastSegment(String link) {
        String s = link.endsWith("/") ? link.substring(0, link.length() - 1) : link;
        return s.substring(s.lastIndexOf('/') + 1);
    }
}
