/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxError;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIterator;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The drive the requests work on: the local folder that BoxConfig.API_URL names, its subfolders
 * and files being the drive's folders and files. The root folder has id "0" and the name
 * "All Files". Every other item gets a numeric id derived from its path below the root the first
 * time it is seen; the ids are kept in an index, so an item keeps its id when renamed. The index,
 * the trash and unfinished uploads live in the hidden folder META_DIR in the root, which is never
 * listed. Errors are answered as Box answers them: an HTTP status and an error code.
 */
public final class LocalFolderDrive {

    private static final String ROOT_ID = "0";
    private static final String ROOT_NAME = "All Files";
    private static final String META_DIR = ".box-standin";
    private static final long ID_RANGE = 1000000000000L;
    private static final int MAX_NAME_LENGTH = 255;
    /**
     * Guards the index; transfers run outside it.
     */
    private static final Object LOCK = new Object();

    private final File root;
    private final File metaDir;
    private final File trashDir;

    private LocalFolderDrive(File root) {
        this.root = root;
        metaDir = new File(root, META_DIR);
        trashDir = new File(metaDir, "trash");
    }

    /**
     * The drive for a request of the given session; 401 unauthorized when it has no token.
     */
    public static LocalFolderDrive open(BoxSession session) throws BoxException {
        LocalFolderDrive drive = reach();
        if (session.getAuthInfo().accessToken() == null) {
            throw error(401, "unauthorized", "The session is not signed in", null);
        }
        return drive;
    }

    /**
     * The drive BoxConfig.API_URL names. An address that is neither a file: URI nor an absolute
     * path (Box's own address included) fails with no response, as an unknown host does.
     */
    public static LocalFolderDrive reach() throws BoxException {
        String url = BoxConfig.API_URL;
        File dir;
        if (url.startsWith("file:")) {
            dir = new File(URI.create(url));
        } else if (url.startsWith("/")) {
            dir = new File(url);
        } else {
            String host = URI.create(url).getHost();
            throw new BoxException("Unable to resolve host " + host, new UnknownHostException(host));
        }
        if (!dir.isDirectory()) {
            throw new BoxException("No drive folder at " + dir, new FileNotFoundException(dir.getPath()));
        }
        return new LocalFolderDrive(dir);
    }

    public BoxIteratorItems folderItems(String folderId, Set<String> fields) throws BoxException {
        synchronized (LOCK) {
            Index index = new Index();
            Found folder = findActive(index, folderId, true);
            List<BoxItem> items = new ArrayList<BoxItem>();
            for (File child : children(folder.file, folder.rel)) {
                String rel = child(folder.rel, child.getName());
                items.add(item(index, index.id(rel), rel, child, false, fields));
            }
            index.saveIfChanged();
            return new BoxIteratorItems(items);
        }
    }

    /**
     * Also answers for an item in the trash, with item_status "trashed".
     */
    public BoxItem info(String id, boolean isFolder, Set<String> fields) throws BoxException {
        synchronized (LOCK) {
            Index index = new Index();
            Found found = find(index, id, isFolder);
            BoxItem item = item(index, id, found.rel, found.file, found.trashed, fields);
            index.saveIfChanged();
            return item;
        }
    }

    public BoxFolder createFolder(String parentId, String name) throws BoxException {
        synchronized (LOCK) {
            Index index = new Index();
            Found parent = findActive(index, parentId, true);
            checkName(parent.rel, name);
            checkNameFree(index, parent.rel, parent.file, name, null);
            File dir = new File(parent.file, name);
            if (!dir.mkdir()) {
                throw serverError("Could not create folder " + name);
            }
            String rel = child(parent.rel, name);
            BoxItem folder = item(index, index.id(rel), rel, dir, false, null);
            index.saveIfChanged();
            return (BoxFolder) folder;
        }
    }

