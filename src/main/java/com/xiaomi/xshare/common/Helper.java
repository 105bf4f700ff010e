/*
 * Provides static helpers for the app's download folders, launcher shortcuts, package and intent
 * queries, and a device report. All download paths are built under XSHARE_ROOT. The fiction paths
 * nest under its "fiction" folder. createLianZaiRootDir creates a book's folder on disk as a side
 * effect of returning its path. checkNull and checkString guard arguments by throwing
 * IllegalArgumentException. The file-deleting calls do nothing unless external storage reports
 * mounted. The shortcut and ID methods only build intents and broadcast them.
 */
package com.xiaomi.xshare.common;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Xml;

import com.xiaomi.xshare.common.reader.Bookmark;
import com.xiaomi.xshare.common.reader.FictionInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class Helper {
    private static final String FICTION_COVER = "covers";
    private static final String BACKUP = "backups";
    /**
     * Computed once when the class loads, so a later change of the storage root is not picked up;
     * a root of /sdcard gives /sdcard/xshare_downloads.
     */
    public static final String XSHARE_ROOT = Helper.getExternalStorageDirectory().getAbsolutePath() + File.separator
            + "xshare_downloads";
    public static final String DOWNLOAD_FICTION = "fiction";
    /**
     * The leading dot makes File.isHidden true for this folder, so scanFolder never descends into
     * it.
     */
    public static final String TEMP_DIRECTORY = XSHARE_ROOT + File.separator + ".temp";

    public static final File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    private Helper() {
    }

    /**
     * Returns the argument unchanged so a check and an assignment fit in one expression; the
     * message names the parameter, e.g. "info is null".
     */
    public static <T> T checkNull(T instance, String parameterName) {
        if (instance == null) {
            throw new IllegalArgumentException(parameterName + " is null");
        } else {
            return instance;
        }
    }

    public static String checkString(String str, String parameterName) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one throws.
        if (TextUtils.isEmpty(str)) {
            throw new IllegalArgumentException(parameterName + " is empty");
        } else {
            return str;
        }
    }

    public static boolean isSDCardBusy() {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED counts as busy, a read-only mount included.
        return !state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Throws for a null or empty path, but silently does nothing when storage is busy or the path
     * is missing; a single file is deleted as readily as a whole tree.
     */
    public static void deleteFileRecursive(String path) {
        checkString(path, "path");
        if (!isSDCardBusy()) {
            File file = new File(path);
            if (file.exists()) {
                deleteFile(file);
            }
        }
    }

    /**
     * Children go before their parent because File.delete fails on a non-empty directory; delete
     * results are ignored, so leftovers stay without notice.
     */
    private static void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File cfile : files) {
                deleteFile(cfile);
            }
        }

        file.delete();
    }

    public static String getPathRelateToRoot(String path) {
        return XSHARE_ROOT + File.separator + path;
    }

    public static String getBookBackupRoot() {
        // The literal "fiction" has the same value as DOWNLOAD_FICTION, so backups sit in
        // XSHARE_ROOT/fiction/backups beside the covers folder.
        return getPathRelateToRoot("fiction") + File.separator + BACKUP;
    }

    public static String getBookCoverRoot() {
        return getPathRelateToRoot(DOWNLOAD_FICTION) + File.separator + FICTION_COVER;
    }

    /**
     * Returns a local file path: book id 42 gives XSHARE_ROOT/fiction/covers/42.jpg.
     */
    public static String getBookCoverUrl(long bookId) {
        return getBookCoverRoot() + File.separator + bookId + ".jpg";
    }

    public static void deleteBookCover(long bookId) {
        // Goes through deleteFileRecursive, so the cover is kept while storage is not mounted.
        deleteFileRecursive(getBookCoverUrl(bookId));
    }

    public static boolean isBookCoverExist(long bookId) {

        File file = new File(getBookCoverUrl(bookId));
        return file.exists();
    }

    public static String getBookChapterFilePath(FictionInfo fictionInfo, int chapterIndex) {
        // Creates the book folder if needed before returning; the chapter file is named by its
        // index alone, e.g. name "Foo", id 7, index 3 give .../fiction/Foo_7/3.
        return createLianZaiRootDir(fictionInfo) + File.separator + chapterIndex;
    }

    /**
     * "/a/b/book.txt" gives "book". A name with no dot keeps everything after the last '/', even
     * when a folder above it has one.
     */
    public static String getFileNameWithoutExtension(String filePath) {
        int start = filePath.lastIndexOf('/');
        int end = filePath.lastIndexOf('.');
        return filePath.substring(start > 0 ? start + 1 : 0, end > 0 && end > start ? end : filePath.length());
    }

    /**
     * Name "Foo" and id 7 give XSHARE_ROOT/fiction/Foo_7, and an existing directory there is
     * reused as is.
     */
    public static String createLianZaiRootDir(FictionInfo info) {
        checkNull(info, "info");
        String lianZaiRootDir = getPathRelateToRoot(DOWNLOAD_FICTION) + File.separator + info.name + "_" + info.id;

        File file = new File(lianZaiRootDir);
        if (!file.isDirectory()) {

            // fall back to a directory named only by the book id
            if (!file.mkdirs()) {
                lianZaiRootDir = getPathRelateToRoot(DOWNLOAD_FICTION) + File.separator + info.id;
                file = new File(lianZaiRootDir);
                // The fallback's mkdirs result is not checked, and its path is returned either
                // way, so callers cannot count on the folder existing.
                file.mkdirs();
            }

        }
        return lianZaiRootDir;
    }

    /**
     * Walks folders depth-first without recursion and drains the caller's stack, which is empty on
     * return; the last subfolder pushed is searched first. Matches are appended, so several scans
     * can share one result list.
     */
    public static void scanFolder(Stack<File> folderStack, ArrayList<File> result, FileFilter filter) {
        while (!folderStack.isEmpty()) {
            File dir = folderStack.pop();
            if (!dir.isDirectory()) {
                continue;
            }

            File[] files = dir.listFiles();
            // listFiles gives null on an I/O error or denied access; that folder is skipped
            // instead of ending the scan.
            if (files == null) {
                continue;
            }
            for (File file : files) {
                final boolean isDirectory = file.isDirectory();
                final boolean isHideFile = file.isHidden();

                // Hidden folders are not descended into, yet every entry, folders and hidden ones
                // included, is still offered to filter, so a filter that accepts directories adds
                // them too.
                if (!isHideFile && isDirectory) {
                    folderStack.push(file);
                }

                if (filter.accept(file)) {
                    result.add(file);
                }
            }
        }

    }

    @SuppressWarnings("rawtypes")
    public static boolean overridePendingTransition(Activity activity, int animationIn, int animationOut) {
        final Class[] signature = new Class[] {
                int.class, int.class
        };

        Method method = null;
        try {
            // getMethod searches the activity's runtime class, inherited public methods included;
            // a lookup failure leads to false instead of an exception.
            method = activity.getClass().getMethod("overridePendingTransition", signature);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        boolean rs;
        if (method != null) {
            final Object[] args = new Object[] {
                    animationIn, animationOut
            };

            try {
                method.invoke(activity, args);
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
            // True means only that the method was found; an exception from the call itself is
            // swallowed and leaves the result unchanged.
            rs = true;
        } else {
            rs = false;
        }
        return rs;
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final Intent intent = new Intent(action);
        return isIntentAvailable(context, intent);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities declaring CATEGORY_DEFAULT, the ones an
        // implicit startActivity can reach, so true means such a launch can resolve.
        int flags = PackageManager.MATCH_DEFAULT_ONLY;

        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, flags);
        return list.size() > 0;
    }

    public static void createShortCut(Context context, String itemTitle, int icon, Intent startActivityIntent) {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", startActivityIntent);
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", itemTitle);
        // The icon goes as a resource reference tied to the context's package, so icon must be a
        // drawable id of that package.
        shortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(
                context, icon));

        // Setting duplicate to true asks the launcher to add the shortcut even when one with the
        // same name exists.
        shortcutIntent.putExtra("duplicate", true);
        context.sendBroadcast(shortcutIntent);
    }

    public static void createShortCut(Context context, String itemTitle, Bitmap bitmap, Intent startActivityIntent) {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

        // The source bitmap is recycled right after scaling to 120x150, unless it already had that
        // size and is the icon itself. Callers must not use the passed bitmap afterwards.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, 120, 150, true);
        if (smallBitmap != bitmap) {
            bitmap.recycle();
        }

        shortcutIntent.putExtra("android.intent.extra.shortcut.ICON", smallBitmap);
        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", startActivityIntent);
        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", itemTitle);
        shortcutIntent.putExtra("duplicate", true);

        context.sendBroadcast(shortcutIntent);
    }

    public static void deleteShortCut(Context context, String itemTitle, Intent startActivityIntent) {
        // Sends the same name and intent extras that createShortCut uses, under the uninstall
        // action.
        Intent shortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

        shortcutIntent.putExtra("android.intent.extra.shortcut.NAME", itemTitle);
        shortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", startActivityIntent);
        shortcutIntent.putExtra("duplicate", true);

        context.sendBroadcast(shortcutIntent);
    }

    /**
     * bookmark must be non-null because its path is always read; with a null bookInfo the id comes
     * from bookmark.bookId and the type falls back to 1. No task flags are set, unlike the
     * one-argument form.
     */
    public static Intent getFictionShortCutIntent(FictionInfo bookInfo, Bookmark bookmark) {
        Intent intent = new Intent("com.xiaomi.reader.READER");
        intent.putExtra("book_id", bookInfo != null ? bookInfo.id : bookmark.bookId);
        intent.putExtra("book_type", bookInfo != null ? bookInfo.resourceType : 1);
        intent.putExtra("book_path", bookmark.path);
        intent.putExtra("reader_book_shortcut", true);
        return intent;
    }

    /**
     * bookInfo must be non-null because its id and path are read directly.
     */
    public static Intent getFictionShortCutIntent(FictionInfo bookInfo) {
        Intent intent = new Intent("com.xiaomi.reader.READER");
        intent.putExtra("book_id", bookInfo.id);
        intent.putExtra("book_type", bookInfo != null ? bookInfo.resourceType : 1);
        intent.putExtra("book_path", bookInfo.path);

        intent.putExtra("reader_book_shortcut", true);
        // NEW_TASK lets a non-activity context such as the launcher start the reader; CLEAR_TOP
        // reuses a running reader by closing the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        checkNull(context, "context");
        checkString(packageName, "packageName");

        boolean rs;
        try {
            // Only success matters here: the returned info is dropped and NameNotFoundException
            // maps to false.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            rs = true;
        } catch (PackageManager.NameNotFoundException e) {
            rs = false;
        }
        return rs;
    }

    
    /**
     * Produces a root element holding one item per field, e.g. <item
     * key="Build.MODEL">value</item>, in the order below. On a serializer error the trace is
     * printed and whatever was written so far is returned, so the output can stop mid-document;
     * 512 is only the writer's starting capacity.
     */
    public static String getPhoneInfo(Context context) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter(512);

        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "root");

            setSerializerKeyValue(xmlSerializer, "Build.BOARD", Build.BOARD);
            setSerializerKeyValue(xmlSerializer, "Build.BRAND", Build.BRAND);
            setSerializerKeyValue(xmlSerializer, "Build.DEVICE", Build.DEVICE);
            setSerializerKeyValue(xmlSerializer, "Build.DISPLAY", Build.DISPLAY);
            setSerializerKeyValue(xmlSerializer, "Build.FINGERPRINT", Build.FINGERPRINT);
            setSerializerKeyValue(xmlSerializer, "Build.HOST", Build.HOST);
            setSerializerKeyValue(xmlSerializer, "Build.ID", Build.ID);
            setSerializerKeyValue(xmlSerializer, "Build.MODEL", Build.MODEL);
            setSerializerKeyValue(xmlSerializer, "Build.PRODUCT", Build.PRODUCT);
            setSerializerKeyValue(xmlSerializer, "Build.TAGS", Build.TAGS);
            setSerializerKeyValue(xmlSerializer, "Build.TYPE", Build.TYPE);
            setSerializerKeyValue(xmlSerializer, "Build.USER", Build.USER);
            setSerializerKeyValue(xmlSerializer, "Build.VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
            setSerializerKeyValue(xmlSerializer, "Build.VERSION.RELEASE", Build.VERSION.RELEASE);
            setSerializerKeyValue(xmlSerializer, "Build.VERSION.SDK", Build.VERSION.SDK);
            xmlSerializer.endTag("", "root");
            xmlSerializer.endDocument();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    private static void setSerializerKeyValue(XmlSerializer xmlSerializer, String key, String value)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmlSerializer.startTag("", "item");
        xmlSerializer.attribute("", "key", key);
        xmlSerializer.text(value);
        xmlSerializer.endTag("", "item");
    }

    /**
     * Returns the PackageInfo, or null when the package is not installed; arguments are checked as
     * in isApplicationInstalled.
     */
    public static PackageInfo getApplicationInfo(Context context, String packageName) {
        checkNull(context, "context");
        checkString(packageName, "packageName");

        PackageInfo rs;
        try {
            rs = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            rs = null;
        }

        return rs;
    }


    public static void sendUNIDRequestBroadcast(Context context) {
        checkNull(context, "context");

        Intent intent = new Intent("com.xiaomi.common.REQUEST_UNID");
        context.sendBroadcast(intent);
    }

    public static void sendUNIDBroadcast(Context context, String source, String uuid, int unid) {
        // Only context is checked; source, uuid and unid go into the extras as given.
        checkNull(context, "context");

        Intent intent = new Intent("com.xiaomi.common.UNID");
        intent.putExtra("uuid", uuid);
        intent.putExtra("unid", unid);
        intent.putExtra("unid_source", source);

        context.sendBroadcast(intent);
    }

    /**
     * 桌面是否有该widget
     */
    public static boolean checkWidgetExist(Context context, Class<?> widget) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        // Lists the placed instances of the given provider class; true when there is at least one.
        int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, widget));
        return ((widgetIds == null) || (widgetIds.length == 0)) ? false : true;
    }

    /**
     * Looks only at the top level of the app's internal files directory and matches the suffix
     * case-insensitively, so "Update.APK" is deleted; folders whose names end in .apk are left
     * alone.
     */
    public static void deleteApkFile(Context context) {
        File filesDir = context.getFilesDir();
        if (filesDir.isDirectory()) {
            File[] list = filesDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.toLowerCase().endsWith(".apk");
                }
            });
            for (File file : list) {
                if (file.isFile())
                    file.delete();
            }
        }
    }
    
}
