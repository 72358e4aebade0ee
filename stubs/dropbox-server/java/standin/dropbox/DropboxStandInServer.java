// Stand-in server written for this project: not Dropbox's code. It answers the few Dropbox API v2
// routes that the app's DropboxManager2 calls through the Dropbox SDK, plus the browser sign-in page,
// and keeps real files in a folder on this machine.
package standin.dropbox;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * One HTTPS server that stands for all four Dropbox hosts (api, content, www, notify), so the app's
 * setting "dropbox_server_host" is "127.0.0.1". The SDK builds its URLs as https://HOST/... and has no
 * room for a port (a "host:port" is taken for an IPv6 address), so the server listens on 443.
 * <ul>
 * <li>RPC routes: JSON arguments in the body, JSON result in the body.</li>
 * <li>Upload routes: arguments in the "Dropbox-API-Arg" header, file bytes in the body.</li>
 * <li>Download: arguments in "Dropbox-API-Arg", bytes in the body, metadata in "Dropbox-API-Result".</li>
 * <li>Route errors: HTTP 409 with {"error_summary", "error": {".tag": ...}}; an unknown, revoked or
 *     expired token: HTTP 401 with "invalid_access_token" or "expired_access_token".</li>
 * <li>Sign-in page: GET /1/connect?k=APP_KEY&state=NONCE signs the browser's account in and redirects
 *     to db-APP_KEY://1/connect with a new token.</li>
 * </ul>
 * Each account's files live in a folder of the storage directory named after its uid.
 */
public class DropboxStandInServer {

    public static class Account {
        public final String email;
        public final String uid;
        public final String accountId;
        public final long allocated;
        final File home;

        Account(String email, String uid, long allocated, File home) {
            this.email = email;
            this.uid = uid;
            this.allocated = allocated;
            this.home = home;
            StringBuilder id = new StringBuilder("dbid:AAStandIn" + uid);
            while (id.length() < 40) {
                id.append('x');
            }
            this.accountId = id.toString();
        }
    }

    private final File storage;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Account> expiredTokens = new ConcurrentHashMap<>();
    private final Map<String, File> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger(1000);
    private final List<String> requestLog = new ArrayList<>();
    private volatile Account browserAccount;

