/*
 * Holds JSON key strings, a few URL query fragments, category codes and one count as compile-time
 * constants. Several names share one value. "number" backs JSON_AMOUNT, JSON_NEW_SUBJECT_AMOUNT,
 * JSON_TOTAL_NUM and JSON_SMS_CATEGORY_NUMBER, and "data", "commend", "content", "category",
 * "m_category" and "mp3" are each shared as well. Changing one of those constants leaves its twins
 * on the old key. Static final String constants are inlined into the classes that use them, so
 * every user must be recompiled after a change.
 */
package com.xiaomi.xshare.common;

public class JSONConstants {
    /**
     * Only static constants live here; the private constructor blocks instances.
     */
    private JSONConstants() {}

    /** category */
    public final static String JSON_CATEGORY = "category";

    /** category_num */
    public final static String JSON_CATEGORY_NUM = "category_num";

    /** commend */
    public final static String JSON_COMMEND = "commend";

    /** content */
    public final static String JSON_CONTENT = "content";

    /** code */
    public final static String JSON_CODE = "code";

    /** data */
    public final static String JSON_DATA = "data";

    /** desc */
    public final static String JSON_DESC = "desc";

    /** description */
    public final static String JSON_DESCRIPTION = "description";

    /** m_download */
    public final static String JSON_DOWNLOAD = "m_download";

    /** extra */
    public final static String JSON_EXTRA = "extra";

    /** filesize */
    public final static String JSON_FILE_SIZE = "filesize";

    /** fileHost */
    public final static String JSON_FILE_HOST = "fileHost";

    /** icon */
    public final static String JSON_ICON = "icon";

    /** filename */
    public final static String JSON_FILENAME = "filename";

    /** maininfo */
    public final static String JSON_MAIN_INFO = "maininfo";

    /** MirrorList */
    public final static String JSON_MIRROR_LIST = "MirrorList";

    /** number */
    public final static String JSON_AMOUNT = "number";

    /** subscription pop up number */
    public final static String JSON_NEW_SUBJECT_AMOUNT = "number";

    /** name */
    public final static String JSON_NAME = "name";

    /** package */
    public final static String JSON_PACKAGE = "package";

    /** mod */
    public final static String JSON_MOD = "mod";

    /** rankList */
    public final static String JSON_RANK_LIST = "rankList";

    /** m_title */
    public final static String JSON_TITLE = "m_title";

    /** type */
    public final static String JSON_TYPE = "type";

    // for setting
    /** number */
    public final static String JSON_TOTAL_NUM = "number";

    /** UpdateList*/
    public final static String JSON_UPDATE_LIST = "UpdateList";

    /** url */
    public final static String JSON_URL = "url";

    /** version */
    public final static String JSON_VERSION = "version";

    // for search
    /** JSON_HOT */
    public final static String JSON_HOT = "hot";

    // for JSON of sms category list
    public final static String JSON_SMS_CATEGORY_LIST = "data";
    /** category */
    public final static String JSON_SMS_CATEGORY = "category";
    /** number */
    public final static String JSON_SMS_CATEGORY_NUMBER = "number";

    // for JSON of sms
    public final static String JSON_SMS_URL_BEGIN = "&begin=";
    /**
     * Both SMS fragments carry their leading '&', so they go after a URL that already has a query:
     * url + JSON_SMS_URL_BEGIN + 20 + JSON_SMS_URL_LENGTH + 10 gives url&begin=20&length=10.
     */
    public final static String JSON_SMS_URL_LENGTH = "&length=";
    public final static String JSON_SMS_ORDER = "m_order";
    /** m_category */
    public final static String JSON_SMS_M_CATEGORY = "m_category";
    /** m_type */
    public final static String JSON_SMS_TYEP = "m_type";
    /** m_favorite */
    public final static String JSON_SMS_FAVORITE = "m_favorite";

    // for more category
    public final static String JSON_MORE_RECOMMEND = "commend";

