// Stand-in server written for this project: not Google's code. It answers the few Drive v3 routes
// that the app's GoogleDriveManager calls through the Google API client, and keeps real files in a
// folder on this machine.
package standin.gdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP on 127.0.0.1 and a free port; the app's setting "google_drive_root_url" is
 * {@link #rootUrl()}. One account, whose bearer token is {@link #token()}.
 * <ul>
 * <li>/drive/v3/files (list with q "'ID' in parents and trashed = false", pageSize, pageToken),
 *     files/ID (get, alt=media with Range), POST files (create metadata), PATCH files/ID (metadata,
 *     addParents/removeParents), DELETE files/ID, /drive/v3/about.</li>
 * <li>/upload/drive/v3/files[/ID] with uploadType=multipart (multipart/related: JSON then media) or
 *     uploadType=resumable (a session URL, then PUT chunks with Content-Range, 308 until the last).</li>
 * <li>/batch/drive/v3: multipart/mixed of application/http parts, answered part by part.</li>
 * <li>PATCH may come as POST with X-HTTP-Method-Override (the JDK's HttpURLConnection has no PATCH).</li>
 * </ul>
 * Each file has an id and one parent id; its bytes live at the path its names make under the
 * storage folder. The root's id is made at start, and "root" is its alias.
 */
public class DriveStandInServer {

    public static final String FOLDER = "application/vnd.google-apps.folder";

    private static class Node {
        String id;
        String name;
        String parent;
        String mimeType;
        boolean trashed;
        long version = 1;
        long modified = System.currentTimeMillis();
    }

    private static class Upload {
        String fileId;
        JsonObject metadata;
        String addParents;
        String removeParents;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final File storage;
    private final String email;
    private final long quota;
    private final String token = "drive-token-" + UUID.randomUUID();
    private final String rootId = "0A" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = new ArrayList<>();

    public DriveStandInServer(File storage, String email, long quota) throws IOException {
        this.storage = storage;
        this.email = email;
        this.quota = quota;
        storage.mkdirs();
        Node root = new Node();
        root.id = rootId;
        root.name = "My Drive";
        root.mimeType = FOLDER;
        nodes.put(rootId, root);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String token() {
        return token;
    }

    public String email() {
        return email;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The request lines seen so far ("METHOD /path?query"), batch parts included. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Adds a file (and the folders on its path) as if it had been uploaded; returns its id. */
    public synchronized String addFile(String path, byte[] data) throws IOException {
        String parent = rootId;
        String[] names = path.split("/");
        for (int i = 0; i < names.length - 1; i++) {
            Node folder = child(parent, names[i]);
            parent = folder != null ? folder.id : newNode(parent, names[i], FOLDER).id;
        }
        Node file = newNode(parent, names[names.length - 1], "text/plain");
        Files.write(fileOf(file).toPath(), data);
        return file.id;
    }

    /** The real file of a path under the drive's root, or null when no live item has that path. */
    public synchronized File find(String path) {
        String parent = rootId;
        Node node = null;
        for (String name : path.split("/")) {
            node = child(parent, name);
            if (node == null) {
                return null;
            }
            parent = node.id;
        }
        return fileOf(node);
    }

    /** The names of the live items in the drive's root folder. */
    public synchronized List<String> rootNames() {
        List<String> names = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (!node.trashed && rootId.equals(node.parent)) {
                names.add(node.name);
            }
        }
        return names;
    }

    public synchronized boolean isTrashed(String id) {
        Node node = nodes.get(id);
        return node != null && node.trashed;
    }

    public synchronized boolean exists(String id) {
        return nodes.containsKey(id);
    }

    // ---------------------------------------------------------------- storage

    private Node child(String parent, String name) {
        for (Node node : nodes.values()) {
            if (!node.trashed && parent.equals(node.parent) && name.equals(node.name)) {
                return node;
            }
        }
        return null;
    }

    private Node newNode(String parent, String name, String mimeType) {
        Node node = new Node();
        node.id = "id" + ids.incrementAndGet() + UUID.randomUUID().toString().substring(0, 8);
        node.name = name;
        node.parent = parent;
        // Without a given mimeType the item becomes application/octet-stream, whereas Drive tries
        // to detect a type from the uploaded content.
        node.mimeType = mimeType == null ? "application/octet-stream" : mimeType;
        nodes.put(node.id, node);
        if (FOLDER.equals(node.mimeType)) {
            fileOf(node).mkdirs();
        } else {
            fileOf(node).getParentFile().mkdirs();
        }
        return node;
    }

    private File fileOf(Node node) {
        if (node.id.equals(rootId)) {
            return storage;
        }
        // Two live items with the same name in one folder map to one real file here, so writing
        // one overwrites the other; Drive keeps same-named files apart.
        return new File(fileOf(nodes.get(node.parent)), node.name);
    }

    private long usage() {
        long used = 0;
        for (Node node : nodes.values()) {
            used += FOLDER.equals(node.mimeType) ? 0 : fileOf(node).length();
        }
        return used;
    }

    /**
     * Every reply carries this same full set of fields whatever the request's fields parameter
     * names, whereas Drive returns only the fields asked for.
     */
    private JsonObject json(Node node) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", node.id);
        json.addProperty("name", node.name);
        json.addProperty("mimeType", node.mimeType);
        json.addProperty("trashed", node.trashed);
        json.addProperty("version", String.valueOf(node.version));
        json.addProperty("modifiedTime", rfc3339(node.modified));
        if (!FOLDER.equals(node.mimeType)) {
            json.addProperty("size", String.valueOf(fileOf(node).length()));
            json.addProperty("headRevisionId", node.id + "-r" + node.version);
        }
        if (node.parent != null) {
            JsonArray parents = new JsonArray();
            parents.add(node.parent);
            json.add("parents", parents);
        }
        return json;
    }

    private static String rfc3339(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** Renames, moves or trashes; moves the real file along. */
    private void applyMetadata(Node node, JsonObject metadata, String addParents, String removeParents) throws IOException {
        File before = fileOf(node);
        if (metadata != null && metadata.has("name")) {
            node.name = metadata.get("name").getAsString();
        }
        // addParents is taken as one id and replaces the single parent, and removeParents is never
        // read here; Drive takes comma-separated lists in both and removes the named parents.
        if (addParents != null && nodes.containsKey(addParents)) {
            node.parent = addParents;
        }
        File after = fileOf(node);
        if (!before.equals(after) && before.exists()) {
            after.getParentFile().mkdirs();
            Files.move(before.toPath(), after.toPath());
        }
        if (metadata != null && metadata.has("trashed")) {
            node.trashed = metadata.get("trashed").getAsBoolean();
        }
        node.version++;
        node.modified = System.currentTimeMillis();
    }

    private void delete(Node node) {
        for (Node child : new ArrayList<>(nodes.values())) {
            if (node.id.equals(child.parent)) {
                delete(child);
            }
        }
        File file = fileOf(node);
        file.delete();
        nodes.remove(node.id);
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        int status;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        Reply(int status) {
            this.status = status;
        }

        Reply json(JsonElement json) {
            headers.put("Content-Type", "application/json; charset=UTF-8");
            body = json.toString().getBytes(StandardCharsets.UTF_8);
            return this;
        }
    }

    private static Reply error(int code, String reason, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        JsonObject one = new JsonObject();
        one.addProperty("domain", "global");
        one.addProperty("reason", reason);
        one.addProperty("message", message);
        errors.add(one);
        error.add("errors", errors);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new Reply(code).json(body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue().get(0));
            }
            // The client gzips JSON and multipart bodies.
            if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
                body = gunzip(body);
            }
            URI uri = exchange.getRequestURI();
            if (uri.getPath().equals("/batch/drive/v3")) {
                reply = batch(headers, body);
            } else {
                reply = route(exchange.getRequestMethod(), uri, headers, body);
            }
        } catch (Exception e) {
            // Any exception in a route, such as a malformed JSON body or number, becomes a 500
            // backendError carrying the exception text rather than the 400 Drive would give.
            reply = error(500, "backendError", String.valueOf(e));
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean noBody = reply.body.length == 0;
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        return readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data)));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return query;
    }

    private synchronized Reply route(String method, URI uri, Map<String, String> headers, byte[] body) throws IOException {
        String override = headers.get("x-http-method-override");
        if (override != null) {
            method = override;
        }
        String path = uri.getPath();
        Map<String, String> query = query(uri.getRawQuery());
        requests.add(method + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        // Only the one token made at start is accepted, compared as an exact "Bearer " string;
        // there is no OAuth validation, scope or expiry as in Drive.
        if (!("Bearer " + token).equals(headers.get("authorization"))) {
            return error(401, "authError", "Invalid Credentials");
        }
        String upload = "/upload/drive/v3/files";
        String files = "/drive/v3/files";
        if (path.startsWith(upload)) {
            String id = path.length() > upload.length() + 1 ? path.substring(upload.length() + 1) : null;
            if (query.containsKey("upload_id")) {
                return uploadChunk(query.get("upload_id"), headers, body);
            }
            if ("resumable".equals(query.get("uploadType"))) {
                return startResumable(id, query, body);
            }
            if ("multipart".equals(query.get("uploadType"))) {
                return multipart(id, query, headers, body);
            }
            return error(400, "badRequest", "uploadType");
        }
        if (path.equals("/drive/v3/about") && method.equals("GET")) {
            JsonObject about = new JsonObject();
            JsonObject user = new JsonObject();
            user.addProperty("emailAddress", email);
            user.addProperty("displayName", email);
            about.add("user", user);
            JsonObject storageQuota = new JsonObject();
            storageQuota.addProperty("limit", String.valueOf(quota));
            storageQuota.addProperty("usage", String.valueOf(usage()));
            about.add("storageQuota", storageQuota);
            return new Reply(200).json(about);
        }
        if (path.equals(files) && method.equals("GET")) {
            return list(query);
        }
        if (path.equals(files) && method.equals("POST")) {
            JsonObject metadata = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Reply(200).json(json(create(metadata, null)));
        }
        if (path.startsWith(files + "/")) {
            Node node = nodes.get(resolve(path.substring(files.length() + 1)));
            if (node == null) {
                return error(404, "notFound", "File not found: " + path.substring(files.length() + 1) + ".");
            }
            switch (method) {
                case "GET":
                    if ("media".equals(query.get("alt"))) {
                        return media(node, headers);
                    }
                    return new Reply(200).json(json(node));
                case "PATCH":
                    JsonObject metadata = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    applyMetadata(node, metadata, query.get("addParents"), query.get("removeParents"));
                    return new Reply(200).json(json(node));
                case "DELETE":
                    delete(node);
                    return new Reply(204);
                default:
                    break;
            }
        }
        return error(404, "notFound", method + " " + path);
    }

    private String resolve(String id) {
        return "root".equals(id) ? rootId : id;
    }

    private static final Pattern IN_PARENTS = Pattern.compile("'([^']+)' in parents");

    private Reply list(Map<String, String> query) {
        // Of q only the first "'ID' in parents" term and the text trashed = false are read; any
        // other term (name, mimeType, and/or) is ignored, so a list can return more items than
        // Drive would, and orderBy is not read.
        String q = query.get("q") == null ? "" : query.get("q");
        Matcher parentMatch = IN_PARENTS.matcher(q);
        String parent = parentMatch.find() ? resolve(parentMatch.group(1)) : null;
        boolean liveOnly = q.contains("trashed = false") || q.contains("trashed=false");
        List<Node> matching = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node.id.equals(rootId) || (parent != null && !parent.equals(node.parent)) || (liveOnly && node.trashed)) {
                continue;
            }
            matching.add(node);
        }
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        // The page token is the index of the next item as a decimal string: with 250 matches and
        // pageSize 100 the tokens are "100" and then "200", and the last page has none.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        JsonArray array = new JsonArray();
        for (int i = start; i < Math.min(matching.size(), start + pageSize); i++) {
            array.add(json(matching.get(i)));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (start + pageSize < matching.size()) {
            result.addProperty("nextPageToken", String.valueOf(start + pageSize));
        }
        result.add("files", array);
        return new Reply(200).json(result);
    }

    private Reply media(Node node, Map<String, String> headers) throws IOException {
        byte[] data = Files.readAllBytes(fileOf(node).toPath());
        String range = headers.get("range");
        if (range != null && range.startsWith("bytes=")) {
            // Only "bytes=from-to" and "bytes=from-" are read; a suffix range such as bytes=-500
            // fails to parse and a start past the end fails in copyOfRange, both ending as 500,
            // where HTTP serves the tail or answers 416.
            String[] bounds = range.substring(6).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            Reply reply = new Reply(206);
            reply.headers.put("Content-Type", node.mimeType);
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            reply.body = java.util.Arrays.copyOfRange(data, from, to + 1);
            return reply;
        }
        Reply reply = new Reply(200);
        reply.headers.put("Content-Type", node.mimeType);
        reply.body = data;
        return reply;
    }

    private Node create(JsonObject metadata, byte[] data) throws IOException {
        String parent = rootId;
        if (metadata.has("parents") && metadata.getAsJsonArray("parents").size() > 0) {
            parent = resolve(metadata.getAsJsonArray("parents").get(0).getAsString());
        }
        String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        String mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : null;
        Node node = newNode(parent, name, mimeType);
        if (!FOLDER.equals(node.mimeType)) {
            Files.write(fileOf(node).toPath(), data == null ? new byte[0] : data);
        }
        return node;
    }

    /** Creates or updates a file with its bytes; an update of an unknown id is a 404. */
    private Reply store(String id, JsonObject metadata, String addParents, String removeParents, byte[] data) throws IOException {
        if (id == null) {
            return new Reply(200).json(json(create(metadata, data)));
        }
        Node node = nodes.get(resolve(id));
        if (node == null) {
            return error(404, "notFound", "File not found: " + id + ".");
        }
        Files.write(fileOf(node).toPath(), data);
        applyMetadata(node, metadata, addParents, removeParents);
        return new Reply(200).json(json(node));
    }

    private Reply multipart(String id, Map<String, String> query, Map<String, String> headers, byte[] body) throws IOException {
        String boundary = boundary(headers.get("content-type"));
        List<byte[][]> parts = parts(body, boundary);
        if (parts.size() != 2) {
            return error(400, "badRequest", "multipart upload needs metadata and media");
        }
        JsonObject metadata = JsonParser.parseString(new String(parts.get(0)[1], StandardCharsets.UTF_8)).getAsJsonObject();
        return store(id, metadata, query.get("addParents"), query.get("removeParents"), parts.get(1)[1]);
    }

    private Reply startResumable(String id, Map<String, String> query, byte[] body) {
        Upload upload = new Upload();
        upload.fileId = id;
        upload.metadata = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        upload.addParents = query.get("addParents");
        upload.removeParents = query.get("removeParents");
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, upload);
        Reply reply = new Reply(200);
        reply.headers.put("Location", rootUrl() + "upload/drive/v3/files" + (id == null ? "" : "/" + id)
                + "?uploadType=resumable&upload_id=" + uploadId);
        return reply;
    }

    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

    private Reply uploadChunk(String uploadId, Map<String, String> headers, byte[] body) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            return error(404, "notFound", "upload session");
        }
        String range = headers.get("content-range");
        Matcher matcher = range == null ? null : CONTENT_RANGE.matcher(range);
        long total = -1;
        if (matcher != null && matcher.matches()) {
            if (matcher.group(2) != null) {
                long from = Long.parseLong(matcher.group(2));
                if (from != upload.data.size()) {
                    return error(400, "badRequest", "chunk starts at " + from + ", expected " + upload.data.size());
                }
            }
            total = "*".equals(matcher.group(4)) ? -1 : Long.parseLong(matcher.group(4));
        } else if (range == null) {
            total = body.length;
        }
        upload.data.write(body);
        if (total >= 0 && upload.data.size() >= total) {
            uploads.remove(uploadId);
            return store(upload.fileId, upload.metadata, upload.addParents, upload.removeParents, upload.data.toByteArray());
        }
        Reply reply = new Reply(308);
        if (upload.data.size() > 0) {
            reply.headers.put("Range", "bytes=0-" + (upload.data.size() - 1));
        }
        return reply;
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            String trimmed = param.trim();
            if (trimmed.startsWith("boundary=")) {
                return trimmed.substring(9).replace("\"", "");
            }
        }
        throw new IllegalArgumentException("no boundary in " + contentType);
    }

    /** The parts of a multipart body, each as {headers, content}. */
    private static List<byte[][]> parts(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[][]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end > start && body[end - 1] == '\n') {
                end--;
            }
            if (end > start && body[end - 1] == '\r') {
                end--;
            }
            byte[] part = java.util.Arrays.copyOfRange(body, start, end);
            int[] split = headerEnd(part);
            parts.add(new byte[][]{java.util.Arrays.copyOfRange(part, 0, split[0]),
                    java.util.Arrays.copyOfRange(part, split[1], part.length)});
            at = next;
        }
        return parts;
    }

    private static int skipLineEnd(byte[] data, int at) {
        if (at < data.length && data[at] == '\r') {
            at++;
        }
        if (at < data.length && data[at] == '\n') {
            at++;
        }
        return at;
    }

    /** {end of headers, start of content}: the first blank line (CRLF or LF). */
    private static int[] headerEnd(byte[] part) {
        if (part.length >= 1 && part[0] == '\n') {
            return new int[]{0, 1};
        }
        if (part.length >= 2 && part[0] == '\r' && part[1] == '\n') {
            return new int[]{0, 2};
        }
        for (int i = 0; i < part.length; i++) {
            if (part[i] == '\n') {
                if (i + 1 < part.length && part[i + 1] == '\n') {
                    return new int[]{i, i + 2};
                }
                if (i + 2 < part.length && part[i + 1] == '\r' && part[i + 2] == '\n') {
                    return new int[]{i, i + 3};
                }
            }
        }
        return new int[]{part.length, part.length};
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Each part is "METHOD URL HTTP/1.1", headers, body; each answer an application/http part. */
    private Reply batch(Map<String, String> headers, byte[] body) throws IOException {
        synchronized (this) {
            requests.add("POST /batch/drive/v3");
        }
        String boundary = boundary(headers.get("content-type"));
        String answerBoundary = "batch_" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[][] part : parts(body, boundary)) {
            String partHeaders = new String(part[0], StandardCharsets.UTF_8);
            String contentId = null;
            for (String line : partHeaders.split("\r?\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-id:")) {
                    contentId = line.substring(11).trim().replace("<", "").replace(">", "");
                }
            }
            byte[] inner = part[1];
            int[] split = headerEnd(inner);
            String[] lines = new String(inner, 0, split[0], StandardCharsets.UTF_8).split("\r?\n");
            String[] requestLine = lines[0].trim().split(" ");
            Map<String, String> innerHeaders = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    innerHeaders.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
            }
            // The batch's own Authorization stands for its parts that carry none.
            if (!innerHeaders.containsKey("authorization") && headers.containsKey("authorization")) {
                innerHeaders.put("authorization", headers.get("authorization"));
            }
            URI uri = URI.create(requestLine[1]);
            byte[] innerBody = java.util.Arrays.copyOfRange(inner, split[1], inner.length);
            if ("gzip".equalsIgnoreCase(innerHeaders.get("content-encoding"))) {
                innerBody = gunzip(innerBody);
            }
            Reply reply = route(requestLine[0], uri, innerHeaders, innerBody);
            StringBuilder answer = new StringBuilder();
            answer.append("--").append(answerBoundary).append("\r\n");
            answer.append("Content-Type: application/http\r\n");
            if (contentId != null) {
                answer.append("Content-ID: <response-").append(contentId).append(">\r\n");
            }
            answer.append("\r\n");
            // The reason phrase is always "OK" below 300 and "Error" otherwise, not the standard
            // phrase for the status.
            answer.append("HTTP/1.1 ").append(reply.status).append(" ").append(reply.status < 300 ? "OK" : "Error").append("\r\n");
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                answer.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            answer.append("Content-Length: ").append(reply.body.length).append("\r\n\r\n");
            out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
            out.write(reply.body);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + answerBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Reply reply = new Reply(200);
        reply.headers.put("Content-Type", "multipart/mixed; boundary=" + answerBoundary);
        reply.body = out.toByteArray();
        return reply;
    }
}