    public DropboxStandInServer(File storage, SSLContext tls, int port) throws IOException {
        this.storage = storage;
        storage.mkdirs();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The value for the app's "dropbox_server_host" setting. */
    public String host() {
        int port = server.getAddress().getPort();
        return port == 443 ? "127.0.0.1" : "127.0.0.1:" + port;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Creates an account and makes it the one signed in to the browser's sign-in page. */
    public Account addAccount(String email, long allocated) {
        String uid = String.valueOf(counter.incrementAndGet());
        File home = new File(storage, uid);
        home.mkdirs();
        Account account = new Account(email, uid, allocated, home);
        accounts.put(uid, account);
        browserAccount = account;
        return account;
    }

    /** The folder that holds the account's files: its "/" on the API. */
    public File home(Account account) {
        return account.home;
    }

    /** Ends every token of the account as Dropbox does when a token expires. */
    public void expireTokens(Account account) {
        for (Map.Entry<String, Account> entry : new ArrayList<>(tokens.entrySet())) {
            if (entry.getValue() == account) {
                tokens.remove(entry.getKey());
                expiredTokens.put(entry.getKey(), account);
            }
        }
    }

    public boolean isTokenValid(String token) {
        return tokens.containsKey(token);
    }

    /** "METHOD /path" of every request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requestLog);
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requestLog.add(exchange.getRequestMethod() + " " + path);
        }
        try {
            if (path.equals("/1/connect") || path.equals("/oauth2/authorize")) {
                signInPage(exchange);
                return;
            }
            Account account = authorise(exchange);
            if (account == null) {
                return;
            }
            switch (path) {
                case "/2/users/get_current_account":
                    rpc(exchange, currentAccount(account));
                    break;
                case "/2/users/get_space_usage":
                    rpc(exchange, spaceUsage(account));
                    break;
                case "/2/auth/token/revoke":
                    tokens.remove(token(exchange));
                    rpc(exchange, JsonNull.INSTANCE);
                    break;
                case "/2/files/get_metadata":
                    getMetadata(exchange, account, body(exchange));
                    break;
                case "/2/files/list_folder":
                    listFolder(exchange, account, body(exchange));
                    break;
                case "/2/files/list_folder/continue":
                    // Every listing is answered whole, so a cursor has nothing more to give.
                    rpc(exchange, listing(new ArrayList<>(), "done"));
                    break;
                case "/2/files/create_folder":
                    createFolder(exchange, account, body(exchange));
                    break;
                case "/2/files/delete":
                    delete(exchange, account, body(exchange));
                    break;
                case "/2/files/move":
                    move(exchange, account, body(exchange));
                    break;
                case "/2/files/upload":
                    upload(exchange, account, headerArg(exchange));
                    break;
                case "/2/files/upload_session/start":
                    sessionStart(exchange, headerArg(exchange));
                    break;
                case "/2/files/upload_session/append_v2":
                    sessionAppend(exchange, headerArg(exchange));
                    break;
                case "/2/files/upload_session/finish":
                    sessionFinish(exchange, account, headerArg(exchange));
                    break;
                case "/2/files/download":
                    download(exchange, account, headerArg(exchange));
                    break;
                default:
                    text(exchange, 400, "Unknown API function: \"" + path + "\"");
            }
        } catch (RuntimeException e) {
            text(exchange, 500, "stand-in failure: " + e);
        } finally {
            exchange.close();
        }
    }

    private String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return header.substring("Bearer ".length()).trim();
    }

    private Account authorise(HttpExchange exchange) throws IOException {
        String token = token(exchange);
        Account account = token == null ? null : tokens.get(token);
        if (account == null) {
            drain(exchange);
            String tag = token != null && expiredTokens.containsKey(token) ? "expired_access_token" : "invalid_access_token";
            JsonObject error = new JsonObject();
            error.addProperty("error_summary", tag + "/");
            error.add("error", tag(tag));
            json(exchange, 401, error);
        }
        return account;
    }

    // ---------------------------------------------------------------- sign-in page

    private void signInPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        String appKey = query.get("k") != null ? query.get("k") : query.get("client_id");
        String state = query.get("state");
        Account account = browserAccount;
        if (appKey == null || state == null || account == null) {
            text(exchange, 400, "sign-in page needs k, state and an account");
            return;
        }
        // Any app key and state are accepted, and a token is issued at once for the browser's
        // account with no consent step, whereas Dropbox checks the app key and asks the user to
        // allow access first.
        String token = "sl." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        String location = "db-" + appKey + "://1/connect?oauth_token=oauth2%3A"
                + "&oauth_token_secret=" + URLEncoder.encode(token, "UTF-8")
                + "&uid=" + account.uid
                + "&state=" + URLEncoder.encode(state, "UTF-8");
        exchange.getResponseHeaders().add("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    // ---------------------------------------------------------------- users

    private JsonObject currentAccount(Account account) {
        JsonObject name = new JsonObject();
        String given = account.email.substring(0, account.email.indexOf('@'));
        name.addProperty("given_name", given);
        name.addProperty("surname", "StandIn");
        name.addProperty("familiar_name", given);
        name.addProperty("display_name", given + " StandIn");
        name.addProperty("abbreviated_name", given.substring(0, 1).toUpperCase(Locale.ROOT) + "S");
        JsonObject root = tag("user");
        root.addProperty("root_namespace_id", account.uid);
        root.addProperty("home_namespace_id", account.uid);
        JsonObject result = new JsonObject();
        result.addProperty("account_id", account.accountId);
        result.add("name", name);
        result.addProperty("email", account.email);
        result.addProperty("email_verified", true);
        result.addProperty("disabled", false);
        result.addProperty("locale", "en");
        result.addProperty("referral_link", "https://127.0.0.1/referrals/standin");
        result.addProperty("is_paired", false);
        result.add("account_type", tag("basic"));
        result.add("root_info", root);
        return result;
    }

    private JsonObject spaceUsage(Account account) {
        JsonObject allocation = tag("individual");
        allocation.addProperty("allocated", account.allocated);
        JsonObject result = new JsonObject();
        result.addProperty("used", used(account.home));
        result.add("allocation", allocation);
        return result;
    }

    private long used(File dir) {
        long sum = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                sum += child.isDirectory() ? used(child) : child.length();
            }
        }
        return sum;
    }

    // ---------------------------------------------------------------- files

    private void getMetadata(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        String path = arg.get("path").getAsString();
        File file = resolve(account, path);
        if (path.isEmpty() || file == null) {
            routeError(exchange, "path/not_found", pathError("path", "not_found"));
            return;
        }
        rpc(exchange, metadata(account, file));
    }

    private void listFolder(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        String path = arg.get("path").getAsString();
        boolean recursive = arg.has("recursive") && arg.get("recursive").getAsBoolean();
        File folder = resolve(account, path);
        if (folder == null) {
            routeError(exchange, "path/not_found", pathError("path", "not_found"));
            return;
        }
        if (!folder.isDirectory()) {
            routeError(exchange, "path/not_folder", pathError("path", "not_folder"));
            return;
        }
        List<JsonObject> entries = new ArrayList<>();
        collect(account, folder, recursive, entries);
        rpc(exchange, listing(entries, "cursor-" + counter.incrementAndGet()));
    }

    private void collect(Account account, File folder, boolean recursive, List<JsonObject> entries) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            entries.add(metadata(account, child));
            if (recursive && child.isDirectory()) {
                collect(account, child, true, entries);
            }
        }
    }

    /**
     * The stub puts every entry in one response and always sets has_more to false, while Dropbox
     * splits large folders into pages. A Dropbox cursor also later reports changes, including
     * deleted entries, which the continue route here never does.
     */
    private JsonObject listing(List<JsonObject> entries, String cursor) {
        JsonObject result = new JsonObject();
        result.add("entries", new Gson().toJsonTree(entries));
        result.addProperty("cursor", cursor);
        result.addProperty("has_more", false);
        return result;
    }

    private void createFolder(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        String path = arg.get("path").getAsString();
        if (resolve(account, path) != null) {
            routeError(exchange, "path/conflict/folder/", writeError("path", "folder"));
            return;
        }
        File folder = create(account, path);
        if (!folder.mkdirs()) {
            routeError(exchange, "path/malformed_path/", pathError("path", "malformed_path"));
            return;
        }
        rpc(exchange, metadata(account, folder));
    }

    private void delete(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        String path = arg.get("path").getAsString();
        File file = resolve(account, path);
        if (path.isEmpty() || file == null) {
            routeError(exchange, "path_lookup/not_found/", pathError("path_lookup", "not_found"));
            return;
        }
        JsonObject meta = metadata(account, file);
        deleteTree(file);
        rpc(exchange, meta);
    }

    private void move(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        File from = resolve(account, arg.get("from_path").getAsString());
        if (from == null) {
            routeError(exchange, "from_lookup/not_found/", pathError("from_lookup", "not_found"));
            return;
        }
        String toPath = arg.get("to_path").getAsString();
        File existing = resolve(account, toPath);
        // A change of case only is a rename of the same item, as on Dropbox.
        if (existing != null && !existing.equals(from)) {
            routeError(exchange, "to/conflict/" + (existing.isDirectory() ? "folder" : "file") + "/",
                    writeError("to", existing.isDirectory() ? "folder" : "file"));
            return;
        }
        File to = create(account, toPath);
        to.getParentFile().mkdirs();
        String id = ids.remove(key(account, from));
        if (!from.renameTo(to)) {
            routeError(exchange, "to/malformed_path/", pathError("to", "malformed_path"));
            return;
        }
        if (id != null) {
            ids.put(key(account, to), id);
        }
        rpc(exchange, metadata(account, to));
    }

    private void upload(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        // No size limit is checked here, while Dropbox refuses bodies over 150 MB on this route
        // and expects an upload session for larger files.
        File temp = File.createTempFile("upload", ".part", storage);
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(temp)) {
            copy(in, out);
        }
        commit(exchange, account, arg, temp);
    }

    private void commit(HttpExchange exchange, Account account, JsonObject arg, File content) throws IOException {
        String path = arg.get("path").getAsString();
        String mode = arg.has("mode") ? tagOf(arg.get("mode")) : "add";
        boolean autorename = arg.has("autorename") && arg.get("autorename").getAsBoolean();
        File target = resolve(account, path);
        if (target != null && target.isDirectory()) {
            content.delete();
            routeError(exchange, "path/conflict/folder/", uploadWriteError("folder"));
            return;
        }
        // Every mode other than "overwrite", "update" included, is handled like "add". The rev
        // sent with "update" is never compared, whereas Dropbox overwrites when that rev matches
        // the file's current one.
        if (target != null && !mode.equals("overwrite")) {
            if (!autorename) {
                content.delete();
                routeError(exchange, "path/conflict/file/", uploadWriteError("file"));
                return;
            }
            target = freeName(account, path);
        }
        if (target == null) {
            target = create(account, path);
        }
        target.getParentFile().mkdirs();
        Files.move(content.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        if (arg.has("client_modified")) {
            Date modified = parseDate(arg.get("client_modified").getAsString());
            if (modified != null) {
                target.setLastModified(modified.getTime());
            }
        }
        rpc(exchange, metadata(account, target));
    }

    private void sessionStart(HttpExchange exchange, JsonObject arg) throws IOException {
        String id = "session-" + UUID.randomUUID();
        File part = File.createTempFile("session", ".part", storage);
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(part)) {
            copy(in, out);
        }
        sessions.put(id, part);
        JsonObject result = new JsonObject();
        result.addProperty("session_id", id);
        rpc(exchange, result);
    }

    /** Appends the body at the cursor's offset; false when the route answered an error. */
    private boolean appendAt(HttpExchange exchange, JsonObject cursor) throws IOException {
        String id = cursor.get("session_id").getAsString();
        long offset = cursor.get("offset").getAsLong();
        File part = sessions.get(id);
        if (part == null) {
            drain(exchange);
            routeError(exchange, "not_found/", tag("not_found"));
            return false;
        }
        if (part.length() != offset) {
            drain(exchange);
            JsonObject error = tag("incorrect_offset");
            error.addProperty("correct_offset", part.length());
            routeError(exchange, "incorrect_offset/", error);
            return false;
        }
        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(part, true)) {
            copy(in, out);
        }
        return true;
    }

