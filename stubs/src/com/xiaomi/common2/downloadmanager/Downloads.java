// Stand-in for the maker's download manager library (com.xiaomi.common2.downloadmanager), written from the app's callers: status values.
package com.xiaomi.common2.downloadmanager;

/**
 * Values of the downloads table's status column. -100 and 100..199 are unfinished, 200..299
 * success, 400 and above failure (an HTTP error answers with its own code).
 */
public final class Downloads {
    /** Waiting for a free slot under the concurrency limits. */
    public static final int STATUS_QUEUED = -100;
    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    /** Stopped by control = 1 with its partial file kept; resumes from there. */
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    /** The file could not be written (storage missing or full). */
    public static final int STATUS_FILE_ERROR = 492;
    /** The server answered with a code that is neither success nor an HTTP error. */
    public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
    /** The connection failed or ended before the whole body came. */
    public static final int STATUS_HTTP_DATA_ERROR = 495;

    /** The selection of the unfinished rows, with its arguments. */
    public static final String UNFINISHED = "status = ? OR (status >= ? AND status <= ?)";
    public static final String[] UNFINISHED_ARGS = {String.valueOf(STATUS_QUEUED), "100", "199"};

    private Downloads() {
    }

    public static boolean isStatusSuspended(int status) {
        return status == STATUS_PAUSED;
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }
}