    /*
     * for account
     */
    public final static String JSON_UID = "uid";
    /** nickname */
    public final static String JSON_NICKNAME = "nickname";
    /** signature */
    public final static String JSON_SIGNATURE = "signature";
    /** avatar */
    public final static String JSON_AVATAR = "avatar";

    // for my download
    public final static String JSON_ADDTIME = "m_addtime";

    // for orderby
    public static final String STR_ORDER_BY = "orderby";
    /**
     * The STR_ prefix differs, but these are plain key strings like the JSON_ ones.
     */
    public static final String STR_CATEGORY_ARRAY = "category_arr";

    // for book
    public final static String JSON_AUTHOR = "author";
    /**
     * Lookups through JSON_ID read the "m_id" field; a field named plainly "id" would need its own
     * constant.
     */
    public final static String JSON_ID = "m_id";
    public final static String JSON_BOOK_LATEST_CHAPTER = "last_chapter_title";
    public final static String JSON_BOOK_COVER = "cover";
    /**
     * Same value as JSON_SMS_M_CATEGORY, so both constants reach one field name.
     */
    public final static String JSON_BOOK_CATEGORY = "m_category";
    public final static String JSON_BOOK_FORMAT = "format";
    public final static String JSON_BOOK_CHAPTER_URL = "nov_chapter_menu";
    /**
     * JSON_BOOK_CHAPTER_URL and this one are separate keys, "nov_chapter_menu" and "chapter_file",
     * and cannot stand in for each other.
     */
    public final static String JSON_BOOK_CHAPTER_REMOTE_URL = "chapter_file";
    public final static String JSON_BOOK_CHAPTER_TITLE = "chapter_title";
    /**
     * The chapter index is read from the "chapter_order" field.
     */
    public final static String JSON_BOOK_CHAPTER_INDEX = "chapter_order";

    // for my sharing information
    public final static String JSON_MYSHARING_DOWNLOAD_NUM = "download_num";
    public final static String JSON_MYSHARING_SHARE_NUM = "share_num";
    public final static String JSON_MYSHARING_FAVOURITE_NUM = "favorite_num";
    public final static String JSON_MYSHARING_UPLOAD_TYPE = "up_type";
    public final static String JSON_MYSHARING_NUMBER = "num";

    // categories constants
    public static final String JSON_CATEGORY_MUSIC = "mp3";
    /**
     * These are short category codes used as values; JSON_CATEGORY_MUSIC shares "mp3" with
     * JSON_MUSIC_LIST.
     */
    public static final String JSON_CATEGORY_SMS = "sms";
    public static final String JSON_CATEGORY_RINGTONE = "ring";
    public static final String JSON_CATEGORY_FICTION= "nov";
    public static final String JSON_CATEGORY_WALLPAPER = "pic";

    /** url2 */
    public final static String JSON_URL_PREVIEW = "url2";
    /** url3 */
    public final static String JSON_URL_SETTING_3 = "url3";
    /** url4 */
    public final static String JSON_URL_SETTING_4 = "url4";
    /** content url */
    public final static String JSON_CONTENT_URL = "content";

    // for subject
    public static final String JSON_URL_SUBJECT = "subject";
    public static final String JSON_SUBJECT_TITLE = "s_title";
    /**
     * The subject icon key is "s_icon2", with the digit.
     */
    public static final String JSON_SUBJECT_ICON = "s_icon2";

    // for sub subject
    public static final String JSON_SUB_CATEGORY_NAME = "category";

    // for app
    public static final String JSON_APP_LIST = "AppList";
    /**
     * The only int constant in the class; 40 is a count, not a key.
     */
    public static final int APP_COUNT_PER_TIME = 40;

    // for music
    public static final String JSON_MUSIC_LIST = "mp3";
    public static final String JSON_MUSIC_MD5 = "m_hash";
    public static final String JSON_MUSIC_XML = "xml_str";
}
