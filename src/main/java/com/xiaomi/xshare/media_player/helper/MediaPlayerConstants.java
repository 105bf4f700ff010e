/*
 * Constants shared by the media player code: intent action names, an extra key, a media button
 * receiver priority, and SQL LIKE fragments that match xshare download paths.
 */
package com.xiaomi.xshare.media_player.helper;

public interface MediaPlayerConstants {
    public static final String ACTION_MEDIA_PLAYER = "com.xiaomi.xshare.MEDIA_PLAYER";

    public static final String ACTION_MUSIC_PICK = "com.xiaomi.music.PICK";
    public static final String ACTION_MUSIC_EDIT = "com.xiaomi.music.EDIT";

    public static final String KEY_START_FROM_XSHARE = "com.xiaomi.xshare.start";

    /**
     * Priority of media button receiver.
     */
    static final int MEDIA_BUTTON_RECEIVER_PRIORITY = Integer.MAX_VALUE - 1;

    /**
     * The caller fills "%s" with a column name through String.format, and each "%%" becomes a
     * literal "%" wildcard, so any path containing xshare_downloads/music/ matches.
     */
    public static final String XSHARE_MUSIC_PATTERN = "%s LIKE '%%xshare_downloads/music/%%'";

    public static final String[] BLACKLIST_PATH = {"%/xshare_downloads/ringtone/%"};

}
