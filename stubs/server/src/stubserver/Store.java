package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Part of the replacement content server (stubs/server): the catalogue read from
 * data/catalogue.json and everything that changes while the server runs (accounts, favourites,
 * counts, uploads, music ids, UNIDs, feedback, reports), kept in memory for one run.
 *
 * Catalogue items hold the server's wire keys (m_id, m_title, m_category, m_addtime yyyyMMdd,
 * m_download, m_favorite, uid, url...) plus "type" (pic, ring, nov, sms); the rest of each answer
 * (nickname, avatar, filesize, hot, chapter menu) is computed here. Ids are unique over all
 * types: pic 1xxx, ring 2xxx, nov 3xxx, sms 4xxx, mp3 5xxx.
 */
@SuppressWarnings("unchecked")
final class Store {
    static final String[] TYPES = {"pic", "ring", "nov", "mp3", "sms"};
    private static final Map<String, Long> ID_BASE = Map.of("pic", 1000L, "ring", 2000L, "nov", 3000L,
            "sms", 4000L, "mp3", 5000L);

    final String fileHost;
    final File filesDir;
    final File uploadDir;
    private final Map<String, Object> catalogue;
    private final List<Map<String, Object>> items = new ArrayList<>();
    private final Map<Long, Map<String, Object>> byId = new HashMap<>();
    private final List<Map<String, Object>> users = new ArrayList<>();
    private final Map<String, Set<Long>> favourites = new HashMap<>();
    private final Map<String, Map<String, Object>> musicByHash = new LinkedHashMap<>();
    private final Map<Long, Map<String, Object>> musicById = new HashMap<>();
    private final Map<String, Integer> unids = new HashMap<>();
    final List<Map<String, Object>> feedback = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Map<String, Integer> connectionTypes = new LinkedHashMap<>();

    Store(File dataDir, String fileHost, File uploadDir) throws IOException {
        this.fileHost = fileHost;
        this.filesDir = new File(dataDir, "files");
        this.uploadDir = uploadDir;
        catalogue = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        for (Object o : (List<Object>) catalogue.get("items")) {
            add((Map<String, Object>) o);
        }
        for (Object o : (List<Object>) catalogue.get("users")) {
            Map<String, Object> u = (Map<String, Object>) o;
            users.add(u);
            Set<Long> fav = new LinkedHashSet<>();
            for (Object id : (List<Object>) u.getOrDefault("favourites", List.of())) {
                fav.add((Long) id);
            }
            favourites.put((String) u.get("uid"), fav);
        }
    }

