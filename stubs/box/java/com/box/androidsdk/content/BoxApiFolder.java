/*
 * Stand-in for the Box Android SDK, written for this project: it has only the members the app calls.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestUpdate;
import com.box.androidsdk.content.requests.LocalFolderDrive;

/**
 * Folder requests of a session; see LocalFolderDrive for what they do.
 */
public class BoxApiFolder {

    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(final String id) {
        // As with the file requests, this stub answers each request through LocalFolderDrive in
        // onSend, not over HTTP to the Box API as the Box SDK does.
        return new BoxRequest<BoxIteratorItems>(session, "folder items " + id) {
            @Override
            protected BoxIteratorItems onSend(LocalFolderDrive drive) throws BoxException {
                return drive.folderItems(id, fields);
            }
        };
    }

    public BoxRequest<BoxFolder> getInfoRequest(final String id) {
        return new BoxRequest<BoxFolder>(session, "folder info " + id) {
            @Override
            protected BoxFolder onSend(LocalFolderDrive drive) throws BoxException {
                return (BoxFolder) drive.info(id, true, fields);
            }
        };
    }

    public BoxRequest<BoxFolder> getCreateRequest(final String parentId, final String name) {
        return new BoxRequest<BoxFolder>(session, "create folder " + name + " in " + parentId) {
            @Override
            protected BoxFolder onSend(LocalFolderDrive drive) throws BoxException {
                return drive.createFolder(parentId, name);
            }
        };
    }

    public BoxRequestUpdate<BoxFolder> getUpdateRequest(final String id) {
        return new BoxRequestUpdate<BoxFolder>(session, "update folder " + id) {
            @Override
            protected BoxFolder onSend(LocalFolderDrive drive) throws BoxException {
                return (BoxFolder) drive.rename(id, true, name, fields);
            }
        };
    }

    /**
     * Moves the folder and its contents to the trash.
     */
    public BoxRequest<Void> getDeleteRequest(final String id) {
        return new BoxRequest<Void>(session, "delete folder " + id) {
            @Override
            protected Void onSend(LocalFolderDrive drive) throws BoxException {
                drive.delete(id, true);
                return null;
            }
        };
    }

    public BoxRequest<Void> getDeleteTrashedFolderRequest(final String id) {
        return new BoxRequest<Void>(session, "delete trashed folder " + id) {
            @Override
            protected Void onSend(LocalFolderDrive drive) throws BoxException {
                drive.deleteTrashed(id, true);
                return null;
            }
        };
    }
}