    /**
     * The cursor's "close" flag is ignored, so the session stays open for more appends, whereas
     * Dropbox refuses appends to a session that was closed.
     */
    private void sessionAppend(HttpExchange exchange, JsonObject arg) throws IOException {
        if (appendAt(exchange, arg.getAsJsonObject("cursor"))) {
            rpc(exchange, JsonNull.INSTANCE);
        }
    }

    private void sessionFinish(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        JsonObject cursor = arg.getAsJsonObject("cursor");
        if (!appendAt(exchange, cursor)) {
            return;
        }
        File part = sessions.remove(cursor.get("session_id").getAsString());
        commit(exchange, account, arg.getAsJsonObject("commit"), part);
    }

    private void download(HttpExchange exchange, Account account, JsonObject arg) throws IOException {
        String path = arg.get("path").getAsString();
        File file = resolve(account, path);
        if (file == null || path.isEmpty()) {
            routeError(exchange, "path/not_found/", pathError("path", "not_found"));
            return;
        }
        if (file.isDirectory()) {
            routeError(exchange, "path/not_file/", pathError("path", "not_file"));
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().add("Dropbox-API-Result", ascii(metadata(account, file).toString()));
        // Range request headers are ignored and the whole file is always sent with status 200,
        // whereas Dropbox answers a Range request with 206 and only the requested bytes.
        exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        if (file.length() > 0) {
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                copy(in, out);
            }
        }
    }

