package com.xiaomi.xshare.media_player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.contentprovider.XShareColumns;
import com.xiaomi.xshare.media_player.helper.MusicMetaManager;

import java.io.File;

public class MusicUtils {

    /**
     * The command broadcast that music players on the phone listen to.
     */
    private static final String SERVICE_COMMAND = "com.android.music.musicservicecommand";
    private static final String COMMAND_NAME = "command";
    private static final String COMMAND_PAUSE = "pause";

    private MusicUtils() {
    }

    /**
     * Asks the other music players on the phone to pause, so that they don't play over ours.
     */
    public static void pauseMediaPlay(Context context) {
        Intent intent = new Intent(SERVICE_COMMAND);
        intent.putExtra(COMMAND_NAME, COMMAND_PAUSE);
        context.sendBroadcast(intent);
    }

    /**
     * Deletes the audio tracks with these media store ids: the media store row, the file, its
     * lyric and album art, and the app's own download record of that file, so that it no longer
     * shows as downloaded. Ids the media store doesn't know are skipped.
     */
    public static void deleteTracks(Context context, long[] list) {
        if (list == null || list.length == 0) {
            return;
        }
        StringBuilder where = new StringBuilder(MediaStore.Audio.Media._ID + " IN (");
        String[] args = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(list[i]);
        }
        where.append(")");

        String[] cols = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST,
        };
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
                where.toString(), args, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String path = cursor.getString(1);
                resolver.delete(ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), null, null);
                if (path != null) {
                    new File(path).delete();
                    String[] pathArgs = new String[] { path };
                    resolver.delete(XShareColumns.CONTENT_STORE_URI, "path=?", pathArgs);
                    resolver.delete(XShareColumns.CONTENT_MUSIC_URI, "path=?", pathArgs);
                }
                MusicMetaManager.deleteRelateFiles(cursor.getString(2), cursor.getString(3),
                        cursor.getString(4));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Marks the tab whose id is highlight as the selected one of the activity's button bar.
     */
    public static void updateButtonBar(Activity a, int highlight) {
        View bar = a.findViewById(R.id.buttonbar);
        if (!(bar instanceof ViewGroup)) {
            return;
        }
        ViewGroup tabs = (ViewGroup) bar;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setSelected(tab.getId() == highlight);
        }
    }

    /**
     * Shows the title in the header; a count below 0 hides the item count.
     */
    public static void updateHeaderText(Activity a, String title, int count) {
        TextView name = (TextView) a.findViewById(R.id.media_player_header_name);
        if (name != null) {
            name.setText(title);
        }
        TextView itemCount = (TextView) a.findViewById(R.id.media_player_item_count);
        if (itemCount != null) {
            if (count < 0) {
                itemCount.setVisibility(View.GONE);
            } else {
                itemCount.setText(String.valueOf(count));
                itemCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The header draws its background only when visibility is View.VISIBLE.
     */
    public static void updateHeaderBackground(Activity a, int visibility) {
        View header = a.findViewById(R.id.media_player_head_id);
        if (header != null) {
            header.setBackgroundResource(visibility == View.VISIBLE
                    ? android.R.drawable.title_bar : 0);
        }
    }
}
