/*
 * Online SMS list built on BaseOnlinePreview. updateData asks a BufferedArrayProvider to reload
 * from a URL, parsing the reply with JSONToSms and reporting through the loading observer.
 * SmsAdapter draws each loaded SmsInfo with its title, content, author and a favourite toggle.
 * Tapping a row stores the provider on ContentApplication and opens ContentOperationActivity on
 * that item. Tapping the star updates the stored favourite and redraws.
 */
package com.xiaomi.xshare.framewrap.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.common.IJSONToArray;
import com.xiaomi.xshare.framewrap.helper.BaseOnlinePreview;
import com.xiaomi.xshare.framewrap.helper.HeaderViewNotifier;
import com.xiaomi.xshare.network.BufferedArrayProvider;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OnlineSmsPreviewList extends BaseOnlinePreview<SmsInfo>{
	
	public OnlineSmsPreviewList(ActivityWithFrame activity){
		super(activity);
      	// The adapter is built with a null first argument, and its rows are read later through
      	// mCurrentProvider.
      	mAdapter = new SmsAdapter(activity,R.layout.sms_preview_item);
	}

    @Override
    public void initializeView(View listView, HeaderViewNotifier headerViewNotifier) {
        super.initializeView(listView, headerViewNotifier);
        // Set after the base initializeView so that mListView is already in place.
        mListView.setOnItemClickListener(new ItemClickListener());
    }	  
    
	@Override
	protected void updateData(BufferedArrayProvider<SmsInfo> smsProvider, String updateUrl){
		super.updateData(smsProvider, updateUrl);
		
		// Rows are invalidated right after the reload request so the view redraws from the
		// provider.
		smsProvider.refresh(new JSONToSms(), mListViewLoadingObserver, updateUrl);
		notifyDataSetInvalidated();
	}

	@Override
	public void gotoLocalResource() {
		Intent loacalIntent = new Intent();
		loacalIntent.setAction("com.xiaomi.xshare.sms.local");
		mActivity.startActivity(loacalIntent);
		// Finishing this activity after starting the local SMS screen keeps it off the back stack.
		mActivity.finish();
	}

	@Override
	public void onFavourite(View view) {
        SmsInfo.onFavourite(view, mActivity);
        // refresh redraws the rows so the star icon matches the new favourite state.
        refresh();
	}

    @Override
    public void onDelete(View v) {
    }
    
	private class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position,long id) {
        	// correctIndex maps the tapped position to a provider index. An index outside 0 to
        	// provider.size() minus one does nothing.
        	int index = correctIndex(listView, position);
        	BufferedArrayProvider<SmsInfo> provider = getProvider();
        	if (provider == null){
        		return;
        	}
        	if (index < provider.size() && index >= 0){
				Intent intent = new Intent();
				intent.setClass(mActivity, ContentOperationActivity.class);
				ContentApplication cApp = (ContentApplication)mActivity.getApplication();
				Bundle bundle = new Bundle();
				bundle.putInt("index", index);
				// The provider is shared through ContentApplication, and the bundled index locates
				// the tapped item in it. The activity is started for a result with request code 1
				// and frame id 16.
				cApp.setSmsProvider(provider);
				SmsInfo curSms = provider.getByRelativePos(index);
				bundle.putString("title", curSms.mTitle);
        		bundle.putInt("frame_id", 16);
				intent.putExtras(bundle);
				mActivity.startActivityForResult(intent, 1);	
        	}
        }
	}
	
	public class JSONToSms implements IJSONToArray<SmsInfo>{
		/**
		 * Returns -1 when root is null and otherwise the length of the "data" array.
		 * SmsInfo.execute skips JSON null entries, so ten entries with one null add nine items but
		 * return 10. A root without "data" makes getJSONArray throw JSONException.
		 */
		public int execute(JSONObject root,ArrayList<SmsInfo> arrayList,boolean needPrepare)										
		throws JSONException{
			int length;
		    if (root==null){   //not get online data for some reason.
			  length =-1;
		    }
		    else{
		      JSONArray list=root.getJSONArray("data");			
				SmsInfo.execute(list,arrayList);
				length = list.length();
		    } 
			return length;
		}

		@Override
		public void doInBackground(JSONObject root,boolean needPrepare)
				throws JSONException {
		}
	}	
  	
	private class SmsAdapter extends ContentPreviewAdapter<SmsInfo>{
		private final int mtextViewResourceId;
      
		public SmsAdapter(Context context,int textViewResourceId){
			super(null, LayoutInflater.from(context));
			mtextViewResourceId = textViewResourceId;
		}
        
		@Override
	    public View getResultView(int position, View convertView, ViewGroup parent){
			// A given convertView is reused, and a new row is inflated only when none is passed.
			View view = convertView;
			if(view == null) {
				view = mInflater.inflate(mtextViewResourceId, parent, false);
			}
             
			SmsInfo sms = mCurrentProvider.getByRelativePos(position);  
			// For a missing item the method returns null instead of a row.
			if (sms == null){  //we don't draw unavailable data.
				view = null;
		    }
		    else{
				TextView smsTitle = (TextView)view.findViewById(R.id.sms_title);
				// A null or empty title hides the title view. A recycled row is set back to
				// VISIBLE when the next item has a title.
				if (sms.mTitle==null || sms.mTitle.equals("")){
					smsTitle.setVisibility(View.GONE);
				}
				else{					
					smsTitle.setText(sms.mTitle);
					smsTitle.setVisibility(View.VISIBLE);
				}     	   

				TextView smsContent = (TextView)view.findViewById(R.id.sms_content);
				smsContent.setTag(new Integer(position));
				smsContent.setText(sms.mContent);
				TextView smsAuthor = (TextView)view.findViewById(R.id.sms_author);
				smsAuthor.setText(sms.mAuthor);
				
				ImageView storeImageView = (ImageView)view.findViewById(R.id.sms_store);
				// The icon and mFavorite follow the locally stored favourite state each time the
				// row is drawn, and an item already stored shows the unfavorite drawable. The
				// SmsInfo goes on the icon's tag because SmsInfo.onFavourite reads it from there.
				if(FavouriteUtil.getFavouriteSms(sms.mId, mActivity)){
					storeImageView.setImageResource(R.drawable.unfavorite);
					sms.mFavorite = 1;
				}else{
					sms.mFavorite = 0;
					storeImageView.setImageResource(R.drawable.favorite);
				}
				storeImageView.setTag(sms);
				storeImageView.setOnClickListener(mFavouriteClickListener);
		    }     
			return view;
		}

	}

}
