/*
 * Collects shared constants as static members read through the class name. Two nested holder
 * classes hold intent actions and extra keys. The outer class holds app folders, screen pixel
 * counts, URL format patterns, HTML upload replies, download item names, notification ids, status
 * codes and widget keys. All members are final except HOT_THRESHOLD.
 */
package com.xiaomi.xshare;

import java.io.File;

public class Constants {

    /**
     * Intent action names and extra keys for the content screens.
     */
    public static class XShare_Actions {
        public static final String ACTION_XSHARE_RINGTONE_ONLINE = "com.xiaomi.xshare.ringtone.online";
        public static final String ACTION_XSHARE_SMS_ONLINE = "com.xiaomi.xshare.sms.online";
        public static final String ACTION_XSHARE_MUSIC_ONLINE = "com.xiaomi.xshare.music.online";
        public static final String ACTION_XSHARE_MUSIC_FAVORITE = "com.xiaomi.xshare.music.favourite";
        public static final String ACTION_XSHARE_SMS_LOCAL = "com.xiaomi.xshare.sms.local";
        public static final String ACTION_XSHARE_RINGTONE_LOCAL = "com.xiaomi.xshare.ringtone.local";
        public static final String ACTION_XSHARE_WALLPAPER_ONLINE = "com.xiaomi.xshare.wallpaper.online";
        public static final String ACTION_XSHARE_WALLPAPER_LOCAL = "com.xiaomi.xshare.wallpaper.local";


        public static final String ACTION_XSHARE_RESOURCE_REPORT = "com.xiaomi.xshare.RESOURCE_REPORT";

        public static final String ACTION_XSHARE_LOADING = "com.xiaomi.xshare.LOADING";

        /**
         * Unlike the other actions, this one uses the com.xiaomi.channel prefix rather than
         * com.xiaomi.xshare.
         */
        public static final String ACTION_XSHARE_MILIAO_ACTIVATE = "com.xiaomi.channel.SEND";

        // common
        public static final String DATA_INDEX = "index";
        public static final String DATA_TITLE = "title";
        public static final String DATA_SOURCE = "source";

        // ringtone detail
        public static final String DATA_URL = "url";

        // music, sms, ringtone's frame id
        public static final String DATA_FRAME_ID = "frame_id";

        // for resource report
        public static final String VALUE_RESOURCE_CATEGORY_BOOK = "book";

        // for share with miliao
        public static final String DATA_MILIAO_BODY = "android.intent.extra.TEXT";

        // for startActivityXXXForResult
        public static final int REQUEST_OPERATION_CODE = 1;
    }

    /**
     * Select and apply actions for wallpaper, ringtone and fiction. Detail actions for ringtone
     * and wallpaper. Update and restore-control actions.
     */
    public static class XShare_Widget_Actions {
        public static final String ACTION_SELECT_WALLPAPER = "com.xiaomi.xshare.widget.wallpaper_select";
        public static final String ACTION_SELECT_RINGTONE = "com.xiaomi.xshare.widget.ringtone_select";
        public static final String ACTION_SELECT_FICTION = "com.xiaomi.xshare.widget.fiction_select";

        public static final String ACTION_APPLY_RINGTONE = "com.xiaomi.xshare.widget.ringtone_apply";
        public static final String ACTION_APPLY_FICTION = "com.xiaomi.xshare.widget.fiction_apply";
        public static final String ACTION_APPLY_WALLPAPER = "com.xiaomi.xshare.widget.wallpaper_apply";

        // detail
        public static final String ACTION_RINGTONE_DETAIL = "com.xiaomi.xshare.widget.ringtone_detail";
        public static final String ACTION_WALLPAPER_DETAIL = "com.xiaomi.xshare.widget.wallpaper_detail";

        public static final String ACTION_RESOURCE_UPDATE = "com.xiaomi.xshare.widget.resource_update";
        public static final String ACTION_DISABLE_RESTORE_WALLPAPER = "com.xiaomi.xshare.widget.wallpaper_disable_restore";
    }

