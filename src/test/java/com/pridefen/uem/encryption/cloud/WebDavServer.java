package com.pridefen.uem.encryption.cloud;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * A real WebDAV server for one test: Debian's lighttpd with mod_webdav and basic auth, on a free
 * loopback port, serving a temporary folder that the test fills and reads. Its properties
 * database holds the quota (RFC 4331) that a Yandex account reports. Started before the test,
 * destroyed after it; stop() ends it early, for the server-gone path.
 */
public class WebDavServer extends ExternalResource {

    public static final String USER = "user@example.org";
    public static final String PASSWORD = "dav-secret";
    /** The quota the account reports: 2 GB used, 8 GB free. */
    public static final long USED_BYTES = 2000000000L;
    public static final long AVAILABLE_BYTES = 8000000000L;

    private File base;
    private File root;
    private int port;
    private Process process;

    @Override
    protected void before() throws Throwable {
        base = Files.createTempDirectory("webdav").toFile();
        root = new File(base, "root");
        root.mkdirs();
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        write(new File(base, "users"), USER + ":" + PASSWORD + "\n");
        File config = new File(base, "lighttpd.conf");
        write(config, "server.modules = (\"mod_auth\", \"mod_authn_file\", \"mod_webdav\")\n"
                + "server.document-root = \"" + root + "\"\n"
                + "server.bind = \"127.0.0.1\"\n"
                + "server.port = " + port + "\n"
                + "server.errorlog = \"" + new File(base, "error.log") + "\"\n"
                + "webdav.activate = \"enable\"\n"
                + "webdav.is-readonly = \"disable\"\n"
                + "webdav.sqlite-db-name = \"" + new File(base, "properties.db") + "\"\n"
                + "auth.backend = \"plain\"\n"
                + "auth.backend.plain.userfile = \"" + new File(base, "users") + "\"\n"
                + "auth.require = (\"\" => (\"method\" => \"basic\", \"realm\" => \"webdav\", \"require\" => \"valid-user\"))\n");
        // Debian installs it in /usr/sbin, which a user's PATH may lack.
        String lighttpd = new File("/usr/sbin/lighttpd").canExecute() ? "/usr/sbin/lighttpd" : "lighttpd";
        process = new ProcessBuilder(lighttpd, "-D", "-f", config.getPath())
                .redirectErrorStream(true).redirectOutput(new File(base, "out.log")).start();
        long end = System.currentTimeMillis() + 10000;
        while (status("PROPFIND", "/", null) != 207) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IllegalStateException("lighttpd did not start: "
                        + new String(Files.readAllBytes(new File(base, "out.log").toPath())));
            }
            Thread.sleep(50);
        }
        setProperty("quota-used-bytes", USED_BYTES);
        setProperty("quota-available-bytes", AVAILABLE_BYTES);
    }

    @Override
    protected void after() {
        stop();
        deleteTree(base);
    }

    /** Ends the server; later requests find no one on the port. */
    public void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /** scheme://host:port, the form of the server address settings. */
    public String address() {
        return "http://127.0.0.1:" + port;
    }

    /** The served folder: a cloud path "/a/b" is file(root, "a/b"). */
    public File file(String cloudPath) {
        return new File(root, cloudPath);
    }

    private void setProperty(String name, long value) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop><D:"
                + name + ">" + value + "</D:" + name + "></D:prop></D:set></D:propertyupdate>";
        int status = status("PROPPATCH", "/", body);
        if (status / 100 != 2) {
            throw new IOException("PROPPATCH " + name + " answered " + status);
        }
    }

    /** Sends one request over a plain socket and returns the status code, or -1. */
    private int status(String method, String path, String body) {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            String head = method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                    + "\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString(
                    (USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8))
                    + "\r\nDepth: 0\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: "
                    + content.length + "\r\nConnection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.flush();
            String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            return Integer.parseInt(statusLine.split(" ")[1]);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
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
}
