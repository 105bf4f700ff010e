/*
 * Holds one widget item's type, id, thumbnail URL, title, author and tag.
 */
package com.xiaomi.xshare.widget;

public class WidgetInfo {
    public String mType;
    public long mId;
    public String mWidgetThumbUrl;
    public String mWidgetTitle;
    public String mWidgetAuthor;
    public Object mTag;
}
