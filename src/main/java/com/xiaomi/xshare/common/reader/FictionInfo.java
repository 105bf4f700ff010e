/*
 * Describes one fiction entry and converts it between two forms. convertJSONToFiction fills a new
 * instance from a server JSON record and joins relative file and cover paths onto the file host.
 * The Parcelable methods write and read a subset of the fields as a stream of tagged blocks.
 * writeToParcel puts a one-byte tag before each value, and the private Parcel constructor
 * dispatches on those tags, so each tag must be followed by the same read and write call on both
 * sides. Fields outside the blocks, such as uid, avatar, size or strUrlSetting, keep their Java
 * defaults in an instance rebuilt from a Parcel.
 */
package com.xiaomi.xshare.common.reader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.xshare.common.Helper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FictionInfo implements Parcelable {
  private static final String TAG = FictionInfo.class.getName();
  /**
   * Values for resourceType; convertJSONToFiction only ever produces FICTION_XHSARE or
   * FICTION_LIANZAI.
   */
  public static final int FICTION_XHSARE = 0;
  public static final int FICTION_IMPORTED = 1;
  public static final int FICTION_LIANZAI = 3;

  public static final int FICTION_NUM_PER_REQUEST = 10;

  /**
   * Every key read with getString or getLong, except m_category and cover, must be present, or a
   * JSONException reaches the caller; only remoteFiction and baseUrl are null-checked.
   */
  public static FictionInfo convertJSONToFiction(
      final JSONObject remoteFiction, final String baseUrl,
      final String fileHostUrl) throws JSONException {
    Helper.checkNull(remoteFiction, "remoteFiction");
    Helper.checkNull(baseUrl, "baseUrl");

    FictionInfo info = new FictionInfo();
    info.name = remoteFiction.getString("m_title");
    info.size = remoteFiction.getString("filesize");
    // url is relative and is appended to the file host, so fileHostUrl "H" and url "/f/1.txt" give
    // "H/f/1.txt".
    info.strUrl = fileHostUrl + remoteFiction.getString("url");
    // A missing m_category becomes the empty string rather than null.
    if (remoteFiction.has("m_category")) {
      info.category = remoteFiction.getString("m_category");
    } else {
      info.category = "";
    }

    info.contentPreview = remoteFiction.getString("desc");

    info.id = remoteFiction.getLong("m_id");
    info.addtime = remoteFiction.getString("m_addtime");
    info.downloadTimes = remoteFiction.getLong("m_download");
    info.author = remoteFiction.getString("nickname");
    info.avatar = remoteFiction.getString("avatar");
    info.uid = remoteFiction.getString("uid");

    info.original_author = remoteFiction.getString("author");
    final String format = remoteFiction.getString("format");

    // TODO It's better to set the cover property to null or set a default value.
    if (remoteFiction.has("cover")) {
      // coverUrl stays null when the key is absent or its value is empty.
      final String coverUrl = remoteFiction.getString("cover");
      if (!TextUtils.isEmpty(coverUrl)) {
        info.coverUrl = fileHostUrl + coverUrl;
      }
    }

    // Normal fiction json don't have this property,
    // but lianzai does have this property.
    info.strUrlSetting = "";
    // Only format "chapter" marks a serialized book. It gets FICTION_LIANZAI, a chapter menu URL
    // built on baseUrl rather than the file host, and the latest chapter title. Any other format
    // gives FICTION_XHSARE and leaves strUrlSetting empty.
    if ("chapter".equals(format)) {
      info.resourceType = FictionInfo.FICTION_LIANZAI;
      info.strUrlSetting = baseUrl + remoteFiction.getString("nov_chapter_menu");
      final String lastChapterTitle = remoteFiction.getString("last_chapter_title");
      info.latestChapterTitle = lastChapterTitle;

    } else {
      info.resourceType = FictionInfo.FICTION_XHSARE;
    }
    return info;
  }

  public long id;
  public String uid;
  public String path;
  public String name;
  public String original_author;
  public String author;
  public String contentPreview;
  public long downloadTimes;
  public String addtime;
  public String activetime;
  public String size;
  public String strUrl;
  public String strUrlSetting;
  public String avatar;
  public int resourceType;

  public String category;

  // latest update
  public String latestChapterTitle;

  public String coverUrl;

  public String encoding;

  public String type;

  public ArrayList<Chapter> chapters;

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * One-byte tags written before each value. BLOCK_END closes the record, so the reader stops
   * there even if more data follows in the same Parcel.
   */
  private static final byte BLOCK_END = -1;
  private static final byte BLOCK_ID = 0;
  private static final byte BLOCK_AUTHOR = 1;
  private static final byte BLOCK_NAME = 2;
  private static final byte BLOCK_URL = 3;
  private static final byte BLOCK_PATH = 4;
  private static final byte BLOCK_ABSTRACT = 5;
  private static final byte BLOCK_RESOURCE_TYPE = 6;
  private static final byte BLOCK_COVER = 7;
  private static final byte BLOCK_ENCODING = 8;
  private static final byte BLOCK_CATEGORY = 9;
  private static final byte BLOCK_CHAPTERS = 10;

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeByte(BLOCK_ID);
    dest.writeLong(id);

    dest.writeByte(BLOCK_NAME);
    dest.writeString(name);

    dest.writeByte(BLOCK_AUTHOR);
    dest.writeString(original_author);

    dest.writeByte(BLOCK_CATEGORY);
    dest.writeString(category);

    dest.writeByte(BLOCK_COVER);
    dest.writeString(coverUrl);

    dest.writeByte(BLOCK_ENCODING);
    dest.writeString(encoding);

    dest.writeByte(BLOCK_RESOURCE_TYPE);
    dest.writeInt(resourceType);

    dest.writeByte(BLOCK_ABSTRACT);
    dest.writeString(contentPreview);

    dest.writeByte(BLOCK_URL);
    dest.writeString(strUrl);

    dest.writeByte(BLOCK_PATH);
    dest.writeString(path);

    // The chapter list is written only for FICTION_LIANZAI with a non-null list, as a count
    // followed by that many Chapter parcelables; for any other type, chapters reads back as null.
    if (resourceType == FictionInfo.FICTION_LIANZAI && chapters != null) {
      dest.writeByte(BLOCK_CHAPTERS);
      dest.writeInt(chapters.size());
      for (Chapter chapter : chapters) {
        dest.writeParcelable(chapter, flags);
      }
    }

    // Without this terminator, the reader would keep consuming whatever follows in the Parcel as
    // further blocks.
    dest.writeByte(BLOCK_END);
  }

  public static final Parcelable.Creator<FictionInfo> CREATOR
      = new Parcelable.Creator<FictionInfo>() {

    @Override
    public FictionInfo createFromParcel(Parcel in) {
      return new FictionInfo(in);
    }

    @Override
    public FictionInfo[] newArray(int size) {
      return new FictionInfo[size];
    }
  };

  /**
   * Reads tags until BLOCK_END or the end of the data, so blocks may come in any order and absent
   * blocks leave their fields at defaults. An unrecognised tag is only logged; no payload is read
   * for it.
   */
  private FictionInfo(Parcel in) {
    while (in.dataAvail() > 0) {
      byte block = in.readByte();
      if (block == BLOCK_END) {
        break;
      }
      switch (block) {
        case BLOCK_ID:
          this.id = in.readLong();
          break;

        case BLOCK_AUTHOR:
          this.original_author = in.readString();
          break;

        case BLOCK_NAME:
          this.name = in.readString();
          break;

        case BLOCK_URL:
          this.strUrl = in.readString();
          break;

        case BLOCK_PATH:
          this.path = in.readString();
          break;

        case BLOCK_ABSTRACT:
          this.contentPreview = in.readString();
          break;

        case BLOCK_RESOURCE_TYPE:
          this.resourceType = in.readInt();
          break;

        case BLOCK_COVER:
          this.coverUrl = in.readString();
          break;

        case BLOCK_ENCODING:
          this.encoding = in.readString();
          break ;

        case BLOCK_CATEGORY:
          this.category = in.readString();
          break;

        case BLOCK_CHAPTERS:
          int cnt = in.readInt();
          chapters = new ArrayList<Chapter>(cnt);
          // readParcelable needs a class loader that can resolve the Chapter type.
          ClassLoader cl = this.getClass().getClassLoader();
          for (int i = 0; i < cnt; i++) {
            Chapter chapter = (Chapter) in.readParcelable(cl);
            chapters.add(chapter);
          }
          break;

        default:
          Log.d(TAG, "unrecognized block : " + block);
      }
    }
  }

  /**
   * Leaves every field at its default; convertJSONToFiction fills them after construction.
   */
  public FictionInfo() {
  }
}
