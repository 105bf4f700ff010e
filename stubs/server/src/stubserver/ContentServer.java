/*
 * Runs a local HTTP server on the JDK's com.sun.net.httpserver that answers the app's requests
 * from a Store built over the data directory and a new temp upload folder; ensureStarted starts it
 * once per JVM. Each path registered through route first gets its parameters merged, with query
 * values taking precedence over URL-encoded form fields of the same name. If a handler throws, the
 * client gets a 500 whose body is the exception text, and the exchange is closed in both cases.
 * Worker threads are daemons.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The replacement content server (stubs/server): the app's own server can't be had, so this
 * small server, written from the app's callers, answers every request the app makes, on
 * 127.0.0.1:18765 (the app's url_* strings name http://localhost:18765). It works on the
 * catalogue in data/ (see Store) and keeps what the app sends in memory for one run; uploads go
 * to a temp dir. The music provider service under /music/ is MusicService's.
 *
 * Paths (every answer ignores parameters it does not read, such as unid):
 *   /api                GET: category index (begin, length); do=request_unid; do=add_download,
 *                       delete_download, add_favorite, delete_favorite, pic, ring, nov (m_id list,
 *                       uid). POST form: do=ajax act=upload_share (SMS upload); do=mp3.m_id.
 *   /list /search /subject /shared/info /shared/list /favourite /recovery   item lists
 *   /login /register /upload /feedback /report /conntype /widget /cooperate /item /share
 *   /files/...          data/files; /files/subject/, /files/menu/ computed, /files/up/ uploads.
 *
 * Standalone: java -cp <classes> stubserver.ContentServer (data dir: -Dstubserver.data=...,
 * default stubs/server/data).
 */
public class ContentServer {
    public static final int PORT = 18765;
    public static final String FILE_HOST = "http://localhost:" + PORT + "/files/";
    private static final String FAIL_BAD_PACKAGE = "<h1>无效的文件格式</h1>";
    private static final String UPLOAD_SUCCESS = "<h1>已经成功上载</h1>";
    private static final String STARTED = "stubserver.started";

    private static HttpServer sServer;
    private final Store store;

    private interface Handler {
        void handle(HttpExchange ex, Map<String, String> p) throws Exception;
    }

    private ContentServer(Store store) {
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Content server on http://localhost:" + PORT + "/ (data: " + dataDir() + ")");
    }

    /**
     * Starts the server once in this JVM; later calls do nothing. The mark is a system property,
     * so that a second class loader (a test sandbox) sees it too.
     */
    public static synchronized void ensureStarted() {
        if (sServer == null && System.getProperty(STARTED) == null) {
            try {
                start();
            } catch (IOException e) {
                throw new IllegalStateException("content server did not start", e);
            }
            System.setProperty(STARTED, "true");
        }
    }

    private static File dataDir() {
        return new File(System.getProperty("stubserver.data", "stubs/server/data"));
    }

    private static synchronized void start() throws IOException {
        File data = dataDir();
        File uploads = Files.createTempDirectory("stubserver-uploads").toFile();
        ContentServer s = new ContentServer(new Store(data, FILE_HOST, uploads));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        s.route(server, "/api", s::api);
        s.route(server, "/list", (ex, p) -> s.json(ex, s.listAnswer(
                s.store.list(p.get("type"), p.get("category"), p.get("orderby")), p)));
        s.route(server, "/search", (ex, p) -> s.json(ex, s.listAnswer(
                s.store.search(p.get("type"), p.getOrDefault("q", "")), p)));
        s.route(server, "/subject", s::subject);
        s.route(server, "/files/subject/", s::subjectList);
        s.route(server, "/files/menu/", s::chapterMenu);
        s.route(server, "/shared/info", s::sharedInfo);
        s.route(server, "/shared/list", (ex, p) -> s.json(ex, s.listAnswer(
                s.store.shared(p.get("uid"), p.get("type")), p)));
        s.route(server, "/favourite", (ex, p) -> {
            Map<String, Object> r = s.envelope();
            r.put("data", s.store.favourites(p.get("uid")));
            s.json(ex, r);
        });
        s.route(server, "/recovery", s::recovery);
        s.route(server, "/login", (ex, p) -> s.json(ex, s.store.login(p.get("username"), p.get("password"))));
        s.route(server, "/register", (ex, p) -> s.json(ex, s.store.register(p.get("username"),
                p.get("password"), p.get("nickname"), p.get("avatar"))));
        s.route(server, "/upload", s::upload);
        s.route(server, "/feedback", (ex, p) -> s.keep(ex, p, s.store.feedback, "content"));
        s.route(server, "/report", (ex, p) -> s.keep(ex, p, s.store.reports, "m_id"));
        s.route(server, "/conntype", (ex, p) -> {
            synchronized (s.store) {
                if (!p.containsKey("name")) {
                    s.json(ex, s.store.connectionTypes); // without a name: the counts so far
                    return;
                }
                s.store.connectionTypes.merge(p.get("name"), 1, Integer::sum);
            }
            s.text(ex, 200, "ok");
        });
        s.route(server, "/widget", s::widget);
        s.route(server, "/cooperate", s::cooperate);
        s.route(server, "/item", s::itemPage);
        s.route(server, "/share", (ex, p) -> s.html(ex, 200, "<h1>" + esc(p.get("title")) + "</h1><p><a href=\""
                + esc(p.get("url")) + "\">" + esc(p.get("url")) + "</a></p>"));
        s.route(server, "/files/", (ex, p) -> s.serveFile(ex, new File(data, "files"), "/files/"));
        s.route(server, "/files/up/", (ex, p) -> s.serveFile(ex, uploads, "/files/up/"));
        MusicService.register(server, data);
        server.start();
        sServer = server;
    }

