package com.xiaomi.xshare.common.filelist;

import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A node of the file tree that the upload browser walks: a file, or a folder with its sub-nodes.
 * The type tests look only at the name's extension, so they also work on names of files that
 * are not on the card.
 */
public class FileInfo {

    public enum FILE_TYPE {
        AUDIO,
        IMAGE,
        TXT,
        OTHERS
    }

    private static final String[] RING_EXTS = {"mp3", "wav", "ogg", "amr", "mid", "midi", "aac", "m4a", "wma"};
    private static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "bmp", "gif"};
    private static final String[] FICTION_EXTS = {"txt"};

    /**
     * Images narrower or lower than this, in pixels, are too small to share.
     */
    private static final int MIN_IMAGE_SIDE = 320;

    private final FileInfo mParent;
    private final File mFile;
    private final boolean mIsDir;
    protected final ArrayList<FileInfo> mSubFileInfos = new ArrayList<FileInfo>();

    public FileInfo(FileInfo parent, File file, boolean isDir) {
        mParent = parent;
        mFile = file;
        mIsDir = isDir;
    }

    public FileInfo getParent() {
        return mParent;
    }

    /**
     * Empty for a file.
     */
    public ArrayList<FileInfo> getSubFileInfos() {
        return mSubFileInfos;
    }

    public int getCount() {
        return mSubFileInfos.size();
    }

    public File getFile() {
        return mFile;
    }

    public boolean getIsDir() {
        return mIsDir;
    }

    public String getFilePath() {
        return mFile.getAbsolutePath();
    }

    public String getFileName() {
        return mFile.getName();
    }

    /**
     * "song.mp3" gives "song"; a name without a dot is returned whole.
     */
    public String getFileNameWithoutExt() {
        String name = getFileName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * "song.mp3" gives "mp3"; a name without a dot gives "".
     */
    public String getFileNameExt() {
        return getExt(getFileName());
    }

    /**
     * The current length on the card, 0 for a missing file.
     */
    public long getFileSize() {
        return mFile.length();
    }

    private static String getExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    private static boolean hasExt(String name, String[] exts) {
        if (name == null) {
            return false;
        }
        String ext = getExt(name).toLowerCase(Locale.US);
        for (String e : exts) {
            if (e.equals(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null file is no ring.
     */
    public static boolean isRing(File file) {
        return file != null && hasExt(file.getName(), RING_EXTS);
    }

    /**
     * name may be a bare name or a whole path.
     */
    public static boolean isImage(String name) {
        return hasExt(name, IMAGE_EXTS);
    }

    public static boolean isFiction(String name) {
        return hasExt(name, FICTION_EXTS);
    }

    /**
     * True when the file decodes as an image whose both sides reach MIN_IMAGE_SIDE. Only the
     * header is read.
     */
    public static boolean isNormalImage(File file) {
        if (file == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth >= MIN_IMAGE_SIDE && options.outHeight >= MIN_IMAGE_SIDE;
    }

    /**
     * Whether the file is of the listed type. OTHERS expects no file.
     */
    public static boolean isExpectedFile(FILE_TYPE type, File file) {
        if (file == null || file.isDirectory()) {
            return false;
        }
        switch (type) {
            case AUDIO:
                return isRing(file);
            case IMAGE:
                return isImage(file.getName());
            case TXT:
                return isFiction(file.getName());
            default:
                return false;
        }
    }
}
