/*
 * Settings screen for the wallpaper auto-change switch and interval spinner, download pausing, and
 * four auto-download checkboxes. The constructor loads the stored values into the widgets. The
 * download checkboxes save on every change through listeners attached after their initial state is
 * set. The wallpaper listeners are attached only in enter() and merely set mIsSettingsChanged.
 * leave() then applies that change by re-registering the alarm with the interval for the chosen
 * spinner position, or cancelling it. start() clears the flag for each new visit.
 */
package com.xiaomi.xshare.framewrap.more;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.common2.downloadmanager.AppSettings;
import com.xiaomi.xshare.R;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.framewrap.base.FrameWithTitle;
import com.xiaomi.xshare.framewrap.base.IFrameWrap;
import com.xiaomi.xshare.receiver.AutoChangeWallpaperReceiver;
import com.xiaomi.xshare.util.XShareSettings;

public class MoreSettingsFrameWrap extends FrameWithTitle {
	private static final int R_FRAME_ID = R.id.more_settings_frame;
	private static final int R_LAYOUT_ID_FRAME = R.layout.more_settings;
	private static final int R_FRAME_TITLE_ID = 0;

	/**
	 * Parallel to the spinner entries: spinner position i maps to the interval at index i here.
	 */
	private int[] mAutoChangeWallpaperSelect;
	private CheckBox mAutoChangeWallpaperCheckBox;
	private Spinner mAutoChangeWallpaperSpinner;
	private TextView mTextView;
	private CheckBox mPauseDownloadWhileWIFIDisconnection;
	private CheckBox mAutoDownloadAlbumInWifi;
	private CheckBox mAutoDownloadAlbumInNoWifi;
	private CheckBox mAutoDownloadLyricInWifi;
	private CheckBox mAutoDownloadLyricInNoWifi;
	/**
	 * Set by the wallpaper listeners, read in leave(), cleared in start().
	 */
	private boolean mIsSettingsChanged;

