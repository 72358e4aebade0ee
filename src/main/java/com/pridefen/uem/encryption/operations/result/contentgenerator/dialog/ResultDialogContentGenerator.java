/*
 * Content a result dialog shows: title, message, finish time, close label with its pending intent,
 * and the result entries as parcelables.
 */
package com.pridefen.uem.encryption.operations.result.contentgenerator.dialog;

import android.app.PendingIntent;
import android.os.Parcelable;

import java.util.ArrayList;

public interface ResultDialogContentGenerator {

    String getTitle();

    String getMessage();

    String getFinishTime();

    String getCloseActionName();

    PendingIntent getCloseAction();

    ArrayList<Parcelable> getResultEntries();
}