    // ---------------------------------------------------------------- paths and metadata

    /** The existing file for a Dropbox path, matched without regard to case; null when missing. */
    private File resolve(Account account, String path) {
        File current = account.home;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File[] children = current.isDirectory() ? current.listFiles() : null;
            File next = null;
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(part)) {
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    /** A file for a path that may not exist yet: existing folders keep their case. */
    private File create(Account account, String path) {
        String[] parts = path.split("/");
        File current = account.home;
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            File existing = null;
            File[] children = current.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.getName().equalsIgnoreCase(part)) {
                        existing = child;
                    }
                }
            }
            current = existing != null ? existing : new File(current, part);
        }
        return current;
    }

    private File freeName(Account account, String path) {
        int slash = path.lastIndexOf('/');
        String parent = path.substring(0, slash);
        String name = path.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = parent + "/" + base + " (" + i + ")" + ext;
            if (resolve(account, candidate) == null) {
                return create(account, candidate);
            }
        }
    }

    private String displayPath(Account account, File file) {
        String home = account.home.getAbsolutePath();
        String path = file.getAbsolutePath().substring(home.length()).replace(File.separatorChar, '/');
        return path.isEmpty() ? "/" : path;
    }

    private String key(Account account, File file) {
        return account.uid + ":" + displayPath(account, file).toLowerCase(Locale.ROOT);
    }

    private JsonObject metadata(Account account, File file) {
        String display = displayPath(account, file);
        String id = ids.get(key(account, file));
        if (id == null) {
            id = "id:standin" + counter.incrementAndGet();
            ids.put(key(account, file), id);
        }
        JsonObject meta = tag(file.isDirectory() ? "folder" : "file");
        meta.addProperty("name", file.getName());
        meta.addProperty("id", id);
        meta.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        meta.addProperty("path_display", display);
        // File entries carry no content_hash here, a field that Dropbox includes in its file
        // metadata.
        if (!file.isDirectory()) {
            String modified = formatDate(new Date(file.lastModified()));
            meta.addProperty("client_modified", modified);
            // server_modified is the file's mtime, which commit sets from the uploaded
            // client_modified, so both fields come out equal. Dropbox sets server_modified to the
            // time it stored the file.
            meta.addProperty("server_modified", modified);
            // The rev is derived only from mtime and size. Two uploads with the same size and the
            // same client_modified therefore get the same rev, whereas Dropbox gives each new
            // revision its own rev.
            meta.addProperty("rev", String.format(Locale.ROOT, "%016x", file.lastModified() * 31 + file.length()));
            meta.addProperty("size", file.length());
        }
        return meta;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    // ---------------------------------------------------------------- errors

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    private static String tagOf(JsonElement element) {
        return element.isJsonPrimitive() ? element.getAsString() : element.getAsJsonObject().get(".tag").getAsString();
    }

    /** {".tag": field, field: {".tag": reason}}: a LookupError under the route's field. */
    private static JsonObject pathError(String field, String reason) {
        JsonObject error = tag(field);
        error.add(field, tag(reason));
        return error;
    }

    /** {".tag": field, field: {".tag": "conflict", "conflict": {".tag": kind}}}: a WriteError. */
    private static JsonObject writeError(String field, String kind) {
        JsonObject conflict = tag("conflict");
        conflict.add("conflict", tag(kind));
        JsonObject error = tag(field);
        error.add(field, conflict);
        return error;
    }

    /** UploadError "path": an UploadWriteFailed with the WriteError as its reason. */
    private static JsonObject uploadWriteError(String kind) {
        JsonObject conflict = tag("conflict");
        conflict.add("conflict", tag(kind));
        JsonObject error = tag("path");
        error.add("reason", conflict);
        error.addProperty("upload_session_id", "none");
        return error;
    }

    private void routeError(HttpExchange exchange, String summary, JsonObject error) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary);
        body.add("error", error);
        json(exchange, 409, body);
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private JsonObject body(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = readAll(in);
        }
        JsonElement element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private JsonObject headerArg(HttpExchange exchange) {
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null) {
            Map<String, String> query = query(exchange.getRequestURI());
            arg = query.get("arg");
        }
        return arg == null ? new JsonObject() : JsonParser.parseString(arg).getAsJsonObject();
    }

    private void rpc(HttpExchange exchange, JsonElement result) throws IOException {
        json(exchange, 200, result);
    }

    private void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("X-Dropbox-Request-Id", "standin" + counter.incrementAndGet());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void text(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void drain(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[64 * 1024];
            while (in.read(buf) != -1) {
                // discarded
            }
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> result = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** JSON in an HTTP header is sent with every non-ASCII character as a \\u escape. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            if (c > 126) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    private static Date parseDate(String text) {
        try {
            return dateFormat().parse(text);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
    }
}
