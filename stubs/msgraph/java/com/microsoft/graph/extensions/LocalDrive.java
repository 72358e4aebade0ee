/*
 * Stand-in for the Microsoft Graph Android SDK, written for this project with only the members the
 * app calls (cloud/cloudmanagers/OneDriveManager).
 * The drive behind the requests: a folder on this machine, named by the service root (see
 * core/DefaultClientConfig). Its files and folders are the drive's items; an item's id is its
 * inode number in hex, so it survives renames and content replacement as OneDrive ids do.
 * Upload sessions collect their chunks in a temporary file outside the folder.
 */
package com.microsoft.graph.extensions;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.core.GraphErrorCodes;
import com.microsoft.graph.http.GraphServiceException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

final class LocalDrive {
    private static final String ROOT_ALIAS = "root";
    private static final String ROOT_PATH = "/drive/root:";
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    private final Path root;
    private final String requestLine;

    private LocalDrive(final Path root, final String requestLine) {
        this.root = root;
        this.requestLine = requestLine;
    }

    /** The folder a service root names, or null for a web address. */
    private static Path folderOf(final String serviceRoot) {
        if (serviceRoot.startsWith("file:")) {
            return Paths.get(URI.create(serviceRoot)).toAbsolutePath().normalize();
        }
        return serviceRoot.contains("://") ? null : Paths.get(serviceRoot).toAbsolutePath().normalize();
    }

