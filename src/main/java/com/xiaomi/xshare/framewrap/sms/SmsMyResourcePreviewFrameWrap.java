/*
 * Titled frame listing the SMS the user stored as favourites, loaded through FavouriteUtil into
 * mProvider and drawn by SmsAdapter. Tapping a row shares mProvider with ContentOperationActivity
 * through ContentApplication and opens that item for a result. Tapping the star toggles the stored
 * favourite state and redraws. On entering or refreshing, refresh uses the result intent kept on
 * the activity to reselect the returned index. A text link switches to the online SMS screen.
 */
package com.xiaomi.xshare.framewrap.sms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.ContentApplication;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.activity.ContentOperationActivity;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.util.FavouriteUtil;

import java.util.ArrayList;
import java.util.List;

public class SmsMyResourcePreviewFrameWrap extends FrameWithTitle{
    public static final String TAG="SmsMyResourcePreviewFrameWrap";
    private static final int R_FRAME_ID = R.id.sms_myresource_preview_frame;
    private static final int R_LAYOUT_ID_FRAME = R.layout.myresource_sms;
    private static final int R_FRAME_TITLE_ID = 0;
      
    private ListView mSmsList;
    private View.OnClickListener mStoreClickListener;
      
	/**
	 * The same list backs the ArrayAdapter, so changes to it show after notifyDataSetChanged.
	 */
	private ArrayList<SmsInfo> mProvider;
	private ArrayAdapter<SmsInfo> mAdapter;
      
    public SmsMyResourcePreviewFrameWrap(ActivityWithFrame activity){
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);

        mSmsList = (ListView)mFrame.findViewById(R.id.sms_myresource_list);
        mStoreClickListener = new StoreClickListener();
        mProvider = new ArrayList<SmsInfo>();
        mAdapter = new SmsAdapter(mActivity, R.layout.sms_preview_item, mProvider);
        mSmsList.setAdapter(mAdapter);
        mSmsList.setOnItemClickListener(new ListItemClickListener());
        
        // The list is emptied, then handed with the activity to FavouriteUtil.getFavouriteSms; the
        // adapter shows whatever the list then holds.
        mProvider.clear();
        FavouriteUtil.getFavouriteSms(mActivity, mProvider);
        
	    TextView toOnlineText=(TextView)mFrame.findViewById(R.id.to_online_view);
	    toOnlineText.setText(R.string.online_sms);
	    toOnlineText.setOnClickListener(new View.OnClickListener(){
		  @Override
		  public void onClick(View v) {
				Intent onlineIntent = new Intent();
				onlineIntent.setAction("com.xiaomi.xshare.sms.online");
				mActivity.startActivity(onlineIntent);
				// Finishing the activity after starting the online screen keeps it off the back
				// stack.
				mActivity.finish();
		  }
	      });

	    mFrame.findViewById(R.id.preview_title_bar_id).setBackgroundResource(
        	R.drawable.myresource_sms_header_bg);
    }
	  
    @Override	  
	public void enter(int fromResTag) {
	  // enter, leave and stop all pass 0 to the base class, whatever tag they receive.
	  super.enter(0);
	  refresh();
	}
      
	@Override
	public void leave(int toResTag) {
     super.leave(0);
	}

	@Override
	public void stop(int toResTag) {
     super.stop(0);
	}

	@Override
	public boolean refresh(){
     // A pending result intent is used once. Its "index" extra, defaulting to the current
     // selection, is selected after the adapter is detached and reattached to rebuild the rows.
     // The intent is then cleared so later refreshes skip this step. For example, a returned index
     // of 3 rebuilds the list and selects row 3.
     Intent intent = (Intent)mActivity.getResultIntent();
     if (intent!=null){
		  int selectId = intent.getIntExtra("index",
             mSmsList.getSelectedItemPosition());
		  mSmsList.setAdapter(null);  
		  mSmsList.setAdapter(mAdapter);
		  mSmsList.setSelection(selectId);
		  mActivity.setResultIntent(null);
     }
     mAdapter.notifyDataSetChanged();
	 return true;
	}

	private class ListItemClickListener implements AdapterView.OnItemClickListener{
		@Override
        public void onItemClick(AdapterView<?> listView, View view, int index,long id){
        	Intent intent = new Intent();
    		intent.setClass(mActivity, ContentOperationActivity.class);
    		ContentApplication cApp = (ContentApplication)mActivity.getApplicationContext(); 
    		// ContentOperationActivity gets the list through ContentApplication. The bundle
    		// carries the tapped index, that item's title and frame id 11, and the request code is
    		// 1.
    		cApp.setSmsMyResourceProvider(mProvider);
    		Bundle bundle = new Bundle();
        	bundle.putInt("index", index);
        	bundle.putString("title",(mProvider.get(index)).mTitle );
        	bundle.putInt("frame_id", 11);
    		intent.putExtras(bundle);
    		mActivity.startActivityForResult(intent, 1);
        }
    }
	  
	private class SmsAdapter extends ArrayAdapter<SmsInfo>{
		private final List<SmsInfo> mSmsList;
		private final int mtextViewResourceId;    
		private final LayoutInflater mInflater;
	    
		public SmsAdapter(Context context, int textViewResourceId, List<SmsInfo> smsList) {
			super(context, textViewResourceId, smsList);
			mSmsList = smsList;
			mtextViewResourceId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}
	       
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and a new one is inflated only when convertView is null.
			if(view == null) {
				view = mInflater.inflate(mtextViewResourceId, parent, false);
			}

			SmsInfo sms = mSmsList.get(position);
			// A null entry yields null rather than a row.
			if (sms == null){  //we don't draw unavailable data.
				view = null;
			}
			else{
				TextView smsTitle = (TextView)view.findViewById(R.id.sms_title);
				// The title is shown only when non-empty, and a recycled row hidden earlier is
				// made VISIBLE again.
				if(sms.mTitle!=null && !sms.mTitle.equals("")){
					smsTitle.setText(sms.mTitle);
					smsTitle.setVisibility(View.VISIBLE);
				}
				else{
					smsTitle.setVisibility(View.GONE);
				}

				TextView smsAuthor=(TextView)view.findViewById(R.id.sms_author);
				smsAuthor.setText(sms.mAuthor);
				                 
				TextView smsContent=(TextView)view.findViewById(R.id.sms_content);
				smsContent.setText(sms.mContent);
				smsContent.setTag(new Integer(position));
   
				ImageView storeImageView =(ImageView)view.findViewById(R.id.sms_store);
				// The icon and mFavorite mirror the stored favourite state on every draw. The
				// SmsInfo placed on the icon's tag is what SmsInfo.onFavourite reads when the star
				// is tapped.
				if(FavouriteUtil.getFavouriteSms(sms.mId, mActivity)){
					storeImageView.setImageResource(R.drawable.unfavorite);
					sms.mFavorite = 1;
				}else{
					storeImageView.setImageResource(R.drawable.favorite);
					sms.mFavorite = 0;
				}
				storeImageView.setTag(sms);
				storeImageView.setOnClickListener(mStoreClickListener);
			}
			return view;
		}
	}
	
	private class StoreClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
           // refresh redraws the rows so the icon reflects the toggle, and it also applies any
           // pending result intent.
           SmsInfo.onFavourite(v, mActivity);
           refresh();
		}
	}
}
