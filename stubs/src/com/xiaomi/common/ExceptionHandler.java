// Stand-in for the maker's crash-report service (com.xiaomi.common), written from the app's callers: it logs and sends nothing.
package com.xiaomi.common;

import android.content.Context;
import android.util.Log;

public final class ExceptionHandler {
    private static final String TAG = "ExceptionHandler";

    private ExceptionHandler() {
    }

    /**
     * Logs every uncaught exception with the app's unid and channel, then hands it on to the
     * handler that was in place before.
     */
    public static void registerExceptionHandler(Context context, final String unid, final String channel) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "uncaught in " + thread.getName() + " (unid " + unid + ", channel " + channel + ")", ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static void sendMessageAsync(Thread thread, Throwable ex, int type, String message) {
        Log.e(TAG, "type " + type + " in " + thread.getName() + ": " + message, ex);
    }
}
