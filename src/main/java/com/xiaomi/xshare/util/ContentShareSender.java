/*
 * Builds and launches Android share intents: an SMS composer, a direct send to the
 * com.xiaomi.channel app, or a system chooser for ACTION_SEND. It also formats share text and URLs
 * from string resources. The send methods return true once startActivity returns without an
 * exception and false otherwise, and the wrap methods produce the strings those intents carry.
 */
package com.xiaomi.xshare.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.WebShareActivity;
import com.xiaomi.xshare.common.Helper;

public class ContentShareSender {

	public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

	/**
	 * The address and sms_body extras are added only when non-null, so either can be left for the
	 * user to fill in. Any exception from startActivity is printed and yields false; most often it
	 * is ActivityNotFoundException, when nothing handles the intent.
	 */
	public static boolean sendBySms(Context context, String address, String body){
		Uri parse = Uri.parse("smsto:");
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, parse);
		sendIntent.setType("vnd.android-dir/mms-sms");

		if (address != null){
			sendIntent.putExtra("address", address); 
		}
		if (body != null){
			sendIntent.putExtra("sms_body", body); 
		}
		
		try{
			context.startActivity(sendIntent); 
			return true;
		} catch(ActivityNotFoundException ex) 
		 	{ 
			ex.printStackTrace();
		 	} catch (Exception e) {
		e.printStackTrace();
	}

		return false;
	}

    /**
     * Returns false whenever no activity handles the com.xiaomi.channel.SEND action. If the
     * package is installed but does not handle it, the compatibility dialog is shown; if the
     * package is absent, the install dialog is shown.
     */
    public static boolean shareWithMiliao(Activity activity, String miliao) {
        Intent intent = new Intent("com.xiaomi.channel.SEND");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, miliao);
        if (Helper.isIntentAvailable(activity, intent)) {
            activity.startActivity(intent);
            return true;
        } else {
            PackageInfo packageInfo = Helper.getApplicationInfo(activity, "com.xiaomi.channel");
            if (packageInfo != null) {
                MiliaoAdapter.getCompatibleDialog(activity).show();
            } else {
                MiliaoAdapter.getInstallDialog(activity).show();
            }
            return false;
        }
    }

	/**
	 * The Sina title and URL and the miliao text travel as extras on the plain-text ACTION_SEND
	 * intent, so chooser targets that read those keys can use them. Other targets see only
	 * EXTRA_TEXT.
	 */
	public static boolean sendByChooser(Context context, String address, String body,
                                        WebShareActivity.SINA_TITLE_AND_URL sinaTitleAndUrl, String miliao, String title){
		Intent intent = new Intent(Intent.ACTION_SEND);

		if (address != null){
			intent.putExtra("address", address); 
		}
		if (body != null){
			intent.putExtra(Intent.EXTRA_TEXT, body); 
		}
        if (sinaTitleAndUrl != null) {
            intent.putExtra("sina_share_title", sinaTitleAndUrl.title);
            intent.putExtra("sina_share_url", sinaTitleAndUrl.url);
        }
        if (miliao != null) {
            intent.putExtra("miliao_text", miliao);
        }
		intent.setType(MIME_TYPE_TEXT_PLAIN);
		
		try{
			context.startActivity(Intent.createChooser(intent, title)); 
			return true;
		} catch(ActivityNotFoundException ex) 
	 	{ 
		ex.printStackTrace();
	 	} catch (Exception e) {
		e.printStackTrace();
	}

	return false;
}

    public static boolean sendByChooser(Context context, String address, String body,
                                        WebShareActivity.SINA_TITLE_AND_URL sinaTitleAndUrl, String miliao){
        // Overload that takes the chooser title from the select_share_manner resource.
        String title = context.getString(R.string.select_share_manner);
        return sendByChooser(context, address, body, sinaTitleAndUrl, miliao, title);
    }

    /**
     * When strContent is null, the share URL for photoId is used instead. The template resource
     * must take one format argument. A suffixResId of 0 means no suffix, since 0 is never a valid
     * resource id.
     */
    public static String wrapShareContentBody(Context context, int templateResId, int suffixResId, long photoId, String strContent){
		if (strContent == null){
			strContent = wrapShareUrl(context, photoId);
		}
		String temp = context.getString(templateResId);
		String bodyContent = String.format(temp, strContent); 
		if (suffixResId != 0){
			bodyContent += context.getString(suffixResId);
		}
		
		return bodyContent;
	}

	public static String wrapShareContentBodyWithName(Context context, int templateResId, int suffixResId, long photoId, String strContent, String name){
		if (strContent == null){
			strContent = wrapShareUrl(context, photoId);
		}
		String temp = context.getString(templateResId);
		// The template receives name first and the content second, so it needs two format
		// arguments in that order.
		String bodyContent = String.format(temp, name, strContent); 
		if (suffixResId != 0){
			bodyContent += context.getString(suffixResId);
		}
		
		return bodyContent;
	}
    /**
     * The title is the Sina message body followed directly by the share tag, with no separator.
     * The URL is the same one the body methods fall back to.
     */
    public static WebShareActivity.SINA_TITLE_AND_URL wrapPicTitleAndUrlForSina(Context context, long picId) {
        WebShareActivity.SINA_TITLE_AND_URL ret = new WebShareActivity.SINA_TITLE_AND_URL();
        String sinaShare = context.getString(R.string.share_wallpaper_with_sina_msg_body);
        String tag = context.getString(R.string.share_tag);
        ret.title = sinaShare + tag;
        ret.url = ContentShareSender.wrapShareUrl(context, picId);
        return ret;
    }
	/**
	 * Fills photoId into the url_share_content template, which must accept a long argument.
	 */
	private static String wrapShareUrl(Context context, long photoId){
		String temp = context.getString(R.string.url_share_content);
		return String.format(temp, photoId);
	}

}