    private void route(HttpServer server, String path, Handler h) {
        server.createContext(path, ex -> {
            try {
                h.handle(ex, params(ex));
            } catch (Exception e) {
                e.printStackTrace();
                text(ex, 500, String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    // ---- requests and answers

    /** Query parameters, then the fields of a URL-encoded form body; the first value wins. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        addParams(p, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addParams(p, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void addParams(Map<String, String> p, String raw) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
    }

    private void text(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private void html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body>" + body
                + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Map<String, Object> envelope() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("MirrorList", List.of(FILE_HOST));
        r.put("fileHost", List.of(FILE_HOST));
        return r;
    }

    /** The begin/length window of a list: exactly length items while more remain. */
    private static List<Object> page(List<Object> all, Map<String, String> p) {
        long begin = Math.max(0, Long.parseLong(p.getOrDefault("begin", "0")));
        long length = Long.parseLong(p.getOrDefault("length", String.valueOf(Integer.MAX_VALUE)));
        int from = (int) Math.min(begin, all.size());
        return new ArrayList<>(all.subList(from, (int) Math.min(all.size(), from + Math.max(0, length))));
    }

    private Map<String, Object> listAnswer(List<Object> all, Map<String, String> p) {
        Map<String, Object> r = envelope();
        r.put("data", page(all, p));
        r.put("extra", Map.of("number", all.size()));
        return r;
    }

    // ---- handlers

    private void api(HttpExchange ex, Map<String, String> p) throws IOException {
        String cmd = p.get("do");
        if ("POST".equals(ex.getRequestMethod())) {
            if ("ajax".equals(cmd) && "upload_share".equals(p.get("act"))) {
                uploadSms(ex, p);
            } else if ("mp3.m_id".equals(cmd)) {
                String xml = p.get("xml_str");
                // The app encodes the XML once itself before the form encoding.
                if (xml != null && !xml.trim().startsWith("<")) xml = decode(xml);
                String hash = p.get("md5_str");
                text(ex, 200, xml == null || hash == null || hash.isEmpty() ? "0"
                        : String.valueOf(store.musicId(xml, hash)));
            } else {
                text(ex, 400, "unknown request");
            }
        } else if (cmd == null) {
            Map<String, Object> r = envelope();
            r.put("data", page(store.index(), p));
            r.put("extra", Map.of("maininfo", store.setting("maininfo"), "commend", store.setting("commend")));
            json(ex, r);
        } else if ("request_unid".equals(cmd)) {
            String uuid = p.get("uuid");
            if (uuid == null || uuid.isEmpty()) {
                text(ex, 400, "uuid missing");
            } else {
                json(ex, Map.of("unid", store.unid(uuid)));
            }
        } else {
            String uid = store.userByUid(p.get("uid")) == null ? null : p.get("uid");
            boolean known = store.notify(cmd, p.get("m_id"), uid);
            text(ex, known ? 200 : 400, known ? "ok" : "unknown command");
        }
    }

    private void uploadSms(HttpExchange ex, Map<String, String> p) throws IOException {
        String content = p.getOrDefault("up_content", "").trim();
        if (store.userByUid(p.get("uid")) == null) {
            text(ex, 403, "unknown user");
        } else if (content.isEmpty()) {
            text(ex, 400, "empty text");
        } else {
            long id;
            synchronized (store) {
                id = store.newId("sms");
                store.addUpload(id, "sms", p.get("uid"), p.getOrDefault("up_title", ""), Map.of("content", content));
            }
            text(ex, 200, String.valueOf(id));
        }
    }

    private void subject(HttpExchange ex, Map<String, String> p) throws IOException {
        String type = p.get("type");
        List<Object> items = store.subjectItems(type, 0);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("subject", store.subjectHeaders(type));
        data.put("commend", page(items, p));
        Map<String, Object> r = envelope();
        r.put("data", data);
        r.put("extra", Map.of("number", items.size()));
        json(ex, r);
    }

    /** /files/subject/<type>/<n>: the items of one subject. */
    private void subjectList(HttpExchange ex, Map<String, String> p) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/files/subject/".length()).split("/");
        if (parts.length != 2 || !parts[1].matches("\\d+") || "0".equals(parts[1])) {
            text(ex, 404, "no such subject");
        } else {
            json(ex, listAnswer(store.subjectItems(parts[0], Integer.parseInt(parts[1])), p));
        }
    }

    /** /files/menu/<id>.json: the chapter menu of a serial book. */
    private void chapterMenu(HttpExchange ex, Map<String, String> p) throws IOException {
        Matcher m = Pattern.compile("/files/menu/(\\d+)\\.json").matcher(ex.getRequestURI().getPath());
        List<Object> chapters = m.matches() ? store.chapters(Long.parseLong(m.group(1))) : null;
        if (chapters == null) {
            text(ex, 404, "no such book");
        } else {
            Map<String, Object> r = envelope();
            r.put("data", chapters);
            json(ex, r);
        }
    }

    private void sharedInfo(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Object> extra = new LinkedHashMap<>();
        List<Object> data = store.userByUid(p.get("uid")) == null ? List.of() : store.sharedInfo(p.get("uid"), extra);
        Map<String, Object> r = envelope();
        r.put("data", page(data, p));
        if (!extra.isEmpty()) r.put("extra", extra);
        json(ex, r);
    }

    private void recovery(HttpExchange ex, Map<String, String> p) throws IOException {
        List<Long> ids = new ArrayList<>();
        for (String s : p.getOrDefault("ids", "").split(",")) {
            if (s.trim().matches("\\d+")) ids.add(Long.parseLong(s.trim()));
        }
        Map<String, Object> r = envelope();
        r.put("data", store.byIds(p.get("type"), ids));
        json(ex, r);
    }

    /** Keeps a posted form (feedback or report) that has its required field; GET lists them. */
    private void keep(HttpExchange ex, Map<String, String> p, List<Map<String, Object>> kept, String required)
            throws IOException {
        synchronized (store) {
            if ("GET".equals(ex.getRequestMethod())) {
                json(ex, Map.of("data", kept));
            } else if (p.getOrDefault(required, "").isEmpty()) {
                text(ex, 400, required + " missing");
            } else {
                Map<String, Object> entry = new LinkedHashMap<>(p);
                entry.remove("unid");
                kept.add(entry);
                text(ex, 200, "ok");
            }
        }
    }

    /** Multipart upload: URL-encoded text fields and file name; the kind comes from the extension. */
    private void upload(HttpExchange ex, Map<String, String> p) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=(.+)").matcher(type == null ? "" : type);
        if (!"POST".equals(ex.getRequestMethod()) || !b.find()) {
            text(ex, 400, "multipart POST expected");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] content = null;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + b.group(1).trim()))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !name.find() || name.start() > head) continue;
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (file.find()) {
                fileName = decode(file.group(1));
                content = value.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), decode(value));
            }
        }
        String uid = fields.get("uid");
        Map<String, Object> user = store.userByUid(uid);
        if (user == null || content == null) {
            text(ex, user == null ? 403 : 400, user == null ? "unknown user" : "file missing");
            return;
        }
        String ext = fileName.lastIndexOf('.') < 0 ? "" : fileName.substring(fileName.lastIndexOf('.') + 1)
                .toLowerCase(Locale.ROOT);
        String kind = ext.matches("jpe?g|png|gif|bmp") ? "pic" : ext.matches("mp3|ogg|wav|amr|mid|midi|m4a|aac")
                ? "ring" : ext.matches("txt|zip") ? "nov" : null;
        if (kind == null) {
            html(ex, 200, FAIL_BAD_PACKAGE);
            return;
        }
        String title = fields.getOrDefault("up_title", fileName);
        if (title.toLowerCase(Locale.ROOT).endsWith("." + ext)) title = title.substring(0, title.length() - ext.length() - 1);
        synchronized (store) {
            long id = store.newId(kind);
            String rel = "up/" + id + "." + ext;
            Files.write(store.file(rel).toPath(), content);
            Map<String, Object> files = new LinkedHashMap<>();
            for (String key : "pic".equals(kind) ? new String[] {"url", "url2", "url3", "url4"} : new String[] {"url"}) {
                files.put(key, rel);
            }
            if ("nov".equals(kind)) {
                files.put("desc", "");
                files.put("author", user.get("nickname"));
            }
            store.addUpload(id, kind, uid, title, files);
        }
        html(ex, 200, UPLOAD_SUCCESS);
    }

    /** The widget feed: for pic, ring and nov the item the catalogue names, with its thumbnail. */
    @SuppressWarnings("unchecked")
    private void widget(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        synchronized (store) {
            for (Object o : (List<Object>) store.setting("widget")) {
                Map<String, Object> w = (Map<String, Object>) o;
                Map<String, Object> it = store.item(((Number) w.get("m_id")).longValue());
                Map<String, Object> view = store.view(it);
                Map<String, Object> head = new LinkedHashMap<>();
                head.put("m_id", it.get("m_id"));
                head.put("wgt_author", view.get("nickname"));
                head.put("wgt_title", it.get("m_title"));
                head.put("wgt_thumb", w.get("wgt_thumb"));
                data.put((String) it.get("type"), Map.of("widget", head, "list_struct", view));
            }
        }
        Map<String, Object> r = envelope();
        r.put("data", data);
        json(ex, r);
    }

    /** co_op=about: the about page's version and zip; co_op=commend: the recommended page. */
    private void cooperate(HttpExchange ex, Map<String, String> p) throws IOException {
        Object page = ((Map<?, ?>) store.setting("cooperate")).get(p.get("co_op"));
        if (page == null) {
            text(ex, 404, "unknown co_op");
            return;
        }
        Map<String, Object> r = envelope();
        r.put("data", page);
        json(ex, r);
    }

    /** The public page of an item that share texts link to. */
    private void itemPage(HttpExchange ex, Map<String, String> p) throws IOException {
        String id = p.getOrDefault("id", "");
        Map<String, Object> it = id.matches("\\d+") ? store.item(Long.parseLong(id)) : null;
        if (it == null) {
            html(ex, 404, "<h1>Not found</h1>");
            return;
        }
        Object file = it.containsKey("url4") ? it.get("url4") : it.get("url");
        html(ex, 200, "<h1>" + esc((String) it.get("m_title")) + "</h1>"
                + (file == null ? "<p>" + esc((String) it.get("content")) + "</p>"
                        : "<p><a href=\"" + FILE_HOST + esc((String) file) + "\">" + esc((String) file) + "</a></p>"));
    }

    /** A file under root, with a "bytes=N-" range for resumed downloads; query parameters ignored. */
    private void serveFile(HttpExchange ex, File root, String prefix) throws IOException {
        File f = new File(root, ex.getRequestURI().getPath().substring(prefix.length()));
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
            text(ex, 404, "not found");
            return;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = Map.of("jpg", "image/jpeg", "png", "image/png", "mp3", "audio/mpeg", "txt", "text/plain; charset=utf-8",
                "zip", "application/zip", "apk", "application/vnd.android.package-archive", "htm", "text/html; charset=utf-8",
                "lrc", "text/plain; charset=utf-8", "xml", "text/xml; charset=utf-8", "json", "application/json; charset=utf-8")
                .getOrDefault(ext, "application/octet-stream");
        long length = f.length();
        long from = 0;
        Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.find() && Long.parseLong(range.group(1)) < length) {
            from = Long.parseLong(range.group(1));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(from > 0 ? 206 : 200, head ? -1 : length - from);
        if (head) return;
        try (InputStream in = Files.newInputStream(f.toPath()); OutputStream out = ex.getResponseBody()) {
            in.skip(from);
            in.transferTo(out);
        }
    }
}
