/*
 * Plain holder for one SMS, passed as the tag that starts the SMS upload frame.
 */
package com.xiaomi.xshare.framewrap.upload;

public class SmsInboxInfo {
    public String title;
    public String content;
    public long date;
}
