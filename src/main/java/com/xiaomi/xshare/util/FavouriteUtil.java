/*
 * Keeps favourite and downloaded records for SMS texts, wallpapers, ringtones, fiction and music
 * in content provider tables, each row carrying a state code that marks it as favourited only or
 * downloaded. Most operations first query a row's current state by _id or md5, then delete, insert
 * or update, closing the cursor in finally and logging most exceptions instead of rethrowing. The
 * store and favoriteMusic methods act as toggles: a favourited row is removed and false returned,
 * otherwise a favourited row is inserted. The putDownload methods turn a row into the downloaded
 * state with its local path, and the get and fill methods rebuild info objects from rows by fixed
 * positions or column names.
 */
package com.xiaomi.xshare.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.xiaomi.common2.musicsearch.MusicInfoSongItemDescription;
import com.xiaomi.common2.musicsearch.MusicInfoSongList;
import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.contentprovider.XShareColumns;
import com.xiaomi.xshare.framewrap.music.PlayingMusicRecord;
import com.xiaomi.xshare.framewrap.ringtone.RingInfo;
import com.xiaomi.xshare.framewrap.sms.SmsInfo;
import com.xiaomi.xshare.framewrap.wallpaper.WallpaperInfo;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.reader.XShareReaderAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All members are static, so the rows in the provider tables are the only state carried from one
 * call to the next.
 */
public class FavouriteUtil {
	static final String TAG = "FavouriteUtil";

	// 存放在 isdownload / type 列中的状态值
	final static int SMS_STORE = 0;
	/**
	 * In the SMS table a favourited row holds 0 in isdownload, unlike the store, music and fiction
	 * tables where 1 means favourited; code that filters SMS rows must use SMS_STORE, not the
	 * other constants.
	 */
	final static int SMS_UNSTORE = 1;
	
	/**
	 * In the store table shared by wallpapers and ringtones, isdownload holds 1 for favourited
	 * only and 2 for downloaded to a local path; hasFavorite and hasDownload test the same codes
	 * in string form.
	 */
	final static int WALLPAPER_RING_STORE = 1;
	final static int WALLPAPER_RING_DOWNLOAD = 2;
	
	/**
	 * The music table uses the same 1 and 2 codes, but keeps them in its type column rather than
	 * in isdownload.
	 */
	final static int MUSIC_STORE = 1;
	final static int MUSIC_DOWNLOAD = 2;
	
	/**
	 * Fiction also keeps the 1 and 2 codes in its type column; getLocalFictions writes the 2 into
	 * its selection as a literal, so that query must change along with this value.
	 */
	final static int FICTION_STORE = 1;
	final static int FICTION_DOWNLOAD = 2;
	/**
	 * Column order for fiction queries: convertToFiction and getFavouriteFiction read by position,
	 * so index 0 is _id, 5 is the state code in type and 14 is resource_type; ding and cai at 9
	 * and 10 are fetched but not copied.
	 */
	private static final String[] FICTION_FULL_PROJECT = {
		"_id",
		"path",
		"size",
		"nickname",
		"author",
		"type",
		"usenum",
		"url",
		"avatar",
		"ding",
		"cai",
		"original_author",
		"content",
		"content_url",
		"resource_type",
		"category",
		"book_cover",
		"book_encoding",
	};
	
