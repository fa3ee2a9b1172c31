/*
 * Stand-in for the app's school server, which can't be reached here: it is both the API host
 * (StorageUtils.serverUrl, paths api/v3/...) and the file server that the account names as
 * file_server (folders/, files/), plus the story media and the web pages the app opens.
 * It answers from its own data (stubs/server/data, read once at start and never written) and
 * keeps everything posted to it in memory; uploaded file bytes go to a temp directory.
 * Written from the app's callers (see shared/server-api.md), not from the real server.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static class SchoolClass {
        public int id;
        public String name, country, school;
    }

    public static class User {
        public String username, password, fullName, role, email, qr, photoUrl;
        public boolean activated;
        public List<Integer> classIds = new ArrayList<>();
    }

    public static class StoryInfo {
        public int id;
        public String name, title, synopsis, level, language, features;
        public boolean quizMcq, audioEnabled, phoneticGuide, locked;
        public List<String[]> characters = new ArrayList<>(); // {name, image under <name>/}
    }

    public static class Project {
        public int id;
        public String name, storyFile, type, folderId, owner;
        public long createdOn, lastUpdated;
        public Map<String, String> casting = new LinkedHashMap<>(); // character -> username
        public List<String> assigned = new ArrayList<>();
        public Map<String, Long> opened = new LinkedHashMap<>();
    }

    public static class StoredFile {
        public String guid, folderId, name, ext, owner;
        public long size, received, createdTime;
        public File data;
        public boolean complete() { return received >= size; }
    }

    public static class Note {
        public String kind, user, text;
        public long time;
    }

    public static class Video {
        public int id, projectId;
        public long when;
        public Set<String> likes = new LinkedHashSet<>();
        public List<Note> notes = new ArrayList<>();
    }

    public static class LogEntry {
        public String user, action, storyId, status, src, version;
        public long time;
    }

    final File dataDir;
    final File uploadDir;
    HttpServer http;
    ExecutorService executor;

    final Map<Integer, SchoolClass> classes = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Integer, StoryInfo> stories = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>(); // token -> username
    final Map<Integer, Project> projects = new LinkedHashMap<>();
    final Set<String> folders = new LinkedHashSet<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<Integer, Video> videos = new LinkedHashMap<>();
    final Map<String, String> teach = new LinkedHashMap<>(); // "<user>/<story id>" -> JSON text
    final List<LogEntry> activityLog = new ArrayList<>();
    int nextProjectId = 1, nextVideoId = 1;

    public StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = Files.createTempDirectory("stubserver-files").toFile();
        loadData();
    }

    // ---- public API for tests and main ----

    public static StubServer start(int port) throws IOException {
        return start(port, defaultDataDir());
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(dataDir);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.http.setExecutor(s.executor);
        s.http.start();
        return s;
    }

    public static File defaultDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return new File(prop);
        File dir = new File(System.getProperty("user.dir"));
        while (dir != null) {
            File d = new File(dir, "stubs/server/data");
            if (d.isDirectory()) return d;
            dir = dir.getParentFile();
        }
        return new File("stubs/server/data");
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        deleteTree(uploadDir);
    }

    public synchronized List<LogEntry> activityLog() { return new ArrayList<>(activityLog); }
    public synchronized List<Project> projects() { return new ArrayList<>(projects.values()); }
    public synchronized Project project(int id) { return projects.get(id); }
    public synchronized List<Video> videos() { return new ArrayList<>(videos.values()); }
    public synchronized User user(String username) { return users.get(username); }
    public synchronized List<User> users() { return new ArrayList<>(users.values()); }
    public synchronized List<StoryInfo> stories() { return new ArrayList<>(stories.values()); }
    public synchronized String teachData(String username, int storyId) { return teach.get(username + "/" + storyId); }
    public synchronized StoredFile file(String guid) { return files.get(guid); }

    /** Complete files of a folder (null = files uploaded without a folder, e.g. profile photos). */
    public synchronized List<StoredFile> files(String folderId) {
        List<StoredFile> ret = new ArrayList<>();
        for (StoredFile f : files.values())
            if (f.complete() && (folderId == null ? f.folderId == null : folderId.equals(f.folderId))) ret.add(f);
        return ret;
    }

    public byte[] fileBytes(String guid) throws IOException {
        StoredFile f = file(guid);
        return f == null ? null : Files.readAllBytes(f.data.toPath());
    }

    /** Logs a user in as GET api/v3/token would and returns the token (e.g. for a QR code in a test). */
    public synchronized String issueToken(String username) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, username);
        return token;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer s = args.length > 1 ? start(port, new File(args[1])) : start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(s.uploadDir)));
        System.out.println("Stub server at " + s.url() + " (data " + s.dataDir.getAbsolutePath() + ")");
        for (User u : s.users()) System.out.println("  user " + u.username + " / " + u.password + " (" + u.role + ")");
    }

    // ---- data ----

    static List<String[]> readTable(File f) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\\|", -1);
            for (int i = 0; i < cols.length; i++) cols[i] = cols[i].trim();
            rows.add(cols);
        }
        return rows;
    }

    void loadData() throws IOException {
        for (String[] c : readTable(new File(dataDir, "classes.txt"))) {
            SchoolClass k = new SchoolClass();
            k.id = Integer.parseInt(c[0]); k.name = c[1]; k.country = c[2]; k.school = c[3];
            classes.put(k.id, k);
        }
        for (String[] c : readTable(new File(dataDir, "users.txt"))) {
            User u = new User();
            u.username = c[0]; u.password = c[1]; u.fullName = c[2]; u.role = c[3]; u.email = c[4];
            for (String id : c[5].split(",")) u.classIds.add(Integer.parseInt(id.trim()));
            u.activated = Boolean.parseBoolean(c[6]);
            u.qr = c[7];
            users.put(u.username, u);
        }
        Pattern character = Pattern.compile("<character\\s+name=\"([^\"]*)\"\\s+image=\"([^\"]*)\"");
        for (String[] c : readTable(new File(dataDir, "stories.txt"))) {
            StoryInfo s = new StoryInfo();
            s.id = Integer.parseInt(c[0]); s.name = c[1]; s.level = c[2]; s.language = c[3]; s.features = c[4];
            s.quizMcq = Boolean.parseBoolean(c[5]); s.audioEnabled = Boolean.parseBoolean(c[6]);
            s.phoneticGuide = Boolean.parseBoolean(c[7]); s.locked = Boolean.parseBoolean(c[8]);
            String xml = new String(Files.readAllBytes(new File(dataDir, "stories/" + s.name + ".xml").toPath()), StandardCharsets.UTF_8);
            s.title = xmlText(xml, "name");
            s.synopsis = xmlText(xml, "synopsis");
            String chars = xml.substring(xml.indexOf("<characters>"), xml.indexOf("</characters>"));
            Matcher m = character.matcher(chars);
            while (m.find()) s.characters.add(new String[]{m.group(1), m.group(2)});
            stories.put(s.id, s);
        }
    }

    static String xmlText(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1).replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">") : "";
    }

    // ---- HTTP plumbing ----

    static class Req {
        HttpExchange ex;
        String method, path, origin;
        String[] seg;
        Map<String, String> query, form;
        byte[] body;
        User user;
        String header(String n) { return ex.getRequestHeaders().getFirst(n); }
    }

    static class Resp {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new LinkedHashMap<>();
    }

    static class Raw { // JSON text inserted as is
        final String text;
        Raw(String t) { text = t; }
    }

    void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Req q = new Req();
            q.ex = ex;
            q.method = ex.getRequestMethod();
            String p = ex.getRequestURI().getPath().replaceAll("/+", "/");
            while (p.startsWith("/")) p = p.substring(1);
            while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
            q.path = p;
            q.seg = p.isEmpty() ? new String[0] : p.split("/");
            q.query = parseForm(ex.getRequestURI().getRawQuery());
            q.body = readAll(ex.getRequestBody());
            String ct = q.header("Content-Type");
            q.form = ct != null && ct.startsWith("multipart/") ? new LinkedHashMap<>() : parseForm(new String(q.body, StandardCharsets.UTF_8));
            String host = q.header("Host");
            q.origin = "http://" + (host != null ? host : "127.0.0.1:" + port());
            synchronized (this) {
                q.user = authUser(q);
                r = route(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, map("detail", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", r.type);
        byte[] b = r.body == null ? new byte[0] : r.body;
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(r.code, -1);
        } else {
            ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
            if (b.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        }
        ex.close();
    }

    User authUser(Req q) {
        String auth = q.header("Authorization");
        String token = null;
        if (auth != null && auth.regionMatches(true, 0, "Token ", 0, 6)) token = auth.substring(6).trim();
        if (token == null) {
            String cookie = q.header("Cookie");
            if (cookie != null)
                for (String c : cookie.split(";"))
                    if (c.trim().startsWith("stubtoken=")) token = c.trim().substring(10);
        }
        String name = token == null ? null : tokens.get(token);
        return name == null ? null : users.get(name);
    }

    Resp route(Req q) throws Exception {
        String[] s = q.seg;
        if (s.length >= 2 && s[0].equals("api") && s[1].equals("v3")) {
            String[] a = java.util.Arrays.copyOfRange(s, 2, s.length);
            if (a.length == 1 && a[0].equals("token")) return token(q);
            if (a.length >= 1 && a[0].equals("stories") && q.user == null)
                return json(200, map("status", "fail", "msg", "Please log in again."));
            if (q.user == null) return json(401, map("detail", "Invalid token."));
            return api(q, a);
        }
        if (s.length >= 2 && s[0].equals("media")) return media(q, s);
        if (s.length >= 3 && s[0].equals("folders") && s[2].equals("list")) {
            if (q.user == null) return json(401, map("detail", "Invalid token."));
            if (!folders.contains(s[1])) return json(404, map("detail", "No such folder."));
            List<Object> list = new ArrayList<>();
            for (StoredFile f : files(s[1]))
                list.add(map("file_name", f.name, "GUID", f.guid, "file_size", f.size, "created_time", date(f.createdTime)));
            return json(200, list);
        }
        if (s.length == 3 && s[0].equals("files") && s[1].equals("get")) {
            String guid = s[2].contains(".") ? s[2].substring(0, s[2].indexOf('.')) : s[2];
            StoredFile f = files.get(guid);
            if (f == null || !f.complete()) return text(404, "Not found");
            return bytes(Files.readAllBytes(f.data.toPath()), mime(f.name));
        }
        if (s.length == 2 && s[0].equals("files") && s[1].equals("create")) return fileCreate(q);
        if (s.length == 4 && s[0].equals("files") && s[2].equals("upload_part")) return uploadPart(q, s[1], Long.parseLong(s[3]));
        if (s.length == 3 && s[0].equals("files") && s[2].equals("delete")) {
            if (q.user == null) return json(401, map("detail", "Invalid token."));
            StoredFile f = files.remove(s[1]);
            if (f == null) return json(200, map("status", "fail", "error", "No such file."));
            f.data.delete();
            touchFolder(f.folderId);
            return json(200, map("status", "ok"));
        }
        if (s.length == 3 && s[0].equals("videos")) return videoPage(q, s[1], s[2]);
        if (s.length == 2 && s[0].equals("manage")) return managePage(q, s[1]);
        return text(404, "Not found");
    }

    Resp api(Req q, String[] a) throws Exception {
        User me = q.user;
        String p = String.join("/", a);
        if (p.equals("account")) return account(q, me);
        if (p.equals("activate") && q.method.equals("POST")) {
            me.activated = true;
            return json(200, map("status", "ok"));
        }
        if (p.equals("friends")) return friends(q, me);
        if (p.equals("profile/update") && q.method.equals("POST")) {
            String name = q.form.get("name");
            if (name == null || name.trim().isEmpty()) return json(200, map("status", "fail", "msg", "Name can't be empty."));
            me.fullName = name.trim();
            if (q.form.containsKey("email")) me.email = q.form.get("email");
            if (q.form.containsKey("photo_url") && !q.form.get("photo_url").isEmpty()) me.photoUrl = q.form.get("photo_url");
            return json(200, map("status", "ok", "msg", "Profile updated."));
        }
        if (p.equals("reset_password") && q.method.equals("POST")) {
            String enc = q.form.get("password");
            String pw = null;
            try { pw = new String(Base64.getDecoder().decode(enc), StandardCharsets.UTF_8); } catch (Exception e) { }
            if (pw == null || pw.isEmpty()) return json(200, map("status", "fail", "error", "The new password can't be empty."));
            me.password = pw;
            return json(200, map("status", "ok"));
        }
        if (p.equals("stories")) return storyList(q);
        if (a.length == 3 && a[0].equals("stories")) {
            StoryInfo st = stories.get(toInt(a[1]));
            if (st == null) return json(404, map("detail", "No such story."));
            if (a[2].equals("files")) return storyFiles(q, st);
            if (a[2].equals("teach")) {
                String key = me.username + "/" + st.id;
                if (q.method.equals("POST")) {
                    String data = q.form.get("data");
                    Object parsed = null;
                    try { parsed = new JsonParser(data).parse(); } catch (Exception e) { }
                    if (!(parsed instanceof Map)) return json(200, map("status", "fail", "error", "Invalid teach data."));
                    teach.put(key, data);
                    return json(200, map("status", "ok"));
                }
                return json(200, map("data", new Raw(teach.containsKey(key) ? teach.get(key) : "{}")));
            }
        }
        if (p.equals("activities/log") && q.method.equals("POST")) {
            LogEntry e = new LogEntry();
            e.user = me.username; e.action = q.form.get("action"); e.storyId = q.form.get("story_id");
            e.status = q.form.get("status"); e.src = q.form.get("src"); e.version = q.form.get("version");
            e.time = System.currentTimeMillis();
            activityLog.add(e);
            return json(200, map("status", "ok"));
        }
        if (a.length >= 1 && a[0].equals("projects")) return projectApi(q, a, me);
        if (a.length >= 2 && a[0].equals("feeds")) return feed(q, a, me);
        if (a.length >= 2 && a[0].equals("videos")) {
            Video v = videos.get(toInt(a[1]));
            if (v == null) return json(404, map("detail", "No such video."));
            if (a.length == 2) return json(200, map("likes_count", v.likes.size(), "liked", v.likes.contains(me.username), "deletable", canDelete(me, v)));
            if (a[2].equals("like") && q.method.equals("POST")) {
                v.likes.add(me.username);
                return json(200, map("likes_count", v.likes.size()));
            }
            if (a[2].equals("delete") && q.method.equals("POST")) {
                if (!canDelete(me, v)) return json(200, map("status", "fail", "detail", "You can't delete this video."));
                videos.remove(v.id);
                return json(200, map("status", "ok"));
            }
        }
        return json(404, map("detail", "Not found."));
    }

    // ---- login and account ----

    Resp token(Req q) {
        String auth = q.header("Authorization");
        User u = null;
        String msg = "Invalid username or password.";
        if (auth != null && auth.regionMatches(true, 0, "basic ", 0, 6)) {
            String cred = "";
            try { cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8); } catch (Exception e) { }
            int colon = cred.indexOf(':');
            User c = colon < 0 ? null : users.get(cred.substring(0, colon));
            if (c != null && c.password.equals(cred.substring(colon + 1))) u = c;
        } else if (auth != null && auth.regionMatches(true, 0, "qr ", 0, 3)) {
            String text = auth.substring(3).trim();
            msg = "This QR code is not valid.";
            for (User c : users.values()) if (c.qr.equals(text)) u = c;
            if (u == null && tokens.containsKey(text)) u = users.get(tokens.get(text));
        }
        if (u == null) return json(200, map("status", "fail", "msg", msg));
        return json(200, map("status", "ok", "token", issueToken(u.username)));
    }

    String photoUrl(Req q, User u) {
        return u.photoUrl != null ? u.photoUrl : q.origin + "/media/photos/" + u.username + ".png";
    }

    Resp account(Req q, User me) {
        SchoolClass first = classes.get(me.classIds.get(0));
        Map<String, Object> features = new LinkedHashMap<>();
        if ("teacher".equals(me.role)) {
            features.put("report", q.origin + "/manage/report");
            features.put("class_management", q.origin + "/manage/classes");
            features.put("story_management", q.origin + "/manage/stories");
        }
        List<Object> cls = new ArrayList<>();
        for (int id : me.classIds) cls.add(map("name", classes.get(id).name, "id", id));
        return json(200, map("username", me.username, "country", first.country, "school", first.school,
                "name", me.fullName, "photo", photoUrl(q, me), "email", me.email, "role", me.role,
                "features", features, "activated", me.activated, "classes", cls, "file_server", q.origin));
    }

    Resp friends(Req q, User me) {
        List<Object> cls = new ArrayList<>();
        for (int id : me.classIds) {
            SchoolClass k = classes.get(id);
            List<Object> members = new ArrayList<>();
            for (User u : users.values())
                if (u.classIds.contains(id))
                    members.add(map("username", u.username, "full_name", u.fullName, "photo", photoUrl(q, u)));
            cls.add(map("name", k.name, "country", k.country, "school", k.school, "id", k.id, "members", members));
        }
        return json(200, map("classes", cls));
    }

    // ---- stories ----

    String storyBase(Req q) { return q.origin + "/media/stories/"; }

    Resp storyList(Req q) {
        List<Object> list = new ArrayList<>();
        for (StoryInfo s : stories.values()) {
            List<Object> chars = new ArrayList<>();
            for (String[] c : s.characters) chars.add(map("name", c[0], "image", s.name + "/" + c[1]));
            list.add(map("id", s.id, "name", s.name, "synopsis", s.synopsis, "image", s.name + ".png",
                    "level", s.level, "language", s.language, "download", s.name + ".xml", "locked", s.locked,
                    "features", s.features, "quiz_mcq", s.quizMcq, "audio_enabled", s.audioEnabled,
                    "phonetic_guide", s.phoneticGuide, "characters", chars));
        }
        return json(200, map("status", "ok", "base_url", storyBase(q), "stories", list));
    }

    Resp storyFiles(Req q, StoryInfo s) {
        File root = new File(dataDir, "stories");
        List<File> found = new ArrayList<>();
        found.add(new File(root, s.name + ".xml"));
        found.add(new File(root, s.name + ".png"));
        collect(new File(root, s.name), found);
        List<Object> list = new ArrayList<>();
        for (File f : found) {
            String rel = root.toURI().relativize(f.toURI()).getPath();
            list.add(map("name", rel, "modified", date(f.lastModified() / 1000 * 1000), "size", f.length()));
        }
        return json(200, map("status", "ok", "base_url", storyBase(q), "files", list));
    }

    static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        java.util.Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }

    Resp media(Req q, String[] s) throws IOException {
        File root = s[1].equals("stories") ? new File(dataDir, "stories") : s[1].equals("photos") ? new File(dataDir, "photos") : null;
        if (root == null || s.length < 3) return text(404, "Not found");
        File f = new File(root, String.join("/", java.util.Arrays.copyOfRange(s, 2, s.length)));
        if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) return text(404, "Not found");
        return bytes(Files.readAllBytes(f.toPath()), mime(f.getName()));
    }

    // ---- projects ----

    boolean involved(Project p, String user) {
        return p.owner.equals(user) || p.casting.containsValue(user) || p.assigned.contains(user);
    }

    Map<String, Object> projectJson(Req q, Project p) {
        List<Object> casting = new ArrayList<>();
        for (Map.Entry<String, String> c : p.casting.entrySet())
            casting.add(map("character", c.getKey(), "fullname", fullName(c.getValue()), "username", c.getValue()));
        return map("id", p.id, "name", p.name, "story_file", p.storyFile, "folder_id", p.folderId, "file_server", q.origin,
                "owner", p.owner, "owner_fullname", fullName(p.owner), "base_tell_id", 0,
                "last_updated", date(p.lastUpdated), "created_on", date(p.createdOn), "casting", casting);
    }

    String fullName(String username) {
        User u = users.get(username);
        return u != null ? u.fullName : username;
    }

    Resp projectApi(Req q, String[] a, User me) throws Exception {
        if (a.length == 1 || (a.length == 2 && a[1].equals("invited"))) {
            boolean invited = a.length == 2;
            String type = q.query.get("type");
            List<Object> list = new ArrayList<>();
            for (Project p : projects.values()) {
                if (invited ? (p.owner.equals(me.username) || !involved(p, me.username) || p.opened.containsKey(me.username)) : !involved(p, me.username)) continue;
                if (!invited && type != null && !type.equals(p.type)) continue;
                list.add(projectJson(q, p));
            }
            return json(200, map("status", "ok", "projects", list));
        }
        if (a.length == 2 && a[1].equals("create") && q.method.equals("POST")) {
            String name = q.form.get("project_name");
            String storyFile = q.form.get("story_file");
            if (name == null || name.trim().isEmpty()) return json(200, map("status", "fail", "error", "A project needs a name."));
            if (storyFile != null && storyByFile(storyFile) == null) return json(200, map("status", "fail", "error", "Unknown story " + storyFile + "."));
            Project p = new Project();
            p.id = nextProjectId++;
            p.name = name;
            p.storyFile = storyFile;
            p.type = q.form.containsKey("type") ? q.form.get("type") : "";
            p.folderId = UUID.randomUUID().toString();
            p.owner = me.username;
            p.createdOn = p.lastUpdated = now();
            folders.add(p.folderId);
            projects.put(p.id, p);
            return json(200, map("status", "ok", "project_id", p.id, "folder_id", p.folderId, "file_server", q.origin));
        }
        Project p = projects.get(toInt(a[1]));
        if (p == null) return json(200, map("status", "fail", a.length > 2 && a[2].equals("publish") ? "message" : "error", "No such project."));
        if (a.length == 2) return json(200, map("status", "ok", "project", projectJson(q, p)));
        switch (a[2]) {
            case "casting": {
                Object o = new JsonParser(new String(q.body, StandardCharsets.UTF_8)).parse();
                if (!(o instanceof Map)) return json(200, map("status", "fail", "error", "Expected an object."));
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) p.casting.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                p.lastUpdated = now();
                return json(200, map("status", "ok"));
            }
            case "open":
                p.opened.put(me.username, now());
                return json(200, map("status", "ok"));
            case "remove":
                if (p.owner.equals(me.username)) {
                    projects.remove(p.id);
                    videos.values().removeIf(v -> v.projectId == p.id);
                    for (StoredFile f : new ArrayList<>(files.values()))
                        if (p.folderId.equals(f.folderId)) { files.remove(f.guid); f.data.delete(); }
                    folders.remove(p.folderId);
                } else if (!p.assigned.remove(me.username)) {
                    return json(200, map("status", "fail", "error", "Not your project."));
                }
                return json(200, map("status", "ok"));
            case "assign": {
                if (!p.owner.equals(me.username)) return json(200, map("status", "fail", "error", "Not your project."));
                Object o = new JsonParser(new String(q.body, StandardCharsets.UTF_8)).parse();
                if (!(o instanceof List)) return json(200, map("status", "fail", "error", "Expected a list of users."));
                p.assigned.clear();
                for (Object u : (List<?>) o) if (users.containsKey(String.valueOf(u))) p.assigned.add(String.valueOf(u));
                p.lastUpdated = now();
                return json(200, map("status", "ok"));
            }
            case "publish": {
                if (!p.owner.equals(me.username) && !p.casting.containsValue(me.username))
                    return json(200, map("status", "fail", "message", "Only the project's members can publish it."));
                Video v = null;
                for (Video x : videos.values()) if (x.projectId == p.id) v = x;
                if (v == null) {
                    v = new Video();
                    v.id = nextVideoId++;
                    v.projectId = p.id;
                    videos.put(v.id, v);
                }
                v.when = now();
                return json(200, map("status", "ok"));
            }
        }
        return json(404, map("detail", "Not found."));
    }

    StoryInfo storyByFile(String file) {
        for (StoryInfo s : stories.values()) if ((s.name + ".xml").equals(file)) return s;
        return null;
    }

    // ---- channel ----

    boolean sharesClass(User a, String username) {
        User b = users.get(username);
        if (b == null) return false;
        for (int id : a.classIds) if (b.classIds.contains(id)) return true;
        return false;
    }

    boolean canDelete(User me, Video v) {
        Project p = projects.get(v.projectId);
        return p.owner.equals(me.username) || ("teacher".equals(me.role) && sharesClass(me, p.owner));
    }

    Resp feed(Req q, String[] a, User me) {
        String filter = a[1];
        List<Video> list = new ArrayList<>(videos.values());
        Collections.sort(list, (x, y) -> Long.compare(y.when, x.when));
        List<Object> results = new ArrayList<>();
        for (Video v : list) {
            Project p = projects.get(v.projectId);
            boolean keep;
            if (filter.equals("all")) keep = p.owner.equals(me.username) || sharesClass(me, p.owner);
            else if (filter.equals("mine")) keep = p.owner.equals(me.username) || p.casting.containsValue(me.username);
            else if (filter.equals("favourite")) keep = v.likes.contains(me.username);
            else if (filter.equals("classes") && a.length == 3) {
                User owner = users.get(p.owner);
                keep = owner != null && owner.classIds.contains(toInt(a[2])) && me.classIds.contains(toInt(a[2]));
            } else return json(404, map("detail", "No such feed."));
            if (!keep) continue;
            List<Object> members = new ArrayList<>();
            for (String u : p.casting.values()) members.add(fullName(u));
            int comments = 0;
            for (Note n : v.notes) if (n.kind.equals("comment")) comments++;
            results.add(map("video", v.id, "thumb", thumb(q, p), "when", date(v.when), "comment_count", comments,
                    "project", map("id", p.id, "members", members, "owner_name", fullName(p.owner), "name", p.name)));
        }
        return json(200, map("results", results));
    }

    String thumb(Req q, Project p) {
        for (StoredFile f : files(p.folderId)) {
            String n = f.name.toLowerCase(Locale.US);
            if (n.endsWith(".jpg") || n.endsWith(".png")) return q.origin + "/files/get/" + f.guid + "." + f.ext;
        }
        StoryInfo s = p.storyFile == null ? null : storyByFile(p.storyFile);
        return s != null ? storyBase(q) + s.name + ".png" : photoUrl(q, users.get(p.owner));
    }

    // ---- web pages (WebViews, sent with the auth headers; forms then go by cookie) ----

    Resp videoPage(Req q, String id, String kind) {
        if (kind.equals("close")) return html(q, "<p>Done.</p>");
        Video v = videos.get(toInt(id));
        if (q.user == null) return html(401, q, "<p>Please log in.</p>");
        if (v == null) return html(404, q, "<p>No such video.</p>");
        if (!kind.equals("comment") && !kind.equals("assess") && !kind.equals("share") && !kind.equals("reward"))
            return html(404, q, "<p>Not found.</p>");
        if (q.method.equals("POST")) {
            String t = q.form.get("text");
            if (t != null && !t.trim().isEmpty()) {
                Note n = new Note();
                n.kind = kind; n.user = q.user.username; n.text = t.trim(); n.time = now();
                v.notes.add(n);
            }
            Resp r = html(q, "");
            r.code = 303;
            r.headers.put("Location", kind.equals("comment") ? "/videos/" + v.id + "/comment" : "/videos/" + v.id + "/close");
            return r;
        }
        StringBuilder b = new StringBuilder("<h3>" + esc(kind) + "</h3><ul>");
        for (Note n : v.notes)
            if (n.kind.equals(kind)) b.append("<li><b>").append(esc(fullName(n.user))).append("</b> ").append(esc(n.text)).append("</li>");
        b.append("</ul><form method='post'><input name='text'><input type='submit' value='Send'></form>");
        if (!kind.equals("comment")) b.append("<a href='/videos/").append(v.id).append("/close'>Close</a>");
        return html(q, b.toString());
    }

    Resp managePage(Req q, String page) {
        if (q.user == null || !"teacher".equals(q.user.role)) return html(403, q, "<p>Teachers only.</p>");
        StringBuilder b = new StringBuilder();
        if (page.equals("report")) {
            b.append("<h3>Usage</h3><table><tr><th>When</th><th>Who</th><th>Action</th><th>Story</th><th>Status</th></tr>");
            for (LogEntry e : activityLog)
                if (sharesClass(q.user, e.user))
                    b.append("<tr><td>").append(date(e.time)).append("</td><td>").append(esc(fullName(e.user))).append("</td><td>")
                            .append(esc(e.action)).append("</td><td>").append(esc(e.storyId)).append("</td><td>").append(esc(e.status)).append("</td></tr>");
            b.append("</table>");
        } else if (page.equals("classes")) {
            for (int id : q.user.classIds) {
                b.append("<h3>").append(esc(classes.get(id).name)).append("</h3><ul>");
                for (User u : users.values())
                    if (u.classIds.contains(id)) b.append("<li>").append(esc(u.fullName)).append(" (").append(esc(u.username)).append(", ").append(esc(u.role)).append(")</li>");
                b.append("</ul>");
            }
        } else if (page.equals("stories")) {
            b.append("<h3>Stories</h3><ul>");
            for (StoryInfo s : stories.values())
                b.append("<li>").append(esc(s.title)).append(" (level ").append(esc(s.level)).append(", ").append(esc(s.language)).append(")</li>");
            b.append("</ul>");
        } else return html(404, q, "<p>Not found.</p>");
        return html(q, b.toString());
    }

    // ---- file server ----

    Resp fileCreate(Req q) {
        if (q.user == null) return json(401, map("detail", "Invalid token."));
        String name = q.form.get("file_name");
        String folder = q.form.get("folder_guid");
        long size;
        try { size = Long.parseLong(q.form.get("file_size")); } catch (Exception e) { size = -1; }
        if (name == null || name.isEmpty() || size < 0) return json(200, map("status", "fail", "error", "file_name and file_size are required."));
        if (folder != null && !folders.contains(folder)) return json(200, map("status", "fail", "error", "No such folder."));
        StoredFile f = new StoredFile();
        f.guid = UUID.randomUUID().toString();
        f.folderId = folder;
        f.name = name;
        f.ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        f.size = size;
        f.owner = q.user.username;
        f.createdTime = parseDate(q.form.get("created_time"));
        f.data = new File(uploadDir, f.guid);
        try { f.data.createNewFile(); } catch (IOException e) { throw new RuntimeException(e); }
        files.put(f.guid, f);
        if (f.complete()) completed(f);
        return json(200, map("status", "ok", "GUID", f.guid, "download_link", q.origin + "/files/get/" + f.guid + "." + f.ext));
    }

    Resp uploadPart(Req q, String guid, long offset) throws IOException {
        if (q.user == null) return json(401, map("detail", "Invalid token."));
        StoredFile f = files.get(guid);
        if (f == null) return json(200, map("status", "fail", "error", "No such upload."));
        byte[] part = multipartFile(q);
        if (part == null) return json(200, map("status", "fail", "error", "No part named file."));
        if (offset > f.received || offset + part.length > f.size) return json(200, map("status", "fail", "error", "Bad offset."));
        try (RandomAccessFile raf = new RandomAccessFile(f.data, "rw")) {
            raf.seek(offset);
            raf.write(part);
        }
        boolean was = f.complete();
        f.received = Math.max(f.received, offset + part.length);
        if (!was && f.complete()) completed(f);
        return json(200, map("status", "ok"));
    }

    /** A finished upload replaces any other file of that name in its folder. */
    void completed(StoredFile f) {
        if (f.folderId == null) return;
        for (StoredFile o : new ArrayList<>(files.values()))
            if (o != f && f.folderId.equals(o.folderId) && o.name.equals(f.name) && o.complete()) {
                files.remove(o.guid);
                o.data.delete();
            }
        touchFolder(f.folderId);
    }

    void touchFolder(String folderId) {
        for (Project p : projects.values()) if (p.folderId.equals(folderId)) p.lastUpdated = now();
    }

    static byte[] multipartFile(Req q) {
        String ct = q.header("Content-Type");
        if (ct == null || !ct.contains("boundary=")) return null;
        String boundary = ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] body = q.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            if (headEnd < 0) return null;
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) return null;
            if (head.contains("name=\"file\"")) return java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            pos = next + 2;
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- helpers ----

    static long now() { return System.currentTimeMillis() / 1000 * 1000; }

    static SimpleDateFormat fmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    public static String date(long ms) { return fmt().format(new Date(ms)); }

    static long parseDate(String s) {
        try { return fmt().parse(s).getTime(); } catch (Exception e) { return now(); }
    }

    static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return -1; }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                m.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            } catch (Exception e) { }
        }
        return m;
    }

    static String mime(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".xml")) return "text/xml";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Resp json(int code, Object o) {
        Resp r = new Resp();
        r.code = code;
        StringBuilder b = new StringBuilder();
        writeJson(b, o);
        r.body = b.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp text(int code, String s) {
        Resp r = new Resp();
        r.code = code;
        r.type = "text/plain; charset=utf-8";
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Resp bytes(byte[] b, String type) {
        Resp r = new Resp();
        r.type = type;
        r.body = b;
        return r;
    }

    Resp html(Req q, String inner) { return html(200, q, inner); }

    Resp html(int code, Req q, String inner) {
        Resp r = text(code, "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>" + inner + "</body></html>");
        r.type = "text/html; charset=utf-8";
        String auth = q.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Token ", 0, 6))
            r.headers.put("Set-Cookie", "stubtoken=" + auth.substring(6).trim() + "; Path=/");
        return r;
    }

    static void writeJson(StringBuilder b, Object o) {
        if (o == null) b.append("null");
        else if (o instanceof Raw) b.append(((Raw) o).text);
        else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c)); // ASCII only: readers may not use UTF-8
                else b.append(c);
            }
            b.append('"');
        } else if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() == null) continue; // fields are omitted rather than sent as null
                if (!first) b.append(',');
                first = false;
                writeJson(b, String.valueOf(e.getKey()));
                b.append(':');
                writeJson(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object x : (List<?>) o) {
                if (!first) b.append(',');
                first = false;
                writeJson(b, x);
            }
            b.append(']');
        } else b.append(o); // Number, Boolean
    }

    /** Minimal JSON reader for the raw JSON bodies (casting object, assign list, teach data). */
    static class JsonParser {
        final String s;
        int i;

        JsonParser(String s) { this.s = s == null ? "" : s; }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw new IllegalArgumentException("Trailing data at " + i);
            return v;
        }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("Unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws(); expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char x = s.charAt(i++);
                    if (x == '\\') {
                        char e = s.charAt(i++);
                        if (e == 'n') b.append('\n');
                        else if (e == 't') b.append('\t');
                        else if (e == 'r') b.append('\r');
                        else if (e == 'b') b.append('\b');
                        else if (e == 'f') b.append('\f');
                        else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        else b.append(e);
                    } else b.append(x);
                }
                i++;
                return b.toString();
            }
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw new IllegalArgumentException("Bad value at " + i);
            return Double.parseDouble(s.substring(st, i));
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("Expected " + c + " at " + i);
            i++;
        }
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
