/*
 * Reads and writes the device's default ringtone, notification and alarm sounds through
 * RingtoneManager and the MediaStore audio table. getCurrentSetting turns a default sound Uri back
 * into a file path, and getAllCurrentSettings collects that for the three types. setRingtones
 * makes sure a file has a MediaStore row flagged for the requested type, then makes that row the
 * default. setMyRingtone shows a multi-choice dialog whose confirm callback turns the checked
 * entries into SettingInfo items and passes them to setRingtones.
 */
package com.xiaomi.xshare.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.MultiChoiceDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MultiRingtoneSetting {
	private final static String TAG = MultiRingtoneSetting.class.getCanonicalName();
	/**
	 * These index constants address both RingtoneType and SettingType, so position i must mean the
	 * same sound type in both arrays.
	 */
	public final static int RINGTONE_INDEX = 0;
	public final static int NOTIFICATION_INDEX =1;
	public final static int ALARM_INDEX = 2;
	/**
	 * MediaStore flag columns in the same order as the index constants; the fourth entry (music)
	 * has no SettingType counterpart, so it is kept on the row but can never be chosen as a
	 * target.
	 */
	public final static String[] RingtoneType ={
		Audio.Media.IS_RINGTONE,
		Audio.Media.IS_NOTIFICATION,
		Audio.Media.IS_ALARM,
		Audio.Media.IS_MUSIC
	};
	/**
	 * RingtoneManager type codes indexed by typeIndex; its length of 3 bounds every loop and range
	 * check over settings in this class.
	 */
	public final static int[] SettingType ={
		RingtoneManager.TYPE_RINGTONE,
		RingtoneManager.TYPE_NOTIFICATION,
		RingtoneManager.TYPE_ALARM
	};
	
	/**
	 * One assignment: an absolute file path plus an index into SettingType.
	 */
	public static class SettingInfo {
		public String fileName;
		public int typeIndex;
		public SettingInfo(String fileName,int typeIndex) {
			this.fileName = fileName;
			this.typeIndex = typeIndex;
		}
	}
	
	/**
	 * Types with no default, or whose row yields no path, are left out, so the list holds 0 to 3
	 * entries and a list position is not a type index; read typeIndex instead.
	 */
	public static ArrayList<SettingInfo> getAllCurrentSettings(Context context) {
		ArrayList<SettingInfo> ret = new ArrayList<SettingInfo>(3);
		for(int i=0;i<SettingType.length;i++) {
			String fileName = getCurrentSetting(context,i);
			if(fileName != null) {
				ret.add(new SettingInfo(fileName,i));
			}
		}
		return ret;
	}
	
	/**
	 * get current setting of a specified type
	 * @param typeIndex index into SettingType
	 * @return null if never set
	 */
	public static String getCurrentSetting(Context context,int typeIndex) {
		// An out-of-range typeIndex throws ArrayIndexOutOfBoundsException here, before any query.
		Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, SettingType[typeIndex]);
		if(ringtoneUri == null)
			return null;
		
		String ret = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().
					query(ringtoneUri, new String[]{ Audio.Media.DATA}, null, null, null);
			// Only the first row is read; a null cursor or empty result leaves ret null, the same
			// answer as never set.
			if(cursor != null && cursor.moveToNext()) {
				ret = cursor.getString(cursor.getColumnIndex(Audio.Media.DATA));
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}
	
	/**
	 * 设置铃声，闹钟，通知
	 * @param context
	 * @param ar set multiple setting at time, set notification, ring and alarm in one time 
	 * @return true if any existing file was set
	 */
	public static boolean setRingtones(Context context, ArrayList<SettingInfo> ar) {
		boolean isSuccess= false;
		for (SettingInfo info:ar ) {
			// Out-of-range indices are skipped rather than failing the whole batch.
			if( info.typeIndex >= SettingType.length || info.typeIndex < 0)
				continue;
			
			Cursor cursor = null;
			File file = new File(info.fileName);
			// Missing paths and directories are skipped and never reach MediaStore.
			if (!file.isFile() ) 
				continue;
			
	        ContentValues values = new ContentValues();
	        // Filled from the existing row so setting one type keeps the others; e.g. a file
	        // already flagged as alarm and now requested as ringtone ends with both flags true.
	        boolean[] oldRingtoneType = new boolean[RingtoneType.length];
	        Arrays.fill(oldRingtoneType, false);

	        try {    	
	        	Uri fUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
	        	boolean isExist =false;
	        	cursor = context.getContentResolver().query(fUri, null,
	        			MediaStore.MediaColumns.DATA + "=?",
	        			new String[]{ file.getAbsolutePath()}, null);
	        	// isExist later chooses between updating the found row and inserting a new one.
	        	isExist = (cursor != null && cursor.getCount() > 0);	        		
	        	
		        if (isExist) {
		        	cursor.moveToFirst();
		            for (int i = 0; i < RingtoneType.length; ++i) {
		            	String oldType = cursor.getString(cursor.getColumnIndex(RingtoneType[i]));
		            	// Flags are read as strings, so only "1" counts as set; null or any other
		            	// value leaves the flag false.
		            	if (oldType != null && oldType.equals("1")) {
		            		oldRingtoneType[i] = true;
		            	}
		            }	     	
		        } 
		        
	            //set the info
	            oldRingtoneType[info.typeIndex]= true;
	            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
	            values.put(MediaStore.MediaColumns.TITLE, file.getName());
	            values.put(MediaStore.MediaColumns.SIZE, file.length());
	            // All four flag columns are written every time, so an update rewrites them from
	            // the merged array.
	            values.put(RingtoneType[RINGTONE_INDEX], oldRingtoneType[RINGTONE_INDEX]);
	            values.put(RingtoneType[NOTIFICATION_INDEX], oldRingtoneType[NOTIFICATION_INDEX]);
	            values.put(RingtoneType[ALARM_INDEX], oldRingtoneType[ALARM_INDEX]);
	    		values.put(RingtoneType[3], oldRingtoneType[3]);
	 
	            // An existing row is updated in place, so the sounds already set to it keep their
	            // Uri; a file without a row gets a new one. That row's Uri becomes the default.
	            Uri newUri;
	            if (isExist) {
	            	context.getContentResolver().update(fUri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
	            	// The _ID comes from the cursor still on its first row, which is why the
	            	// cursor is closed only in finally.
	            	newUri = ContentUris.withAppendedId(fUri, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
	            } else {
	            	newUri = context.getContentResolver().insert(fUri, values);
	            }
	            // Called before the null check, so a failed insert still passes null here; only a
	            // non-null Uri counts as success.
	            RingtoneManager.setActualDefaultRingtoneUri(context, SettingType[info.typeIndex], newUri);
	            if (newUri != null) {
	            	isSuccess = true;
	            }
	        } catch (NullPointerException ex) {
	        	// Each listed exception is logged and ends only the current entry; the loop goes
	        	// on with the next one.
	        	Log.d(TAG, "insert failed with exception:" + ex.toString()); 
	        } catch (IllegalStateException ex) {
	        	Log.d(TAG, "insert failed with exception:" + ex.toString()); 
	        } catch (UnsupportedOperationException ex) {
	        	Log.d(TAG, "insert failed with exception:" + ex.toString()); 
	        } catch (IllegalArgumentException ex) {
	        	Log.d(TAG, "insert failed with exception:" + ex.toString());
	        } finally {
				if (cursor != null) {
					cursor.close();
				}
			}        
		}

		return isSuccess;
	}
	
	/**
	 * set My Ringtone
	 * @param context
	 * @param file 
	 */
	public static void setMyRingtone(Context context,File file) {
		// One checkbox per entry of the ring_settings array, all checked at start.
		CharSequence[] items = context.getResources().getTextArray(R.array.ring_settings);
	    boolean[] isChecked = new boolean[items.length];
	    for(int i =0; i<items.length;i++)
	    	isChecked[i] = true;

	    // On confirm the dialog hands its items and checked states to RingSettingCommond.excute.
	    MultiChoiceDialog mcd = new MultiChoiceDialog(items, isChecked,
				new RingSettingCommond(context,file),context, 0,R.string.category_setting);
		mcd.show();
	}
	
	/**
	 * Keeps the file and context until the dialog is confirmed.
	 */
	private static class RingSettingCommond implements MultiChoiceDialog.ICheckedCommond {

		private File mFile;
		private Context mContext;

		public RingSettingCommond(Context context,File file) {
			mFile = file;
			mContext = context;
		}

		@Override
		public void excute(CharSequence[] items, boolean[] isChecked) {
			ArrayList<SettingInfo> settings = new ArrayList<SettingInfo>(3);
			String fileName = mFile.getAbsolutePath();
			// Checkbox i maps to type index i, so ring_settings must list types in SettingType
			// order; with 4 checkboxes and 3 types, limit is 3 and the fourth is ignored.
			int limit = SettingType.length>isChecked.length?isChecked.length:SettingType.length ;
		
			for(int i =0; i<limit;i++) {				 
				if( isChecked[i]) {
					settings.add(new SettingInfo(fileName,i));
				}			
			}
			
			// A toast appears only if at least one entry succeeded; failures stay silent.
			if (MultiRingtoneSetting.setRingtones(mContext,settings)) {
				Toast.makeText(mContext,mContext.getString(R.string.ring_set_success),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
