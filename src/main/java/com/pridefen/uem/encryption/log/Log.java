/*
 * Wraps android.util.Log so that messages go out only while DEBUG is true. Otherwise each method
 * logs nothing and returns NO_LOGS. When logging is on, the return value is whatever the platform
 * call returns. ESLogger still writes its own file whatever DEBUG is; only its forwarded lines
 * depend on this switch.
 */
package com.pridefen.uem.encryption.log;

public class Log {
    /**
     * A single static switch, read again on every call, so changing it at runtime affects all
     * callers at once.
     */
    public static Boolean DEBUG = false;
    /**
     * Returned instead of a platform result, to show that nothing was written.
     */
    private static final int NO_LOGS = -1;

    public static int v(String tag, String msg) {
        if (DEBUG) {
            return android.util.Log.v(tag, msg);
        } else {
            return NO_LOGS;
        }
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            return android.util.Log.v(tag, msg, tr);
        } else {
            return NO_LOGS;
        }
    }

    public static int d(String tag, String msg) {
        if (DEBUG) {
            return android.util.Log.d(tag, msg);
        } else {
            return NO_LOGS;
        }
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            return android.util.Log.d(tag, msg, tr);
        } else {
            return NO_LOGS;
        }
    }

    public static int i(String tag, String msg) {
        if (DEBUG) {
            return android.util.Log.i(tag, msg);
        } else {
            return NO_LOGS;
        }
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            return android.util.Log.i(tag, msg, tr);
        } else {
            return NO_LOGS;
        }
    }

    public static int w(String tag, String msg) {
        if (DEBUG) {
            return android.util.Log.w(tag, msg);
        } else {
            return NO_LOGS;
        }
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            return android.util.Log.w(tag, msg, tr);
        } else {
            return NO_LOGS;
        }
    }

    /**
     * Logs only the throwable, without a message, and is still gated by DEBUG.
     */
    public static int w(String tag, Throwable tr) {
        if (DEBUG) {
            return android.util.Log.w(tag, tr);
        } else {
            return NO_LOGS;
        }
    }

    public static int e(String tag, String msg) {
        if (DEBUG) {
            return android.util.Log.e(tag, msg);
        } else {
            return NO_LOGS;
        }
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (DEBUG) {
            return android.util.Log.e(tag, msg, tr);
        } else {
            return NO_LOGS;
        }
    }
}
