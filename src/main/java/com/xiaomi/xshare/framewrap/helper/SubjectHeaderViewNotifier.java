/*
 * Builds a header holding a gallery of subjects, fills it from a JSON response, and opens the next
 * frame when a subject is tapped. nofifyHeaderViewDataChanged parses the response into a list of
 * SubjectInfo and tells the shared SubjectAdapter to refresh. getHeaderView binds that adapter and
 * the click and selection listeners to the gallery each time the header is drawn. The selection
 * listener writes the chosen name into a label passed through the gallery's tag, moves a dot
 * progress bar, and saves the index so a rebuilt header restores it. The click listener leaves the
 * current frame and starts the frame whose id was given at construction.
 */
package com.xiaomi.xshare.framewrap.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.common.ImageViewHolder;
import com.xiaomi.xshare.control.DotProgressBar;
import com.xiaomi.xshare.framewrap.base.FrameWrapFactory;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.network.XShareBufferedImageProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectHeaderViewNotifier extends HeaderViewNotifier {
	private final ActivityWithFrame mActivity;
	private final IFrameWrap mFrameWrap;
	private final int mIdNextFrameWrap;
	private final XShareBufferedImageProvider mImageProvider;
	private final SubjectAdapter mSubjectAdapter;

	/**
	 * Null until the first successful parse; the adapter, the listeners and the label visibility
	 * treat null and empty alike as no subjects.
	 */
	private ArrayList<SubjectInfo> mSubjectInfoList;

	/**
	 * Index of the last selected gallery item, reapplied by getHeaderView only when the gallery
	 * holds more items than this index.
	 */
	private int mLastSelectedIndex;

	private static final int R_SUBJECT_LAYOUT_ID = R.layout.subject_gallery_view;
	private static final int R_SUBJECT_VIEW_ID = R.id.subject_ring_preview_gallery_frame;

	public SubjectHeaderViewNotifier(ActivityWithFrame activity,
			IFrameWrap frameWrap, int idNextFrameWrap) {
		super(false);
		this.mActivity = activity;
		this.mFrameWrap = frameWrap;
		this.mIdNextFrameWrap = idNextFrameWrap;
		this.mImageProvider = new XShareBufferedImageProvider(activity,
				R.drawable.cover, "subject_icons");
		// A single adapter instance is shared by every gallery this notifier binds, so one
		// notifyDataSetChanged reaches whichever gallery is showing.
		this.mSubjectAdapter = new SubjectAdapter();

		this.mLastSelectedIndex = 0;
	}

	@Override
	public View getHeaderView(View convertView, ViewGroup parent,
			LayoutInflater inflater) {
		View view;
		// A recycled view is reused only if its id matches R_SUBJECT_VIEW_ID; any other
		// convertView is ignored and a fresh layout is inflated.
		if (convertView != null
				&& R_SUBJECT_VIEW_ID == convertView.getId()) {
			view = convertView;
		} else {
			view = inflater.inflate(R_SUBJECT_LAYOUT_ID, parent, false);
		}

		Gallery subjectGallery = (Gallery) view
				.findViewById(R.id.new_subject_gallery);
		TextView textViewSubjectName = (TextView) view
				.findViewById(R.id.subject_name);

		// The name label is hidden while there is no data and shown once subjects exist.
		if (mSubjectInfoList == null || mSubjectInfoList.isEmpty()) {
			textViewSubjectName.setVisibility(View.GONE);
		} else {
			textViewSubjectName.setVisibility(View.VISIBLE);
		}
		// the selection listener updates this name label through the gallery's tag
		subjectGallery.setTag(textViewSubjectName);

		subjectGallery.setAdapter(mSubjectAdapter);
		subjectGallery.setOnItemClickListener(new GalleryItemClickListener());
		subjectGallery.setOnItemSelectedListener(new GalleryItemSelectedListener());
		// Guards setSelection: with 3 items and a saved index of 3 the call is skipped and the
		// selection is left as the gallery sets it.
		if (subjectGallery.getCount() > mLastSelectedIndex) {
			subjectGallery.setSelection(mLastSelectedIndex);
		}

		return view;
	}

	@Override
	public boolean nofifyHeaderViewDataChanged(JSONObject src, int offset) {
		// Only offset 0 carries subject data; any other offset returns false without touching the
		// list.
		if (offset != 0) {
			return false;
		}

		try {
			// A missing MirrorList, fileHost or data key throws JSONException, which the catch
			// turns into false.
			JSONArray mirrorList = src.getJSONArray("MirrorList");
			JSONArray fileHostList = src.getJSONArray("fileHost");
			Object obj = src.get("data");
			// A data value that is not an object, or one without a subject key, returns false and
			// keeps the previous list.
			if (!(obj instanceof JSONObject)) {
				return false;
			}
			JSONObject reomoteCategoryData = (JSONObject) obj;
			if (!reomoteCategoryData.has("subject")) {
				return false;
			}

			// Only the first mirror and the first file host serve as URL prefixes; an empty array
			// throws and the method returns false.
			String mainUrl = mirrorList.getString(0);
			String fileHostUrl = fileHostList.getString(0);
			JSONArray reomoteCategoryList = reomoteCategoryData
					.getJSONArray("subject");

			// The new list is assigned only after every entry parses, so a failure midway leaves
			// the previous list and the adapter unchanged.
			ArrayList<SubjectInfo> subjectInfoList = new ArrayList<SubjectInfo>(
					reomoteCategoryList.length());
			for (int i = 0; i < reomoteCategoryList.length(); ++i) {
				// Null entries are skipped, so the list can be shorter than the JSON array.
				if (reomoteCategoryList.isNull(i)) {
					continue;
				}
				JSONObject remoteCategory = reomoteCategoryList.getJSONObject(i);

				SubjectInfo localCategoryInfo = new SubjectInfo();
				localCategoryInfo.name = remoteCategory.getString("s_title");
				// Each URL is a prefix plus a relative path, e.g. file host "P" and s_icon2
				// "x.png" give iconUrl "Px.png".
				localCategoryInfo.iconUrl = fileHostUrl
						+ remoteCategory.getString("s_icon2");
				localCategoryInfo.strUrl = mainUrl
						+ remoteCategory.getString("url");

				subjectInfoList.add(localCategoryInfo);
			}
			mSubjectInfoList = subjectInfoList;

			mSubjectAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

	/**
	 * Reads mSubjectInfoList from the outer class on each call, so count and views follow the
	 * latest parsed list.
	 */
	private class SubjectAdapter extends BaseAdapter {
		private final int R_ITEM_LAYOUT_ID = R.layout.subject_gallery_item;
		private final LayoutInflater mInflater;

		public SubjectAdapter() {
			this.mInflater = LayoutInflater.from(mActivity);
		}

		@Override
		public int getCount() {
			return mSubjectInfoList == null ? 0 : mSubjectInfoList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R_ITEM_LAYOUT_ID, parent, false);
			}

			// The item layout's root is cast straight to ImageView, so that layout must have an
			// ImageView as its root.
			ImageView img = (ImageView) view;

			SubjectInfo info = mSubjectInfoList.get(position);
			// Position, name and icon URL go to the image provider together with the view it
			// fills.
			ImageViewHolder holder = new ImageViewHolder(position, info.name,
					info.iconUrl);
			mImageProvider.setImage(img, holder, "");

			return view;
		}

	}
	
	private class GalleryItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (mSubjectInfoList == null || mSubjectInfoList.size() <= position) {
				return;
			}
			// The label comes from the tag set in getHeaderView; without a TextView tag nothing is
			// updated, including the saved index.
			Object obj = parent.getTag();
			if (obj == null || !(obj instanceof TextView)) {
				return;
			}
			TextView textViewSubjectFrame = (TextView) obj;
			textViewSubjectFrame.setText(mSubjectInfoList.get(position).name);

			if (position < 0
					|| position >= mSubjectInfoList
							.size()) {
				return;
			}
			// The progress bar is looked up in the gallery's parent, so the gallery must be a
			// direct child of the view that holds R.id.subject_progressbar.
			View mainView = (View) parent.getParent();
			DotProgressBar dotProgressBar = (DotProgressBar) mainView
					.findViewById(R.id.subject_progressbar);
			dotProgressBar.setNums(parent.getCount());
			dotProgressBar.setIndexCurrent(position);
			// Saved after the label and bar are updated, so getHeaderView restores this item on
			// the next rebuild.
			mLastSelectedIndex = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
	
	private class GalleryItemClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> gallery, View view, int position,
				long id) {
			if (mSubjectInfoList == null
					|| mSubjectInfoList.size() <= position) {
				return;
			}

			// The current frame is left before the next frame is created and started.
			mFrameWrap.leave(2);

			SubjectInfo currentCategory = mSubjectInfoList
					.get(position);

			// Passes the subject's name, its full page URL, the next frame id and the SubjectInfo
			// itself to the new frame.
			IFrameWrap.FrameTransInfo fInfo = new IFrameWrap.FrameTransInfo(
					currentCategory.name, currentCategory.strUrl,
					mIdNextFrameWrap, currentCategory);

			// A frame for mIdNextFrameWrap is fetched from the factory on every click.
			IFrameWrap frameWrap = FrameWrapFactory.getFrameWrap(
					mIdNextFrameWrap, mActivity);

			frameWrap.start(fInfo);
		}
	}

}