    /** The address request URLs start with. */
    static String baseUrl(final String serviceRoot) {
        final Path folder = folderOf(serviceRoot);
        final String url = folder != null ? folder.toUri().toString() : serviceRoot;
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Connects to the drive; fails as a request without network does when it is not a folder here. */
    static LocalDrive open(final String serviceRoot, final String requestLine) {
        final Path folder = folderOf(serviceRoot);
        if (folder == null || !Files.isDirectory(folder)) {
            final IOException cause = folder == null
                    ? new UnknownHostException(URI.create(serviceRoot).getHost())
                    : new NoSuchFileException(folder.toString());
            throw new ClientException("Error during http request", cause, GraphErrorCodes.GeneralException);
        }
        return new LocalDrive(folder, requestLine);
    }

    private GraphServiceException notFound(final String what) {
        return new GraphServiceException(requestLine, 404, "Not Found", GraphErrorCodes.ItemNotFound,
                "The resource could not be found: " + what);
    }

    /** The item with this id ("root" names the root), then the percent-encoded path below it, if any. */
    Path resolve(final String itemRef, final String relativePath, final boolean mustExist) throws IOException {
        Path item = ROOT_ALIAS.equals(itemRef) ? root : findById(itemRef);
        if (relativePath != null) {
            final String path = URLDecoder.decode(relativePath.replace("+", "%2B"), "UTF-8");
            item = item.resolve(path.replaceAll("^/+|/+$", "")).normalize();
            if (!item.startsWith(root)) {
                throw new GraphServiceException(requestLine, 400, "Bad Request", GraphErrorCodes.InvalidRequest,
                        "The path leaves the drive: " + path);
            }
        }
        if (mustExist && !Files.exists(item)) {
            throw notFound(relativePath != null ? relativePath : itemRef);
        }
        return item;
    }

    private Path findById(final String id) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            for (Path path : (Iterable<Path>) all::iterator) {
                if (id.equals(idOf(path))) {
                    return path;
                }
            }
        }
        throw notFound(id);
    }

    private static String idOf(final Path path) throws IOException {
        return Long.toHexString((Long) Files.getAttribute(path, "unix:ino")).toUpperCase(Locale.ROOT);
    }

    private static long bytesBelow(final Path folder) throws IOException {
        long bytes = 0;
        try (Stream<Path> all = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) all::iterator) {
                if (Files.isRegularFile(path)) {
                    bytes += Files.size(path);
                }
            }
        }
        return bytes;
    }

    DriveItem item(final Path path) throws IOException {
        final BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        final DriveItem item = new DriveItem();
        item.id = idOf(path);
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(attributes.lastModifiedTime().toMillis());
        item.cTag = "\"c:{" + item.id + "}," + attributes.lastModifiedTime().toMillis() + "\"";
        item.parentReference = new ItemReference();
        if (path.equals(root)) {
            item.name = ROOT_ALIAS;
            item.root = new Root();
        } else {
            final Path parent = path.getParent();
            item.name = path.getFileName().toString();
            item.parentReference.id = idOf(parent);
            item.parentReference.path = parent.equals(root) ? ROOT_PATH : ROOT_PATH + "/" + root.relativize(parent);
        }
        if (attributes.isDirectory()) {
            item.folder = new Folder();
            try (Stream<Path> children = Files.list(path)) {
                item.folder.childCount = (int) children.count();
            }
            item.size = bytesBelow(path);
        } else {
            item.file = new File();
            final String mimeType = URLConnection.guessContentTypeFromName(item.name);
            item.file.mimeType = mimeType != null ? mimeType : "application/octet-stream";
            item.size = attributes.size();
        }
        return item;
    }

    Drive drive() throws IOException {
        final FileStore store = Files.getFileStore(root);
        final Drive drive = new Drive();
        drive.quota = new Quota();
        drive.quota.total = store.getTotalSpace();
        drive.quota.remaining = store.getUsableSpace();
        drive.quota.used = bytesBelow(root);
        return drive;
    }

    /** The items directly inside a folder, sorted by name; none for a file. */
    List<DriveItem> children(final Path folder) throws IOException {
        final List<DriveItem> items = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> children = Files.list(folder)) {
                for (Path path : (Iterable<Path>) children.sorted()::iterator) {
                    items.add(item(path));
                }
            }
        }
        return items;
    }

    private GraphServiceException nameExists(final String name) {
        return new GraphServiceException(requestLine, 409, "Conflict", GraphErrorCodes.NameAlreadyExists,
                "An item with the same name already exists: " + name);
    }

    /** Creates a folder (or, without the folder facet, an empty file) named body.name. */
    DriveItem createChild(final Path folder, final DriveItem body) throws IOException {
        final Path target = folder.resolve(body.name);
        if (Files.exists(target)) {
            throw nameExists(body.name);
        }
        return item(body.folder != null ? Files.createDirectory(target) : Files.createFile(target));
    }

    /** Applies a PATCH: the name is the one property the app changes. */
    DriveItem update(final Path path, final DriveItem body) throws IOException {
        if (body.name == null || body.name.equals(path.getFileName().toString())) {
            return item(path);
        }
        final Path target = path.resolveSibling(body.name);
        if (Files.exists(target)) {
            throw nameExists(body.name);
        }
        return item(Files.move(path, target));
    }

    void delete(final Path path) throws IOException {
        try (Stream<Path> all = Files.walk(path)) {
            for (Path each : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }

    /** Opens an upload of the file at target; its folder must exist. */
    UploadSession createUploadSession(final Path target) throws IOException {
        if (!Files.isDirectory(target.getParent())) {
            throw notFound(root.relativize(target.getParent()).toString());
        }
        final String id = UUID.randomUUID().toString();
        UPLOADS.put(id, new Upload(target, Files.createTempFile("msgraph-upload-", ".part")));
        final UploadSession session = new UploadSession();
        session.uploadUrl = baseUrl(root.toUri().toString()) + "/uploadSessions/" + id;
        return session;
    }

    /**
     * Takes the bytes offset..offset+length-1 of a file of total bytes. Answers the session while
     * bytes are missing; after the last byte, writes the file (an existing one is overwritten in
     * place and keeps its id) and answers its item.
     */
    Object putChunk(final String uploadUrl, final byte[] data, final int length, final long offset,
                    final long total) throws IOException {
        final String id = uploadUrl.substring(uploadUrl.lastIndexOf('/') + 1);
        final Upload upload = UPLOADS.get(id);
        if (upload == null) {
            throw notFound(uploadUrl);
        }
        synchronized (upload) {
            if (offset != upload.received || offset + length > total) {
                throw new GraphServiceException(requestLine, 416, "Requested Range Not Satisfiable",
                        GraphErrorCodes.InvalidRange, "Expected the bytes from " + upload.received + " of " + total);
            }
            try (OutputStream out = Files.newOutputStream(upload.data, StandardOpenOption.APPEND)) {
                out.write(data, 0, length);
            }
            upload.received += length;
            if (upload.received < total) {
                final UploadSession session = new UploadSession();
                session.uploadUrl = uploadUrl;
                return session;
            }
            try (OutputStream out = Files.newOutputStream(upload.target)) {
                Files.copy(upload.data, out);
            }
            Files.delete(upload.data);
            UPLOADS.remove(id);
            return item(upload.target);
        }
    }

    private static final class Upload {
        final Path target;
        final Path data;
        long received;

        Upload(final Path target, final Path data) {
            this.target = target;
            this.data = data;
        }
    }
}