	/**
	 * 收藏短信
	 */
	public static boolean storeFavouriteSms(SmsInfo info, Context mContext) {
		// Toggles an SMS favourite: isdownload is read by _id, and when it already equals
		// SMS_STORE the row is deleted and false returned; for any other value the full SmsInfo is
		// inserted as favourited and true returned. An exception is logged and reported as false.
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_SMS_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(info.mId) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (isFavourite == SMS_STORE) {
					mContext.getContentResolver().delete(
							XShareColumns.CONTENT_SMS_URI,
							"_id=?",
							new String[] { String.valueOf(info.mId) });
					return false;
				}
			}
			ContentValues values = getContentValues(info);
			// Overrides the mFavorite value that getContentValues copied into isdownload, so the
			// inserted row is marked favourited whatever the info object holds.
			values.put("isdownload", SMS_STORE);
			mContext.getContentResolver().insert(XShareColumns.CONTENT_SMS_URI,
					values);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "storeSms failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * 短信有更新需要调用更新数据库
	 */
	public static void updateSms(SmsInfo info, Context mContext) {
		// Refreshes a favourited SMS row from newer SmsInfo data; rows not in the SMS_STORE state
		// are left untouched, so this never creates a favourite.
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_SMS_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(info.mId) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (isFavourite == SMS_STORE) {
					ContentValues values = getContentValues(info);
					values.put("download", info.mDownload);
					// isdownload is pinned back to SMS_STORE because getContentValues fills it
					// from mFavorite, which would otherwise overwrite the row's state.
					values.put("isdownload", SMS_STORE);
					// The update targets the item URI with the id appended instead of passing a
					// selection.
					Uri uri = Uri.withAppendedPath(XShareColumns.CONTENT_SMS_URI,
							String.valueOf(info.mId));
					mContext.getContentResolver().update(uri, values, null, null);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateSms failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Refreshes wallpaper metadata in the store table while keeping its state: only rows currently
	 * at 1 or 2 are touched, and the state read from the row is written back, so a downloaded
	 * wallpaper stays downloaded.
	 */
	public static void updateWallpaper(WallpaperInfo info, Context mContext) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(info.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if ((isFavourite == WALLPAPER_RING_STORE) || (isFavourite == WALLPAPER_RING_DOWNLOAD)) {
					ContentValues values = getContentValues(info);
					// getContentValues fills isdownload from info.type, so the state read from the
					// row is put back; for example, a row read as 2 keeps 2 even if info.type says
					// 1.
					values.put("isdownload", String.valueOf(isFavourite));
					values.put("usenum", info.downloadTimes);
					Uri uri = Uri.withAppendedPath(XShareColumns.CONTENT_STORE_URI,
							String.valueOf(info.id));
					mContext.getContentResolver().update(uri, values, null, null);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateWallpaper failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Ring counterpart of updateWallpaper: same state check and the same write-back of the
	 * existing isdownload code, with fields taken from RingInfo.
	 */
	public static void updateRing(RingInfo info, Context mContext) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(info.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if ((isFavourite == WALLPAPER_RING_STORE) || (isFavourite == WALLPAPER_RING_DOWNLOAD)) {
					ContentValues values = getContentValues(info);
					values.put("usenum", info.downloadTimes);
					values.put("isdownload", String.valueOf(isFavourite));
					Uri uri = Uri.withAppendedPath(XShareColumns.CONTENT_STORE_URI,
							String.valueOf(info.id));
					mContext.getContentResolver().update(uri, values, null, null);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateRing failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * 判断消息是否被收藏
	 */
	public static boolean getFavouriteSms(int smsId, Context context) {
		// Returns true only when the row for smsId holds SMS_STORE; a null cursor, any other value
		// or an exception gives false.
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_SMS_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(smsId) }, null);
			if (cursor == null) {
				return false;
			}
			cursor.moveToFirst();
			int isFavourite = cursor.getInt(0);
			if (isFavourite == SMS_STORE) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "getStoreSms failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * 得到消息内容
	 */
	public static ContentValues getContentValues(SmsInfo info) {
		// Maps SmsInfo fields onto SMS table columns. mFavorite feeds both isdownload and
		// favorite, so callers that need a particular state overwrite isdownload afterwards, as
		// storeFavouriteSms and updateSms do.
		ContentValues values = new ContentValues();
		values.put("_id", info.mId);
		values.put("title", info.mTitle);
		values.put("category", info.mCategory);
		values.put("content", info.mContent);
		values.put("nickname", info.mAuthor);
		values.put("isdownload", info.mFavorite);
		values.put("addtime", info.mAddtime);
		values.put("favorite", info.mFavorite);
		values.put("uid", info.mUid);
		values.put("avatar", info.mAvatar);
		values.put("download", info.mDownload);
		return values;
	}

	/**
	 * 得到收藏短信数目
	 */
	public static int getFavouriteSmsCount(Context context) {
		// Counts favourited SMS rows as the number of rows matched by isdownload equal to
		// SMS_STORE; a null cursor or an exception gives 0.
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_SMS_URI,
					new String[] { "isdownload" },
					"isdownload=?",
					new String[] { String.valueOf(SMS_STORE) }, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} catch (Exception e) {
			Log.e(TAG,
					"getStoreSmsCount failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * Builds a store-table row for a wallpaper. type is fixed to "wallpaper", which is how
	 * getFavouriteWallpaper and getFavouriteCount tell wallpapers from rings, and isdownload
	 * starts from info.type until callers override it; path is not set here, so callers add it.
	 */
	public static ContentValues getContentValues(WallpaperInfo info) {
		ContentValues values = new ContentValues();
		values.put("_id", info.id);
		values.put("usenum", info.downloadTimes);
		values.put("author", info.author);
		values.put("size", info.bitmapSize);
		values.put("url", info.strUrl);
		values.put("isdownload", info.type);
		values.put("preview_url", info.strUrlPreview);
		values.put("content_url", info.strUrlSetting);
		values.put("nickname", info.name);
		values.put("type", "wallpaper");
		values.put("uid", info.uid);
		values.put("avatar", info.avatar);
		return values;
	}

	/**
	 * 收藏相应的壁纸
	 */
	public static boolean storeFavouriteWallpaper(WallpaperInfo wallpaperInfo,
			Context context) {
		// Toggles a wallpaper favourite. The query runs before the try block, so an exception from
		// it reaches the caller. State 1 deletes the row and returns false, state 2 returns false
		// and leaves the downloaded row as it is, and any other value inserts a favourited row and
		// returns true.
		Cursor cursor = context.getContentResolver().query(
				XShareColumns.CONTENT_STORE_URI,
				new String[] { "isdownload", "path" },
				"_id=?",
				new String[] { String.valueOf(wallpaperInfo.id) }, null);
		String wallpaperPath = null;
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				wallpaperPath = cursor.getString(1);
				if (WALLPAPER_RING_STORE == isFavourite) {
					context.getContentResolver().delete(
							XShareColumns.CONTENT_STORE_URI,
							"_id=?",
							new String[] { String.valueOf(wallpaperInfo.id) });
					return false;
				} else if (WALLPAPER_RING_DOWNLOAD == isFavourite) {
					return false;
				}
			}
			ContentValues values = getContentValues(wallpaperInfo);
			values.put("isdownload", WALLPAPER_RING_STORE);
			// Carries over the path read from the existing row, if there was one, so the new entry
			// keeps its local file reference.
			values.put("path", wallpaperPath);
			context.getContentResolver().insert(
					XShareColumns.CONTENT_STORE_URI, values);
			return true;
		} catch (Exception e) {
			Log.e(TAG,
					"storeWallpaper failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Records a downloaded wallpaper with its local file path: a favourited-only row is deleted
	 * first, then a row in the downloaded state is inserted, so the favourite becomes a download
	 * entry.
	 */
	public static void putDownloadWallpaperToDatabase(WallpaperInfo info,
			Context mContext, String wallpaperPath) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(info.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				// Only a state-1 row is removed, which lets the insert below reuse its _id.
				if (WALLPAPER_RING_STORE == isFavourite) {
					mContext.getContentResolver().delete(
							XShareColumns.CONTENT_STORE_URI,
							"_id=?",
							new String[] { String.valueOf(info.id) });
				}
			}
			ContentValues values = getContentValues(info);
			values.put("isdownload", WALLPAPER_RING_DOWNLOAD);
			values.put("path", wallpaperPath);
			mContext.getContentResolver().insert(
					XShareColumns.CONTENT_STORE_URI, values);
		} catch (Exception e) {
			Log.e(TAG,
					"downloadWallpaper failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Ring version of the row builder: type is fixed to "ring" and size comes from info.size, and
	 * there are no preview or setting URL columns.
	 */
	public static ContentValues getContentValues(RingInfo info) {
		ContentValues values = new ContentValues();
		values.put("_id", info.id);
		values.put("usenum", info.downloadTimes);
		values.put("author", info.author);
		values.put("size", info.size);
		values.put("url", info.strUrl);
		values.put("isdownload", info.type);
		values.put("nickname", info.name);
		values.put("type", "ring");
		values.put("uid", info.uid);
		values.put("avatar", info.avatar);
		return values;
	}

	/**
	 * Toggles a ringtone favourite with the same rules as storeFavouriteWallpaper: state 1 is
	 * deleted and false returned, state 2 is left alone and false returned, and any other value
	 * inserts a favourited row that keeps the path read from the table.
	 */
	public static boolean storeFavouriteRing(RingInfo ringInfo, Context context) {
		Cursor cursor = null;
		String ringPath = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload", "path" },
					"_id=?",
					new String[] { String.valueOf(ringInfo.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				ringPath = cursor.getString(1);
				if (WALLPAPER_RING_STORE == isFavourite) {
					context.getContentResolver().delete(
							XShareColumns.CONTENT_STORE_URI,
							"_id=?",
							new String[] { String.valueOf(ringInfo.id) });
					return false;
				} else if (WALLPAPER_RING_DOWNLOAD == isFavourite) {
					return false;
				}
			}
			ContentValues values = getContentValues(ringInfo);
			values.put("isdownload", WALLPAPER_RING_STORE);
			values.put("path", ringPath);
			context.getContentResolver().insert(
					XShareColumns.CONTENT_STORE_URI, values);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "storeRing failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Removes a downloaded store-table entry together with its file. Only rows in state 2 qualify,
	 * and state 1 or a null cursor returns false. Otherwise the path is read and passed to
	 * Global.removeWallpaper, then the row is deleted and true returned.
	 */
	public static boolean deleteFileRecord(Context context, long id) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload", "path" },
					"_id=?",
					new String[] { String.valueOf(id) }, null);
			if (cursor == null) {
				return false;
			}
			cursor.moveToFirst();
			int isFavourite = cursor.getInt(0);
			if (WALLPAPER_RING_DOWNLOAD != isFavourite) {
				return false;
			}
			// 注意顺序删除之后无法得到图片地址
			String filePath = cursor.getString(1);
			Global.removeWallpaper(context, filePath);
			context.getContentResolver().delete(
					XShareColumns.CONTENT_STORE_URI,
					"_id=?",
					new String[] { String.valueOf(id) });
			return true;
		} catch (Exception e) {
			Log.e(TAG, "storeSms failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Unlike the wallpaper variant, a favourited ring row is updated in place to state 2 with the
	 * new path instead of being deleted and inserted again; any other case inserts a new
	 * downloaded row. True is returned after either write.
	 */
	public static boolean putDownloadRingtoneToDatabase(RingInfo ringInfo,
			Context mContext, String filePath) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(ringInfo.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (WALLPAPER_RING_STORE == isFavourite) {
					ContentValues values = getContentValues(ringInfo);
					values.put("isdownload", WALLPAPER_RING_DOWNLOAD);
					values.put("path", filePath);
					mContext.getContentResolver().update(
							XShareColumns.CONTENT_STORE_URI, values,
							"_id=?",
							new String[] { String.valueOf(ringInfo.id) });
					return true;
				}
			}
			ContentValues values = getContentValues(ringInfo);
			values.put("isdownload",
					WALLPAPER_RING_DOWNLOAD);
			values.put("path", filePath);
			mContext.getContentResolver().insert(
					XShareColumns.CONTENT_STORE_URI, values);
			return true;
		} catch (Exception e) {
			Log.e(TAG,
					"downloadRing failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Counts store-table rows by kind and state: category is matched against the type column and
	 * type against isdownload, so ("ring", "2") counts downloaded ringtones.
	 */
	public static int getFavouriteCount(Context context, String category,
			String type) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload" },
					"type=?and isdownload=?",
					new String[] { category, type }, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} catch (Exception e) {
			Log.e(TAG,
					"getStoreCount failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * type is the fiction state code as a string, for example "1" counts favourited books and "2"
	 * downloaded ones.
	 */
	public static int getFavouriteFictionCount(Context context, String type) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					new String[] { "_id" },
					"type=?",
					new String[] { type }, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} catch (Exception e) {
			Log.e(TAG,
					"getStoreCount failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
		
	}
	
	/**
	 * Same count for the music table, where type is also the state code as a string.
	 */
	public static int getFavouriteMusicCount(Context context, String type) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI,
					new String[] { "_id" },
					"type=?",
					new String[] { type }, null);
			if (cursor == null) {
				return 0;
			}
			return cursor.getCount();
		} catch (Exception e) {
			Log.e(TAG,
					"getStoreCount failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
		
	}

	/**
	 * Returns the store-table state of the row as a string, for example "1" or "2", which is the
	 * form hasFavorite and hasDownload test; null for a null cursor or on an exception.
	 */
	public static String getType(long id, Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "isdownload" },
					"_id=?",
					new String[] { String.valueOf(id) }, null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			return String.valueOf(cursor.getInt(0));
		} catch (Exception e) {
			Log.e(TAG, "getStoreAndDownload failed with exception as "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Looks up a music row by md5 rather than _id and returns its type code as a string;
	 * favoriteMusic uses this to refresh a record after a toggle that did not insert a row.
	 */
	public static String getMusicTypeByMD5(String md5, Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI,
					new String[] { "type" },
					"md5=?",
					new String[] { md5 }, null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			return String.valueOf(cursor.getInt(0));
		} catch (Exception e) {
			Log.e(TAG, "getStoreAndDownload failed with exception as "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Appends every wallpaper row, favourited or downloaded, to the caller's list without clearing
	 * it first; sorting by isdownload DESC puts downloaded entries (2) before favourited ones (1).
	 */
	public static void getFavouriteWallpaper(Context context,
			ArrayList<WallpaperInfo> wallpaperList) {
		String projection[] = new String[] { "_id",
				"path",
				"size",
				"nickname",
				"author",
				"isdownload",
				"usenum",
				"url",
				"preview_url",
				"content_url",
				"avatar",
				"ding",
				"cai"};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI, projection,
					"type=?",
					new String[] { "wallpaper" },
					"isdownload DESC");
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				WallpaperInfo info = new WallpaperInfo();
				info.id = cursor.getLong(0);
				info.path = cursor.getString(1);
				info.bitmapSize = cursor.getString(2);
				info.name = cursor.getString(3);
				info.author = cursor.getString(4);
				// WallpaperInfo.type receives the state code as a string, which hasFavorite and
				// hasDownload can test directly.
				info.type = cursor.getString(5);
				info.downloadTimes = cursor.getLong(6);
				info.strUrl = cursor.getString(7);
				info.strUrlPreview = cursor.getString(8);
				info.strUrlSetting = cursor.getString(9);
				info.avatar = cursor.getString(10);
				wallpaperList.add(info);
			}
		} catch (Exception e) {
			Log.e(TAG, "getStoreWallpaper failed with exception as "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns the path column for a store-table id, or null when no row matches or the query
	 * fails; moveToFirst is checked here, so a missing row is an ordinary null.
	 */
	public static String getAbsolutePath(Context context, long id) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI,
					new String[] { "path" },
					"_id=?",
					new String[] { String.valueOf(id) }, null);
			String path = null;
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			return path;
		} catch (Exception e) {
			Log.e(TAG, "getAbsolutePath failed with exception as "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Same path lookup for the music table, keyed by md5 instead of _id.
	 */
	public static String getMusicAbsolutePathByMD5(Context context, String md5) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI,
					new String[] { "path" },
					"md5=?",
					new String[] { md5 }, null);
			String path = null;
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			return path;
		} catch (Exception e) {
			Log.e(TAG, "getAbsolutePath failed with exception as "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Fills the list with favourited SMS rows only and returns true once the cursor has been
	 * walked; a null cursor or an exception returns false, though rows added before an exception
	 * stay in the list.
	 */
	public static boolean getFavouriteSms(Context context,
			ArrayList<SmsInfo> smsList) {
		String projection[] = new String[] { "_id",
				"title",
				"category",
				"content",
				"download",
				"favorite",
				"nickname",
				"avatar",
				"ding",
				"cai" };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_SMS_URI, 
					projection,
					"isdownload=?",
					new String[] { String.valueOf(SMS_STORE)}, 
					null);
			if (cursor == null) {
				return false;
			}
			while (cursor.moveToNext()) {
				SmsInfo info = new SmsInfo();
				info.mId = cursor.getInt(0);
				info.mTitle = cursor.getString(1);
				info.mCategory = cursor.getString(2);
				info.mContent = cursor.getString(3);
				info.mDownload = cursor.getInt(4);
				info.mFavorite = cursor.getInt(5);
				info.mAuthor = cursor.getString(6);
				info.mAvatar = cursor.getString(7);
				smsList.add(info);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "getType failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Appends all ring rows to the caller's list, downloaded ones first because of the isdownload
	 * DESC order, and returns true once the cursor is walked; ding and cai at 9 and 10 are fetched
	 * but not copied.
	 */
	public static boolean getFavouriteRing(Context context,
			ArrayList<RingInfo> ringList) {
		String projection[] = new String[] { "_id",
				"path",
				"size",
				"nickname",
				"author",
				"isdownload",
				"usenum",
				"url",
				"avatar",
				"ding",
				"cai" };
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI, projection,
					"type=?",
					new String[] { "ring" },
					"isdownload DESC");
			if (cursor == null) {
				return false;
			}
			while (cursor.moveToNext()) {
				RingInfo info = new RingInfo();
				info.id = cursor.getLong(0);
				info.path = cursor.getString(1);
				info.size = cursor.getString(2);
				info.name = cursor.getString(3);
				info.author = cursor.getString(4);
				info.type = cursor.getString(5);
				info.downloadTimes = cursor.getLong(6);
				info.strUrl = cursor.getString(7);
				info.avatar = cursor.getString(8);
				ringList.add(info);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "getStoreRing failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * True only for the exact string "2", the downloaded code produced by getType; null or
	 * anything else, such as "02" or " 2", gives false.
	 */
	public static boolean hasDownload(String type) {
		if (type == null) {
			return false;
		}
		if (type.equals("2")) {
			return true;
		}
		return false;
	}

	/**
	 * True only for "1", the favourited-only code, so a downloaded item with "2" is not reported
	 * as a favourite here.
	 */
	public static boolean hasFavorite(String type) {
		if (type == null) {
			return false;
		}
		if (type.equals("1")) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes the favourited-only rows in all four tables and keeps downloaded ones; the SMS table
	 * is filtered on 0 and the others on 1 because their codes differ. The four deletes share one
	 * try, so an exception in one skips the ones after it.
	 */
	public static void clearUserFavourite(Context context) {
		try {
			context.getContentResolver().delete(
					XShareColumns.CONTENT_SMS_URI,
					"isdownload=?",
					new String[] { String.valueOf(SMS_STORE) });
			context.getContentResolver().delete(
					XShareColumns.CONTENT_STORE_URI,
					"isdownload=?",
					new String[] { String.valueOf(WALLPAPER_RING_STORE) });
			context.getContentResolver().delete(
					XShareColumns.CONTENT_FICTION_URI,
					"type=?",
					new String[] { String.valueOf(FICTION_STORE) });
			context.getContentResolver().delete(
					XShareColumns.CONTENT_MUSIC_URI,
					"type=?",
					new String[] { String.valueOf(MUSIC_STORE) });
		} catch (Exception e) {
			Log.e(TAG,
					"clearUserFavourite failed with exception as "
							+ e.toString());
		}
	}

	/**
	 * Builds a comma-separated list of favourited-only ids from the SMS, fiction, store and music
	 * tables in that order. Each id is followed by a comma, so ids 5 and 9 build "5,9," and "5,9"
	 * is returned; no ids at all give null. Any failing query returns null and drops the ids
	 * collected so far.
	 */
	public static String getFavouriteIds(Context context) {
		String projection[] = new String[] { "_id" };
		Cursor cursor = null;
		StringBuffer idList = new StringBuffer();
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_SMS_URI, projection,
					"isdownload=?",
					new String[] { String.valueOf(SMS_STORE) },
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					idList.append(id);
					idList.append(",");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getFavouriteIds failed with exception as "
					+ e.toString());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The cursor variable is reused; the finally block above has already closed the previous
		// cursor before this query replaces it.
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI, projection,
					"type=?",
					new String[] { String.valueOf(FICTION_STORE) },
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					idList.append(id);
					idList.append(",");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getFavouriteIds failed with exception as "
					+ e.toString());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_STORE_URI, projection,
					"isdownload=?",
					new String[] { String.valueOf(WALLPAPER_RING_STORE) },
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					idList.append(id);
					idList.append(",");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getFavouriteIds failed with exception as "
					+ e.toString());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI, projection,
					"type=?",
					new String[] { String.valueOf(MUSIC_STORE) },
					null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					idList.append(id);
					idList.append(",");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getFavouriteIds failed with exception as "
					+ e.toString());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Dropping the last character removes the trailing comma, and the length check keeps
		// substring from getting an end index of -1 on an empty buffer.
		return (idList.length() == 0) ? null : idList.substring(0,
				idList.length() - 1);
	}
	
	/**
	 * Toggles a book favourite in the fiction table: state 1 deletes the row and returns false,
	 * state 2 returns false and keeps the downloaded book, and any other value inserts a
	 * favourited row and returns true.
	 */
	public static boolean storeFavouriteFiction(FictionInfo fictionInfo,
			Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					new String[] { "type" },
					"_id=?",
					new String[] { String.valueOf(fictionInfo.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (FICTION_STORE == isFavourite) {
					context.getContentResolver().delete(
							XShareColumns.CONTENT_FICTION_URI,
							"_id=?",
							new String[] { String.valueOf(fictionInfo.id) });
					return false;
				} else if (FICTION_DOWNLOAD == isFavourite) {
					return false;
				}
			}
			ContentValues values = getContentValues(fictionInfo);
			// Overrides the type copied from fictionInfo.type, so the inserted row is in the
			// favourited state.
			values.put("type", FICTION_STORE);
			context.getContentResolver().insert(XShareColumns.CONTENT_FICTION_URI,
					values);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "storeFiction failed with exception as " + e.toString());	
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Records a downloaded book. The path is set on fictionInfo first so that getContentValues
	 * includes it. A favourited row is then updated in place to state 2; otherwise a new
	 * downloaded row is inserted.
	 */
	public static boolean putDownloadFictionToDatabase(FictionInfo fictionInfo,
			Context mContext, String filePath) {
		fictionInfo.path = filePath;
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					new String[] { "type" },
					"_id=?",
					new String[] { String.valueOf(fictionInfo.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (FICTION_STORE == isFavourite) {
					ContentValues values = getContentValues(fictionInfo);
					values.put("type", FICTION_DOWNLOAD);
					values.put("path", filePath);
					mContext.getContentResolver().update(
							XShareColumns.CONTENT_FICTION_URI, values,
							"_id=?",
							new String[] { String.valueOf(fictionInfo.id) });
					return true;
				}
			}
			ContentValues values = getContentValues(fictionInfo);
			values.put("type",
					FICTION_DOWNLOAD);
			values.put("path", filePath);
			mContext.getContentResolver().insert(
					XShareColumns.CONTENT_FICTION_URI, values);
			return true;
		} catch (Exception e) {
			Log.e(TAG,
					"downloadFiction failed with exception as " + e.toString());
		} finally {
			// Because it sits in finally, the book-added broadcast is sent on every path,
			// including after a logged exception, and it carries the fictionInfo with the path set
			// above.
			XShareReaderAdapter.sendBookAddedBroadcast(mContext, fictionInfo);
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Inserts a book row as it is, keeping whatever state code fictionInfo.type holds and without
	 * checking for an existing row; false comes back only when the insert throws.
	 */
	public static boolean importFictions(FictionInfo fictionInfo,
			Context mContext) {
		try {
			ContentValues values = getContentValues(fictionInfo);
			mContext.getContentResolver().insert(
					XShareColumns.CONTENT_FICTION_URI, values);
			return true;
		} catch (Exception e) {
			Log.e(TAG,
					"downloadFiction failed with exception as " + e.toString());
		}
		return false;
	}
	
	/**
	 * Appends books whose type column equals the given state string, ordered by nickname with
	 * localized collation; it copies the same columns as convertToFiction, written inline.
	 */
	public static boolean getFavouriteFiction(Context context,
			ArrayList<FictionInfo> fictionList, String type) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(XShareColumns.CONTENT_FICTION_URI,
					FICTION_FULL_PROJECT, "type=?",
					new String[] { type }, "nickname COLLATE LOCALIZED ASC");
			if (cursor == null) {
				return false;
			}
			while (cursor.moveToNext()) {
				FictionInfo info = new FictionInfo();
				info.id = cursor.getLong(0);
				info.path = cursor.getString(1);
				info.size = cursor.getString(2);
				info.name = cursor.getString(3);
				info.author = cursor.getString(4);
				info.type = cursor.getString(5);
				info.downloadTimes = cursor.getLong(6);
				info.strUrl = cursor.getString(7);
				info.avatar = cursor.getString(8);
				info.original_author = cursor.getString(11);
                info.contentPreview = cursor.getString(12);
                info.strUrlSetting = cursor.getString(13);
                info.resourceType = cursor.getInt(14);
                info.category = cursor.getString(15);
                info.coverUrl = cursor.getString(16);
                info.encoding = cursor.getString(17);
				fictionList.add(info);
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "getFavourite Fiction failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Returns books that are downloaded (type 2) or have resource_type 1, sorted by localized
	 * nickname. There is no catch, so query or conversion errors reach the caller; a null cursor
	 * gives an empty list.
	 */
	public static List<FictionInfo> getLocalFictions(Context context) {
		List<FictionInfo> rets = new ArrayList<FictionInfo>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(XShareColumns.CONTENT_FICTION_URI,
					FICTION_FULL_PROJECT, "type = 2 OR resource_type = 1",
					null, "nickname COLLATE LOCALIZED ASC");
			if (c == null) {
				return rets;
			}
			while (c.moveToNext()) {
				rets.add(convertToFiction(c));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return rets;
	}
	
	/**
	 * Returns downloaded books with resource_type 3, most recently active first; getContentValues
	 * writes activetime as zero-padded fixed-width text, so descending string order is also
	 * descending time order.
	 */
	public static List<FictionInfo> getDownloadedLianzaiFictions(Context context) {
		List<FictionInfo> rets = new ArrayList<FictionInfo>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(XShareColumns.CONTENT_FICTION_URI,
					FICTION_FULL_PROJECT, "resource_type = ? AND " +
							"type = ?",
							new String[] {String.valueOf(3), String.valueOf(FICTION_DOWNLOAD)},
							"activetime DESC");
			if (c == null) {
				return rets;
			}
			while (c.moveToNext()) {
				rets.add(convertToFiction(c));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return rets;
	}
	
	/**
	 * Returns every downloaded book, most recently active first; a null cursor gives an empty list
	 * and exceptions propagate.
	 */
	public static List<FictionInfo> getDownloadedFictions(Context context) {
		List<FictionInfo> rets = new ArrayList<FictionInfo>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(XShareColumns.CONTENT_FICTION_URI,
					FICTION_FULL_PROJECT, "type = ?",
					new String[] {String.valueOf(FICTION_DOWNLOAD)},
					"activetime DESC");
			if (c == null) {
				return rets;
			}
			while (c.moveToNext()) {
				rets.add(convertToFiction(c));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return rets;
	}
	
	/**
	 * Builds a fiction row from FictionInfo. path is added only when it is set, so an update built
	 * from an info without a path leaves the stored path as it is.
	 */
	public static ContentValues getContentValues(FictionInfo info) {
		ContentValues values = new ContentValues();
		values.put("_id", info.id);
		if (info.path != null) {
			values.put("path", info.path);
		}
		values.put("usenum", info.downloadTimes);
		values.put("author", info.author);
		values.put("size", info.size);
		values.put("url", info.strUrl);
		values.put("type", info.type);
		values.put("nickname", info.name);
		values.put("original_author", info.original_author);
		values.put("content_url", info.strUrlSetting);
		values.put("content", info.contentPreview);
		values.put("uid", info.uid);
		values.put("avatar", info.avatar);
		values.put("category", info.category);
		// A missing activetime is filled with the current local time in a zero-padded pattern, so
		// the activetime DESC sorts in the download queries follow time order.
		if (info.activetime == null) {
			Date d = new Date();
			String activeDatetimeFormat = "yyyy-MM-dd HH:mm:ss";
			values.put("activetime", new SimpleDateFormat(activeDatetimeFormat).format(d));
		} else {
			values.put("activetime", info.activetime);
		}
		values.put("resource_type", info.resourceType);
		values.put("book_cover", info.coverUrl);
		values.put("book_encoding", info.encoding);
		return values;
	}
	
	/**
	 * Returns the fiction state code of the book as a string, or null for a null cursor or an
	 * exception.
	 */
	public static String getFictionType(long id, Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					new String[] { "type" },
					"_id=?",
					new String[] { String.valueOf(id) }, null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			return String.valueOf(cursor.getInt(0));
		} catch (Exception e) {
			Log.e(TAG, "getFictionType failed with exception as "
					+ e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Rewrites a book row from FictionInfo when it is favourited, downloaded, or the info has
	 * resourceType 1. Unlike updateWallpaper, it does not restore the stored state: the type
	 * column is written from info.type.
	 */
	public static void updateFiction(FictionInfo info, Context mContext) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					new String[] { "type" },
					"_id=?",
					new String[] { String.valueOf(info.id) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int type = cursor.getInt(0);
				if (type == FICTION_STORE || type == FICTION_DOWNLOAD ||
						info.resourceType == 1) {
					ContentValues values = getContentValues(info);
					Uri uri = Uri.withAppendedPath(XShareColumns.CONTENT_FICTION_URI,
							String.valueOf(info.id));
					mContext.getContentResolver().update(uri, values, null, null);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "updateFiction failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the stored path for a book id, or null when no row matches or the query fails.
	 */
	public static String getDownloadFictionPath(Context context, long id) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					new String[] { "path" },
					"_id=?",
					new String[] { String.valueOf(id) }, null);
			String path = null;
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			return path;
		} catch (Exception e) {
			Log.e(TAG,
					"getFictionPath failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Returns the first book whose path equals the argument, or null if none matches.
	 * String.valueOf turns a null path into the text "null" for the selection argument, and
	 * exceptions are not caught.
	 */
	public static FictionInfo getFictionByPath(Context context, String path) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					FICTION_FULL_PROJECT,
					"path = ?",
					new String[] { String.valueOf(path) }, null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToNext()) {
				return null;
			}
			return convertToFiction(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Looks up a book by id, with the numeric id placed directly into the selection text, so no
	 * selection arguments are passed; null comes back when no row matches.
	 */
	public static FictionInfo getFiction(Context context, long bookId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_FICTION_URI,
					FICTION_FULL_PROJECT,
					"_id = " + bookId,
					null, null);
			if (cursor == null) {
				return null;
			}
			if (!cursor.moveToNext()) {
				return null;
			}
			return convertToFiction(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Maps the current row of a FICTION_FULL_PROJECT query onto FictionInfo by position, so
	 * reordering that projection breaks it; positions 9 and 10 are skipped. The cursor must
	 * already sit on a row, and Helper.checkNull is called on it first.
	 */
	private static FictionInfo convertToFiction(Cursor cursor) {
		Helper.checkNull(cursor, "cursor");
		FictionInfo info = new FictionInfo();
		info.id = cursor.getLong(0);
		info.path = cursor.getString(1);
		info.size = cursor.getString(2);
		info.name = cursor.getString(3);
		info.author = cursor.getString(4);
		info.type = cursor.getString(5);
		info.downloadTimes = cursor.getLong(6);
		info.strUrl = cursor.getString(7);
		info.avatar = cursor.getString(8);
		info.original_author = cursor.getString(11);
        info.contentPreview = cursor.getString(12);
        info.strUrlSetting = cursor.getString(13);
        info.resourceType = cursor.getInt(14);
        info.category = cursor.getString(15);
        info.coverUrl = cursor.getString(16);
        info.encoding = cursor.getString(17);
		return info;
	}

	/**
	 * Same as the three-argument form with the book-deleted broadcast turned on.
	 */
	public static boolean deleteFictionRecord(Context context, long id) {
		return deleteFictionRecord(context, id, true);
	}
	
	/**
	 * Deletes a book everywhere this code keeps it: the provider row, its chapters through
	 * ReaderDatabaseAdapter and its cover through Helper, then optionally broadcasts. It returns
	 * true without checking how many rows were removed, and exceptions are not caught.
	 */
	public static boolean deleteFictionRecord(Context context, long id, boolean sendBroadcast) {
		context.getContentResolver().delete(
				XShareColumns.CONTENT_FICTION_URI,
				"_id=?",
				new String[] { String.valueOf(id) });
		new ReaderDatabaseAdapter(context).deleteChapters(id);
		Helper.deleteBookCover(id);
		if (sendBroadcast) {
			XShareReaderAdapter.sendBookDeletedBroadcast(context, id);
		}
		return true;
	}
	
	/**
	 * Deletes every music row with the record's md5 and returns the _id of the first such row; 0
	 * comes back for a null cursor or a failure. The finally block clears the record's type on
	 * every path.
	 */
	public static int removeMusicRecord(PlayingMusicRecord record, Context context) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI,
					new String[] { "_id" },
					"md5=?",
					new String[] { record.getMD5() }, null);
			if (cursor == null) {
				return 0;
			}
			cursor.moveToFirst();
			int id = cursor.getInt(0);
			context.getContentResolver().delete(XShareColumns.CONTENT_MUSIC_URI,
					"md5=?",
					new String[] { record.getMD5() });
			return id;
		} catch (Exception e) {
			Log.e(TAG, "removeMusicRecord failed with exception as " + e.toString());
		} finally {
			record.setType(null);
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
	
	/**
	 * Toggles a music favourite and keeps the record's type in step: "1" when a row was inserted,
	 * otherwise whatever getMusicTypeByMD5 finds for its md5, for example "2" for a downloaded
	 * song that the toggle leaves alone.
	 */
	public static boolean favoriteMusic(Context context, PlayingMusicRecord record) {
		ContentValues values = getContentValues(record);
		boolean stored = favoriteMusic(context, values);
		record.setType(stored ? "1" : getMusicTypeByMD5(record.getMD5(), context));
		return stored;
	}
	
	/**
	 * Toggle keyed on the _id inside values: state 1 deletes the row and returns false, state 2
	 * returns false and leaves it alone, and any other value inserts with type 1 and returns true.
	 * The caller's values object gains the type entry.
	 */
	public static boolean favoriteMusic(Context context, ContentValues values) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI,
					new String[] { "type" },
					"_id=?",
					new String[] { values.get("_id").toString() }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (MUSIC_STORE == isFavourite) {
					context.getContentResolver().delete(
							XShareColumns.CONTENT_MUSIC_URI,
							"_id=?",
							new String[] { values.get("_id").toString() });
					return false;
				} else if (MUSIC_DOWNLOAD == isFavourite) {
					return false;
				}
			}
			values.put("type", MUSIC_STORE);
			context.getContentResolver().insert(XShareColumns.CONTENT_MUSIC_URI,
					values);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "storeFiction failed with exception as " + e.toString());	
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Marks a song downloaded from prepared values, writing type 2 and the path into the caller's
	 * ContentValues first. When the lookup gives a cursor, a favourited row is updated and the
	 * method returns without inserting; the insert is reached only when the query returns no
	 * cursor.
	 */
	public static void putDownloadMusicToDatabase(Context context,
			ContentValues values, String filePath) {
		Cursor cursor = null;
		try {
			values.put("type", MUSIC_DOWNLOAD);
			values.put("path", filePath);
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI,
					new String[] { "type" },
					"_id=?",
					new String[] { values.getAsString("_id") }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (MUSIC_STORE == isFavourite) {
					context.getContentResolver().update(
							XShareColumns.CONTENT_MUSIC_URI, values,
							"_id=?",
							new String[] { values.getAsString("_id") });
				}
				return;
			}
			context.getContentResolver().insert(
					XShareColumns.CONTENT_MUSIC_URI, values);
		} catch (Exception e) {
			Log.e(TAG,
					"downloadWallpaper failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Record-based variant that follows the wallpaper pattern: a favourited row is deleted, then a
	 * downloaded row with the path is inserted and the record's type is set to "2".
	 */
	public static void putDownloadMusicToDatabase(Context context,
			PlayingMusicRecord record, String filePath) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI,
					new String[] { "type" },
					"_id=?",
					new String[] { String.valueOf(record.getId()) }, null);
			if (cursor != null) {
				cursor.moveToFirst();
				int isFavourite = cursor.getInt(0);
				if (MUSIC_STORE == isFavourite) {
					context.getContentResolver().delete(
							XShareColumns.CONTENT_MUSIC_URI,
							"_id=?",
							new String[] { String.valueOf(record.getId()) });
				}
			}
			ContentValues values = getContentValues(record);
			values.put("type", MUSIC_DOWNLOAD);
			values.put("path", filePath);
			context.getContentResolver().insert(
					XShareColumns.CONTENT_MUSIC_URI, values);
			// Concatenating MUSIC_DOWNLOAD with an empty string gives "2", the string form the
			// record carries elsewhere.
			record.setType(MUSIC_DOWNLOAD + "");
		} catch (Exception e) {
			Log.e(TAG,
					"downloadWallpaper failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Maps a playing record onto a music row. type and path are not included, so each caller adds
	 * the state and path it needs.
	 */
	public static ContentValues getContentValues(PlayingMusicRecord record) {
		ContentValues values = new ContentValues();
		values.put("_id", record.getId());
		values.put("music_id", record.getMusicId());
		values.put("name", record.getName());
		values.put("md5", record.getMD5());
		values.put("artist", record.getArtist());
		values.put("album", record.getAlbum());
		values.put("provider", record.getSearchProvider());
		// Candidate i goes to column url{i}, the order in which the readers fetch them.
		values.put("url0", record.getUrl(0));
		values.put("url1", record.getUrl(1));
		values.put("url2", record.getUrl(2));
		values.put("url3", record.getUrl(3));
		values.put("url4", record.getUrl(4));
		return values;
	}
	
	/**
	 * Loads favourited songs (type 1) into a new list and replaces the caller's list only after
	 * every row has been converted, so a failure leaves musicRecordList as it was. Columns are
	 * found by name, so the projection order, with url0 last, does not matter.
	 */
	public static boolean getFavoriteMusicList(Context context,
			ArrayList<PlayingMusicRecord> musicRecordList) {
		String projection[] = new String[] { "_id",
				"music_id",
				"name",
				"artist",
				"album",
				"md5",
				"url1",
				"url2",
				"url3",
				"url4",
				"url0",
				"path",
				"type",
				"provider",
				};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI, projection,
					"type=?",
					new String[] { String.valueOf(MUSIC_STORE) },
					"type DESC");
			if (cursor == null) {
				return false;
			}
			ArrayList<PlayingMusicRecord> recordList = new ArrayList<PlayingMusicRecord>(cursor.getCount());
			while (cursor.moveToNext()) {
				MusicInfoSongList.SongItem songItem = new MusicInfoSongList.SongItem();
				fillMusicRecordSongItem(cursor, songItem);
				String provider = cursor.getString(cursor.getColumnIndex("provider"));
				// The record is built with the song item and provider before
				// fillMusicRecordDescription, which creates the description from
				// record.getSongItem() and getSearchProvider().
				PlayingMusicRecord record = new PlayingMusicRecord(songItem,
						null, provider);
				fillMusicRecordDescription(cursor, record);
				// _id is read as text and parsed; a value that does not parse throws and ends the
				// whole load through the catch, returning false.
				record
						.setId(Integer.parseInt(cursor.getString(cursor
								.getColumnIndex("_id"))));
				record.setType(cursor.getString(cursor.getColumnIndex("type")));
				recordList.add(record);
			}
			musicRecordList.clear();
			musicRecordList.addAll(recordList);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "getStoreRing failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Looks up a song by the record's md5 and copies the stored description, id and type into the
	 * record; a null cursor clears the type and returns false. There is no filter on type, so
	 * downloaded songs match too.
	 */
	public static boolean fillFavoriteMusicFromLocal(Context context,
			PlayingMusicRecord record) {
		String projection[] = new String[] { "_id",
				"music_id",
				"name",
				"artist",
				"album",
				"md5",
				"url0",
				"url1",
				"url2",
				"url3",
				"url4",
				"path",
				"type",
				"provider",
				};
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					XShareColumns.CONTENT_MUSIC_URI, projection,
					"md5=?",
					new String[] { record.getMD5() },
					null);
			if (cursor == null) {
				record.setType(null);
				return false;
			}
			cursor.moveToFirst();
			fillMusicRecordDescription(cursor, record);
			record
					.setId(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("_id"))));
			record.setType(cursor.getString(cursor
					.getColumnIndex("type")));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "getStoreRing failed with exception as " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Copies music_id, name, artist and album into the song item by column name; it always returns
	 * true.
	 */
	private static boolean fillMusicRecordSongItem(Cursor cursor,
			MusicInfoSongList.SongItem songItem) {
		songItem.Id = cursor.getString(cursor.getColumnIndex("music_id"));
		songItem.Name = cursor.getString(cursor.getColumnIndex("name"));
		songItem.Artist = cursor.getString(cursor.getColumnIndex("artist"));
		songItem.Album = cursor.getString(cursor.getColumnIndex("album"));
		return true;
	}
	
	/**
	 * Builds a description from the record's song item and provider with five candidates read from
	 * url0 to url4, attaches it to the record, calls updateRequestTime(1) and copies the type
	 * column. A null URL column still yields a candidate, so the list always has five entries.
	 */
	private static boolean fillMusicRecordDescription(Cursor cursor,
			PlayingMusicRecord record) {
		MusicInfoSongItemDescription description = new MusicInfoSongItemDescription(record.getSongItem());
		description.Provider = record.getSearchProvider();
		ArrayList<MusicInfoSongItemDescription.SongCandidateItem> candidateList =
				new ArrayList<MusicInfoSongItemDescription.SongCandidateItem>(
						5);
		MusicInfoSongItemDescription.SongCandidateItem item;
		// 候选地址存放在 url0 ~ url4 列中
		for (int i = 0; i < 5; i++) {
			item = new MusicInfoSongItemDescription.SongCandidateItem();
			// The format yields the column names in index order, for example i = 3 reads url3,
			// matching the columns that getContentValues filled from getUrl(i).
			item.MusicUrl = cursor.getString(cursor.getColumnIndex(
					String.format("url%d", i)));
			candidateList.add(item);
		}
		description.SongCandidates = candidateList;
		record.setSongItemDescription(description);
		record.updateRequestTime(1);
		record.setType(cursor.getString(cursor.getColumnIndex("type")));
		return true;
	}

}
