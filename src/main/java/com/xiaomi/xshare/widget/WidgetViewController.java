/*
 * Builds the state of a home-screen app widget with three tabs (wallpaper, fiction and ringtone)
 * by recording visibility, image, text, color and click actions on a RemoteViews. Most view
 * setters show one tab's operation area, hide the other areas and progress bars, and highlight the
 * matching tab through one of the three setSelect helpers. Clicks are wired as broadcast
 * PendingIntents: implicit ones carry an action string per operation, while the detail intents
 * name the Widget receiver class explicitly. Only setLoadingProgress builds its own RemoteViews
 * and pushes it to widget ids; every other method only changes the RemoteViews passed in, so the
 * caller still has to hand it to AppWidgetManager.
 */
package com.xiaomi.xshare.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.xiaomi.xshare.R;

/**
 * Holds only static helpers and no fields, so no state is kept between calls.
 */
public class WidgetViewController {
	
	/**
	 * Puts the apply icon on the wallpaper operation button, makes a click on it broadcast
	 * wallpaper_apply, swaps the progress bar for the operation area, then applies the shared
	 * wallpaper-tab layout.
	 */
	public static void setNewWallpaperView(RemoteViews remoteViews,
			Context context) {
		remoteViews.setImageViewResource(R.id.widget_wallpaper_operation_img,
				R.drawable.widget_wallpaper_apply);
		Intent afterWpIntent = new Intent(
				"com.xiaomi.xshare.widget.wallpaper_apply");
		// Every PendingIntent here uses request code 0; they stay distinct because their actions
		// differ, and FLAG_UPDATE_CURRENT reuses an existing one with the same action while
		// replacing its extras.
		PendingIntent popuIntent = PendingIntent.getBroadcast(context, 0,
				afterWpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(
				R.id.widget_wallpaper_operation_img, popuIntent);
		remoteViews.setViewVisibility(R.id.widget_progressbar, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_operation_wallpaper,
				View.VISIBLE);
		setwallpaperView(remoteViews, context);
	}
	
	/**
	 * Hides the fiction and ringtone areas and the ringtone progress bar, highlights the wallpaper
	 * tab, and rewires the two views that all tabs share: the resource operation view and the
	 * image frame.
	 */
	private static void setwallpaperView(RemoteViews remoteViews,
			Context context) {
		remoteViews.setViewVisibility(
				R.id.widget_operation_fiction, View.GONE);
		remoteViews.setViewVisibility(
				R.id.widget_operation_ringtone, View.GONE);
		remoteViews.setViewVisibility(
				R.id.widget_progressbar_ringtone, View.GONE);
		setSelectWallpaper(remoteViews);
		// RemoteViews keeps only the last click action set for a view, so this broadcast of an
		// Intent with no action and no component replaces the fiction_apply click that
		// setFictionView puts on widget_resource_operation.
		PendingIntent imgPendIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(), 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_resource_operation,
				imgPendIntent);
		
		// An explicit intent to Widget, unlike the implicit apply actions, so the wallpaper_detail
		// broadcast is delivered to that receiver class.
		Intent wallpaperDetailIntent = new Intent(context, Widget.class);
		wallpaperDetailIntent
				.setAction("com.xiaomi.xshare.widget.wallpaper_detail");
		PendingIntent wallpaperdetailPendIntent = PendingIntent
				.getBroadcast(context, 0, wallpaperDetailIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_img_framelayout,
				wallpaperdetailPendIntent);
	}

	/**
	 * Takes the same steps as setNewWallpaperView except for the restore icon; the click sends the
	 * identical wallpaper_apply intent, so only the icon tells the two states apart.
	 */
	public static void restoreWallpaperView(RemoteViews remoteViews,
			Context context) {
		remoteViews.setImageViewResource(R.id.widget_wallpaper_operation_img,
				R.drawable.widget_wallpaper_restore);

		Intent afterWpIntent = new Intent(
				"com.xiaomi.xshare.widget.wallpaper_apply");
		PendingIntent popuIntent = PendingIntent.getBroadcast(context, 0,
				afterWpIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(
				R.id.widget_wallpaper_operation_img, popuIntent);
		remoteViews.setViewVisibility(R.id.widget_progressbar, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_operation_wallpaper,
				View.VISIBLE);
		setwallpaperView(remoteViews, context);
	}
	
	/**
	 * 使壁纸操作按钮不可点击
	 * @param remoteViews
	 * @param context
	 */
	public static void disabelWallpaperView(RemoteViews remoteViews,
			Context context) {
		// The same empty-Intent override as in setwallpaperView, here on the operation button, so
		// it stops sending wallpaper_apply while the progress bar is shown in place of the
		// operation area.
		PendingIntent imgPendIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(), 0);
		remoteViews.setOnClickPendingIntent(
				R.id.widget_wallpaper_operation_img,imgPendIntent);
		remoteViews.setViewVisibility(R.id.widget_operation_wallpaper,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_progressbar, View.VISIBLE);
		// Reapplies the wallpaper tab layout so the tab highlight and the detail click stay in
		// place while loading.
		setwallpaperView(remoteViews, context);
	}
	
