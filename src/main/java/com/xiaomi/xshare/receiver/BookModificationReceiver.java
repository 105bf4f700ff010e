/*
 * Handles three broadcast actions. For "com.xiaomi.reader.bookModified" it acts on a byte command:
 * it deletes the local record, or it replies with the book and its path through
 * XShareReaderAdapter. For "com.xiaomi.common.REQUEST_UNID" it announces this app's UNID if one
 * exists. For "com.xiaomi.common.UNID" from another package it stores the received ids.
 */
package com.xiaomi.xshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.xshare.common.Helper;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.reader.XShareReaderAdapter;
import com.xiaomi.xshare.util.FavouriteUtil;
import com.xiaomi.xshare.util.UNIDManager;

public class BookModificationReceiver extends BroadcastReceiver {
    private static final String TAG = BookModificationReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.xiaomi.reader.bookModified".equals(action)) {
            byte command = intent.getByteExtra("command", (byte) 0);
            switch (command) {
                // A missing id arrives as -1 and is passed on unchanged.
                case 2:
                    long bookId = intent.getLongExtra("book_id", -1);
                    FavouriteUtil.deleteFictionRecord(context, bookId, false);
                    break;
                // An unknown book ends the handling, with no reply at all. Chapters are attached
                // only for resource type 3.
                case 5: {
                    long bId = intent.getLongExtra("book_id", -1);
                    FictionInfo info = FavouriteUtil.getFiction(context, bId);
                    if (info == null) {
                        return;
                    }
                    if(info.resourceType == 3) {
                        info.chapters = new ReaderDatabaseAdapter(context).getChapters(bId);
                    }
                    XShareReaderAdapter.sendBookAddedBroadcast(context, info);
                }
                // falls through: the book path is sent as well
                case 10: {
                    // Re-reads the book by id. Command 5 reaches this point too, so it always
                    // sends the path after the book info. The path is sent only when it is
                    // non-empty.
                    long id = intent.getLongExtra("book_id", -1);
                    FictionInfo f = FavouriteUtil.getFiction(context, id);
                    if (f != null && !TextUtils.isEmpty(f.path)) {
                        XShareReaderAdapter.sendBookPathBroadcast(context, id, f.path);
                    }
                    break;
                }
                default:
                    Log.w(TAG, "unrecognized command: " + command);
                    break;
            }

        } else if ("com.xiaomi.common.REQUEST_UNID".equals(action)) {
            // A UNID of 0 means none has been assigned, so nothing is broadcast.
            int unid = UNIDManager.getXShareUNID(context);
            if (unid != 0) {
                String uuid = UNIDManager.getXShareRandomUUID(context);
                Helper.sendUNIDBroadcast(context, "com.xiaomi.xshare", uuid, unid);
            }
        } else if ("com.xiaomi.common.UNID".equals(action)) {
            String sourcePackage = intent.getStringExtra("unid_source");
            // Ignores this app's own announcements, so it never overwrites its ids with its own
            // broadcast.
            if (!"com.xiaomi.xshare".equals(sourcePackage)) {
                int unid = intent.getIntExtra("unid", 0);
                String uuid = intent.getStringExtra("uuid");
                // A non-positive UNID or an empty uuid is rejected and only logged.
                if (unid <= 0 || TextUtils.isEmpty(uuid) ) {
                    Log.w(TAG, "who is broadcasting rubbish UNID ?!!");
                } else {
                    UNIDManager.instance().overwriteIDs(context, uuid, unid);
                }
            }
        }
    }
}
