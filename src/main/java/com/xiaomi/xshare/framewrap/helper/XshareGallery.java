package com.xiaomi.xshare.framewrap.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The Gallery of the detail screens (layout id operation_gallery), inflated from their layouts.
 */
public class XshareGallery extends Gallery {

    public XshareGallery(Context context) {
        super(context);
    }

    public XshareGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XshareGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
