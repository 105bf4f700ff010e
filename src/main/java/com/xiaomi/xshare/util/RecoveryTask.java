/*
 * Rebuilds local records for files already under the storage root: wallpapers, ringtones,
 * fictions, serialized fictions and music. For each folder, recovery or recoveryLianZaiFiction
 * takes numeric ids from file names, skips ids already recorded as downloaded, and fetches
 * metadata for the rest in one request made of a base URL plus comma-separated ids. The scan also
 * fills ID2Path, which the serialized-fiction and music steps read afterwards, so each category
 * must be handled straight after its own scan because the next scan clears the map. doInBackground
 * pauses between categories and returns false on cancel, and any failure aborts the run. On
 * success onPostExecute writes a status value to the default shared preferences.
 */
package com.xiaomi.xshare.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.common.filelist.FileInfo;
import com.xiaomi.xshare.common.reader.Chapter;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.common.reader.JSONToBookChapter;
import com.xiaomi.xshare.framewrap.fiction.FictionMySharePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.music.MusicRecordOperationUtil;
import com.xiaomi.xshare.framewrap.ringtone.RingInfo;
import com.xiaomi.xshare.framewrap.ringtone.RingMySharePreviewFrameWrap;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperInfo;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoveryTask extends AsyncTask<Void, Void, 
			Boolean> {

	/**
	 * Id string to scanned file path; cleared by every scan and read by doInBackground after the
	 * matching scan returns.
	 */
	private HashMap<String,String> ID2Path = new HashMap<String,String>();
	private Activity mContext;
	
	private final static String TAG = RecoveryTask.class.getCanonicalName();				

	/**
	 * Pause between categories, in milliseconds.
	 */
	private final static int NAP_TIME = 500; //ms

	public RecoveryTask(Activity context){
		this.mContext = context;
	}

	@Override
	protected Boolean doInBackground(Void...params) {
		// A busy card returns false, so no status is recorded.
		if (Helper.isSDCardBusy()) {
			return false;
		}

		File rootPath = new File(Helper.XSHARE_ROOT);
		// With no root folder there is nothing to recover, which counts as success and so records
		// the status.
		if (!rootPath.exists()) {
			return true;
		}

		try{
			ArrayList<WallpaperInfo> wallpapers = recovery("wallpaper",
					mContext.getString(R.string.url_recovery_pic),
					new JSONToWallPaper(),
					new FilenameFilter(){
						
						public boolean accept(File dir, String filename) {
							return FileInfo.isImage(filename);
						}
						
					},false);		
			// Wallpaper files are located again through Global.getDownloadFile from the returned
			// metadata, not through ID2Path.
			for (WallpaperInfo info: wallpapers) {
				File localFile =Global.getDownloadFile(info.strUrlSetting, info.name, info.id, "wallpaper");
				if (localFile != null && !FavouriteUtil.
						hasDownload(FavouriteUtil.getType(info.id,mContext))) {
					FavouriteUtil.putDownloadWallpaperToDatabase(info, mContext,localFile.getAbsolutePath());
				}
			}
			wallpapers.clear();
			// Interruption is ignored; cancellation is checked after each category and returns
			// false.
			try {Thread.sleep(NAP_TIME);} catch (InterruptedException ignore){}
			if(this.isCancelled()) {
				return false;
			}

			///--ring tone
			ArrayList<RingInfo> rings = recovery("ringtone", 
					mContext.getString(R.string.url_recovery_ring),
					new RingMySharePreviewFrameWrap.JSONToRingTone(),
					new FilenameFilter(){
						
						public boolean accept(File dir, String filename) {
							// Only the bare file name, without its folder, is passed to isRing.
							return FileInfo.isRing(new File(filename));
						}					
					},false);
			for (RingInfo info: rings) {
				File localFile = Global.getDownloadFile(info.strUrl, info.name, info.id,"ringtone");
				if (localFile != null && !FavouriteUtil.
						hasDownload(FavouriteUtil.getType(info.id,mContext))) {
					FavouriteUtil.putDownloadRingtoneToDatabase(info, mContext, localFile.getAbsolutePath());
				}
			}
			rings.clear();
			try {Thread.sleep(NAP_TIME);} catch (InterruptedException ignore){}
			if(this.isCancelled()) {
				return false;
			}
			
			///-- fiction
			ArrayList<FictionInfo> fictions = recovery("fiction", 
					mContext.getString(R.string.url_recovery_nov),
					new FictionMySharePreviewFrameWrap.JSONToFiction(),
					new FilenameFilter(){
						
						public boolean accept(File dir, String filename) {
							return FileInfo.isFiction(filename);
						}
						
					},true);
			for(FictionInfo info : fictions) {
				File localFile = Global.getDownloadFile(info.strUrl, info.name, info.id,"fiction");
				if (localFile != null && !FavouriteUtil.
						hasDownload(FavouriteUtil.getFictionType(info.id,mContext))) {
					info.path =localFile.getAbsolutePath();
					FavouriteUtil.putDownloadFictionToDatabase(info,mContext,
							localFile.getAbsolutePath());
				}
			}
			fictions.clear();
			
			///-- liangzai fiction
			try {Thread.sleep(NAP_TIME);} catch (InterruptedException ignore){}
			if(this.isCancelled()) {
				return false;
			}
			
			// Scans the same fiction folder again but keeps only subdirectories, whose names
			// follow the rules in recoveryLianZaiFiction.
			ArrayList<FictionInfo> lianZaiFictions = recoveryLianZaiFiction("fiction", 
					mContext.getString(R.string.url_recovery_nov),
					new FictionMySharePreviewFrameWrap.JSONToFiction(),
					new FilenameFilter(){

						public boolean accept(File dir, String filename) {
							return new File(dir,filename).isDirectory();
						}
						
					});
			ReaderDatabaseAdapter readerAdapter =new ReaderDatabaseAdapter(mContext);
			for(FictionInfo info:lianZaiFictions) {
				// resource type 3: serialized fiction
				if (info.resourceType == 3) {
					ArrayList<Chapter> chapters = new ArrayList<Chapter>();
					JSONToBookChapter converter = new JSONToBookChapter(info.id);
					// Up to three attempts. A successful parse ends the loop; a null response or a
					// listed exception counts as a failed attempt, and if all fail the run stops.
					boolean fetched = false;
					for (int i=0; i<3;++i) {
						try {
							JSONObject mainJSON = NetworkUtil.
									getJSONObjectFromURL(info.strUrlSetting);
							if(mainJSON != null) {
								chapters.clear();
								converter.execute(mainJSON, chapters, false);
								fetched = true;
								break;
							} 
						} catch (IOException je) {
							Log.e(TAG,je.toString());
						} catch (JSONException je) {
							Log.e(TAG,je.toString());
						} catch (IllegalStateException je) {
							Log.e(TAG,je.toString());
						}
					}
					if (!fetched) {
						// Caught by the outer handler, so one serialized fiction that cannot be
						// fetched ends the whole run with false.
						throw new Exception("failed to recovery the data.");
					}
							
					if (!FavouriteUtil.
							hasDownload(FavouriteUtil.
									getFictionType(info.id,mContext))) {
						// Path comes from ID2Path as filled by recoveryLianZaiFiction just above;
						// an id the server returns that was not scanned gives null here.
						info.path = ID2Path.
								get(String.valueOf(info.id));
						info.chapters = chapters;
						FavouriteUtil.
							putDownloadFictionToDatabase(info,
							mContext,
							ID2Path.get(String.valueOf(info.id)));
					}
					
					// Chapters are added only when the reader holds none for this id, so a rerun
					// does not duplicate them.
					if (readerAdapter.getFirstChapter(info.id) ==null ) {
						readerAdapter.addChapters(chapters);
					}		
				}
			}
			lianZaiFictions.clear();
			///-- audio
			try {Thread.sleep(NAP_TIME);} catch (InterruptedException ignore){}
			if(this.isCancelled()) {
				return false;
			}
			
			ArrayList<ContentValues> musics = recovery("music", 
					mContext.getString(R.string.url_recovery_music),
					new JSONToMusic(),
					new FilenameFilter(){
						
						public boolean accept(File dir, 
								String filename) {
							// Accepts every file; names are still filtered by the split rules
							// inside recovery.
							return true;
						}
						
					},false);	
			
			for(ContentValues info :musics) {
				// The id is the m_id that JSONToMusic stored as _ID; entries with no scanned path
				// or whose file no longer exists are skipped, and a non-numeric id makes
				// Long.valueOf throw into the outer handler.
				String currId = info.getAsString(Media._ID);
				String localFilePath = ID2Path.get(currId);
				if (localFilePath != null && new File(localFilePath).exists() 
						&& !FavouriteUtil.hasDownload(FavouriteUtil.getType(Long.valueOf(currId), 
								mContext))) {
					FavouriteUtil.putDownloadMusicToDatabase(mContext, info, localFilePath);		
				}
			}
			musics.clear();
		} catch (Exception e) {
			// Any exception, including a helper's throw after three failed fetches, gives false.
			Log.e(TAG,"failed to recover from the sdcard:"+ e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Names are split on "_" only and must have at most two parts with a numeric last part:
	 * "book_123" gives 123, "123" gives 123, and "a_b_1" is skipped.
	 */
	private <T> ArrayList<T> recoveryLianZaiFiction(String folderName, final String url, 
			IJSONToArray<T> infos,FilenameFilter fileFilter) throws Exception {
		File dir = new File(Helper.getPathRelateToRoot(folderName));
		ArrayList<T> dst = new ArrayList<T>();
		if (dir.exists() && !dir.isFile()) {
			File[] files = dir.listFiles(fileFilter);
			ID2Path.clear();
			StringBuffer sb = new StringBuffer();
			sb.append(url);
			for (File file:files) {
				String fileName =file.getName();
				String[] sections = fileName.split("_");
				if (sections.length <=2) {
					try {
						int mID = Integer.parseInt(sections[sections.length-1]);
						if (!FavouriteUtil.hasDownload(FavouriteUtil.getFictionType(mID,mContext))) {
							ID2Path.put(String.valueOf(mID), file.getPath());
							// A comma goes in only once an id has been added after the base URL;
							// with ids 5 and 9 the request is the URL followed by "5,9".
							if(sb.length() != url.length())
								sb.append(",");
							sb.append(mID);
						}				
					} catch (NumberFormatException nf) {
						continue;
					}
				}
			}
			// With nothing new no request is made and the empty list comes back.
			if (!ID2Path.isEmpty()) {
				// Up to three attempts; a null response or a listed exception uses one up, while
				// other exceptions propagate at once.
				for (int i=0; i<3;++i) {
					try {
						JSONObject mainJSON = NetworkUtil.getJSONObjectFromURL(sb.toString());
						if(mainJSON != null) {
							infos.execute(mainJSON, dst, false);
							return dst;
						}
					} catch (IOException e) {
						Log.e(TAG,e.toString());
					} catch (JSONException je) {
						Log.e(TAG,je.toString());		
					} catch (IllegalStateException je) {
						Log.e(TAG,je.toString());
					}
				}	
				throw new Exception("failed to recovery the data.");
			}	
		}
		return dst;
	}

	/**
	 * Names are split on "_" or "." and need at least three parts, with the id second to last:
	 * "name_42.jpg" gives 42, while "42.jpg" has two parts and is skipped.
	 */
	private <T> ArrayList<T> recovery(String folderName, final String url, 
			IJSONToArray<T> infos,FilenameFilter fileFilter,boolean isFiction) throws Exception {
		File dir = new File(Helper.getPathRelateToRoot(folderName));
		ArrayList<T> dst = new ArrayList<T>();
		if (dir.exists() && !dir.isFile()) {
			File[] files = dir.listFiles(fileFilter);
			ID2Path.clear();
			StringBuffer sb = new StringBuffer();
			sb.append(url);
			for (File file:files) {
				String fileName =file.getName();
				String[] sections = fileName.split("[_.]");
				if (sections.length >=3) {
					try {
						int mID= Integer.parseInt(sections[sections.length -2]);
						// isFiction only chooses which download-type lookup decides whether the id
						// is already known.
						if(!isFiction) {
							if (!FavouriteUtil.hasDownload(FavouriteUtil.getType(mID,mContext))) {
								ID2Path.put(String.valueOf(mID), file.getPath());
								if(sb.length() != url.length())
									sb.append(",");
								sb.append(mID);
							}
						} else {
							if (!FavouriteUtil.hasDownload(FavouriteUtil.getFictionType(mID,mContext))) {
								ID2Path.put(String.valueOf(mID), file.getPath());
								if(sb.length() != url.length())
									sb.append(",");
								sb.append(mID);
							}
						}					
					} catch (NumberFormatException nf) {
						continue;
					}
				}
			}
			if (!ID2Path.isEmpty()) {
				for (int i=0; i<3;++i) {
					try {
						JSONObject mainJSON = NetworkUtil.getJSONObjectFromURL(sb.toString());
						if(mainJSON != null) {
							infos.execute(mainJSON, dst, false);
							return dst;
						}
					} catch (IOException e) {
						Log.e(TAG,e.toString());
					} catch (JSONException je) {
						Log.e(TAG,je.toString());		
					} catch (IllegalStateException je) {
						Log.e(TAG,je.toString());
					}
				}	
				throw new Exception("failed to recovery the data.");
			}	
		}
		return dst;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = sp.edit();
			// Written only for a true result, so a false result leaves the stored value unchanged.
			editor.putInt("data_recovery_status", 2);
			editor.commit();
		}
		super.onPostExecute(result);
	}
	
	/**
	 * Non-static inner class because it reads the screen type through mContext's application.
	 */
	public class JSONToWallPaper implements IJSONToArray<WallpaperInfo>{
		
		@Override
		public int execute(JSONObject src, ArrayList<WallpaperInfo> dst, 
				boolean needPrepare) throws JSONException {
			JSONArray fileHostList = src.getJSONArray("fileHost");
			JSONArray onlineWallpaperList = src.getJSONArray("data");

			// The first file host is the base URL, and the screen type picks the wallpaper
			// resolution; the return value is the raw list length, not the number added to dst.
			String mainUrl = fileHostList.getString(0);
		
			ContentApplication cApp = (ContentApplication) mContext.getApplication();
			int resolution = cApp.getScreenType();
		
			WallpaperInfo.execute(mainUrl, onlineWallpaperList, dst, resolution);
			return onlineWallpaperList.length();
		}

		@Override
		public void doInBackground(JSONObject src, boolean isCached)
				throws JSONException {
		}
		
	}

	/**
	 * Skips null entries and entries whose xml does not parse, and returns the raw array length,
	 * skipped ones included.
	 */
	public class JSONToMusic implements IJSONToArray<ContentValues>{

		@Override
		public int execute(JSONObject src, ArrayList<ContentValues> dst, 
				boolean needPrepare) throws JSONException {
			JSONArray onlineMusicList = src.getJSONArray("data");
			for (int i =0 ;i< onlineMusicList.length();++i) {
				if (onlineMusicList.isNull(i)) {
					continue;
				}
				JSONObject obj = onlineMusicList.getJSONObject(i);
				String xml = obj.getString("xml_str");
				ContentValues values = MusicRecordOperationUtil.parseXmlToMusicRecord(xml);
				if (values != null) {
					String idStr =obj.getString("m_id");
					// Stored under _ID so doInBackground can match the entry to its path in
					// ID2Path.
					values.put(Media._ID, idStr);
					String md5Str =obj.getString("m_hash");
					values.put("md5", md5Str);
					dst.add(values);
				}
			}
			return onlineMusicList.length();
		}

		@Override
		public void doInBackground(JSONObject src, boolean isCached)
				throws JSONException {
		}
		
	}	

}
