package com.xiaomi.xshare.common.reader;

/**
 * A marked place in a book file. type is the stored mark type (user bookmark or current
 * position); bookId and chapterIndex place it in a serial book.
 */
public class Bookmark {
  public long id;
  public String path;
  public Paragraph markedParagrahp;
  public int visiableChar;
  public long markTime;
  public long bookId;
  public int chapterIndex;
  public int type;

  public Bookmark(long id, String path, Paragraph paragraph, int visiableChar, long markTime) {
    this.id = id;
    this.path = path;
    this.markedParagrahp = paragraph;
    this.visiableChar = visiableChar;
    this.markTime = markTime;
  }

  public Bookmark(long id, String path, Paragraph paragraph, int visiableChar, long markTime,
      long bookId, int chapterIndex) {
    this(id, path, paragraph, visiableChar, markTime);
    this.bookId = bookId;
    this.chapterIndex = chapterIndex;
  }
}
