/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestStream;
import com.box.androidsdk.content.requests.BoxRequestUpdate;
import com.box.androidsdk.content.requests.LocalFolderDrive;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * File requests of a session; see LocalFolderDrive for what they do.
 */
public class BoxApiFile {

    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    public BoxRequest<BoxFile> getInfoRequest(final String id) {
        // In this stub each request is answered in onSend by LocalFolderDrive, unlike the Box SDK,
        // which sends it over HTTP to the Box API; these file requests pass false where the folder
        // requests pass true.
        return new BoxRequest<BoxFile>(session, "file info " + id) {
            @Override
            protected BoxFile onSend(LocalFolderDrive drive) throws BoxException {
                return (BoxFile) drive.info(id, false, fields);
            }
        };
    }

    public BoxRequestUpdate<BoxFile> getUpdateRequest(final String id) {
        return new BoxRequestUpdate<BoxFile>(session, "update file " + id) {
            @Override
            protected BoxFile onSend(LocalFolderDrive drive) throws BoxException {
                return (BoxFile) drive.rename(id, false, name, fields);
            }
        };
    }

    /**
     * Reads the stream to its end as the content of a new file in the folder parentId.
     */
    public BoxRequestStream<BoxFile> getUploadRequest(final InputStream in, final String name, final String parentId) {
        return new BoxRequestStream<BoxFile>(session, "upload " + name + " to " + parentId) {
            @Override
            protected BoxFile onSend(LocalFolderDrive drive) throws BoxException {
                return drive.upload(in, name, parentId, progressListener);
            }
        };
    }

    public BoxRequestStream<BoxFile> getUploadNewVersionRequest(final InputStream in, final String id) {
        return new BoxRequestStream<BoxFile>(session, "upload new version of " + id) {
            @Override
            protected BoxFile onSend(LocalFolderDrive drive) throws BoxException {
                return drive.uploadNewVersion(in, id, progressListener, fields);
            }
        };
    }

    public BoxRequestStream<BoxDownload> getDownloadRequest(final OutputStream out, final String id) {
        return new BoxRequestStream<BoxDownload>(session, "download " + id) {
            @Override
            protected BoxDownload onSend(LocalFolderDrive drive) throws BoxException {
                return drive.download(out, id, progressListener);
            }
        };
    }

    /**
     * Moves the file to the trash.
     */
    public BoxRequest<Void> getDeleteRequest(final String id) {
        return new BoxRequest<Void>(session, "delete file " + id) {
            @Override
            protected Void onSend(LocalFolderDrive drive) throws BoxException {
                drive.delete(id, false);
                return null;
            }
        };
    }

    public BoxRequest<Void> getDeleteTrashedFileRequest(final String id) {
        return new BoxRequest<Void>(session, "delete trashed file " + id) {
            @Override
            protected Void onSend(LocalFolderDrive drive) throws BoxException {
                drive.deleteTrashed(id, false);
                return null;
            }
        };
    }
}
