/*
 * Shared delete and favourite actions for fiction list rows; both take the FictionInfo stored as
 * the clicked view's tag. onDelete builds a confirmation dialog. On confirm it removes bookmarks,
 * starts a BookDeleteTask, notifies the server, clears the item's type and optionally drops the
 * item from a list, then refreshes the adapter. onFavourite toggles the stored favourite state,
 * swaps the icon to match and sends the server the matching add or delete action.
 */
package com.xiaomi.xshare.framewrap.fiction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.ServerNotifyInfo;
import com.xiaomi.xshare.common.reader.FictionInfo;
import com.xiaomi.xshare.network.NetworkUtil;
import com.xiaomi.xshare.reader.BookDeleteTask;
import com.xiaomi.xshare.reader.ReaderDatabaseAdapter;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Fiction helper.
 * Provide on "Delete" and on "Favourite" operations
 *
 */

public class FictionHelper {
    /**
     * Passes no list, so the deleted item stays in the adapter's data and only its type is
     * cleared.
     */
    public static void onDelete(final ReaderDatabaseAdapter readerAdapter, 
            final BaseAdapter adapter, View v, final Activity activity) {
        onDelete(readerAdapter, adapter, v, activity, null);
    }
    
    
    
    public static void onDelete(final ReaderDatabaseAdapter readerAdapter, 
            final BaseAdapter adapter, View v, final Activity activity, final ArrayList<FictionInfo> provider) {
        // The view's tag must be a FictionInfo, as set by the list adapter; otherwise this cast
        // throws.
        final FictionInfo fictionInfo = (FictionInfo) v.getTag();
        final String fileName = FavouriteUtil.getDownloadFictionPath(activity, fictionInfo.id);

        /* Construct delete prompt text */
        String message;
        // Resource type 3 prompts with the fiction's name; every other type prompts with the last
        // path segment of the download file path.
        if (fictionInfo.resourceType == 3) {
            message = activity.getString(R.string.reader_lianzai_delete_sure,
                    fictionInfo.name);
        } else {
            message = activity.getString(R.string.delete_sure,
                    (new File(fileName)).getName());
        }

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            // Runs only on confirm; the cancel button has no listener, so it just
                            // dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                /* Delete bookmarks from local database unless resource type is 3 */
                                if (fictionInfo.resourceType != 3) {
                                    // Bookmarks are keyed by the download file path, which is why
                                    // the path is computed before the dialog opens.
                                    readerAdapter.deleteBookmarks(fileName);
                                }

                                /* Delete the book */
                                new BookDeleteTask(activity, fictionInfo.id, fileName).execute();

                                /* Notify server */
                                ServerNotifyInfo n = new ServerNotifyInfo("delete_download", fictionInfo.id);

                                NetworkUtil.notifyServer(n, activity.getString(R.string.url_domain), activity);

                                fictionInfo.type = null;
                                
                                if (provider != null) {
                                    // Only the list passed in is changed here; the caller must
                                    // pass the list the adapter reads for the row to disappear.
                                    provider.remove(fictionInfo);
                                }
                                // Needed so the list redraws with the removed item or its cleared
                                // type.
                                adapter.notifyDataSetChanged();

                            }

                        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * storeFavouriteFiction's result decides the branch: true means the item is now a favourite,
     * so the server gets add_favorite and the icon becomes the unfavourite one, offering the
     * reverse action.
     */
    public static void onFavourite(View v, Activity activity) {
        FictionInfo fictionInfo = (FictionInfo) v.getTag();

        /* add to favorite, and store in database */
        boolean isFavourite = FavouriteUtil.storeFavouriteFiction(fictionInfo ,activity);

        /* add favorite to server */
        ServerNotifyInfo n;
        // The clicked view must be the row's operation ImageView, since its icon is swapped here.
        ImageView lDeleteView = (ImageView) v;
        if (isFavourite) {
            n = new ServerNotifyInfo("add_favorite", fictionInfo.id);
            lDeleteView.setImageResource(R.drawable.unfavorite);
        } else {
            n = new ServerNotifyInfo("delete_favorite", fictionInfo.id);
            lDeleteView.setImageResource(R.drawable.favorite);
        }

        NetworkUtil.notifyServer(n,
                activity.getString(R.string.url_domain), activity);
    }

}
