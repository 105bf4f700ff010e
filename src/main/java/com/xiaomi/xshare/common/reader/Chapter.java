package com.xiaomi.xshare.common.reader;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One chapter of a serial (lianzai) book: where it is served and, once read, where its file lies.
 */
public class Chapter implements Parcelable {
  public long bookId;
  public int chapterIndex;
  public String title;
  public String remoteUrl;
  // Local file of the chapter; null until it is set for reading.
  public String filePath;

  public Chapter(long bookId, int chapterIndex, String title, String remoteUrl) {
    this.bookId = bookId;
    this.chapterIndex = chapterIndex;
    this.title = title;
    this.remoteUrl = remoteUrl;
  }

  private Chapter(Parcel in) {
    bookId = in.readLong();
    chapterIndex = in.readInt();
    title = in.readString();
    remoteUrl = in.readString();
    filePath = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The fields are written in declaration order and read back in the same order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(bookId);
    dest.writeInt(chapterIndex);
    dest.writeString(title);
    dest.writeString(remoteUrl);
    dest.writeString(filePath);
  }

  public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
    @Override
    public Chapter createFromParcel(Parcel in) {
      return new Chapter(in);
    }

    @Override
    public Chapter[] newArray(int size) {
      return new Chapter[size];
    }
  };
}