	/**
	 * One instance serves all four download checkboxes and picks the setting to save by comparing
	 * object identity.
	 */
	private class OnAutoDownloadMusicMetaListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
			if (checkBox == mAutoDownloadAlbumInNoWifi) {
				XShareSettings.saveAutoDownloadAlbumInNoWifi(mActivity, isChecked);
			} else if (checkBox == mAutoDownloadLyricInNoWifi) {
				XShareSettings.saveAutoDownloadLyricInNoWifi(mActivity, isChecked);
			} else if (checkBox == mAutoDownloadAlbumInWifi) {
				XShareSettings.saveAutoDownloadAlbumInWifi(mActivity, isChecked);
			} else if (checkBox == mAutoDownloadLyricInWifi) {
				XShareSettings.saveAutoDownloadLyricInWifi(mActivity, isChecked);
			}
		}

	}

	private class OnAutoChangeWallpaperItemSelectedListener implements AdapterView.OnItemSelectedListener {
		// a callback for the already selected position comes from attaching the listener, not from the user
		private final int mInitialPosition = mAutoChangeWallpaperSpinner.getSelectedItemPosition();
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Only a move away from the baseline marks a change; picking the baseline again
			// afterwards does not clear the flag.
			if (position != mInitialPosition) {
				mIsSettingsChanged = true;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Either direction of the toggle enables or disables the spinner, recolours its label, shows a
	 * toast and marks the settings as changed.
	 */
	private class OnAutoChangeWallpaperCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int color;
			int stringId;

			mAutoChangeWallpaperSpinner.setEnabled(isChecked);

			if (isChecked) {
				color = android.graphics.Color.BLACK;
				stringId = R.string.autochange_wallpaper_start;
			} else {
				color = android.graphics.Color.GRAY;
				stringId = R.string.autochange_wallpaper_close;
			}
			mTextView.setTextColor(color);
			Toast.makeText(mActivity, mActivity.getString(stringId), Toast.LENGTH_SHORT).show();

			mIsSettingsChanged = true;
		}

	}

	public MoreSettingsFrameWrap(ActivityWithFrame activity) {
		super(activity, R_LAYOUT_ID_FRAME, R_FRAME_ID, R_FRAME_TITLE_ID);
		mAutoChangeWallpaperSelect = mFrame.getResources().getIntArray(R.array.wallpaper_select_type_long);
		mAutoChangeWallpaperCheckBox = (CheckBox) mFrame.findViewById(R.id.autochange_wallpaper_switch);
		mAutoChangeWallpaperSpinner = (Spinner) mFrame.findViewById(R.id.autochange_wallpaper_select);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity, R.array.wallpaper_select_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAutoChangeWallpaperSpinner.setAdapter(adapter);
		mTextView = (TextView) mFrame.findViewById(R.id.autochange_wallpaper_select_textview);

		// A stored index at or beyond the spinner's entry count is replaced with 5.
		int pos = XShareSettings.getAutoChangeSelectStatus(mActivity);
		if (pos >= mAutoChangeWallpaperSpinner.getCount()) {
			pos = 5;
		}
		// These run before enter() attaches the wallpaper listeners, so the initial checkbox state
		// triggers no handler.
		mAutoChangeWallpaperSpinner.setSelection(pos);
		boolean isAutoChangeEnable = XShareSettings.getAutoChangeSwitchStatus(mActivity);
		mAutoChangeWallpaperCheckBox.setChecked(isAutoChangeEnable);

		mAutoChangeWallpaperSpinner.setEnabled(isAutoChangeEnable);
		mTextView.setTextColor(isAutoChangeEnable ? android.graphics.Color.BLACK : android.graphics.Color.GRAY);

		mPauseDownloadWhileWIFIDisconnection = (CheckBox) mFrame.findViewById(R.id.pause_download_while_wifi_disconnection_swith);
		mPauseDownloadWhileWIFIDisconnection.setChecked(com.xiaomi.common2.downloadmanager.AppSettings.getPauseDownloadWhenWifiDisconnected());
		// Saved immediately, not deferred to leave().
		mPauseDownloadWhileWIFIDisconnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.setPauseDownloadWhenWifiDisconnected(mActivity, isChecked);
			}
		});

		mAutoDownloadAlbumInWifi = (CheckBox) mFrame.findViewById(R.id.auto_download_album_in_wifi_swith);
		mAutoDownloadAlbumInWifi.setChecked(XShareSettings.isAutoDownloadAlbumInWifi(mActivity));

		mAutoDownloadAlbumInNoWifi = (CheckBox) mFrame.findViewById(R.id.auto_download_album_in_no_wifi_swith);
		mAutoDownloadAlbumInNoWifi.setChecked(XShareSettings.isAutoDownloadAlbumInNoWifi(mActivity));

		mAutoDownloadLyricInWifi = (CheckBox) mFrame.findViewById(R.id.auto_download_lyric_in_wifi_swith);
		mAutoDownloadLyricInWifi.setChecked(XShareSettings.isAutoDownloadLyricInWifi(mActivity));

		mAutoDownloadLyricInNoWifi = (CheckBox) mFrame.findViewById(R.id.auto_download_lyric_in_no_wifi_swith);
		mAutoDownloadLyricInNoWifi.setChecked(XShareSettings.isAutoDownloadLyricInNoWifi(mActivity));

		// Attached after the setChecked calls above, so loading the stored values does not write
		// them back.
		OnAutoDownloadMusicMetaListener autoDownloadListener = new OnAutoDownloadMusicMetaListener();
		mAutoDownloadAlbumInNoWifi.setOnCheckedChangeListener(autoDownloadListener);
		mAutoDownloadLyricInNoWifi.setOnCheckedChangeListener(autoDownloadListener);
		mAutoDownloadAlbumInWifi.setOnCheckedChangeListener(autoDownloadListener);
		mAutoDownloadLyricInWifi.setOnCheckedChangeListener(autoDownloadListener);
	}

	@Override
	public void enter(int action) {
		super.enter(action);

		// Fresh listeners on every entry; the spinner listener captures the current selection as
		// its baseline when it is created here.
		mAutoChangeWallpaperSpinner.setOnItemSelectedListener(new OnAutoChangeWallpaperItemSelectedListener());
		mAutoChangeWallpaperCheckBox.setOnCheckedChangeListener(new OnAutoChangeWallpaperCheckedChangeListener());
	}

	@Override
	public void leave(int action) {
		// The leave animation is started first; the alarm changes follow.
		IFrameWrap.FrameAction.leaveAction(mActivity, mFrame, action);

		if (mIsSettingsChanged) {
			boolean isChecked = mAutoChangeWallpaperCheckBox.isChecked();

			if (isChecked) {
				// The position indexes mAutoChangeWallpaperSelect; position 2 selects the third
				// interval value.
				int pos = mAutoChangeWallpaperSpinner.getSelectedItemPosition();
				// Any existing alarm is cancelled before the new one is registered.
				if (AutoChangeWallpaperReceiver.hasRegisterAlarm(mActivity)) {
					AutoChangeWallpaperReceiver.cancelAlarm(mActivity);
				}
				// Starts from the stored wallpaper settings and replaces only the interval.
				AutoChangeWallpaperReceiver.WallpaperChangeSettings setting = AutoChangeWallpaperReceiver.getAutoChangeSettings(mActivity);
				setting.interval = mAutoChangeWallpaperSelect[pos];
				AutoChangeWallpaperReceiver.registerAlarm(mActivity, setting);
				XShareSettings.saveAutoChangeSelectStatus(mActivity, pos);
			} else {
				AutoChangeWallpaperReceiver.cancelAlarm(mActivity);
			}
		}

		mFrame.setVisibility(View.INVISIBLE);
	}

	@Override
	public void start(IFrameWrap.FrameTransInfo info) {
		super.start(info);
		// Cleared after super.start, so changes made during an earlier visit do not trigger alarm
		// work on this visit's leave().
		mIsSettingsChanged = false;
	}

}
