package com.pridefen.uem.encryption.log;

import android.content.Context;
import android.content.ContextWrapper;

import com.pridefen.uem.encryption.application.EncryptionApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes warnings and errors, one line each (plus the stack trace when given), to the current log
 * file files/LOG/&lt;package&gt;.log. ArchiveLogsCommand zips the .log files of that folder for
 * export. Lines are also passed on to {@link Log}.
 */
public class ESLogger {

    private static final String LOG_DIR = "LOG";
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private final String tag;

    private ESLogger(String tag) {
        this.tag = tag;
    }

    public static ESLogger getLogger(String tag) {
        return new ESLogger(tag);
    }

    /**
     * Name of the log file currently written to, inside files/LOG.
     */
    public static String getLogFileName(ContextWrapper contextWrapper) {
        return logFileName(contextWrapper);
    }

    private static String logFileName(Context context) {
        return context.getPackageName() + ".log";
    }

    public void warn(String message) {
        Log.w(tag, message);
        write("W", message, null);
    }

    public void warn(String message, Throwable throwable) {
        Log.w(tag, message, throwable);
        write("W", message, throwable);
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        write("E", message, throwable);
    }

    /**
     * Appends to the log file. Nothing is written before the application has its context, and a
     * failing write is dropped: logging must not break the caller.
     */
    private void write(String level, String message, Throwable throwable) {
        Context context = EncryptionApplication.getAppContext();
        if (context == null) {
            return;
        }
        String time = new SimpleDateFormat(DATE_PATTERN, Locale.US).format(new Date());
        synchronized (ESLogger.class) {
            File logDir = new File(context.getFilesDir(), LOG_DIR);
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            PrintWriter out = null;
            try {
                out = new PrintWriter(new FileWriter(new File(logDir, logFileName(context)), true));
                out.println(time + " " + level + "/" + tag + ": " + message);
                if (throwable != null) {
                    throwable.printStackTrace(out);
                }
            } catch (IOException e) {
                Log.w(tag, "Can't write to the log file", e);
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }
}
