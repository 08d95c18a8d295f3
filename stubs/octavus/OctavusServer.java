/*
 * OctavusServer: a stand-in for the app's "Octavus" backend (dorberix.anoclite), written from the
 * client's calls (backend/Remote.java, backend/model/*, activity/asynctask/**, and the raw-socket
 * upload client HttpMultipartClient.java). For tests and local tries only; one hand-written
 * HTTP/1.1 server (a thread per connection, Connection: close) serves every route.
 *
 * Run:  java stubs/octavus/OctavusServer.java PORT      (Java 17, JDK only; binds 127.0.0.1, plain HTTP)
 * System properties (java -Dname=value stubs/octavus/OctavusServer.java PORT):
 *   octavus.dataDir       folder for working dirs, uploads and plots (default: a new temp folder)
 *   octavus.projectLimit  answer 1013 when a user already has this many projects (default: no limit)
 *   octavus.octave        Octave binary (default: octave-cli if on PATH, else octave)
 *   octavus.timeout       seconds one Octave run may take (default 25, below the client's 30 s)
 *   octavus.maxUpload     largest upload body in bytes, above it status 4000 (default 52428800)
 * Users, sessions, projects and m-files live in memory and are lost on exit.
 * Sessions: cookie "sid"; the raw "sid=X; Path=/; HttpOnly" the client sends back is accepted.
 * Two-factor (SCA): a user whose name starts with "sca" (any case) gets status 380 from /login with a
 * 6-digit code and a token; the first /pollSca with that token answers 385, the next 0 and logs the
 * session in (cookie set again). Unknown or used tokens answer 21.
 * Statuses of this stand-in beyond the client's: 2 = not logged in, 3 = malformed request,
 * 5000 = Octave could not be started, 2010 = a run of the same user is still going.
 * Registration: name [A-Za-z0-9][A-Za-z0-9._-]{3,} and password of 4+ characters, else 14.
 * Runs: the m-files are written into a folder and Octave runs the first one there (cwd). Stateful
 * (/octavusExecuteCommandV2, login needed): one folder per user, plots under /octavus/output/<login
 * name lower-cased>/. Stateless (no login): a new folder per request holding the files uploaded
 * earlier with the same clientId header, plots under /octavus/output/<workingDirectory>/.
 * Plotting needs Debian's octave, gnuplot-nox and fonts-freefont-otf; figures are made invisible
 * and each open figure is printed with -dpngcairo to plot_N.png after the script.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.LocalTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.*;
import java.util.stream.Stream;

public class OctavusServer {
    static final int OK = 1000, NOT_LOGGED_IN = 2, BAD_REQUEST = 3;
    static final SecureRandom RND = new SecureRandom();
    static final AtomicLong IDS = new AtomicLong(1);

    static final class User { String name, password, email; final Map<Long, Project> projects = new LinkedHashMap<>(); }
    static final class Project { long id; String name; final Map<Long, MFile> files = new LinkedHashMap<>(); }
    static final class MFile { long id; String name, value; }
    static final class Session { volatile String user; volatile Long project; }
    static final class Sca { String user, sid; int polls; }

    final Map<String, User> users = new HashMap<>();            // key: lower-cased name; guarded by this
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Sca> scas = new ConcurrentHashMap<>();
    final Map<String, ReentrantLock> runLocks = new ConcurrentHashMap<>();
    final Path root;
    final Long projectLimit;
    final String octave;
    final int timeout;
    final long maxUpload;

    OctavusServer() throws IOException {
        String d = System.getProperty("octavus.dataDir");
        root = (d != null ? Files.createDirectories(Paths.get(d)) : Files.createTempDirectory("octavus")).toAbsolutePath().normalize();
        String lim = System.getProperty("octavus.projectLimit");
        projectLimit = lim == null || lim.isBlank() ? null : Long.valueOf(lim.trim());
        octave = System.getProperty("octavus.octave", onPath("octave-cli") ? "octave-cli" : "octave");
        timeout = Integer.getInteger("octavus.timeout", 25);
        maxUpload = Long.getLong("octavus.maxUpload", 50L << 20);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("usage: java OctavusServer.java PORT"); System.exit(2); }
        OctavusServer s = new OctavusServer();
        ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.err.println("Octavus stand-in on http://127.0.0.1:" + ss.getLocalPort() + " data=" + s.root + " octave=" + s.octave);
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) { Socket c = ss.accept(); pool.execute(() -> s.serve(c)); }
    }

    // ---------------------------------------------------------------- HTTP
    record Req(String method, String path, Map<String, String> headers, byte[] body) {
        String h(String k) { return headers.get(k); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }
    record Resp(int code, String type, byte[] body, String cookie, String status, boolean rawUpload) {}

    static Resp json(Map<String, Object> m) { return json(m, null); }
    static Resp json(Map<String, Object> m, String sid) {
        return new Resp(200, "application/json; charset=UTF-8", Json.write(m).getBytes(StandardCharsets.UTF_8),
                sid == null ? null : "sid=" + sid + "; Path=/; HttpOnly", String.valueOf(m.get("status")), false);
    }
    static Resp notFound() { return new Resp(404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8), null, "-", false); }
    static Map<String, Object> st(long status) { Map<String, Object> m = new LinkedHashMap<>(); m.put("status", status); return m; }

    void serve(Socket sock) {
        long t0 = System.currentTimeMillis();
        String line = "?";
        try (sock) {
            sock.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            if (rl.length < 2) return;
            Map<String, String> hs = new HashMap<>();
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) hs.merge(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim(), (a, b) -> a + "; " + b);
            }
            if ("100-continue".equalsIgnoreCase(hs.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
            String path = rl[1].contains("?") ? rl[1].substring(0, rl[1].indexOf('?')) : rl[1];
            Resp r;
            long len = parseLong(hs.get("content-length"), 0);
            if (path.equals("/action/octavusUploadLocal") && len > maxUpload) {
                in.skipNBytes(len);
                r = new Resp(200, "application/json", null, null, "4000", true);
            } else {
                byte[] body = readBody(sock, in, hs, len);
                r = handle(new Req(rl[0], path, hs, body));
            }
            write(out, r);
            sock.shutdownOutput();
            while (in.available() > 0 && in.read() >= 0) { }
            System.err.printf("%s %s %s -> %d status=%s (%d ms)%n", LocalTime.now().withNano(0), rl[0], path, r.code, r.status, System.currentTimeMillis() - t0);
        } catch (Exception e) {
            System.err.printf("%s %s -> failed: %s%n", LocalTime.now().withNano(0), line, e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) { if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1); if (c != '\r') b.write(c); }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static byte[] readBody(Socket sock, InputStream in, Map<String, String> hs, long len) throws IOException {
        if ("chunked".equalsIgnoreCase(hs.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (long n; (n = Long.parseLong(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes((int) n));
            while (true) { String t = readLine(in); if (t == null || t.isEmpty()) break; }
            return b.toByteArray();
        }
        return in.readNBytes((int) len);
    }

    static void write(OutputStream out, Resp r) throws IOException {
        byte[] body = r.body;
        if (r.rawUpload) // the upload reply: its status as one line of JSON
            body = ("{\"status\":" + r.status + "}").getBytes(StandardCharsets.UTF_8);
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.code).append(r.code == 200 ? " OK" : " Not Found").append("\r\n");
        h.append("Content-Type: ").append(r.type).append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n");
        if (r.cookie != null) h.append("Set-Cookie: ").append(r.cookie).append("\r\n");
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // ---------------------------------------------------------------- routing
    Resp handle(Req q) throws Exception {
        if (q.path.startsWith("/octavus/output/")) return output(q.path.substring("/octavus/output/".length()));
        if (!q.path.startsWith("/action/")) return notFound();
        String cmd = q.path.substring("/action/".length());
        if (cmd.equals("octavusUploadLocal")) return new Resp(200, "application/json", null, null, String.valueOf(upload(q)), true);
        Object body;
        try { body = Json.parse(q.text()); } catch (RuntimeException e) { return json(st(BAD_REQUEST)); }
        Map<?, ?> m = body instanceof Map ? (Map<?, ?>) body : Map.of();
        Session s = session(q);
        switch (cmd) {
            case "enroll": return json(st(enroll(m)));
            case "login": return login(m);
            case "pollSca": return pollSca(m, s);
            case "octavusExecuteCommandStatelessV2": return json(executeStateless(m, q.h("clientid")));
        }
        User u = s == null || s.user == null ? null : user(s.user);
        if (u == null) {
            Map<String, Object> r = st(NOT_LOGGED_IN);
            if (cmd.equals("octavusGetMFiles")) r.put("mFiles", List.of());
            return cmd.equals("queryUser") || cmd.startsWith("octavus") ? json(r) : notFound();
        }
        if (cmd.equals("octavusExecuteCommandV2")) return json(executeStateful(m, u));
        synchronized (this) {
            switch (cmd) {
                case "queryUser": { Map<String, Object> r = st(0); r.put("limit", projectLimit == null ? 0 : projectLimit); return json(r); }
                case "octavusGetProjects": return json(getProjects(u));
                case "octavusCreateProject": return json(createProject(u, str(m, "name")));
                case "octavusRenameProject": return json(st(renameProject(u, num(m.get("projectId")), str(m, "newProjectName"))));
                case "octavusRemoveProject": return json(st(removeProject(u, num(body))));
                case "octavusChangeProject": { Long id = num(body); if (id == null || !u.projects.containsKey(id)) return json(st(1012)); s.project = id; return json(st(OK)); }
                case "octavusGetMFiles": return json(getMFiles(u, s));
                case "octavusCreateMFile": return json(createMFile(u, s, str(m, "name")));
                case "octavusLoadMFile": return json(loadMFile(u, s, num(body)));
                case "octavusSave": return json(st(save(u, s, m.get("mFiles"))));
                case "octavusRemoveMFile": return json(st(removeMFile(u, s, num(body))));
                default: return notFound();
            }
        }
    }

    Session session(Req q) {
        String c = q.h("cookie");
        if (c == null) return null;
        for (String p : c.split("[;,]")) { p = p.trim(); if (p.startsWith("sid=")) { Session s = sessions.get(p.substring(4)); if (s != null) return s; } }
        return null;
    }
    synchronized User user(String key) { return users.get(key); }
    String newSession(String userKey) { String sid = hex(16); Session s = new Session(); s.user = userKey; sessions.put(sid, s); return sid; }

    // ---------------------------------------------------------------- users
    synchronized long enroll(Map<?, ?> m) {
        String name = str(m, "username"), mail = str(m, "email"), pw = str(m, "password"), pw2 = str(m, "passwordAgain");
        if (blank(name) || blank(mail) || blank(pw) || pw2 == null) return 12;
        if (!pw.equals(pw2)) return 10;
        if (name.length() < 4 || pw.length() < 4 || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*")) return 14;
        if (!"true".equalsIgnoreCase(str(m, "acceptTerms"))) return 13;
        String key = name.toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) return 11;
        User u = new User(); u.name = name; u.password = pw; u.email = mail;
        users.put(key, u);
        return 0;
    }

    Resp login(Map<?, ?> m) {
        String name = str(m, "username"), pw = str(m, "password");
        if (blank(name) || blank(pw)) return json(st(20));
        String key = name.toLowerCase(Locale.ROOT);
        User u = user(key);
        if (u == null || !u.password.equals(pw)) return json(st(21));
        if (!key.startsWith("sca")) return json(st(0), newSession(key));
        Sca sca = new Sca(); sca.user = key; sca.sid = newSession(null);
        String token = UUID.randomUUID().toString();
        scas.put(token, sca);
        Map<String, Object> r = st(380);
        r.put("code", String.format("%06d", RND.nextInt(1_000_000)));
        r.put("token", token);
        return json(r, sca.sid);
    }

    Resp pollSca(Map<?, ?> m, Session current) {
        String token = str(m, "scaToken");
        Sca sca = token == null ? null : scas.get(token);
        if (sca == null) return json(st(21));
        synchronized (sca) { if (sca.polls++ == 0) return json(st(385)); }
        scas.remove(token);
        Session s = sessions.get(sca.sid);
        if (s != null) s.user = sca.user;
        if (current != null) current.user = sca.user;
        return json(st(0), sca.sid);
    }

    // ---------------------------------------------------------------- projects and m-files
    static boolean validProjectName(String n) { return n != null && n.length() >= 2 && n.length() < 48 && n.matches("[\\w\\-.,@~+!# ]+") && !n.isBlank(); }
    static boolean validMFileName(String n) { return n != null && n.length() >= 4 && n.length() <= 26 && n.endsWith(".m") && n.matches("[\\w\\-.,@~+!#]+") && !n.contains(".."); }
    static Map<String, Object> mfile(MFile f) { Map<String, Object> r = new LinkedHashMap<>(); r.put("id", f.id); r.put("name", f.name); r.put("value", f.value); return r; }

    Map<String, Object> getProjects(User u) {
        List<Object> ps = new ArrayList<>();
        for (Project p : u.projects.values()) {
            Map<String, Object> pm = new LinkedHashMap<>();
            pm.put("id", p.id); pm.put("name", p.name);
            pm.put("octavusMFiles", p.files.values().stream().map(OctavusServer::mfile).toList());
            ps.add(pm);
        }
        Map<String, Object> r = st(OK); r.put("projects", ps); return r;
    }

    Map<String, Object> createProject(User u, String name) {
        if (!validProjectName(name)) return st(1011);
        if (u.projects.values().stream().anyMatch(p -> p.name.equalsIgnoreCase(name.trim()))) return st(1010);
        if (projectLimit != null && u.projects.size() >= projectLimit) return st(1013);
        Project p = new Project(); p.id = IDS.getAndIncrement(); p.name = name.trim();
        MFile f = new MFile(); f.id = IDS.getAndIncrement(); f.name = "main.m"; f.value = "% main.m\ndisp('Hello from Octave')\n";
        p.files.put(f.id, f);
        u.projects.put(p.id, p);
        Map<String, Object> r = st(OK); r.put("newProjectId", p.id); r.put("newProjectName", p.name); return r;
    }

    long renameProject(User u, Long id, String name) {
        Project p = id == null ? null : u.projects.get(id);
        if (p == null) return 1012;
        if (!validProjectName(name)) return 1011;
        if (u.projects.values().stream().anyMatch(o -> o != p && o.name.equalsIgnoreCase(name.trim()))) return 1010;
        p.name = name.trim();
        return OK;
    }

    long removeProject(User u, Long id) {
        if (id == null || u.projects.remove(id) == null) return 1012;
        for (Session s : sessions.values()) if (id.equals(s.project)) s.project = null;
        return OK;
    }

    Project current(User u, Session s) { Long id = s.project; return id == null ? null : u.projects.get(id); }

    Map<String, Object> getMFiles(User u, Session s) {
        Project p = current(u, s);
        Map<String, Object> r = st(p == null ? 1012 : OK);
        r.put("mFiles", p == null ? List.of() : p.files.values().stream().map(OctavusServer::mfile).toList());
        return r;
    }

    Map<String, Object> createMFile(User u, Session s, String name) {
        Project p = current(u, s);
        if (p == null) return st(1012);
        if (!validMFileName(name)) return st(1051);
        if (p.files.values().stream().anyMatch(f -> f.name.equalsIgnoreCase(name))) return st(1050);
        MFile f = new MFile(); f.id = IDS.getAndIncrement(); f.name = name; f.value = "";
        p.files.put(f.id, f);
        Map<String, Object> r = st(OK); r.put("newMFileId", f.id); r.put("newMFileName", f.name); r.put("newMFileText", f.value); return r;
    }

    /** 0 = not the user's, 1 = in another project, 2 = in the current project. */
    int where(User u, Session s, Long id) {
        Project cur = current(u, s);
        if (id == null) return 0;
        if (cur != null && cur.files.containsKey(id)) return 2;
        return u.projects.values().stream().anyMatch(p -> p.files.containsKey(id)) ? 1 : 0;
    }

    Map<String, Object> loadMFile(User u, Session s, Long id) {
        int w = where(u, s, id);
        if (w < 2) return st(w == 0 ? 1052 : 1053);
        Map<String, Object> r = st(OK); r.put("mFile", mfile(current(u, s).files.get(id))); return r;
    }

    long save(User u, Session s, Object list) {
        if (!(list instanceof List)) return BAD_REQUEST;
        for (Object o : (List<?>) list) {
            if (!(o instanceof Map)) return BAD_REQUEST;
            int w = where(u, s, num(((Map<?, ?>) o).get("id")));
            if (w < 2) return w == 0 ? 1052 : 1053;
        }
        for (Object o : (List<?>) list) {
            String text = str((Map<?, ?>) o, "text");
            current(u, s).files.get(num(((Map<?, ?>) o).get("id"))).value = text == null ? "" : text;
        }
        return OK;
    }

    long removeMFile(User u, Session s, Long id) {
        int w = where(u, s, id);
        if (w < 2) return w == 0 ? 1052 : 1053;
        current(u, s).files.remove(id);
        return OK;
    }

    // ---------------------------------------------------------------- upload and plot files
    long upload(Req q) throws IOException {
        String client = q.h("clientid"), boundary = boundary(q.h("content-type"));
        if (client == null || !client.matches("\\d{1,18}") || boundary == null) return BAD_REQUEST;
        Path base = root.resolve("uploads").resolve(client);
        byte[] b = q.body, delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int stored = 0, pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            int hEnd = indexOf(b, "\r\n\r\n".getBytes(), start);
            if (hEnd < 0) break;
            int next = indexOf(b, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), hEnd);
            if (next < 0) next = b.length;
            String head = new String(b, start, hEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head), fn = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find() && name.group(1).equals("file") && fn.find()) {
                Path target = safe(base, fn.group(1));
                if (target == null) return 1051;
                Files.createDirectories(target.getParent());
                Files.write(target, Arrays.copyOfRange(b, hEnd + 4, next));
                stored++;
            }
            pos = next < b.length ? next + 2 : -1;
        }
        return stored > 0 ? OK : BAD_REQUEST;
    }

    Resp output(String rest) throws IOException {
        String[] p = URLDecoder.decode(rest.replace("+", "%2B"), StandardCharsets.UTF_8).split("/");
        if (p.length != 2 || p[0].isEmpty() || p[0].startsWith(".") || p[1].startsWith(".")) return notFound();
        Path f = root.resolve("output").resolve(p[0]).resolve(p[1]).normalize();
        if (!f.startsWith(root.resolve("output")) || !Files.isRegularFile(f)) return notFound();
        String type = p[1].toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Resp(200, type, Files.readAllBytes(f), null, "-", false);
    }

    // ---------------------------------------------------------------- execution
    Map<String, Object> executeStateful(Map<?, ?> m, User u) throws IOException {
        String key = u.name.toLowerCase(Locale.ROOT);
        ReentrantLock lock = runLocks.computeIfAbsent(key, k -> new ReentrantLock());
        if (!lock.tryLock()) return st(2010);
        try { return run(m.get("mFiles"), root.resolve("work").resolve(key), root.resolve("output").resolve(key), null); }
        finally { lock.unlock(); }
    }

    Map<String, Object> executeStateless(Map<?, ?> m, String client) throws IOException {
        cleanOld(root.resolve("stateless")); cleanOld(root.resolve("output"));
        String wd = "_" + hex(8);
        Path work = Files.createDirectories(root.resolve("stateless").resolve(wd));
        Path up = client != null && client.matches("\\d{1,18}") ? root.resolve("uploads").resolve(client) : null;
        if (up != null && Files.isDirectory(up)) try (Stream<Path> w = Files.walk(up)) {
            for (Path src : (Iterable<Path>) w.filter(Files::isRegularFile)::iterator) {
                Path dst = work.resolve(up.relativize(src).toString());
                Files.createDirectories(dst.getParent());
                Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Map<String, Object> r = run(m.get("mFiles"), work, root.resolve("output").resolve(wd), wd);
        r.put("workingDirectory", wd);
        return r;
    }

    Map<String, Object> run(Object list, Path work, Path out, String wd) throws IOException {
        Map<String, Object> r = st(0);
        if (!(list instanceof List) || ((List<?>) list).isEmpty()) { r.put("output", ""); r.put("error", "No m-file was sent."); return r; }
        Files.createDirectories(work);
        Files.createDirectories(out);
        try (Stream<Path> old = Files.list(out)) { for (Path p : (Iterable<Path>) old::iterator) Files.deleteIfExists(p); }
        String first = null;
        for (Object o : (List<?>) list) {
            Map<?, ?> f = o instanceof Map ? (Map<?, ?>) o : Map.of();
            String name = str(f, "name"), value = str(f, "value");
            Path target = safe(work, name);
            if (target == null) { r.put("output", ""); r.put("error", "Invalid m-file name: " + name); return r; }
            Files.createDirectories(target.getParent());
            Files.writeString(target, value == null ? "" : value, StandardCharsets.UTF_8);
            if (first == null) first = work.relativize(target).toString();
        }
        String o = out.toString().replace("'", "''");
        String epi = "__h=sort(get(0,'children'));for __i=1:numel(__h),print(__h(__i),'-dpngcairo','-S640,480',sprintf('%s/plot_%d.png','"
                + o + "',__i));printf('__octavus_output_token=plot_%d.png\\n',__i);end;";
        String code = "warning('off','Octave:gnuplot-graphics');warning('off','print:nogs');"
                + "try,graphics_toolkit('gnuplot');end;set(0,'defaultfigurevisible','off');"
                + "try,source('" + first.replace("'", "''") + "');catch __e,fprintf(stderr,'error: %s\\n',__e.message);"
                + "for __s=__e.stack',fprintf(stderr,'error: called from %s at line %d column %d\\n',__s.name,__s.line,__s.column);end;"
                + "try," + epi + "end;exit(1);end;" + epi;
        Path tmp = Files.createDirectories(root.resolve("tmp"));
        Path so = Files.createTempFile(tmp, "run", ".out"), se = Files.createTempFile(tmp, "run", ".err");
        try {
            ProcessBuilder pb = new ProcessBuilder(octave, "--no-gui", "--norc", "--quiet", "--no-window-system", "--eval", code)
                    .directory(work.toFile()).redirectInput(new File("/dev/null")).redirectOutput(so.toFile()).redirectError(se.toFile());
            pb.environment().put("OCTAVE_HISTFILE", "/dev/null");
            pb.environment().remove("DISPLAY");
            Process p;
            try { p = pb.start(); } catch (IOException e) { Map<String, Object> x = st(5000); x.put("error", "Could not start " + octave + ": " + e.getMessage()); return x; }
            boolean done;
            try { done = p.waitFor(timeout, TimeUnit.SECONDS); } catch (InterruptedException e) { done = false; }
            if (!done) { p.descendants().forEach(ProcessHandle::destroyForcibly); p.destroyForcibly(); try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { } }
            String stdout = readCapped(so), stderr = readCapped(se).replace(work + File.separator, "").strip();
            r.put("output", stdout.replaceAll("(?<=[^\n])(__octavus_output_token=plot_\\d+\\.png\n)", "\n$1"));
            if (!done) r.put("error", ("Execution stopped after the time limit of " + timeout + " s.\n" + stderr).strip());
            else if (p.exitValue() != 0) r.put("error", stderr.isEmpty() ? "Octave exited with code " + p.exitValue() : stderr);
            return r;
        } finally { Files.deleteIfExists(so); Files.deleteIfExists(se); }
    }

    static String readCapped(Path p) throws IOException {
        try (InputStream in = Files.newInputStream(p)) { return new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8); }
    }

    static void cleanOld(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return;
        long limit = System.currentTimeMillis() - 3_600_000L;
        try (Stream<Path> ds = Files.list(dir)) {
            for (Path d : (Iterable<Path>) ds::iterator) {
                if (!d.getFileName().toString().startsWith("_") || Files.getLastModifiedTime(d).toMillis() > limit) continue;
                try (Stream<Path> w = Files.walk(d)) { w.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete()); }
            }
        }
    }

    // ---------------------------------------------------------------- helpers
    static Path safe(Path base, String rel) {
        if (rel == null || rel.isBlank() || rel.startsWith("/") || rel.contains("\\") || rel.contains("\0") || rel.contains(":")) return null;
        for (String seg : rel.split("/")) if (seg.equals("..")) return null;
        Path p = base.resolve(rel).normalize();
        return p.startsWith(base) && !p.equals(base) ? p : null;
    }
    static String boundary(String ct) {
        if (ct == null || !ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) return null;
        for (String p : ct.split(";")) { p = p.trim(); if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) return p.substring(9).replace("\"", ""); }
        return null;
    }
    static int indexOf(byte[] a, byte[] n, int from) {
        outer: for (int i = Math.max(0, from); i <= a.length - n.length; i++) { for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer; return i; }
        return -1;
    }
    static boolean onPath(String exe) {
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) if (Files.isExecutable(Paths.get(d, exe))) return true;
        return false;
    }
    static String hex(int bytes) { byte[] b = new byte[bytes]; RND.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
    static boolean blank(String s) { return s == null || s.isBlank(); }
    static long parseLong(String s, long d) { try { return s == null ? d : Long.parseLong(s.trim()); } catch (NumberFormatException e) { return d; } }
    static String str(Map<?, ?> m, String k) { Object v = m.get(k); return v == null ? null : v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : v.toString(); }
    static Long num(Object v) {
        if (v instanceof Long l) return l;
        if (v instanceof Double d) return d == Math.rint(d) ? d.longValue() : null;
        if (v instanceof String s) try { return Long.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
        return null;
    }

    /** Tiny JSON reader/writer: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        static Object parse(String s) {
            Json j = new Json(s); j.ws();
            if (j.i >= s.length()) return null;
            Object v = j.value(); j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("trailing data at " + j.i);
            return v;
        }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        char peek() { if (i >= s.length()) throw new IllegalArgumentException("unexpected end"); return s.charAt(i); }
        void expect(char c) { ws(); if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + i); i++; }
        Object value() {
            ws();
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>(); i++; ws();
                if (peek() == '}') { i++; return m; }
                do { ws(); String k = string(); expect(':'); m.put(k, value()); ws(); } while (peek() == ',' && i++ >= 0);
                expect('}'); return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++; ws();
                if (peek() == ']') { i++; return l; }
                do { l.add(value()); ws(); } while (peek() == ',' && i++ >= 0);
                expect(']'); return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected " + c + " at " + st);
            return n.matches("-?\\d{1,18}") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }
        String string() {
            if (peek() != '"') throw new IllegalArgumentException("expected string at " + i);
            StringBuilder b = new StringBuilder(); i++;
            for (char c; (c = peek()) != '"'; i++) {
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(++i);
                switch (e) {
                    case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
                    default -> b.append(e);
                }
            }
            i++;
            return b.toString();
        }
        static String write(Object o) { StringBuilder b = new StringBuilder(); write(o, b); return b.toString(); }
        static void write(Object o, StringBuilder b) {
            if (o == null) b.append("null");
            else if (o instanceof Map<?, ?> m) {
                b.append('{'); boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) { if (e.getValue() == null) continue; if (!first) b.append(','); first = false; write(e.getKey().toString(), b); b.append(':'); write(e.getValue(), b); }
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('['); boolean first = true;
                for (Object x : l) { if (!first) b.append(','); first = false; write(x, b); }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) b.append(o);
            else {
                b.append('"');
                for (char c : o.toString().toCharArray()) {
                    switch (c) {
                        case '"' -> b.append("\\\""); case '\\' -> b.append("\\\\"); case '\n' -> b.append("\\n");
                        case '\r' -> b.append("\\r"); case '\t' -> b.append("\\t");
                        default -> { if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c); }
                    }
                }
                b.append('"');
            }
        }
    }
}
