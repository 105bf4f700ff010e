/*
 * Defines the contract that frame wrappers implement, the integer ids FrameWrapFactory switches
 * on, and two nested helpers. FrameAction turns an action code into an entrance or exit animation
 * on a frame's view. FrameTransInfo carries a title, URL, id and optional tag, and isLastFrame
 * compares two of them field by field.
 */
package com.xiaomi.xshare.framewrap.base;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.xiaomi.xshare.R;

public interface IFrameWrap {

    /**
     * The ids run from 0 to 47, each a distinct value. 0 has no frame class in FrameWrapFactory,
     * so passing it there throws.
     */
    public static final int ID_INVALID = 0;
    public static final int ID_MAIN_CATEGORY = 1;
    public static final int ID_MUSIC_SEARCH_CATEGORY = 2;

    public static final int ID_WALLPAPER_PREVIEW = 3;
    public static final int ID_RING_PREVIEW = 4;
    public static final int ID_SMS_PREVIEW = 5;
    public static final int ID_FICTION_PREVIEW = 6;

    public static final int ID_MUSIC_SEARCH_RESULT = 7;
    public static final int ID_MUSIC_SEARCH_PREVIEW = 8;

    public static final int ID_WALLPAPER_OPERATION = 9;
    public static final int ID_RING_OPERATION = 10;
    public static final int ID_SMS_OPERATION = 11;
    public static final int ID_FICTION_OPERATION = 12;
    public static final int ID_MUSIC_OPERATION = 13;

    public static final int ID_ONLINE_WALLPAPER_OPERATION = 14;
    public static final int ID_ONLINE_RING_OPERATION = 15;
    public static final int ID_ONLINE_SMS_OPERATION = 16;
    public static final int ID_ONLINE_FICTION_OPERATION = 17;

    public static final int ID_MAIN_MYRESOURCE = 18;
    public static final int ID_WALLPAPER_MYRESOURCE_PREVIEW = 19;
    public static final int ID_RINGTONE_MYRESOURCE_PREVIEW = 20;
    public static final int ID_FICTION_MYRESOURCE_PREVIEW = 21;
    public static final int ID_MUSIC_MYRESOURCE_PREVIEW = 22;
    public static final int ID_SMS_MYRESOURCE_PREVIEW = 23;

    public static final int ID_MAIN_MYSHARE = 24;
    public static final int ID_WALLPAPER_MYSHARE_PREVIEW = 25;
    public static final int ID_RINGTONE_MYSHARE_PREVIEW = 26;
    public static final int ID_FICTION_MYSHARE_PREVIEW = 27;
    public static final int ID_SMS_MYSHARE_PREVIEW = 28;

    public static final int ID_MYSHARE_UPLOAD = 29;
    public static final int ID_MYSHARE_FILE_BROWSER = 30;
    public static final int ID_MYSHARE_SMS_BROWSER = 31;
    public static final int ID_SUB_MYSHARE_REGISTER = 32;
    public static final int ID_SUB_MYSHARE_REGISTER_PICTURE = 33;
    public static final int ID_SUB_MYSHARE_LOGIN = 34;

    public static final int ID_MAIN_MORE = 35;
    public static final int ID_SUB_MORE_ABOUT_RECOMEND_WEBSITE = 36;
    public static final int ID_SUB_MORE_ABOUT_ABOUT = 37;
    public static final int ID_SUB_ABOUT_MORE = 38;
    public static final int ID_SUB_MORE_SETTINGS = 39;

    public static final int ID_FILE_PICKER = 40;

    public static final int ID_SUB_MORE_FEEDBACK = 41;

    public static final int ID_SUBJECT_RING = 42;
    public static final int ID_SUBJECT_WALLPAPER = 43;
    public static final int ID_SUBJECT_FICTION= 44;
    public static final int ID_SEARCH_FICTION = 45;
    public static final int ID_SEARCH_RINGTONE = 46;
    public static final int ID_SEARCH_WALLPAPER = 47;


    /**
     * Codes 0 to 3 select an animation. The helpers start it on the given view and return at once,
     * and they leave the view untouched for any code they do not handle.
     */
    public static class FrameAction {
        public static final int ACTION_NONE = 0;
        public static final int ACTION_INITIATIVE = 1;
        public static final int ACTION_PASSIVE = 2;
        public static final int ACTION_REMAIN = 3;

        /**
         * Only INITIATIVE and PASSIVE animate on entry; ACTION_NONE, ACTION_REMAIN and any other
         * value start nothing. The animation is loaded from resources afresh on every call.
         */
        public static void enterAction(Context context, View frame, int action) {
            if (action == ACTION_INITIATIVE) {
                frame.startAnimation(AnimationUtils.loadAnimation(context, R.anim.enter_initiative));
            } else if (action == ACTION_PASSIVE) {
                frame.startAnimation(AnimationUtils.loadAnimation(context, R.anim.enter_passive));
            }
        }

        /**
         * Unlike enterAction, ACTION_REMAIN also animates here, using R.anim.remain. ACTION_NONE
         * and unknown codes leave the view as it is.
         */
        public static void leaveAction(Context context, View frame, int action) {
            if (action == ACTION_INITIATIVE) {
                frame.startAnimation(AnimationUtils.loadAnimation(context, R.anim.leave_initiative));
            } else if (action == ACTION_PASSIVE) {
                frame.startAnimation(AnimationUtils.loadAnimation(context, R.anim.leave_passive));
            } else if (action == ACTION_REMAIN) {
                frame.startAnimation(AnimationUtils.loadAnimation(context, R.anim.remain));
            }
        }
    }

    int getId();

    void start(FrameTransInfo ti);

    boolean refresh();

    boolean isActive();

    void enter(int action);

    void leave(int action);

    void stop(int action);

    /**
     * Both constructors replace a null title or strUrl with an empty string, which lets
     * isLastFrame call equals on them without a null check. The fields are public and mutable, so
     * this holds only while callers do not assign null to them directly.
     */
    public static class FrameTransInfo {
        public String title;
        public String strUrl;
        public int id;
        public Object tag;

        public FrameTransInfo(String title, String strUrl, int id, Object tag) {
            this.title = (title == null) ? "" : title;
            this.strUrl = (strUrl == null) ? "" : strUrl;
            this.id = id;
            this.tag = tag;
        }

        /**
         * Same as the four-argument constructor with a null tag.
         */
        public FrameTransInfo(String title, String strUrl, int id) {
            this.title = (title == null) ? "" : title;
            this.strUrl = (strUrl == null) ? "" : strUrl;
            this.id = id;
            this.tag = null;
        }

        /**
         * True only when id, title, strUrl and tag all match, and a null argument gives false.
         * Because nulls are normalised, infos built from (null, null, 5) and ("", "", 5) compare
         * equal.
         */
        public boolean isLastFrame(FrameTransInfo ti) {
            if (ti == null) {
                return false;
            }

            // Tags are compared with equals when present, and two null tags count as equal; a null
            // tag never equals a non-null one.
            return this.id == ti.id
                    && this.title.equals(ti.title)
                    && this.strUrl.equals(ti.strUrl)
                    && (this.tag == null ? ti.tag == null : this.tag.equals(ti.tag));
        }
    }
}
