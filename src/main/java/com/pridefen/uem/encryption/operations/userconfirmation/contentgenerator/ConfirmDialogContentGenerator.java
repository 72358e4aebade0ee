/*
 * Contract for one operation's confirmation dialog content: a title, a message built from the
 * items, and a label plus a PendingIntent for each of the confirm and cancel buttons.
 */
package com.pridefen.uem.encryption.operations.userconfirmation.contentgenerator;

import android.app.PendingIntent;

import com.pridefen.uem.encryption.item.ItemHeader;

import java.util.List;

public interface ConfirmDialogContentGenerator {

    public String getTitle();
    public String getSpannableMessage(List<? extends ItemHeader> items);
    public String getConfirmActionName();

    public PendingIntent getConfirmAction();

    public String getCancelActionName();

    public PendingIntent getCancelAction();
}