	 // 更新小说视图
	public static void setFictionView(RemoteViews remoteViews, Context context,
			WidgetInfo fictionWidget) {

		// The same fiction_apply broadcast is set on both the operation view and the image frame,
		// so a click on either sends it.
		Intent fictionIntent = new Intent("com.xiaomi.xshare.widget.fiction_apply");
		PendingIntent fictionOperationPedingIntent = PendingIntent
				.getBroadcast(context, 0, fictionIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(
				R.id.widget_resource_operation, fictionOperationPedingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_img_framelayout,
				fictionOperationPedingIntent);

		// The resource string is a format template; if it holds one %s, the title is put in its
		// place.
		String title = context.getString(R.string.widget_fiction_name);
		title = String.format(title, fictionWidget.mWidgetTitle);
		remoteViews.setTextViewText(R.id.widget_fiction_name, title);

		String author = context.getResources().getString(
				R.string.ficiton_detail_original_author);
		String unknowAuthor = null;
		// A null author and an empty author both fall back to fiction_no_original_author, so the
		// author line always gets a name; for example, an author of "" shows that fallback inside
		// the author template.
		if (fictionWidget.mWidgetAuthor != null
				&& fictionWidget.mWidgetAuthor.length() != 0) {
			unknowAuthor = fictionWidget.mWidgetAuthor;
		} else {
			unknowAuthor = context.getResources().getString(
					R.string.fiction_no_original_author);
		}
		author = String.format(author, unknowAuthor);
		remoteViews.setTextViewText(R.id.widget_fiction_author, author);

		// Visibility is set for all five areas so the result does not depend on which tab the
		// RemoteViews showed before.
		remoteViews.setViewVisibility(R.id.widget_operation_fiction,
				View.VISIBLE);
		remoteViews.setViewVisibility(R.id.widget_progressbar, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_operation_wallpaper,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_operation_ringtone,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_progressbar_ringtone,
				View.GONE);
		setSelectFiction(remoteViews);
	}
	
	/**
	 * Called only by setRingtonePlayView and setRingtoneStopView, after they set the button icon,
	 * so the icon is the only thing those two change.
	 */
	private static void setRingtoneView(RemoteViews remoteViews,
			Context context, WidgetInfo widgetRingtone) {
		Intent fictionIntent = new Intent(
				"com.xiaomi.xshare.widget.ringtone_apply");
		PendingIntent ringtoneOperationPedingIntent = PendingIntent
				.getBroadcast(context, 0, fictionIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews
				.setOnClickPendingIntent(
						R.id.widget_ringtone_operation_img,
						ringtoneOperationPedingIntent);

		remoteViews.setTextViewText(
				R.id.widget_ringtone_name, widgetRingtone.mWidgetTitle);

		String ringtoneAuthor = context
				.getString(R.string.online_music_detail);
		// Unlike the fiction path, mWidgetAuthor goes into the template with no null or empty
		// check.
		ringtoneAuthor = String
				.format(ringtoneAuthor, widgetRingtone.mWidgetAuthor);
		remoteViews.setTextViewText(
				R.id.widget_ringtone_author, ringtoneAuthor);

		remoteViews.setViewVisibility(R.id.widget_operation_fiction,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_operation_wallpaper,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_progressbar, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_progressbar_ringtone,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_operation_ringtone,
				View.VISIBLE);
		setSelectRingtone(remoteViews);

		// The same empty-Intent override of widget_resource_operation as in setwallpaperView,
		// replacing any fiction_apply click left from the fiction tab.
		PendingIntent imgPendIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(), 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_resource_operation,
				imgPendIntent);

		// The detail click targets Widget explicitly, with the ringtone_detail action.
		Intent ringtoneDetailIntent = new Intent(context, Widget.class);
		ringtoneDetailIntent
				.setAction("com.xiaomi.xshare.widget.ringtone_detail");
		PendingIntent wallpaperdetailPendIntent = PendingIntent
				.getBroadcast(context, 0, ringtoneDetailIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_img_framelayout,
				wallpaperdetailPendIntent);
	}

	/**
	 * Shows the play icon; play and stop both send ringtone_apply, so the receiver gets the same
	 * intent in either state.
	 */
	public static void setRingtonePlayView(RemoteViews remoteViews,
			Context context, WidgetInfo widgetRingtone) {
		remoteViews.setImageViewResource(
				R.id.widget_ringtone_operation_img,
				R.drawable.widget_ringtone_play);
		setRingtoneView(remoteViews, context, widgetRingtone);
	}
	
	/**
	 * Shows the pause icon; otherwise it sets the same view as setRingtonePlayView.
	 */
	public static void setRingtoneStopView(RemoteViews remoteViews,
			Context context, WidgetInfo widgetRingtone) {
		remoteViews.setImageViewResource(
				R.id.widget_ringtone_operation_img,
				R.drawable.widget_ringtone_pause);
		setRingtoneView(remoteViews, context, widgetRingtone);
	}

	/**
	 * Wires the three tab labels to their select broadcasts; these action strings are the values
	 * that setLoadingProgress compares its type against.
	 */
	public static void setResourceSelectAction(Context context,
			RemoteViews remoteViews) {
		Intent ficitonIntent = new Intent(
				"com.xiaomi.xshare.widget.fiction_select");
		PendingIntent fictionSelectPendIntent = PendingIntent.getBroadcast(
				context, 0, ficitonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_fiction_show,
				fictionSelectPendIntent);

		Intent wallPaperIntent = new Intent(
				"com.xiaomi.xshare.widget.wallpaper_select");
		PendingIntent wallpaperSelectPendIntent = PendingIntent.getBroadcast(
				context, 0, wallPaperIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_wallpaper_show,
				wallpaperSelectPendIntent);

		Intent ringtoneIntent = new Intent(
				"com.xiaomi.xshare.widget.ringtone_select");
		PendingIntent ringtoneSelectPendIntent = PendingIntent.getBroadcast(
				context, 0, ringtoneIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.widget_ringtone_show,
				ringtoneSelectPendIntent);

	}

	/**
	 * Builds a new RemoteViews from R.layout.widget, so only the actions recorded here are applied
	 * on top of the inflated layout, and pushes it to every id in appWidgetIds.
	 */
	public static void setLoadingProgress(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds, String type) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		
		updateViews.setViewVisibility(R.id.widget_operation_wallpaper,
				View.GONE);
		updateViews.setViewVisibility(R.id.widget_operation_fiction,
				View.GONE);
		updateViews.setViewVisibility(R.id.widget_operation_wallpaper,
				View.GONE);
		updateViews.setViewVisibility(R.id.widget_progressbar_ringtone,
				View.GONE);
		updateViews
				.setViewVisibility(R.id.widget_progressbar, View.VISIBLE);

		// A null type or wallpaper_select highlights the wallpaper tab, and ringtone_select or
		// fiction_select highlight their own tabs; any other string, for example "x", passes the
		// first check but matches neither inner branch, so this call highlights no tab.
		if (type != null
				&& !type.equals("com.xiaomi.xshare.widget.wallpaper_select")) {
			if (type.equals("com.xiaomi.xshare.widget.ringtone_select")) {
				setSelectRingtone(updateViews);
			} else if (type.equals("com.xiaomi.xshare.widget.fiction_select")) {
				setSelectFiction(updateViews);
			}
		} else {
			setSelectWallpaper(updateViews);
		}
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
	}
	
