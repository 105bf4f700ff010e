/*
 * Static helpers with no state beyond two constants: a check for items added today, file names and
 * local copies for downloads, sampled bitmap decoding and recycling, free external storage, and
 * MediaStore deletion of images and audio by path. It also holds app-wide startup and shutdown of
 * the version, ID and cache singletons, a reflective MediaPlayer call, and a package version
 * check. getDownloadFile builds its name through getFileNameFromUrl, which takes the extension
 * from getExtensionNameFromUrl.
 */
package com.xiaomi.xshare.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.xiaomi.xshare.BuildSettings;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.media_player.MusicUtils;
import com.xiaomi.xshare.network.JSONCacheProvider;
import com.xiaomi.xshare.network.XShareImageCacheProvider;
import com.xiaomi.xshare.version_manager.VersionManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Global {
    
    public static final String TAG = Global.class.getName();
    
    /**
     * Lowest versionCode that isCompatible accepts for the one package it checks.
     */
    private static final int MIN_COMPATIBLE_XSHARE_VERSION_CODE = 12;
    
    /**
     * The yyyyMMdd pattern parses to local midnight of that day, so the difference is under 24
     * hours only for today's date, or a later one whose difference is negative. At 15:00, today
     * gives 15 hours and true, and yesterday gives at least 24 hours and false; null or unparsable
     * text gives false.
     */
    public static boolean isNewShare(String addTime){
        if(addTime == null){
            return false;
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        try {
            Date currentTime = new Date();
            Date date = df.parse(addTime);
            return (currentTime.getTime() - date.getTime() < 1000 * 60 * 60 * 24 );  
        } catch (ParseException e) {
            return false;
        } 
    }
    
    /**
     * Returns the file only if it already exists under the folder from
     * Helper.getPathRelateToRoot(dir), and null otherwise, so it doubles as a downloaded-or-not
     * test.
     */
    public static File getDownloadFile(String strUrl, String fileName,
            long id, String dir){
    	String filename = getFileNameFromUrl(strUrl, fileName, id);
    	if(filename == null){
    		return null;
    	}
        String path = Helper.getPathRelateToRoot(dir);
        File file = new File(path, filename);
        return file != null && file.exists() ? file : null;
    }
    
    /**
     * Builds fileName_id plus the URL's extension: a URL ending song.mp3 with fileName track and
     * id 42 gives track_42.mp3.
     */
    public static String getFileNameFromUrl(String strUrl, String fileName,
            long id){
    	String exfileName = getExtensionNameFromUrl(strUrl);
        String name = fileName + "_" + String.valueOf(id);
    	return name + exfileName;
    }
    
    /**
     * Uses the last dot anywhere in the string and keeps only the letters and digits after it. For
     * example, a.mp3?x=1 gives .mp3, while a.mp3?v=1.2 gives .2. No dot, or a dot as the last
     * character, gives null.
     */
    public static String getExtensionNameFromUrl(String strUrl) {
        int indexOfDot = strUrl.lastIndexOf('.');

        if (indexOfDot < 0 || indexOfDot == strUrl.length() - 1) {
            return null;
        }

        int end = indexOfDot + 1;
        for (; end < strUrl.length(); end++) {
            char c = strUrl.charAt(end);
            if (!Character.isLetter(c) && !Character.isDigit(c)) {
                break;
            }
        }

        return (strUrl.substring(indexOfDot, end));
    }
    
    /**
     * The first pass reads only the bounds. The second decodes with a power-of-two sample size
     * that doubles while both halved sides still exceed w and h. For 4000x3000 with w = h = 500,
     * 2000x1500 and 1000x750 pass, 500x375 stops, so scale is 4 and the bitmap is 1000x750. Only
     * OutOfMemoryError is caught; it is logged and returns null.
     */
    public static Bitmap decodeFile(String filePath, int w, int h){
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opt);
            // The new size we want to scale to
            int width_tmp = opt.outWidth >> 1;
            int height_tmp = opt.outHeight >> 1;
            int scale = 1;
            
            while(true){
                if(width_tmp > w && height_tmp > h){
                    width_tmp >>= 1;
                    height_tmp >>= 1;
                    scale <<= 1;
                }else{
                    break;
                }                
            }
            if(scale > 1){                
                opt.inSampleSize = scale;
            }else{
                opt.inSampleSize = 1;
            }
            opt.inJustDecodeBounds = false;
            Bitmap photo =  BitmapFactory.decodeFile(filePath, opt);
            return photo;
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "decodeFile with excepition:" + e.toString());
            return null;
        }
    }
    
    /**
     * The view is cleared after recycling so it never draws a recycled bitmap. Returns true for
     * any BitmapDrawable, even one without a bitmap, and false for a null view or another
     * drawable.
     */
    public static boolean recycleBitmapOfImageView(ImageView image){
        if(image != null){
            Drawable d = image.getDrawable();
            if(d != null && d instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
                if(bitmap != null){
                	bitmap.recycle();
                    image.setImageBitmap(null);
                }
                return true;
            }
        }
        return false;
    }
    
    public static long getAvailableBytesOfSDCard(){
        File path = Environment.getExternalStorageDirectory(); 
        StatFs stat = new StatFs(path.getPath());
        // Both values are already long when multiplied, so large volumes don't overflow int
        // arithmetic.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }
    
    /**
     * Deletes MediaStore image rows whose DATA equals the path, returning true only if a row was
     * removed. An empty path returns false before the resolver is used.
     */
    public static boolean removeWallpaper(Context context, String wallpaperPath){
    	if(TextUtils.isEmpty(wallpaperPath)){
    		return false;
    	}
        ContentResolver resolver = context.getContentResolver();
        String where = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = new String[] { wallpaperPath };
        int number = resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, selectionArgs);
        if(number > 0){
            return true;
        }
        return false;
    }
    
    /**
     * Finds the _ID of the first audio row, in TITLE_KEY order, whose DATA equals the path, and
     * passes it to MusicUtils.deleteTracks. An id of 0 means no match, so nothing is deleted and
     * false is returned.
     */
    public static boolean removeMusic(Context context, String musicPath){
    	if(TextUtils.isEmpty(musicPath)){
    		return false;
    	}
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[] {
            MediaStore.Audio.Media._ID,
        };
        String selectionArgs[] = new String[] {
            musicPath,
        };
        String sort = MediaStore.Audio.Media.TITLE_KEY;
        Cursor cursor = null;
        int id = 0;
        try{
        cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.DATA + " = ?", selectionArgs, sort);
        if(cursor != null && cursor.moveToFirst()){
            id = cursor.getInt(0);
        }
        }finally{
        	if(cursor != null){
        		cursor.close();
        	}
        }
        if(id == 0){
            return false;
        }
        
        long[] list = new long[1];
        list[0] = id;
        MusicUtils.deleteTracks(context, list);
        return true;
    }
    
    public static void initializeEnvironmentSyn(Context context){
        VersionManager.instance().initilize(context);
        UNIDManager.instance().initilize(context);
        XShareImageCacheProvider.instance().initialize();
    }
    
    public static void initializeEnvironmentAsyn(boolean isVersionUpdated){
        JSONCacheProvider.instance().initilize();
        XShareImageCacheProvider.instance().initialize();
    }
    
    public static void destroyEnvironment(Context context){
        JSONCacheProvider.instance().destroy();
        XShareImageCacheProvider.instance().destroy(context);
        VersionManager.instance().destroy();
    }
    
    /**
     * Finds a public snoop(short[], int) on MediaPlayer by reflection and calls it; the receiver
     * handed to invoke is ignored when the method is static. A null or non-Integer result becomes
     * IllegalArgumentException.
     */
    public static int snoopPlayer(short[] data, int type)
            throws ClassNotFoundException, SecurityException,
            NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        Class<MediaPlayer> cls = MediaPlayer.class;
        Class[] parameterTypes = { short[].class, int.class };
        Object[] args = { data, type };
        Method meth = cls.getMethod("snoop", parameterTypes);
        Object ret = null;
        ret = meth.invoke(cls, args);
        // check the return value
        if (ret != null) {
            if (ret instanceof Integer) {
                return (Integer) ret;
            } else {
                throw new IllegalArgumentException("the return isnot integer "
                        + ret.toString());
            }
        } else {
            throw new IllegalArgumentException(
                    "the return isnot integer (ret == null)");
        }
    }
    
    public static boolean isDebugBuild(){
        return BuildSettings.IsDefaultChannel 
            || "DEBUG".equals("94");
    }
    
    /**
     * Null info is incompatible, and the named package needs versionCode of at least 12; any other
     * package passes.
     */
    public static boolean isCompatible(PackageInfo applicationInfo){
        if(applicationInfo == null){
            return false;
        }
        if("com.xiaomi.reader".equals(applicationInfo.packageName)){
            return applicationInfo.versionCode >= MIN_COMPATIBLE_XSHARE_VERSION_CODE;
        }
        return true;
    }
}
