/*
 * Lets the user report a resource by picking a reason and adding optional detail text, then sends
 * the report as a form POST. onCreate reads the resource id, name, category and extra info from
 * the launching intent, and uses the category to choose which reason list to offer. Tapping the
 * reason field opens a SingleChoiceDialog. Its ReportCommand callback stores the chosen index in
 * mWhichReason, which DoReportListener then checks, along with network connectivity, before it
 * builds the form fields, posts them and closes the screen.
 */
package com.xiaomi.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.R;
import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.SingleChoiceDialog;
import com.xiaomi.xshare.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResourceReportActivity extends Activity {
    /**
     * Index of the chosen reason within the array named by mReportValueId; -1 means nothing has
     * been picked, and submission is refused while it stays negative.
     */
    private int mWhichReason;
    private TextView mTextViewReportReason;
    private long mResourceMid;
    /**
     * Resource id of the string array shown in the reason dialog; the launching intent's category
     * decides which array.
     */
    private int mReportValueId;
    /**
     * Optional extra text from the intent, forwarded as ex_info only when it is not null or empty.
     */
    private String mExtraInfo;

    /**
     * Report button text is white while the button is pressed or selected and black otherwise.
     */
    private static final int TEXT_COLOR_ON = Color.WHITE;
    private static final int TEXT_COLOR_OFF = Color.BLACK;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_report);

        // Starts with no reason chosen, so a report cannot be sent until the dialog has been used.
        mWhichReason = -1;
        mReportValueId = R.array.report_select_items;

        Intent intent = getIntent();
        mResourceMid = intent.getLongExtra("reource_id", 0);
        mExtraInfo = intent.getStringExtra("resource_extra");
        String resName = intent.getStringExtra("resource_name");
        String resCategory = intent.getStringExtra("resource_category");
        // Only the exact category "book" switches to the book reason list; null or any other value
        // keeps the default list.
        if ("book".equals(resCategory)) {
            mReportValueId = R.array.book_report_select_items;
        }

        // A missing id extra reads as 0 and ends the activity; the view setup below still runs
        // during this call.
        if (mResourceMid == 0) {
            finish();
        }

        TextView tv = (TextView)findViewById(R.id.frame_title);
        tv.setText(R.string.report_title);

        tv = (TextView) findViewById(R.id.report_name);
        tv.setText(resName);

        mTextViewReportReason = (TextView)findViewById(R.id.report_reason_select);
        mTextViewReportReason.setOnClickListener(new ReportReasonSelectListener());

        Button btnDoReport = (Button) findViewById(R.id.report_do);
        btnDoReport.setOnClickListener(new DoReportListener());
        btnDoReport.setOnTouchListener(new ButtonTextColorSelector(TEXT_COLOR_ON, TEXT_COLOR_OFF));
    }
    
    private class ReportReasonSelectListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The array is read on each click, so the dialog always reflects mReportValueId, and
            // the current mWhichReason is passed in as the existing choice.
            CharSequence[] items = getResources().getTextArray(mReportValueId);
            SingleChoiceDialog scd = new SingleChoiceDialog(items, new ReportCommand(),
                                                            ResourceReportActivity.this,
                                                            mWhichReason,
                                                            R.string.report_resource_reason_select_title);
            scd.show();

        }
    }

    private class ReportCommand implements SingleChoiceDialog.ICheckedCommond {
        @Override
        public void excute(CharSequence[] items, int which) {
            // This index is shared with DoReportListener, which turns it into the reason code sent
            // to the server.
            mWhichReason = which;
            mTextViewReportReason.setText(items[which]);
        }

    }

    private class DoReportListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button btn = (Button)v;
            // Resets the colour that the touch listener may have left white during the press.
            btn.setTextColor(TEXT_COLOR_OFF);
            if (mWhichReason < 0) {
                Toast.makeText(ResourceReportActivity.this, R.string.report_unselect_error,
                               Toast.LENGTH_SHORT).show();
                return;
            }
            // Reason codes sent to the server are one-based: the first array item (index 0) is
            // sent as cr_error_id 1.
            int reason = mWhichReason + 1;
            if (!NetworkHelper.isConnectivityActive(ResourceReportActivity.this)) {
                Toast.makeText(ResourceReportActivity.this, R.string.report_no_network_error,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            String url = getString(R.string.url_resource_report);
            EditText reportDetaidView = (EditText)findViewById(R.id.report_detail);
            String reportDetail = reportDetaidView.getText().toString();

            // The form fields are m_id, cr_error_id and cr_content (possibly an empty string),
            // plus ex_info when extra info was supplied.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("m_id", String.valueOf(mResourceMid)));
            nameValuePairs.add(new BasicNameValuePair("cr_error_id", String.valueOf(reason)));
            nameValuePairs.add(new BasicNameValuePair("cr_content", reportDetail));
            if (!TextUtils.isEmpty(mExtraInfo)) {
                nameValuePairs.add(new BasicNameValuePair("ex_info", mExtraInfo));
            }
            // The thanks message and finish follow straight after this call, so the screen does
            // not wait for any server reply.
            NetworkUtil.doPostInThreadPool(url, nameValuePairs);
            Toast.makeText(ResourceReportActivity.this, R.string.report_thanks,
                           Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Recolours the button text from its pressed or selected state on every touch event.
     */
    private class ButtonTextColorSelector implements View.OnTouchListener {
        private int colorOn;
        private int colorOff;

        public ButtonTextColorSelector(int colorOn, int colorOff) {
            this.colorOn = colorOn;
            this.colorOff = colorOff;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button btn = (Button) v;
            if (btn != null) {
                if (btn.isSelected() || btn.isPressed()) {
                    btn.setTextColor(colorOn);
                } else {
                    btn.setTextColor(colorOff);
                }
            }

            // Returning false leaves the event unconsumed, so the button's own press handling and
            // the click listener still run.
            return false;
        }
    }
}
