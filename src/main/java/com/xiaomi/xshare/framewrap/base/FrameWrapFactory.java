/*
 * Maps an integer frame id from the ID_ constants of IFrameWrap to a newly built frame wrapper
 * bound to the given activity. Callers go through getFrameWrap, which answers a null activity with
 * null and otherwise delegates to createFrameWrap. There a single switch picks the concrete class
 * and passes the activity to its constructor. Nothing is cached or shared, so every successful
 * call constructs a new object. An id with no matching case ends in an IllegalArgumentException
 * rather than a null result.
 */
package com.xiaomi.xshare.framewrap.base;

import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.fiction.FictionMySharePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.fiction.FictionOperationFrameWrap;
import com.xiaomi.xshare.framewrap.fiction.FictionPreviewFrameWrap;
import com.xiaomi.xshare.framewrap.fiction.OnlineFictionOperationFrameWrap;
import com.xiaomi.xshare.framewrap.fiction.SearchFictionPreviewFrameWrap;
import com.xiaomi.xshare.framewrap.fiction.SubjectFictionPreview;
import com.xiaomi.xshare.framewrap.main.MainCategoryFrameWrap;
import com.xiaomi.xshare.framewrap.main.MainMoreFrameWrap;
import com.xiaomi.xshare.framewrap.main.MainMyResourceFrameWrap;
import com.xiaomi.xshare.framewrap.main.MainMyShareFrameWrap;
import com.xiaomi.xshare.framewrap.more.AboutMoreFrameWrap;
import com.xiaomi.xshare.framewrap.more.FeedbackFrameWrap;
import com.xiaomi.xshare.framewrap.more.MoreSettingsFrameWrap;
import com.xiaomi.xshare.framewrap.music.MusicMyFavouritePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.music.MusicOperationFrameWrap;
import com.xiaomi.xshare.framewrap.music.MusicSearchCategoryFrameWrap;
import com.xiaomi.xshare.framewrap.music.MusicSearchPreviewFrameWrap;
import com.xiaomi.xshare.framewrap.music.MusicSearchResultFrameWrap;
import com.xiaomi.xshare.framewrap.register.LoginFrameWrap;
import com.xiaomi.xshare.framewrap.register.RegisterFrameWrap;
import com.xiaomi.xshare.framewrap.register.RegisterPicturePickerFrameWrap;
import com.xiaomi.xshare.framewrap.ringtone.OnlineRingOperationFrameWrap;
import com.xiaomi.xshare.framewrap.ringtone.RingMyResourcePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.ringtone.RingMySharePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.ringtone.RingOperationFrameWrap;
import com.xiaomi.xshare.framewrap.ringtone.RingPreviewFrameWrap;
import com.xiaomi.xshare.framewrap.ringtone.SearchRingtonePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.ringtone.SubjectRingPreview;
import com.xiaomi.xshare.framewrap.sms.OnlineSmsOperationFrameWrap;
import com.xiaomi.xshare.framewrap.sms.SmsBrowserFrameWrap;
import com.xiaomi.xshare.framewrap.sms.SmsMyResourcePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.sms.SmsMySharePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.sms.SmsOperationFrameWrap;
import com.xiaomi.xshare.framewrap.sms.SmsPreviewFrameWrap;
import com.xiaomi.xshare.framewrap.upload.FileBrowserFrameWrap;
import com.xiaomi.xshare.framewrap.upload.UploadFrameWrap;
import com.xiaomi.xshare.framewrap.wallpaper.OnlineWallpaperOperationFrameWrap;
import com.xiaomi.xshare.framewrap.wallpaper.SearchWallpaperPreviewFrameWrap;
import com.xiaomi.xshare.framewrap.wallpaper.SubjectWallpaperPreview;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperMyResourcePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperMySharePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperOperationFrameWrap;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperPreviewFrameWrap;

/**
 * Holds only static methods and no fields, so the only shared state is the class lock taken by
 * getFrameWrap.
 */
public class FrameWrapFactory {
    /**
     * Public way to obtain a frame, synchronized on the FrameWrapFactory class so concurrent
     * callers construct frames one after another. Since the factory keeps no state, the lock only
     * serializes the constructors it runs. Returns null for a null activity, otherwise a fresh
     * IFrameWrap, and throws IllegalArgumentException for an unsupported id.
     */
    public static synchronized IFrameWrap getFrameWrap(int idFrameWrap,
            ActivityWithFrame activity) {
        // A null activity is answered before the id is examined, so even an unsupported id yields
        // null instead of an exception here; callers must check the result for null.
        if (activity == null) {
            return null;
        }
        return createFrameWrap(idFrameWrap, activity);
    }

