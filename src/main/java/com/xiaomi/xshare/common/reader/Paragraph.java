package com.xiaomi.xshare.common.reader;

/**
 * A stretch of a book file: its byte offset, its length in bytes and the text it holds.
 */
public class Paragraph {
  public int startBytes;
  public int bytesCount;
  public String message;

  public Paragraph(int startBytes, int bytesCount, String message) {
    this.startBytes = startBytes;
    this.bytesCount = bytesCount;
    this.message = message;
  }
}