    private void add(Map<String, Object> item) {
        items.add(item);
        byId.put(num(item.get("m_id")), item);
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString());
    }

    private long nextId(String type) {
        long base = ID_BASE.get(type), max = base;
        for (long id : "mp3".equals(type) ? musicById.keySet() : byId.keySet()) {
            if (id > max && id < base + 1000) max = id;
        }
        return max + 1;
    }

    // ---- catalogue views

    /** A top-level catalogue entry: maininfo, commend, cooperate, widget. */
    Object setting(String key) {
        return catalogue.get(key);
    }

    List<String> categories(String type) {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> it : items) {
            if (type.equals(it.get("type"))) names.add((String) it.get("m_category"));
        }
        return new ArrayList<>(names);
    }

    /** The category index: per type its item count and its sub-categories with their counts. */
    synchronized List<Object> index() {
        List<Object> data = new ArrayList<>();
        for (String type : TYPES) {
            Map<String, Object> e = new LinkedHashMap<>();
            List<Object> nums = new ArrayList<>();
            List<String> names = "mp3".equals(type) ? List.of() : categories(type);
            for (String c : names) nums.add(ofType(type, c).size());
            e.put("type", type);
            e.put("number", "mp3".equals(type) ? musicById.size() : ofType(type, null).size());
            e.put("category", names);
            e.put("category_num", nums);
            data.add(e);
        }
        return data;
    }

    private List<Map<String, Object>> ofType(String type, String category) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Map<String, Object> it : items) {
            if (type.equals(it.get("type")) && (category == null || category.equals(it.get("m_category")))) {
                r.add(it);
            }
        }
        return r;
    }

    /** Items of a type (and category) in "hot" order (most downloads first) or else newest first. */
    synchronized List<Object> list(String type, String category, String order) {
        List<Map<String, Object>> r = ofType(type, category);
        Comparator<Map<String, Object>> byNew = Comparator.comparing(it -> (String) it.get("m_addtime"));
        Comparator<Map<String, Object>> byHot = Comparator.comparing(it -> num(it.get("m_download")));
        Comparator<Map<String, Object>> byNumber = Comparator.comparing(it -> num(it.get("m_id")));
        r.sort(("hot".equalsIgnoreCase(order) ? byHot : byNew)
                .thenComparing(byNumber).reversed());
        return views(r);
    }

    /** Items of a type whose title contains the keyword, ignoring case, newest first. */
    synchronized List<Object> search(String type, String keyword) {
        List<Object> r = new ArrayList<>();
        String k = keyword.toLowerCase(Locale.ROOT);
        for (Object o : list(type, null, "new")) {
            if (((String) ((Map<String, Object>) o).get("m_title")).toLowerCase(Locale.ROOT).contains(k)) r.add(o);
        }
        return r;
    }

    private List<Map<String, Object>> subjects(String type) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Object o : (List<Object>) catalogue.get("subjects")) {
            if (type.equals(((Map<String, Object>) o).get("type"))) r.add((Map<String, Object>) o);
        }
        return r;
    }

    /** The subject headers of a type, each with the relative URL of its item list. */
    synchronized List<Object> subjectHeaders(String type) {
        List<Object> r = new ArrayList<>();
        List<Map<String, Object>> subjects = subjects(type);
        for (int k = 0; k < subjects.size(); k++) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("s_title", subjects.get(k).get("s_title"));
            s.put("s_icon2", subjects.get(k).get("s_icon2"));
            s.put("url", "subject/" + type + "/" + (k + 1));
            r.add(s);
        }
        return r;
    }

    /** The items of subject number n (1-based) of a type, or of all its subjects when n is 0. */
    synchronized List<Object> subjectItems(String type, int n) {
        Set<Long> ids = new LinkedHashSet<>();
        List<Map<String, Object>> subjects = subjects(type);
        for (int k = 0; k < subjects.size(); k++) {
            if (n == 0 || n == k + 1) {
                for (Object id : (List<Object>) subjects.get(k).get("items")) ids.add(num(id));
            }
        }
        return byIds(type, ids);
    }

    synchronized List<Object> byIds(String type, Iterable<Long> ids) {
        List<Object> r = new ArrayList<>();
        for (long id : ids) {
            if ("mp3".equals(type)) {
                if (musicById.containsKey(id)) r.add(musicView(musicById.get(id)));
            } else {
                Map<String, Object> it = byId.get(id);
                if (it != null && type.equals(it.get("type"))) r.add(view(it));
            }
        }
        return r;
    }

    /** The chapter menu of a serial book, or null when there is no such book. */
    synchronized List<Object> chapters(long bookId) {
        Map<String, Object> book = byId.get(bookId);
        if (book == null || !book.containsKey("chapters")) return null;
        List<Object> r = new ArrayList<>();
        List<Object> chapters = (List<Object>) book.get("chapters");
        for (int k = 0; k < chapters.size(); k++) {
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) chapters.get(k));
            c.put("chapter_order", k + 1);
            r.add(c);
        }
        return r;
    }

    private List<Object> views(List<Map<String, Object>> r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> it : r) out.add(view(it));
        return out;
    }

    /** An item as the app reads it. */
    Map<String, Object> view(Map<String, Object> it) {
        Map<String, Object> v = new LinkedHashMap<>(it);
        String type = (String) v.remove("type");
        Map<String, Object> user = user("uid", (String) it.get("uid"));
        v.put("nickname", user == null ? "" : user.get("nickname"));
        v.put("avatar", user == null ? "" : avatarUrl((String) user.get("avatar")));
        if ("pic".equals(type)) {
            v.put("hot", it.get("m_download"));
            v.put("filesize", size((String) it.get("url4")));
        } else if ("ring".equals(type)) {
            v.put("filesize", size((String) it.get("url")));
        } else if ("nov".equals(type)) {
            Object chapters = v.remove("chapters");
            if (chapters != null) {
                List<Object> c = (List<Object>) chapters;
                v.put("format", "chapter");
                v.put("nov_chapter_menu", "menu/" + it.get("m_id") + ".json");
                v.put("url", v.get("nov_chapter_menu"));
                v.put("last_chapter_title", ((Map<String, Object>) c.get(c.size() - 1)).get("chapter_title"));
                long n = 0;
                for (Object ch : c) n += file((String) ((Map<String, Object>) ch).get("chapter_file")).length();
                v.put("filesize", size(n));
            } else {
                String url = (String) it.get("url");
                v.put("format", url.substring(url.lastIndexOf('.') + 1));
                v.put("filesize", size(url));
            }
        }
        return v;
    }

    private Map<String, Object> musicView(Map<String, Object> m) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("m_id", m.get("m_id"));
        v.put("xml_str", m.get("xml_str"));
        v.put("m_hash", m.get("m_hash"));
        return v;
    }

    File file(String rel) {
        return rel.startsWith("up/") ? new File(uploadDir, rel.substring(3)) : new File(filesDir, rel);
    }

    private String size(String rel) {
        return size(file(rel).length());
    }

    private static String size(long n) {
        if (n < 1024) return n + "B";
        if (n < 1024 * 1024) return String.format(Locale.ROOT, "%.1fK", n / 1024.0);
        return String.format(Locale.ROOT, "%.1fM", n / 1024.0 / 1024.0);
    }

    String avatarUrl(String key) {
        String rel = "avatars/" + key + ".png";
        return fileHost + (new File(filesDir, rel).isFile() ? rel : "avatars/default.png");
    }

    synchronized Map<String, Object> item(long id) {
        return byId.get(id);
    }

    // ---- accounts

    private Map<String, Object> user(String key, String value) {
        for (Map<String, Object> u : users) {
            if (u.get(key).equals(value)) return u;
        }
        return null;
    }

    synchronized Map<String, Object> userByUid(String uid) {
        return uid == null ? null : user("uid", uid);
    }

    /** code 0 with the account, or a code and desc for a missing account or a wrong password. */
    synchronized Map<String, Object> login(String username, String password) {
        Map<String, Object> u = username == null ? null : user("username", username);
        if (u == null) return failure(1, "No account with this name");
        if (!u.get("password").equals(password)) return failure(2, "Wrong password");
        return account(u);
    }

    synchronized Map<String, Object> register(String username, String password, String nickname, String picture) {
        if (isEmpty(username) || isEmpty(password) || isEmpty(nickname)) {
            return failure(4, "Email, password and nickname are required");
        }
        if (user("username", username) != null) return failure(3, "This account already exists");
        long uid = 0;
        for (Map<String, Object> u : users) uid = Math.max(uid, Long.parseLong((String) u.get("uid")));
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("uid", String.valueOf(uid + 1));
        u.put("username", username);
        u.put("password", password);
        u.put("nickname", nickname);
        u.put("avatar", isEmpty(picture) ? "default" : picture);
        users.add(u);
        favourites.put((String) u.get("uid"), new LinkedHashSet<>());
        return account(u);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> failure(int code, String desc) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("desc", desc);
        return r;
    }

    private Map<String, Object> account(Map<String, Object> u) {
        Map<String, Object> r = failure(0, "");
        r.put("uid", u.get("uid"));
        r.put("nickname", u.get("nickname"));
        r.put("avatar", avatarUrl((String) u.get("avatar")));
        return r;
    }

    /** The user's favourites by type; every type is present, possibly empty. */
    synchronized Map<String, Object> favourites(String uid) {
        Set<Long> ids = favourites.getOrDefault(uid, Set.of());
        Map<String, Object> r = new LinkedHashMap<>();
        for (String type : TYPES) r.put(type, byIds(type, ids));
        return r;
    }

    /** What the user shared: a count per type (never mp3), and their downloads and favourites. */
    synchronized List<Object> sharedInfo(String uid, Map<String, Object> extra) {
        List<Object> data = new ArrayList<>();
        long downloads = 0, favs = 0;
        for (String type : new String[] {"pic", "ring", "nov", "sms"}) {
            int n = 0;
            for (Map<String, Object> it : ofType(type, null)) {
                if (it.get("uid").equals(uid)) {
                    n++;
                    downloads += num(it.get("m_download"));
                    favs += num(it.get("m_favorite"));
                }
            }
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("up_type", type);
            e.put("num", n);
            data.add(e);
        }
        extra.put("download_num", String.valueOf(downloads));
        extra.put("favorite_num", String.valueOf(favs));
        return data;
    }

    synchronized List<Object> shared(String uid, String type) {
        List<Object> r = new ArrayList<>();
        for (Object o : list(type, null, "new")) {
            if (((Map<String, Object>) o).get("uid").equals(uid)) r.add(o);
        }
        return r;
    }

    // ---- what the app reports

    /**
     * add_download, delete_download, add_favorite, delete_favorite on a comma list of ids; with a
     * known uid the favourites go to (or leave) that user's list and count only once per user.
     * Widget views (pic, ring, nov) change nothing. Returns false for an unknown command.
     */
    synchronized boolean notify(String cmd, String ids, String uid) {
        boolean download = cmd.endsWith("_download");
        boolean add = cmd.startsWith("add_");
        if (!download && !cmd.endsWith("_favorite")) return List.of("pic", "ring", "nov").contains(cmd);
        Set<Long> mine = uid == null ? null : favourites.get(uid);
        for (String s : ids == null ? new String[0] : ids.split(",")) {
            if (!s.trim().matches("\\d+")) continue;
            long id = Long.parseLong(s.trim());
            Map<String, Object> it = byId.containsKey(id) ? byId.get(id) : musicById.get(id);
            if (it == null) continue;
            if (!download && mine != null && !(add ? mine.add(id) : mine.remove(id))) continue;
            String key = download ? "m_download" : "m_favorite";
            it.put(key, Math.max(0, num(it.getOrDefault(key, 0L)) + (add ? 1 : -1)));
        }
        return true;
    }

    /** Stores an upload as a new item of its type in the type's first category; returns it. */
    synchronized Map<String, Object> addUpload(long id, String type, String uid, String title,
            Map<String, Object> fields) {
        Map<String, Object> it = new LinkedHashMap<>();
        it.put("m_id", id);
        it.put("type", type);
        List<String> cats = categories(type);
        it.put("m_category", cats.isEmpty() ? "Uploads01" : cats.get(0));
        it.put("m_title", title);
        it.put("m_addtime", new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date()));
        it.put("m_download", 0L);
        it.put("m_favorite", 0L);
        it.put("uid", uid);
        it.putAll(fields);
        add(it);
        return it;
    }

    synchronized long newId(String type) {
        return nextId(type);
    }

    /** The server's id for a song, kept with its XML; the same hash gives the same id. */
    synchronized long musicId(String xml, String hash) {
        Map<String, Object> m = musicByHash.get(hash);
        if (m == null) {
            m = new LinkedHashMap<>();
            m.put("m_id", nextId("mp3"));
            m.put("m_hash", hash);
            musicByHash.put(hash, m);
            musicById.put((Long) m.get("m_id"), m);
        }
        m.put("xml_str", xml);
        return (Long) m.get("m_id");
    }

    synchronized int unid(String uuid) {
        return unids.computeIfAbsent(uuid, k -> 1000 + unids.size());
    }
}
