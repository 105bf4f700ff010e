package com.xiaomi.xshare.contentprovider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for XShareProvider
 */
public final class XShareColumns implements BaseColumns {

  public static final String AUTHORITY_READER = "com.xiaomi.xshare.reader";

  public static final String AUTHORITY = "com.xiaomi.xshare";

  /**
   * SQLite matches column names without regard to case, so this sorts by the _id column from
   * BaseColumns, newest id first.
   */
  public static final String DEFAULT_SORT_ORDER = "_ID DESC";

  /**
   * Private, so this holder of constants cannot be instantiated.
   */
  private XShareColumns() {
  }

  // table name /////////////////////////
  public static final String SMS_DOWNLOAD_TABLE_NAME = "smsdownload";

  public static final String STORE_TABLE_NAME = "store";

  public static final String FICTION_TABLE_NAME = "fiction";

  public static final String MUSIC_TABLE_NAME = "music";

  // uri /////////////////////////

  public static final Uri CONTENT_SMS_URI = Uri.parse("content://"
      + AUTHORITY + "/" + SMS_DOWNLOAD_TABLE_NAME);

  public static final Uri CONTENT_STORE_URI = Uri.parse("content://"
      + AUTHORITY + "/" + STORE_TABLE_NAME);

  public static final Uri CONTENT_FICTION_URI = Uri.parse("content://"
      + AUTHORITY + "/" + FICTION_TABLE_NAME);

  public static final Uri CONTENT_MUSIC_URI = Uri.parse("content://"
      + AUTHORITY + "/" + MUSIC_TABLE_NAME);

  /**
   * Uses the reader authority rather than AUTHORITY, so chapter URIs resolve under a different
   * authority from the four tables.
   */
  public static final Uri CONTENT_CHAPTER = Uri
      .parse("content://" 
          + AUTHORITY_READER + "/chapters");

  /**
   * Follows the Android cursor MIME convention: item for a single row, dir for a set of rows.
   */
  public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.xshare";

  public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.xshare";

  /**
   * Same text as KEY_CONTENT, so both name the same column.
   */
  public static final String CONTENT = "content";

  /*
   * used by sms_download, fiction
   */
  public static final String KEY_CONTENT = "content";

  public static final String TITLE = "title";

  /**
   * Shared by smsdownload and store, and later by fiction through its own columns; stored as
   * INTEGER.
   */
  public static final String ISDOWNLoad = "isdownload";

  public static final String DOWNLOAD = "download";

  public static final String FAVORITE = "favorite";

  // used by store and sms_download and fiction
  public static final String DING = "ding";

  public static final String CAI = "cai";

  /*
   * used by sms_download fiction
   */
  // TODO add a default value here. Don't add not null here, since the lower
  // version don't have this property.
  public static final String UID = "uid";

  public static final String NICKNAME = "nickname";

  public static final String AVATAR = "avatar";

  /*
   * used by sms_download
   */
  public static final String ADDTIME = "addtime";

  /**
   * Used as a column in both smsdownload and fiction.
   */
  public static final String CATEGORY = "category";

  /*
   * used by sms_download
   */
  public static final String ORDER = "smsorder";

  // used by store and fiction
  public static final String NAME = "name";

  public static final String PATH = "path";

  public static final String USENUM = "usenum";

  /*
   * used by store
   */
  public static final String CONTENT_URL = "content_url";

  public static final String STORE_TYPE = "type";

  /**
   * Gives the author column in smsdownload, store and fiction; fiction adds ORIGINAL_AUTHOR
   * separately.
   */
  public static final String STORE_AUTHOR = "author";

  public static final String PREVIEW_URL = "preview_url";

  public static final String URL = "url";

  public static final String SIZE = "size";

  /*
   * used by music
   */
  public static final String MUSIC_ARTIST = "artist";

  public static final String MUSIC_ALBUM = "album";


  public static final String MUSIC_PATH = "path";

  public static final String MUSIC_NAME = "name";

  public static final String MUSIC_MD5 = "md5";

  /*
   * used by music
   */
  public static final String MUSIC_ID = "music_id";

  public static final String MUSIC_URL = "url";

  /**
   * Formatting with an index from 0 to MUSIC_URl_AMOUNT - 1 yields url0 to url4 (index 3 gives
   * "url3"), matching MUSIC_URL0 to MUSIC_URL4 and the music table's columns.
   */
  public static final String MUSIC_URL_PATTERN = "url%d";

  public static final int MUSIC_URl_AMOUNT = 5;

  public static final String MUSIC_URL0 = "url0";

  public static final String MUSIC_URL1 = "url1";

  public static final String MUSIC_URL2 = "url2";

  public static final String MUSIC_URL3 = "url3";

  public static final String MUSIC_URL4 = "url4";

  public static final String MUSIC_PROVIDER = "provider";

  public static final String MUSIC_ALBUMTHUMBNAILURL = "AlbumThumbnailUrl";


  public static final String MUSIC_TYPE = "type";

  /*
   * used by fiction
   */
  public static final String TYPE = "type";

  /**
   * Declared as DATETIME in the fiction table; SQLite stores such values with numeric affinity.
   */
  public static final String ACTIVETIME = "activetime";

  /*
   * used by fiction
   */
  public static final String ORIGINAL_AUTHOR = "original_author";

  public static final String OLDID = "old_id";

  /**
   * Holds a FictionInfo resource type value; upgraded databases default it to 0.
   */
  public static final String RESOURCE_TYPE = "resource_type";

  /**
   * The stored column text differs from the constant name: encoding is kept as book_encoding and
   * cover as book_cover.
   */
  public static final String ENCODING = "book_encoding";

  public static final String COVER = "book_cover";
}