    /**
     * Absolute folders for app packages on internal storage and on the sd-ext partition.
     */
    public static final String DATA_APP_DIR = "/data/app";
    public static final String SD_APP_DIR = "/sd-ext/app";


    /**
     * Screen sizes are stored as total pixel counts: 320*480 = 153,600 and 480*800 = 384,000. A
     * width times height product can be compared against them directly.
     */
    public static final int RESOLUTION_G_ONE = 320*480;
    public static final int RESOLUTION_NEXUS_ONE = 480*800;
    
    public static final int BYTES_PER_K = 1024;
    /**
     * Not final, so any code may reassign this shared threshold at run time, and every later
     * reader sees the new value.
     */
    public static long HOT_THRESHOLD = 400;
    
    /**
     * SimpleDateFormat pattern giving an abbreviated weekday, two-digit day, abbreviated month,
     * four-digit year, 24-hour time and time zone. The day and month names follow the formatter's
     * locale.
     */
    public static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    // pattern: %s : url
    // %c : operation symbol
    // %d : begin offset and length
    public static final String URL_WRAP_SIGNTURE = "%s&sig=%s";
    /**
     * String.format(URL_WRAP_POSITION, "u?a=1", '&', 0, 1024) gives "u?a=1&begin=0&length=1024".
     * Pass '?' as the symbol when the URL has no query yet.
     */
    public static final String URL_WRAP_POSITION = "%s%cbegin=%d&length=%d";
    

    /**
     * HTML headings for three upload outcomes: bad file format, an existing copy whose version is
     * not lower than the upload, and a successful upload.
     */
    public static final String FAIL_BAD_PACKAGE = "<h1>无效的文件格式</h1>";
    public static final String FAIL_ALREADY_EXISTS = "<h1>已经存在，且版本不比上传的低</h1>";
    public static final String UPLOAD_SUCCESS = "<h1>已经成功上载</h1>";
    
    
    
    // accept download item string
    public static final String DOWNLOAD_RINGTONE = "ringtone";
    public static final String DOWNLOAD_WALLPAPER = "wallpaper";
    public static final String DOWNLOAD_MUSIC = "music";
    /**
     * Built with File.separator, so on Android this reads music/lyric.
     */
    public static final String DOWNLOAD_LYRIC =  DOWNLOAD_MUSIC+File.separator+"lyric";

    // notification id
    public static final int NOTIFICATION_DOWNLOAD_STATUS = 100;
    /**
     * Kept distinct from the status id, because the notification manager replaces any notification
     * that shares an id with a new one.
     */
    public static final int NOTIFICATION_DOWNLOAD_FINISHED = 200;
    
    // resource status enum
    public static final int RESOURCE_STATUS_DEFAULT = 0;
    public static final int RESOURCE_STATUS_REMOTE = 1;
    public static final int RESOURCE_STATUS_LOCAL = 2;
    
    
    public static final String MD5_SIGNATURE = "ac8b29";
    public static final String DEBUG_BUILD = "DEBUG";
    /**
     * True only when DEBUG_BUILD contains the substring BG. Both are constants, so the flag is
     * fixed at compile time.
     */
    public static final boolean SHOW_DEBUG_INFO = DEBUG_BUILD.contains("BG");
    
    // MiliaoIntent
    public static final int MILIAO_SUPPORT = 7;
    
    
    //cooperate debug

    public static final String COOPERATE_VERSON = "version";
    public static final String COOPERATE_OP= "co_op";
    public static final String COOPERATE_ID= "co_id";
    public static final String COOPERATE_DEBUG= "debug";  

    // 我的收藏和我的下载
    public static final String MY_FAVORITE = "1";
    /**
     * These codes are strings, not ints, so compare them with equals rather than ==.
     */
    public static final String MY_DOWNLOAD = "2";
    
    public static final String SHOW_MORE_RECOMMEND = "1";
    
    //widget
    public static final String WIDGET = "widget";
    public static final String WIDGET_AUTHER = "wgt_author" ;
    public static final String WIDGET_TITLE = "wgt_title";
    public static final String WIDGET_CONTENT_STRUCT = "list_struct";
    public static final String WIDGET_THUMB = "wgt_thumb";
    
}