	/**
	 * The selected tab gets its background and image shown and a white label, and the other two
	 * get gray labels with hidden background and image; setSelectRingtone and setSelectFiction
	 * follow the same pattern, and each sets all nine properties so they fully override one
	 * another.
	 */
	private static void setSelectWallpaper(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.widget_fiction_show_bg,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_ringtone_show_bg,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_wallpaper_show_bg,
				View.VISIBLE);
		remoteViews.setTextColor(R.id.widget_wallpaper_show,
				Color.WHITE);
		remoteViews.setTextColor(R.id.widget_fiction_show, Color.GRAY);
		remoteViews.setTextColor(R.id.widget_ringtone_show, Color.GRAY);
		remoteViews.setViewVisibility(R.id.widget_ringtone_img,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_fiction_img, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_wallpaper_img,
				View.VISIBLE);
	}

	private static void setSelectRingtone(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.widget_fiction_show_bg,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_ringtone_show_bg,
				View.VISIBLE);
		remoteViews.setViewVisibility(R.id.widget_wallpaper_show_bg,
				View.GONE);
		remoteViews.setTextColor(R.id.widget_wallpaper_show, Color.GRAY);
		remoteViews.setTextColor(R.id.widget_fiction_show, Color.GRAY);
		remoteViews.setTextColor(R.id.widget_ringtone_show,
				Color.WHITE);
		remoteViews.setViewVisibility(R.id.widget_ringtone_img,
				View.VISIBLE);
		remoteViews.setViewVisibility(R.id.widget_fiction_img, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_wallpaper_img,
				View.GONE);
	}

	private static void setSelectFiction(RemoteViews remoteViews) {
		remoteViews.setViewVisibility(R.id.widget_fiction_show_bg,
				View.VISIBLE);
		remoteViews.setViewVisibility(R.id.widget_ringtone_show_bg,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_wallpaper_show_bg,
				View.GONE);
		remoteViews.setTextColor(R.id.widget_wallpaper_show, Color.GRAY);
		remoteViews.setTextColor(R.id.widget_fiction_show, Color.WHITE);
		remoteViews.setTextColor(R.id.widget_ringtone_show, Color.GRAY);
		remoteViews.setViewVisibility(R.id.widget_ringtone_img,
				View.GONE);
		remoteViews.setViewVisibility(R.id.widget_fiction_img,
				View.VISIBLE);
		remoteViews.setViewVisibility(R.id.widget_wallpaper_img,
				View.GONE);
	}

}