    public BoxItem rename(String id, boolean isFolder, String name, Set<String> fields) throws BoxException {
        synchronized (LOCK) {
            Index index = new Index();
            Found found = findActive(index, id, isFolder);
            if (found.rel.isEmpty()) {
                throw rootUnchangeable();
            }
            String parentRel = parentOf(found.rel);
            checkName(parentRel, name);
            if (!name.equals(found.file.getName())) {
                checkNameFree(index, parentRel, found.file.getParentFile(), name, found.file);
                File renamed = new File(found.file.getParentFile(), name);
                if (!found.file.renameTo(renamed)) {
                    throw serverError("Could not rename " + found.file.getName());
                }
                String rel = child(parentRel, name);
                index.move(found.rel, rel);
                if (isFolder) {
                    index.bumpVersion(id, renamed);
                }
                found = new Found(rel, renamed, false);
            }
            BoxItem item = item(index, id, found.rel, found.file, false, fields);
            index.saveIfChanged();
            return item;
        }
    }

    /**
     * Moves the item, with all a folder holds, into the trash.
     */
    public void delete(String id, boolean isFolder) throws BoxException {
        synchronized (LOCK) {
            Index index = new Index();
            Found found = findActive(index, id, isFolder);
            if (found.rel.isEmpty()) {
                throw rootUnchangeable();
            }
            trashDir.mkdirs();
            if (!found.file.renameTo(new File(trashDir, id))) {
                throw serverError("Could not move " + found.file.getName() + " to the trash");
            }
            index.trash(id, found.rel);
            index.saveIfChanged();
        }
    }

    /**
     * Removes an item from the trash for good; 404 not_trashed for an item that is not in it.
     */
    public void deleteTrashed(String id, boolean isFolder) throws BoxException {
        synchronized (LOCK) {
            Index index = new Index();
            Found found = find(index, id, isFolder);
            if (!found.trashed) {
                throw error(404, "not_trashed", "Item is not in the trash", idContext(id));
            }
            if (!deleteTree(found.file)) {
                throw serverError("Could not delete " + found.file.getName());
            }
            index.forget(id);
            index.saveIfChanged();
        }
    }

    /**
     * The file appears in the folder only once all of it has arrived.
     */
    public BoxFile upload(InputStream in, String name, String parentId, ProgressListener listener) throws BoxException {
        File received = receive(in, listener);
        synchronized (LOCK) {
            Index index = new Index();
            File file;
            String rel;
            try {
                Found parent = findActive(index, parentId, true);
                checkName(parent.rel, name);
                checkNameFree(index, parent.rel, parent.file, name, null);
                file = new File(parent.file, name);
                rel = child(parent.rel, name);
            } catch (BoxException e) {
                received.delete();
                throw e;
            }
            if (!received.renameTo(file)) {
                received.delete();
                throw serverError("Could not store " + name);
            }
            BoxItem item = item(index, index.id(rel), rel, file, false, null);
            index.saveIfChanged();
            return (BoxFile) item;
        }
    }

    /**
     * Replaces the file's content once all of the new content has arrived; the version number
     * grows by one.
     */
    public BoxFile uploadNewVersion(InputStream in, String id, ProgressListener listener, Set<String> fields) throws BoxException {
        File received = receive(in, listener);
        synchronized (LOCK) {
            Index index = new Index();
            Found found;
            try {
                found = findActive(index, id, false);
            } catch (BoxException e) {
                received.delete();
                throw e;
            }
            if (!received.renameTo(found.file)) {
                received.delete();
                throw serverError("Could not store " + found.file.getName());
            }
            index.bumpVersion(id, found.file);
            BoxItem item = item(index, id, found.rel, found.file, false, fields);
            index.saveIfChanged();
            return (BoxFile) item;
        }
    }

    /**
     * Writes the file's content to out, which is flushed but left open.
     */
    public BoxDownload download(OutputStream out, String id, ProgressListener listener) throws BoxException {
        Found found;
        synchronized (LOCK) {
            found = findActive(new Index(), id, false);
        }
        try {
            InputStream in = new FileInputStream(found.file);
            try {
                copy(in, out, found.file.length(), listener);
            } finally {
                in.close();
            }
            out.flush();
        } catch (IOException e) {
            throw new BoxException("Download of " + found.file.getName() + " broke off", e);
        }
        return new BoxDownload();
    }