    /**
     * Does no null check of its own; within this class it is only reached through getFrameWrap,
     * which has already excluded a null activity.
     */
    private static IFrameWrap createFrameWrap(int idFrameCls, ActivityWithFrame activity) {
        // Starts as null, but every case that breaks assigns a new object and the default throws,
        // so the value returned is never null.
        IFrameWrap ret = null;
        // Each case constructs one class from the activity alone. Ids with no case here fall to
        // the default and throw, for example ID_INVALID (0), ID_FICTION_MYRESOURCE_PREVIEW (21)
        // and ID_SUB_ABOUT_MORE (38). A new id added to IFrameWrap also needs a case here before
        // such a frame can be created.
        switch (idFrameCls) {
            case IFrameWrap.ID_MAIN_CATEGORY:
                ret = new MainCategoryFrameWrap(activity);
                break;
            case IFrameWrap.ID_MUSIC_SEARCH_CATEGORY:
                ret = new MusicSearchCategoryFrameWrap(activity);
                break;
            case IFrameWrap.ID_WALLPAPER_PREVIEW:
                ret = new WallpaperPreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_RING_PREVIEW:
                ret = new RingPreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_SMS_PREVIEW:
                ret = new SmsPreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_FICTION_PREVIEW:
                ret = new FictionPreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_MUSIC_SEARCH_RESULT:
                ret = new MusicSearchResultFrameWrap(activity);
                break;
            case IFrameWrap.ID_MUSIC_SEARCH_PREVIEW:
                ret = new MusicSearchPreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_WALLPAPER_OPERATION:
                ret = new WallpaperOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_RING_OPERATION:
                ret = new RingOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_SMS_OPERATION:
                ret = new SmsOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_FICTION_OPERATION:
                ret = new FictionOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_MUSIC_OPERATION:
                ret = new MusicOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_ONLINE_WALLPAPER_OPERATION:
                ret = new OnlineWallpaperOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_ONLINE_RING_OPERATION:
                ret = new OnlineRingOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_ONLINE_SMS_OPERATION:
                ret = new OnlineSmsOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_ONLINE_FICTION_OPERATION:
                ret = new OnlineFictionOperationFrameWrap(activity);
                break;
            case IFrameWrap.ID_MAIN_MYRESOURCE:
                ret = new MainMyResourceFrameWrap(activity);
                break;
            case IFrameWrap.ID_WALLPAPER_MYRESOURCE_PREVIEW:
                ret = new WallpaperMyResourcePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_RINGTONE_MYRESOURCE_PREVIEW:
                ret = new RingMyResourcePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_MUSIC_MYRESOURCE_PREVIEW:
                ret = new MusicMyFavouritePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_SMS_MYRESOURCE_PREVIEW:
                ret = new SmsMyResourcePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_MAIN_MYSHARE:
                ret = new MainMyShareFrameWrap(activity);
                break;
            case IFrameWrap.ID_WALLPAPER_MYSHARE_PREVIEW:
                ret = new WallpaperMySharePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_RINGTONE_MYSHARE_PREVIEW:
                ret = new RingMySharePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_FICTION_MYSHARE_PREVIEW:
                ret = new FictionMySharePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_SMS_MYSHARE_PREVIEW:
                ret = new SmsMySharePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_MYSHARE_UPLOAD:
                ret = new UploadFrameWrap(activity);
                break;
            // Same class as the ID_FILE_PICKER case further down; each of the two ids yields its
            // own new instance of one type.
            case IFrameWrap.ID_MYSHARE_FILE_BROWSER:
                ret = new FileBrowserFrameWrap(activity);
                break;
            case IFrameWrap.ID_MYSHARE_SMS_BROWSER:
                ret = new SmsBrowserFrameWrap(activity);
                break;
            case IFrameWrap.ID_SUB_MYSHARE_REGISTER:
                ret = new RegisterFrameWrap(activity);
                break;
            case IFrameWrap.ID_SUB_MYSHARE_REGISTER_PICTURE:
                ret = new RegisterPicturePickerFrameWrap(activity);
                break;
            case IFrameWrap.ID_SUB_MYSHARE_LOGIN:
                ret = new LoginFrameWrap(activity);
                break;
            case IFrameWrap.ID_MAIN_MORE:
                ret = new MainMoreFrameWrap(activity);
                break;
            // Both labels share one body, so ids 36 and 37 each create an AboutMoreFrameWrap. The
            // id is not passed to the constructor, so the object itself is built identically for
            // either.
            case IFrameWrap.ID_SUB_MORE_ABOUT_RECOMEND_WEBSITE:
            case IFrameWrap.ID_SUB_MORE_ABOUT_ABOUT:
                ret = new AboutMoreFrameWrap(activity);
                break;
            case IFrameWrap.ID_SUB_MORE_SETTINGS:
                ret = new MoreSettingsFrameWrap(activity);
                break;
            // Reuses FileBrowserFrameWrap, the class chosen for ID_MYSHARE_FILE_BROWSER (30). Only
            // the activity reaches the constructor, so ids 30 and 40 build identically constructed
            // objects.
            case IFrameWrap.ID_FILE_PICKER:
                ret = new FileBrowserFrameWrap(activity);
                break;
            case IFrameWrap.ID_SUB_MORE_FEEDBACK:
                ret = new FeedbackFrameWrap(activity);
                break;
            // Ids 42 to 47 follow the same pattern as the rest, one class per id, though their
            // class names do not all end in FrameWrap.
            case IFrameWrap.ID_SUBJECT_RING:
                ret = new SubjectRingPreview(activity);
                break;
            case IFrameWrap.ID_SUBJECT_WALLPAPER:
                ret = new SubjectWallpaperPreview(activity);
                break;
            case IFrameWrap.ID_SUBJECT_FICTION:
                ret = new SubjectFictionPreview(activity);
                break;
            case IFrameWrap.ID_SEARCH_FICTION:
                ret = new SearchFictionPreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_SEARCH_RINGTONE:
                ret = new SearchRingtonePreviewFrameWrap(activity);
                break;
            case IFrameWrap.ID_SEARCH_WALLPAPER:
                ret = new SearchWallpaperPreviewFrameWrap(activity);
                break;

            // Any id not listed ends here, including negatives and values above 47. The message
            // carries the offending value; an id of 21, for instance, gives "non-support frame
            // wrap id! 21".
            default:
                throw new IllegalArgumentException("non-support frame wrap id! " + idFrameCls);
        }
        // Reached only after a case has assigned ret, so a non-null wrapper goes back to
        // getFrameWrap.
        return ret;
    }
}
