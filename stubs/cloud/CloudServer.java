/*
 * CloudServer: a stand-in for the Dropbox API v2 and Box API v2.0 servers, for tests. It serves just the
 * calls the app's syncers (DropboxV2Syncer, BoxSyncer) make through dropbox-core-sdk and box-java-sdk,
 * backed by a folder: FOLDER/dropbox/... is the Dropbox tree, FOLDER/box/... the Box tree (Box ids are
 * kept in memory per path, root folder "0"). Plain HTTP on 127.0.0.1 only; JDK only.
 *
 *   java stubs/cloud/CloudServer.java PORT FOLDER      (optional -Dcloudserver.page=N: max entries per page)
 *
 * Dropbox: POST /2/files/{list_folder,list_folder/continue,create_folder_v2,create_folder,delete,delete_v2,
 *   get_metadata,download,upload}; access token "invalid" -> 401 invalid_access_token, "expired" -> 401
 *   expired_access_token (lets the SDK's auto-refresh run). Box: /2.0/folders..., /2.0/files... (also under
 *   /api/2.0/); access token "invalid" -> 401. Both: POST /oauth2/token (refresh_token or authorization_code;
 *   refresh token or code "invalid" -> 400 {"error":"invalid_grant"}).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CloudServer {
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;
    static final DateTimeFormatter DBX_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter BOX_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);
    static final int PAGE = Integer.getInteger("cloudserver.page", 1000);
    static final Object LOCK = new Object();
    static final Map<String, String> boxIdByRel = new HashMap<>(), boxRelById = new HashMap<>();
    static final Map<String, Integer> boxSeq = new HashMap<>();
    static Path top, dbx, box;
    static long nextBoxId = 1000, tokens = 0;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java CloudServer.java PORT FOLDER");
            System.exit(2);
        }
        if (!"UTF-8".equalsIgnoreCase(System.getProperty("sun.jnu.encoding")))
            System.err.println("CloudServer WARNING: sun.jnu.encoding=" + System.getProperty("sun.jnu.encoding")
                    + ", non-ASCII file names will fail; start with LC_ALL=C.UTF-8");
        top = Files.createDirectories(Paths.get(args[1])).toRealPath();
        dbx = Files.createDirectories(top.resolve("dropbox")).toRealPath();
        box = Files.createDirectories(top.resolve("box")).toRealPath();
        boxIdByRel.put("", "0");
        boxRelById.put("0", "");
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/", CloudServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("CloudServer on http://127.0.0.1:" + port + "/ serving " + top);
    }


    static final class Reply {
        int code; String type; byte[] body; final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply header(String k, String v) { headers.put(k, v); return this; }
    }

    static final class Fail extends RuntimeException {
        final Reply reply;
        Fail(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    static Reply json(int code, Object o) { return new Reply(code, "application/json", toJson(o).getBytes(UTF8)); }
    static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=utf-8", s.getBytes(UTF8)); }

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getRawPath();
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (LOCK) { r = route(ex, path, body); }
        } catch (Fail f) {
            r = f.reply;
        } catch (Throwable t) {
            t.printStackTrace();
            r = path.startsWith("/2/") ? text(400, "Error in call to API function: " + t)
                    : boxError(400, "bad_request", String.valueOf(t));
        }
        try {
            r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.body == null) {
                ex.sendResponseHeaders(r.code, -1);
            } else {
                ex.sendResponseHeaders(r.code, r.body.length == 0 ? 0 : r.body.length);
                ex.getResponseBody().write(r.body);
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code);
        } catch (IOException e) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.code + " (send failed: " + e + ")");
        } finally {
            ex.close();
        }
    }

    static Reply route(HttpExchange ex, String path, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        if (path.endsWith("/oauth2/token") && method.equals("POST")) {
            Map<String, String> form = query(new String(body, UTF8));
            form.putAll(query(ex.getRequestURI().getRawQuery()));
            return token(form);
        }
        if (path.startsWith("/2/") && method.equals("POST")) return dropbox(path.substring(2), ex, body);
        if (path.startsWith("/api/2.0/")) path = path.substring(4);
        if (path.startsWith("/2.0/")) return box(method, path.substring(4), ex, body);
        return text(404, "CloudServer: unknown endpoint " + method + " " + path);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF8));
        }
        return m;
    }

    static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
    }

    /**
     * Client id, client secret and redirect are ignored here, and any non-empty code or refresh
     * token except "invalid" is accepted. The real Dropbox and Box token endpoints check the
     * client credentials and the token itself. Box also makes each refresh token single-use,
     * whereas here an old refresh token keeps working.
     */
    static Reply token(Map<String, String> f) {
        String grant = f.getOrDefault("grant_type", "");
        String secret = grant.equals("refresh_token") ? f.get("refresh_token") : grant.equals("authorization_code") ? f.get("code") : null;
        if (!grant.equals("refresh_token") && !grant.equals("authorization_code"))
            return json(400, map("error", "unsupported_grant_type", "error_description", "grant_type must be refresh_token or authorization_code"));
        if (secret == null || secret.isEmpty())
            return json(400, map("error", "invalid_request", "error_description", "missing " + (grant.equals("refresh_token") ? "refresh_token" : "code")));
        if (secret.equals("invalid"))
            return json(400, map("error", "invalid_grant", "error_description", "Invalid refresh token or authorization code"));
        long n = ++tokens;
        return json(200, map("access_token", "stub-access-" + n, "refresh_token", "stub-refresh-" + n, "expires_in", 3600,
                "token_type", "bearer", "uid", "12345", "account_id", "dbid:stub-account"));
    }


    static Reply dropbox(String ep, HttpExchange ex, byte[] body) throws IOException {
        String tok = bearer(ex);
        if (tok == null) return text(400, "Error in call to API function \"" + ep + "\": Must provide HTTP header \"Authorization\"");
        // Beyond these two values the token is never checked: any other bearer string is accepted
        // and none expires with time. The real API validates every access token and expires it.
        if (tok.equals("invalid") || tok.equals("expired")) {
            String tag = tok + "_access_token";
            return json(401, map("error_summary", tag + "/..", "error", map(".tag", tag)));
        }
        boolean content = ep.equals("/files/download") || ep.equals("/files/upload");
        String rawArg = content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(body, UTF8);
        if (content && rawArg == null) rawArg = query(ex.getRequestURI().getRawQuery()).get("arg");
        if (rawArg == null || rawArg.isBlank()) return text(400, "Error in call to API function \"" + ep + "\": missing argument");
        Map<String, Object> arg = obj(parseJson(rawArg));
        String p = (String) arg.get("path");
        switch (ep) {
            case "/files/list_folder": {
                Path d = dpath(p);
                if (!Files.exists(d)) throw dErr("path", "not_found");
                if (!Files.isDirectory(d)) throw dErr("path", "not_folder");
                Object limit = arg.get("limit");
                return dList(p, Boolean.TRUE.equals(arg.get("recursive")), 0, limit instanceof Number ? ((Number) limit).intValue() : PAGE);
            }
            case "/files/list_folder/continue": {
                String[] c;
                try {
                    c = new String(Base64.getUrlDecoder().decode((String) arg.get("cursor")), UTF8).split("\n", 4);
                } catch (RuntimeException e) {
                    c = new String[0];
                }
                if (c.length != 4) throw new Fail(json(409, map("error_summary", "reset/..", "error", map(".tag", "reset"))));
                if (!Files.isDirectory(dpath(c[3]))) throw dErr("path", "not_found");
                // This cursor holds only a position in the folder's current sorted listing, so
                // continue returns the next slice of the folder as it is now. Unlike Dropbox, a
                // finished cursor never reports later additions or deleted entries, and files
                // added or removed between pages shift the slice.
                return dList(c[3], c[1].equals("1"), Integer.parseInt(c[0]), Integer.parseInt(c[2]));
            }
            case "/files/get_metadata": {
                Path f = dpath(p);
                if (f.equals(dbx)) return text(400, "Error in call to API function \"files/get_metadata\": request body: path: The root folder is unsupported.");
                if (!Files.exists(f)) throw dErr("path", "not_found");
                return json(200, dMeta(f));
            }
            case "/files/create_folder":
            case "/files/create_folder_v2": {
                // The autorename argument is ignored here and an existing path is always a
                // conflict; Dropbox would pick a free name when autorename is true.
                Path f = dpath(p);
                if (f.equals(dbx)) throw dErr("path", "disallowed_name");
                dCheckWritable(f, "path");
                Files.createDirectories(f);
                Map<String, Object> meta = dMeta(f);
                return json(200, ep.endsWith("_v2") ? map("metadata", meta) : meta);
            }
            case "/files/delete":
            case "/files/delete_v2": {
                Path f = dpath(p);
                if (f.equals(dbx) || !Files.exists(f)) throw dErr("path_lookup", "not_found");
                Map<String, Object> meta = dMeta(f);
                // Removes the item from disk at once; on Dropbox a deleted file stays restorable
                // for a while.
                deleteTree(f);
                return json(200, ep.endsWith("_v2") ? map("metadata", meta) : meta);
            }
            case "/files/download": {
                Path f = dpath(p);
                if (!Files.exists(f)) throw dErr("path", "not_found");
                if (!Files.isRegularFile(f)) throw dErr("path", "not_file");
                return new Reply(200, "application/octet-stream", Files.readAllBytes(f)).header("Dropbox-API-Result", toJson(dMeta(f)));
            }
            case "/files/upload": {
                Path f = dpath(p);
                Object modeArg = arg.getOrDefault("mode", "add");
                Map<String, Object> mode = modeArg instanceof Map ? obj(modeArg) : map(".tag", modeArg);
                String tag = String.valueOf(mode.get(".tag"));
                if (Files.isDirectory(f)) throw dUploadConflict("folder");
                for (Path a = f.getParent(); a != null && a.startsWith(dbx) && !a.equals(dbx); a = a.getParent())
                    if (Files.isRegularFile(a)) throw dUploadConflict("file");
                if (Files.exists(f) && !tag.equals("overwrite")) {
                    boolean same = Arrays.equals(Files.readAllBytes(f), body);
                    if (tag.equals("update") ? !dRev(f).equals(mode.get("update")) && !same : !same) {
                        if (!Boolean.TRUE.equals(arg.get("autorename"))) throw dUploadConflict("file");
                        f = freeName(f);
                    } else if (same) {
                        return json(200, dMeta(f));
                    }
                }
                writeFile(f, body);
                return json(200, dMeta(f));
            }
            default:
                return text(404, "Unknown API function: \"" + ep + "\"");
        }
    }

    static Path dpath(String p) throws IOException {
        if (p == null) throw new Fail(text(400, "Error in call to API function: request body: missing required field 'path'"));
        if (p.isEmpty() || p.equals("/")) return dbx;
        if (!p.startsWith("/")) throw new Fail(text(400, "Error in call to API function: request body: path: '" + p + "' did not match pattern"));
        Path cur = dbx;
        String[] parts = p.substring(1).split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String c = parts[i];
            if (c.isEmpty() && i == parts.length - 1) break;
            if (c.isEmpty() || c.equals(".") || c.equals("..") || c.indexOf('\\') >= 0 || c.indexOf('\0') >= 0)
                throw dErr("path", "malformed_path");
            Path exact = cur.resolve(c);
            if (!Files.exists(exact, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(cur)) {
                try (Stream<Path> s = Files.list(cur)) {
                    exact = s.filter(x -> x.getFileName().toString().equalsIgnoreCase(c)).findFirst().orElse(exact);
                }
            }
            cur = exact;
        }
        return cur;
    }

    static void dCheckWritable(Path f, String tag) {
        if (Files.exists(f)) throw new Fail(dErrReply(tag, map(".tag", "conflict", "conflict", map(".tag", Files.isDirectory(f) ? "folder" : "file"))));
        for (Path a = f.getParent(); a != null && !a.equals(dbx); a = a.getParent())
            if (Files.isRegularFile(a)) throw new Fail(dErrReply(tag, map(".tag", "conflict", "conflict", map(".tag", "file"))));
    }

    static Fail dErr(String tag, String inner) { return new Fail(dErrReply(tag, map(".tag", inner))); }

    static Reply dErrReply(String tag, Map<String, Object> inner) {
        String summary = tag + "/" + inner.get(".tag") + "/" + (inner.get("conflict") != null ? obj(inner.get("conflict")).get(".tag") + "/" : "") + ".";
        return json(409, map("error_summary", summary, "error", map(".tag", tag, tag, inner)));
    }

    static Fail dUploadConflict(String what) {
        return new Fail(json(409, map("error_summary", "path/conflict/" + what + "/..", "error",
                map(".tag", "path", "reason", map(".tag", "conflict", "conflict", map(".tag", what)), "upload_session_id", "stub-session"))));
    }

    static Reply dList(String p, boolean recursive, int offset, int limit) throws IOException {
        Path d = dpath(p);
        List<Path> all;
        try (Stream<Path> s = recursive ? Files.walk(d).skip(1) : Files.list(d)) {
            all = s.sorted(Comparator.comparing(x -> dbx.relativize(x).toString().toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        limit = Math.max(1, Math.min(limit, PAGE));
        int end = Math.min(all.size(), offset + limit);
        List<Object> entries = new ArrayList<>();
        for (int i = Math.min(offset, end); i < end; i++) entries.add(dMeta(all.get(i)));
        String cursor = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (end + "\n" + (recursive ? "1" : "0") + "\n" + limit + "\n" + p).getBytes(UTF8));
        return json(200, map("entries", entries, "cursor", cursor, "has_more", end < all.size()));
    }

    static Map<String, Object> dMeta(Path f) throws IOException {
        String display = "/" + dbx.relativize(f).toString().replace('\\', '/');
        String lower = display.toLowerCase(Locale.ROOT);
        Map<String, Object> m = map(".tag", Files.isDirectory(f) ? "folder" : "file", "name", f.getFileName().toString(),
                "id", "id:" + hash("SHA-256", lower.getBytes(UTF8)).substring(0, 22), "path_lower", lower, "path_display", display);
        if (!Files.isDirectory(f)) {
            String t = DBX_TIME.format(Files.getLastModifiedTime(f).toInstant());
            // client_modified is just the file's modification time, the same as server_modified.
            // Dropbox instead stores the client_modified value sent in the upload argument, which
            // this stub ignores.
            m.put("client_modified", t);
            m.put("server_modified", t);
            m.put("rev", dRev(f));
            m.put("size", Files.size(f));
            m.put("is_downloadable", true);
        }
        return m;
    }

    static String dRev(Path f) throws IOException {
        FileTime t = Files.getLastModifiedTime(f);
        // The rev is computed from the current modification time and size, not stored per upload,
        // and no older revisions are kept; Dropbox gives each stored version its own rev and keeps
        // a revision history.
        return String.format("%013x%x", t.to(java.util.concurrent.TimeUnit.MICROSECONDS), Files.size(f));
    }


    static Reply box(String method, String p, HttpExchange ex, byte[] body) throws IOException {
        String tok = bearer(ex);
        // As on the Dropbox side, any non-empty token other than "invalid" is accepted, and none
        // ever expires.
        if (tok == null || tok.isEmpty() || tok.equals("invalid"))
            return boxError(401, "unauthorized", "The access token provided is invalid.")
                    .header("WWW-Authenticate", "Bearer realm=\"Service\", error=\"invalid_token\", error_description=\"The access token provided is invalid.\"");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Set<String> fields = q.containsKey("fields") ? new HashSet<>(Arrays.asList(q.get("fields").split(","))) : null;
        String[] s = p.replaceAll("/+$", "").split("/");
        String kind = s.length > 1 ? s[1] : "", id = s.length > 2 ? s[2] : null, sub = s.length > 3 ? s[3] : null;
        if (s.length > 4) return boxError(404, "not_found", "Not Found");
        if (kind.equals("folders")) {
            if (method.equals("POST") && id == null) {
                Map<String, Object> a = obj(parseJson(new String(body, UTF8)));
                String name = (String) a.get("name");
                Object parent = a.get("parent");
                String parentId = parent instanceof Map ? String.valueOf(obj(parent).get("id")) : null;
                Path dir = bItem(parentId, true);
                Path f = dir.resolve(bCheckName(dir, name, true));
                Files.createDirectory(f);
                return json(201, bInfo(f, fields));
            }
            if (id == null) return boxError(405, "method_not_allowed", "Method Not Allowed");
            Path dir = bItem(id, true);
            if (method.equals("GET") && sub == null) return json(200, bInfo(dir, fields));
            if (method.equals("GET") && sub.equals("items")) return bItems(dir, q, fields);
            if (method.equals("DELETE") && sub == null) {
                if (dir.equals(box)) return boxError(403, "access_denied_insufficient_permissions", "The root folder cannot be deleted");
                boolean empty;
                try (Stream<Path> c = Files.list(dir)) { empty = c.findAny().isEmpty(); }
                if (!empty && !"true".equals(q.get("recursive"))) return boxError(400, "folder_not_empty", "Cannot delete - folder not empty");
                // The folder tree is deleted from disk immediately; Box moves a deleted folder to
                // the trash instead.
                deleteTree(dir);
                return new Reply(204, null, null);
            }
        } else if (kind.equals("files")) {
            if (method.equals("POST") && "content".equals(id) && sub == null) {
                Map<String, byte[]> parts = multipart(body);
                Map<String, Object> a = obj(parseJson(new String(parts.getOrDefault("attributes", "{}".getBytes(UTF8)), UTF8)));
                Object parent = a.get("parent");
                Path dir = bItem(parent instanceof Map ? String.valueOf(obj(parent).get("id")) : null, true);
                Path f = dir.resolve(bCheckName(dir, (String) a.get("name"), false));
                writeFile(f, bPart(parts));
                return json(201, map("total_count", 1, "entries", List.of(bInfo(f, null))));
            }
            if (id == null) return boxError(405, "method_not_allowed", "Method Not Allowed");
            Path f = bItem(id, false);
            if (method.equals("POST") && "content".equals(sub)) {
                Map<String, byte[]> parts = multipart(body);
                String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
                if (ifMatch != null && !ifMatch.equals(String.valueOf(boxSeq.getOrDefault(id, 0))))
                    return boxError(412, "precondition_failed", "The resource has been modified. Please retrieve the resource again and retry");
                writeFile(f, bPart(parts));
                boxSeq.merge(id, 1, Integer::sum);
                return json(200, map("total_count", 1, "entries", List.of(bInfo(f, null))));
            }
            // The file bytes come back directly with status 200; the real Box download endpoint
            // answers with a 302 redirect to a download URL.
            if (method.equals("GET") && "content".equals(sub)) return new Reply(200, "application/octet-stream", Files.readAllBytes(f));
            if (method.equals("GET") && sub == null) return json(200, bInfo(f, fields));
            if (method.equals("DELETE") && sub == null) {
                // The file is deleted from disk at once, whereas Box moves it to the trash. Its id
                // and sequence entries stay in the in-memory maps, so bItem reports not_found for
                // it afterwards.
                Files.delete(f);
                return new Reply(204, null, null);
            }
        }
        return boxError(404, "not_found", "Not Found");
    }

    static Reply boxError(int status, String code, String message) {
        return json(status, map("type", "error", "status", status, "code", code, "message", message,
                "request_id", Long.toHexString(System.nanoTime())));
    }

    static Path bItem(String id, boolean folder) {
        String rel = id == null ? null : boxRelById.get(id);
        Path f = rel == null ? null : rel.isEmpty() ? box : box.resolve(rel);
        if (f == null || !Files.exists(f) || Files.isDirectory(f) != folder)
            throw new Fail(boxError(404, "not_found", "Could not find the specified resource"));
        return f;
    }

    static String bId(Path f) {
        String rel = box.relativize(f).toString().replace('\\', '/');
        return boxIdByRel.computeIfAbsent(rel, k -> {
            String id = String.valueOf(nextBoxId++);
            boxRelById.put(id, k);
            return id;
        });
    }

    static String bCheckName(Path dir, String name, boolean folder) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")
                || name.length() > 255 || !name.equals(name.strip()))
            throw new Fail(boxError(400, "item_name_invalid", "Item name invalid"));
        Path clash;
        try (Stream<Path> s = Files.list(dir)) {
            clash = s.filter(x -> x.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
        if (clash != null) {
            Map<String, Object> mini = bInfo(clash, Set.of());
            throw new Fail(json(409, map("type", "error", "status", 409, "code", "item_name_in_use",
                    "message", "Item with the same name already exists", "context_info", map("conflicts", folder ? List.of(mini) : mini),
                    "request_id", Long.toHexString(System.nanoTime()))));
        }
        return name;
    }

    static byte[] bPart(Map<String, byte[]> parts) {
        byte[] b = parts.get("file");
        if (b == null) throw new Fail(boxError(400, "bad_request", "Missing file part"));
        return b;
    }

    static Reply bItems(Path dir, Map<String, String> q, Set<String> fields) throws IOException {
        List<Path> all;
        try (Stream<Path> s = Files.list(dir)) {
            all = s.sorted(Comparator.comparing((Path x) -> !Files.isDirectory(x))
                    .thenComparing(x -> x.getFileName().toString().toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        }
        int limit;
        try {
            limit = Math.max(1, Math.min(Math.min(Integer.parseInt(q.getOrDefault("limit", "100")), 1000), PAGE));
        } catch (NumberFormatException e) {
            return boxError(400, "bad_request", "Invalid value for limit");
        }
        boolean marker = "true".equals(q.get("usemarker"));
        int offset;
        try {
            String start = marker ? q.get("marker") : q.get("offset");
            offset = start == null || start.isEmpty() ? 0 : marker ? Integer.parseInt(new String(Base64.getUrlDecoder().decode(start), UTF8)) : Integer.parseInt(start);
        } catch (RuntimeException e) {
            return boxError(400, "invalid_parameter", "Invalid value for " + (marker ? "marker" : "offset"));
        }
        int end = Math.min(all.size(), offset + limit);
        List<Object> entries = new ArrayList<>();
        for (int i = Math.min(offset, end); i < end; i++) entries.add(bInfo(all.get(i), fields == null ? Set.of() : fields));
        Map<String, Object> r = map("entries", entries, "limit", limit);
        if (marker) {
            if (end < all.size()) r.put("next_marker", Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(end).getBytes(UTF8)));
        } else {
            r.put("total_count", all.size());
            r.put("offset", offset);
            r.put("order", List.of(map("by", "type", "direction", "ASC"), map("by", "name", "direction", "ASC")));
        }
        return json(200, r);
    }

    // fields == null: full representation; otherwise the mini representation plus the requested fields
    static Map<String, Object> bInfo(Path f, Set<String> fields) throws IOException {
        boolean dir = Files.isDirectory(f), root = f.equals(box);
        String id = bId(f);
        Map<String, Object> m = map("type", dir ? "folder" : "file", "id", id);
        if (!root) {
            m.put("sequence_id", String.valueOf(boxSeq.getOrDefault(id, 0)));
            m.put("etag", String.valueOf(boxSeq.getOrDefault(id, 0)));
        }
        m.put("name", root ? "All Files" : f.getFileName().toString());
        if (fields != null && fields.isEmpty()) return m;
        BasicFileAttributes at = Files.readAttributes(f, BasicFileAttributes.class);
        Map<String, Object> full = new LinkedHashMap<>();
        if (!root) {
            full.put("created_at", BOX_TIME.format(at.creationTime().toInstant()));
            full.put("modified_at", BOX_TIME.format(at.lastModifiedTime().toInstant()));
            full.put("content_created_at", full.get("created_at"));
            full.put("content_modified_at", full.get("modified_at"));
        }
        full.put("description", "");
        if (fields == null || fields.contains("size")) {
            long size = at.size();
            if (dir) try (Stream<Path> s = Files.walk(f)) { size = s.filter(Files::isRegularFile).mapToLong(x -> x.toFile().length()).sum(); }
            full.put("size", size);
        }
        if (!dir && (fields == null || fields.contains("sha1") || fields.contains("file_version"))) {
            String sha1 = hash("SHA-1", Files.readAllBytes(f));
            full.put("sha1", sha1);
            full.put("file_version", map("type", "file_version", "id", id + "0" + boxSeq.getOrDefault(id, 0), "sha1", sha1));
            String n = f.getFileName().toString();
            full.put("extension", n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.') + 1) : "");
        }
        if (!root) {
            List<Object> chain = new ArrayList<>();
            for (Path a = f.getParent(); a != null && a.startsWith(box); a = a.getParent()) chain.add(0, bInfo(a, Set.of()));
            full.put("path_collection", map("total_count", chain.size(), "entries", chain));
            full.put("parent", chain.get(chain.size() - 1));
        }
        full.put("item_status", "active");
        for (Map.Entry<String, Object> e : full.entrySet())
            if (fields == null || fields.contains(e.getKey())) m.put(e.getKey(), e.getValue());
        return m;
    }

    static Map<String, byte[]> multipart(byte[] b) {
        int eol = indexOf(b, "\r\n".getBytes(LATIN1), 0);
        if (eol < 3 || b[0] != '-' || b[1] != '-') throw new Fail(boxError(400, "bad_request", "Expected a multipart/form-data body"));
        byte[] delim = ("\r\n" + new String(b, 0, eol, LATIN1)).getBytes(LATIN1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Pattern namePat = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"");
        int pos = eol + 2;
        while (true) {
            int he = indexOf(b, "\r\n\r\n".getBytes(LATIN1), pos);
            int end = he < 0 ? -1 : indexOf(b, delim, he + 4);
            if (end < 0) throw new Fail(boxError(400, "bad_request", "Malformed multipart body"));
            Matcher m = namePat.matcher(new String(b, pos, he - pos, UTF8));
            if (m.find()) parts.put(m.group(1), Arrays.copyOfRange(b, he + 4, end));
            pos = end + delim.length;
            if (pos + 1 >= b.length || (b[pos] == '-' && b[pos + 1] == '-')) return parts;
            pos += 2;
        }
    }

    static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }


    static void writeFile(Path f, byte[] data) throws IOException {
        Files.createDirectories(f.getParent());
        Path tmp = Files.createTempFile(top, ".upload-", ".tmp");
        Files.write(tmp, data);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static Path freeName(Path f) {
        String n = f.getFileName().toString();
        int dot = n.lastIndexOf('.') > 0 ? n.lastIndexOf('.') : n.length();
        for (int i = 1; ; i++) {
            Path c = f.resolveSibling(n.substring(0, dot) + " (" + i + ")" + n.substring(dot));
            if (!Files.exists(c)) return c;
        }
    }

    static void deleteTree(Path f) throws IOException {
        try (Stream<Path> s = Files.walk(f)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static String hash(String alg, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance(alg).digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }


    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        if (o instanceof Map) return (Map<String, Object>) o;
        throw new IllegalArgumentException("expected a JSON object");
    }

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object o) {
        if (o == null || o instanceof Boolean || o instanceof Number) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object x : (List<?>) o) { sb.append(sep); writeJson(sb, x); sep = ","; }
            sb.append(']');
        } else {
            String s = o.toString();
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    static Object parseJson(String s) {
        int[] pos = {0};
        Object v = parseValue(s, pos);
        skipWs(s, pos);
        if (pos[0] != s.length()) throw new IllegalArgumentException("trailing characters in JSON");
        return v;
    }

    static void skipWs(String s, int[] p) { while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++; }

    static Object parseValue(String s, int[] p) {
        skipWs(s, p);
        if (p[0] >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
        char c = s.charAt(p[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            p[0]++;
            skipWs(s, p);
            if (s.charAt(p[0]) == '}') { p[0]++; return m; }
            while (true) {
                skipWs(s, p);
                String k = (String) parseValue(s, p);
                skipWs(s, p);
                if (s.charAt(p[0]++) != ':') throw new IllegalArgumentException("expected ':' in JSON");
                m.put(k, parseValue(s, p));
                skipWs(s, p);
                char d = s.charAt(p[0]++);
                if (d == '}') return m;
                if (d != ',') throw new IllegalArgumentException("expected ',' or '}' in JSON");
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            p[0]++;
            skipWs(s, p);
            if (s.charAt(p[0]) == ']') { p[0]++; return l; }
            while (true) {
                l.add(parseValue(s, p));
                skipWs(s, p);
                char d = s.charAt(p[0]++);
                if (d == ']') return l;
                if (d != ',') throw new IllegalArgumentException("expected ',' or ']' in JSON");
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while (true) {
                char d = s.charAt(p[0]++);
                if (d == '"') return sb.toString();
                if (d != '\\') { sb.append(d); continue; }
                char e = s.charAt(p[0]++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                    default: sb.append(e);
                }
            }
        }
        for (String lit : new String[]{"true", "false", "null"})
            if (s.startsWith(lit, p[0])) { p[0] += lit.length(); return lit.equals("null") ? null : lit.equals("true"); }
        int start = p[0];
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
        String num = s.substring(start, p[0]);
        if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
        return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
    }
}
