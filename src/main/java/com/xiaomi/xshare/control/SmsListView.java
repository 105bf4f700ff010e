package com.xiaomi.xshare.control;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.framewrap.upload.SmsInboxInfo;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SmsListView {

    /**
     * Listeners are kept in registration order with no duplicate check or removal, and each click
     * reaches all of them.
     */
    private ArrayList<OnSmsSelectedListener> mOnItemClickListenerList = new ArrayList<OnSmsSelectedListener>();

    private ListView mSmsListView;

    private ArrayList<SmsInboxInfo> mSmsList;

    private ArrayAdapter<SmsInboxInfo> mAdapter;

    private Context mContext;

    public interface OnSmsSelectedListener {
        public void onSmsItemClicked(SmsInboxInfo smsInboxInfo);
    }

    public SmsListView(Context context, ListView listview) {
        mContext = context;
        mSmsListView = listview;

        mSmsList = new ArrayList<SmsInboxInfo>();
        mAdapter = new SmsListAdapter(mContext, R.layout.sms_browse_item, mSmsList);

        mSmsListView.setOnItemClickListener(new SmsItemClickListener());
        mSmsListView.setAdapter(mAdapter);
        refreshSmsList();
    }

    private class SmsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            // No header is added here, so the ListView position is used directly as the list
            // index.
            SmsInboxInfo info = mSmsList.get(index);
            for(OnSmsSelectedListener listener : mOnItemClickListenerList) {
                listener.onSmsItemClicked(info);
            }
        }
    }

    private class SmsListAdapter extends ArrayAdapter<SmsInboxInfo> {

        private final LayoutInflater mInflater;

        /**
         * The same list instance as the outer mSmsList, so entries added by refreshSmsList appear
         * after notifyDataSetChanged.
         */
        private final List<SmsInboxInfo> mSmsList;

        public SmsListAdapter(Context context, int resource, List<SmsInboxInfo> objects) {
            super(context, resource, objects);
            mSmsList = objects;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = mInflater.inflate(R.layout.sms_browse_item, parent, false);
            } else {
                view = convertView;
            }

            SmsInboxInfo info = mSmsList.get(position);
            if (info == null) {
                view = null;
            } else {
                TextView nameFile = (TextView) view.findViewById(R.id.sms_browse_name);
                nameFile.setVisibility(View.GONE);

                TextView textDate = (TextView) view.findViewById(R.id.sms_browse_date);
                // The stored date is taken as epoch milliseconds and formatted with the pattern
                // from the sms_datetime_format resource, using a new formatter for each row.
                Date date = new Date(info.date);
                String smsDatetimeFormat = mContext.getString(R.string.sms_datetime_format);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(smsDatetimeFormat);
                textDate.setText(simpleDateFormat.format(date));

                TextView textReceived = (TextView) view.findViewById(R.id.sms_browse_amount);
                textReceived.setVisibility(View.GONE);

                TextView textObject = (TextView) view.findViewById(R.id.sms_browse_latest);
                textObject.setText(info.content);
            }

            return view;
        }
    }

    /**
     * Reads columns by their index in the projection: 0 is subject, 1 is body and 3 is date.
     */
    private boolean refreshSmsList() {
        boolean ret = false;
        final String SMS_URI_ALL = "content://sms";
        Cursor cur = null;
        try
        {
            Uri uri = Uri.parse(SMS_URI_ALL);
            String[] projection = new String[] { "subject", "body", "address", "date" };
            // Sorting by date DESC puts the newest message first.
            cur = mContext.getContentResolver().query(uri, projection, null, null, "date DESC");
            if (cur != null) {
                while (cur.moveToNext()) {
                    SmsInboxInfo info = new SmsInboxInfo();
                    info.title = cur.getString(0);
                    info.content = cur.getString(1);
                    info.date = cur.getLong(3);
                    mSmsList.add(info);
                }
                // Returns true when the cursor was non-null, or after an exception with the rows
                // read so far kept; a null cursor returns false and skips the notify.
                ret = true;
            }
        }  catch(Exception e)  {
            // show whatever was read before the failure
            ret = true;
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cur != null) {
                cur.close();
            }
        }
        if (ret) {
            mAdapter.notifyDataSetChanged();
        }
        return ret;
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Holds nothing to release; the cursor is already closed in refreshSmsList.
     */
    public void close() {
    }

    /**
     * Adds to the list rather than replacing, so several listeners can receive each click.
     */
    public void setOnSmsSelectedListener(OnSmsSelectedListener listener) {
        mOnItemClickListenerList.add(listener);
    }
}