    /**
     * The login is the name of this machine's user. Used space counts every file in the drive and
     * in its trash; the quota is that plus the free space of the disk the folder is on.
     */
    public BoxUser user() {
        long used = sizeOf(root) + sizeOf(trashDir);
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("type", "user");
        fields.put("login", System.getProperty("user.name"));
        fields.put("space_used", used);
        fields.put("space_amount", used + root.getUsableSpace());
        return new BoxUser(fields);
    }

    /**
     * Stores the stream in a temporary file, telling the listener the bytes read so far after
     * each chunk. The total passed to it is what the stream says it holds when the upload starts.
     */
    private File receive(InputStream in, ProgressListener listener) throws BoxException {
        File tmpDir = new File(metaDir, "tmp");
        tmpDir.mkdirs();
        File received;
        try {
            received = File.createTempFile("upload", ".part", tmpDir);
        } catch (IOException e) {
            throw serverError(e.getMessage());
        }
        try {
            OutputStream out = new FileOutputStream(received);
            try {
                copy(in, out, in.available(), listener);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            received.delete();
            throw new BoxException("Upload broke off", e);
        }
        return received;
    }

    private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            done += count;
            if (listener != null) {
                listener.onProgressChanged(done, total);
            }
        }
        if (done == 0 && listener != null) {
            listener.onProgressChanged(0, total);
        }
    }

    /**
     * The item in Box's form. Only the asked-for fields are filled in (all when fields is null);
     * type and id always are.
     */
    private BoxItem item(Index index, String id, String rel, File file, boolean trashed, Set<String> fields) {
        boolean isFolder = file.isDirectory();
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("type", isFolder ? "folder" : "file");
        values.put("id", id);
        if (wants(fields, "name")) {
            values.put("name", nameOf(rel));
        }
        if (wants(fields, "size")) {
            values.put("size", sizeOf(file));
        }
        if (wants(fields, "modified_at")) {
            values.put("modified_at", new Date(file.lastModified()));
        }
        if (wants(fields, "etag")) {
            values.put("etag", index.version(id, file));
        }
        if (!isFolder && wants(fields, "version_number")) {
            values.put("version_number", index.version(id, file));
        }
        if (wants(fields, "item_status")) {
            values.put("item_status", trashed ? "trashed" : "active");
        }
        if (!rel.isEmpty() && wants(fields, "parent")) {
            values.put("parent", mini(index, parentOf(rel), true));
        }
        if (wants(fields, "path_collection")) {
            List<BoxFolder> ancestors = new ArrayList<BoxFolder>();
            for (String ancestor = rel; !ancestor.isEmpty(); ) {
                ancestor = parentOf(ancestor);
                ancestors.add(0, (BoxFolder) mini(index, ancestor, true));
            }
            values.put("path_collection", new BoxIterator<BoxFolder>(ancestors));
        }
        if (isFolder && !trashed && wants(fields, "item_collection")) {
            List<BoxItem> children = new ArrayList<BoxItem>();
            for (File child : children(file, rel)) {
                children.add(mini(index, child(rel, child.getName()), child.isDirectory()));
            }
            values.put("item_collection", new BoxIteratorItems(children));
        }
        return isFolder ? new BoxFolder(values) : new BoxFile(values);
    }

    /**
     * An item with only its type, id and name, as parents, paths and folder contents give them.
     */
    private BoxItem mini(Index index, String rel, boolean isFolder) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("type", isFolder ? "folder" : "file");
        values.put("id", index.id(rel));
        values.put("name", nameOf(rel));
        return isFolder ? new BoxFolder(values) : new BoxFile(values);
    }

    private static boolean wants(Set<String> fields, String field) {
        return fields == null || fields.contains(field);
    }

    /**
     * The item with this id, in the drive or in the trash; 404 not_found when there is none of
     * the asked-for kind.
     */
    private Found find(Index index, String id, boolean isFolder) throws BoxException {
        String rel = index.path(id);
        File file = null;
        boolean trashed = false;
        if (rel != null) {
            file = fileOf(rel);
        } else {
            rel = index.trashedPath(id);
            if (rel != null) {
                file = new File(trashDir, id);
                trashed = true;
            }
        }
        if (file == null || !file.exists() || file.isDirectory() != isFolder) {
            throw error(404, "not_found", "Not Found", idContext(id));
        }
        return new Found(rel, file, trashed);
    }

    /**
     * As find, but 404 trashed for an item in the trash.
     */
    private Found findActive(Index index, String id, boolean isFolder) throws BoxException {
        Found found = find(index, id, isFolder);
        if (found.trashed) {
            throw error(404, "trashed", "Item is trashed", idContext(id));
        }
        return found;
    }

    private static void checkName(String parentRel, String name) throws BoxException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || (parentRel.isEmpty() && name.equalsIgnoreCase(META_DIR))) {
            throw error(400, "item_name_invalid", "Item name invalid", null);
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw error(400, "item_name_too_long", "Item name too long", null);
        }
    }

    /**
     * Names in a folder are unique regardless of case; 409 item_name_in_use names the item that
     * has it.
     */
    private void checkNameFree(Index index, String parentRel, File dir, String name, File self) throws BoxException {
        for (File child : children(dir, parentRel)) {
            if (child.getName().equalsIgnoreCase(name) && !child.equals(self)) {
                Map<String, Object> conflict = new LinkedHashMap<String, Object>();
                conflict.put("type", child.isDirectory() ? "folder" : "file");
                conflict.put("id", index.id(child(parentRel, child.getName())));
                conflict.put("name", child.getName());
                throw error(409, "item_name_in_use", "Item with the same name already exists",
                        Collections.<String, Object>singletonMap("conflicts", conflict));
            }
        }
    }

    /**
     * Sorted by name; the stand-in's own folder in the root is left out.
     */
    private List<File> children(File dir, String rel) {
        File[] files = dir.listFiles();
        List<File> children = new ArrayList<File>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!(rel.isEmpty() && file.getName().equals(META_DIR))) {
                    children.add(file);
                }
            }
        }
        return children;
    }

    private long sizeOf(File file) {
        if (file.equals(metaDir)) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static boolean deleteTree(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteTree(child);
            }
        }
        return file.delete();
    }

    private File fileOf(String rel) {
        return rel.isEmpty() ? root : new File(root, rel);
    }

    private static String child(String parentRel, String name) {
        return parentRel.isEmpty() ? name : parentRel + "/" + name;
    }

    private static String parentOf(String rel) {
        int slash = rel.lastIndexOf('/');
        return slash < 0 ? "" : rel.substring(0, slash);
    }

    private static String nameOf(String rel) {
        return rel.isEmpty() ? ROOT_NAME : rel.substring(rel.lastIndexOf('/') + 1);
    }

    private static Map<String, Object> idContext(String id) {
        return Collections.<String, Object>singletonMap("id", id);
    }

    private static BoxException error(int status, String code, String message, Map<String, Object> contextInfo) {
        return new BoxException(status, new BoxError(code, message,
                contextInfo != null ? contextInfo : Collections.<String, Object>emptyMap()));
    }

    private static BoxException serverError(String message) {
        return error(500, "internal_server_error", message, null);
    }

    private static BoxException rootUnchangeable() {
        return error(403, "access_denied_insufficient_permissions", "The root folder cannot be changed", null);
    }

    private static final class Found {
        final String rel;
        final File file;
        final boolean trashed;

        Found(String rel, File file, boolean trashed) {
            this.rel = rel;
            this.file = file;
            this.trashed = trashed;
        }
    }

    /**
     * The ids file: "p.ID" holds the path (below the root, with "/") of an item in the drive,
     * "t.ID" the former path of an item in the trash, "v.ID" its version and "s.ID" the size and
     * date of a file when that version was given.
     */
    private final class Index {

        private final File file = new File(metaDir, "ids.properties");
        private final Properties props = new Properties();
        private final Map<String, String> idByPath = new HashMap<String, String>();
        private boolean changed;

        Index() throws BoxException {
            if (file.isFile()) {
                try {
                    Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
                    try {
                        props.load(reader);
                    } finally {
                        reader.close();
                    }
                } catch (IOException e) {
                    throw serverError(e.getMessage());
                }
            }
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith("p.")) {
                    idByPath.put(props.getProperty(key), key.substring(2));
                }
            }
        }

        void saveIfChanged() throws BoxException {
            if (!changed) {
                return;
            }
            metaDir.mkdirs();
            try {
                Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                try {
                    props.store(writer, null);
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                throw serverError(e.getMessage());
            }
            changed = false;
        }

        String path(String id) {
            return ROOT_ID.equals(id) ? "" : props.getProperty("p." + id);
        }

        String trashedPath(String id) {
            return props.getProperty("t." + id);
        }

        /**
         * The id of the item at this path, given now if it has none.
         */
        String id(String rel) {
            if (rel.isEmpty()) {
                return ROOT_ID;
            }
            String id = idByPath.get(rel);
            if (id == null) {
                long number = derivedId(rel);
                while (number == 0 || props.containsKey("p." + number) || props.containsKey("t." + number)) {
                    number = (number + 1) % ID_RANGE;
                }
                id = Long.toString(number);
                putPath(id, rel);
            }
            return id;
        }

        /**
         * The item at oldRel, and all a folder holds, now is at newRel and keeps its ids.
         */
        void move(String oldRel, String newRel) {
            for (Map.Entry<String, String> entry : new HashMap<String, String>(idByPath).entrySet()) {
                String rel = entry.getKey();
                if (rel.equals(oldRel) || rel.startsWith(oldRel + "/")) {
                    idByPath.remove(rel);
                    putPath(entry.getValue(), newRel + rel.substring(oldRel.length()));
                }
            }
        }

        /**
         * The item goes to the trash; what a folder held is forgotten.
         */
        void trash(String id, String rel) {
            for (Map.Entry<String, String> entry : new HashMap<String, String>(idByPath).entrySet()) {
                String path = entry.getKey();
                if (path.equals(rel) || path.startsWith(rel + "/")) {
                    idByPath.remove(path);
                    props.remove("p." + entry.getValue());
                    if (!entry.getValue().equals(id)) {
                        props.remove("v." + entry.getValue());
                        props.remove("s." + entry.getValue());
                    }
                }
            }
            props.setProperty("t." + id, rel);
            changed = true;
        }

        void forget(String id) {
            props.remove("t." + id);
            props.remove("v." + id);
            props.remove("s." + id);
            changed = true;
        }

        /**
         * Starts at "1". A file whose size or date changed since its version was given (written
         * to outside the app) gets the next one.
         */
        String version(String id, File item) {
            String version = props.getProperty("v." + id);
            if (version == null) {
                setVersion(id, item, 1);
                return "1";
            }
            if (!stampOf(item).equals(props.getProperty("s." + id, ""))) {
                return bumpVersion(id, item);
            }
            return version;
        }

        String bumpVersion(String id, File item) {
            int next = Integer.parseInt(props.getProperty("v." + id, "0")) + 1;
            setVersion(id, item, next);
            return Integer.toString(next);
        }

        private void setVersion(String id, File item, int version) {
            props.setProperty("v." + id, Integer.toString(version));
            props.setProperty("s." + id, stampOf(item));
            changed = true;
        }

        private String stampOf(File item) {
            return item.isDirectory() ? "" : item.length() + ":" + item.lastModified();
        }

        private void putPath(String id, String rel) {
            props.setProperty("p." + id, rel);
            idByPath.put(rel, id);
            changed = true;
        }

        private long derivedId(String rel) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(rel.getBytes("UTF-8"));
                return (ByteBuffer.wrap(digest).getLong() & Long.MAX_VALUE) % ID_RANGE;
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
