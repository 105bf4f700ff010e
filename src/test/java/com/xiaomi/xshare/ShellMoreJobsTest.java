/*
 * Exercises the More tab's feedback page, the report page reached from a detail page's options
 * menu, and the share and Miliao actions of detail pages. Each test starts from the launcher in
 * start, and detail pages come from StartupScreens.openDetail. Results are checked on both sides:
 * toasts and finishing state in the app, and what the stub server recorded, read through App.json
 * or App.server. toastIs polls for the latest toast rather than reading it once.
 */
package com.xiaomi.xshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import com.xiaomi.xshare.activity.WebShareActivity;
import java.io.File;
import java.net.URLEncoder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** A10 feedback, A11 resource report, A12 sharing. */
@RunWith(XShareTestRunner.class)
public class ShellMoreJobsTest {
    /**
     * Started fresh by start before each test.
     */
    private Activity main;

    @Before
    public void start() {
        main = App.startFromLauncher();
    }

    /**
     * Waits until the latest toast reads the given resource; an earlier toast with other text
     * keeps it waiting.
     */
    private static void toastIs(Activity a, int res) {
        App.waitFor(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackReachesTheServerAndAnEmptyOneStaysForEditing() throws Exception {
        Activity more = App.tab(main, 3);
        App.tapRow(more.findViewById(R.id.more_list_view), 1);
        Activity feedback = App.follow(more);
        EditText field = feedback.findViewById(R.id.feedback);
        // Whitespace alone counts as empty: the page stays open and focus goes back to the field.
        field.setText("   ");
        feedback.findViewById(R.id.sendFeedback).performClick();
        assertFalse(feedback.isFinishing());
        assertTrue(field.isFocused());

        // The sent text is trimmed: the server holds exactly one entry, without the outer spaces,
        // with xshare_version "1001".
        field.setText(" More ringtones, please ");
        feedback.findViewById(R.id.sendFeedback).performClick();
        assertTrue(feedback.isFinishing());
        toastIs(feedback, R.string.feedback_sucess);
        JSONArray sent = App.json("/feedback").getJSONArray("data");
        assertEquals(1, sent.length());
        assertEquals("More ringtones, please", sent.getJSONObject(0).getString("content"));
        assertEquals("1001", sent.getJSONObject(0).getString("xshare_version"));
    }

    /**
     * Opens the report page through item 1 of the detail page's options menu; the assert fails
     * when no such item is performed.
     */
    private static Activity report(Activity detail) {
        assertTrue(detail.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0));
        return App.follow(detail);
    }

    /**
     * Taps the reason field and returns the dialog titled with the reason prompt.
     */
    private static AlertDialog reasons(Activity report) {
        report.findViewById(R.id.report_reason_select).performClick();
        return App.dialog(R.string.report_resource_reason_select_title);
    }

    @Test
    public void aReportNeedsAReasonAndANetworkThenReachesTheServer() throws Exception {
        Activity detail = StartupScreens.openDetail(main, 0, 0);
        String name = App.text(detail, R.id.frame_title);
        Activity report = report(detail);
        assertEquals(name, App.text(report, R.id.report_name));
        // Sending with no reason chosen only toasts report_unselect_error.
        report.findViewById(R.id.report_do).performClick();
        toastIs(report, R.string.report_unselect_error);

        AlertDialog reasons = reasons(report);
        // Choosing position 2 and confirming writes the third entry of report_select_items into
        // the field; the server later records cr_error_id "3", one above the position.
        reasons.getListView().performItemClick(null, 2, 2);
        reasons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(report.getResources().getStringArray(R.array.report_select_items)[2],
                App.text(report, R.id.report_reason_select));
        // With no network the report is refused with a toast and the page stays open.
        App.setNetwork(0, null);
        report.findViewById(R.id.report_do).performClick();
        toastIs(report, R.string.report_no_network_error);
        assertFalse(report.isFinishing());

        // Back on Wi-Fi the report is sent and the page finishes; polling /report until it holds
        // one entry waits for the upload.
        App.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        ((EditText) report.findViewById(R.id.report_detail)).setText("The picture does not open");
        report.findViewById(R.id.report_do).performClick();
        toastIs(report, R.string.report_thanks);
        assertTrue(report.isFinishing());
        App.waitFor(() -> App.json("/report").optJSONArray("data").length() == 1);
        JSONObject sent = App.json("/report").getJSONArray("data").getJSONObject(0);
        assertEquals("3", sent.getString("cr_error_id"));
        assertEquals("The picture does not open", sent.getString("cr_content"));
        // The reported m_id, looked up on the server, must name the item that was open.
        assertTrue(App.server("/item?id=" + sent.getString("m_id"), null).contains(name));
    }

    @Test
    public void aBookIsReportedWithTheBookReasons() {
        // The detail opened with 2, 1 is a book, and its reason dialog lists
        // book_report_select_items instead of the general reasons.
        Activity report = report(StartupScreens.openDetail(main, 2, 1));
        AlertDialog reasons = reasons(report);
        String[] book = report.getResources().getStringArray(R.array.book_report_select_items);
        assertEquals(book.length, reasons.getListView().getCount());
        assertEquals(book[2], reasons.getListView().getItemAtPosition(2));
    }

    @Test
    public void sharingOffersTheChooserTheWebPageAndMiliao() throws Exception {
        Activity detail = StartupScreens.openDetail(main, 0, 0);
        String name = App.text(detail, R.id.frame_title);
        // The share button starts a chooser around a send intent whose text contains the share
        // link; the page the stub server gives for that link names the item.
        detail.findViewById(R.id.subscribe_text).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(WebShareActivity.SINA_SHARE_URL);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        assertTrue(App.server(link.substring("http://localhost:18765".length()), null).contains(name));

        // The user picks the web share page in the chooser.
        send.setClass(detail, WebShareActivity.class);
        // The web share page's URL ends with the link encoded as UTF-8, and the server's page for
        // it contains the link.
        Activity web = App.start(send);
        String page = shadowOf((WebView) web.findViewById(R.id.share_webview)).getLastLoadedUrl();
        assertTrue(page.endsWith("url=" + URLEncoder.encode(link, "UTF-8")));
        assertTrue(App.server(page.substring("http://localhost:18765".length()), null).contains(link));

        // Miliao is not installed: its install dialog downloads it and hands it to the installer.
        detail.findViewById(R.id.to_miliao).performClick();
        App.dialogSaying(R.string.install_miliao).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polling for a started activity waits for the download; the saved miliao.apk must be as
        // long as the stub's miliao-2.apk.
        Intent[] install = new Intent[1];
        App.waitFor(() -> (install[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(new File("stubs/server/data/files/update/miliao/miliao-2.apk").length(),
                detail.getFileStreamPath("miliao.apk").length());
    }

    @Test
    public void aTextIsSharedOnTheWebPageAsItsWordsAndAnOldMiliaoIsOfferedAnUpdate() throws Exception {
        // For a text, the web share page sends the shared words as the title parameter and leaves
        // url empty.
        Activity detail = StartupScreens.openDetail(main, 4, 0);
        detail.findViewById(R.id.subscribe_text).performClick();
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        send.setClass(detail, WebShareActivity.class);
        Activity web = App.start(send);
        String page = shadowOf((WebView) web.findViewById(R.id.share_webview)).getLastLoadedUrl();
        assertTrue(page.contains("title=" + URLEncoder.encode(send.getStringExtra(Intent.EXTRA_TEXT), "UTF-8") + "&url="));
        assertTrue(page.endsWith("url="));

        // Registering com.xiaomi.channel with no version set turns the install offer into the
        // install_compatible_miliao dialog.
        PackageInfo miliao = new PackageInfo();
        miliao.packageName = "com.xiaomi.channel";
        shadowOf(detail.getPackageManager()).installPackage(miliao);
        detail.findViewById(R.id.to_miliao).performClick();
        assertNotNull(App.dialogSaying(R.string.install_compatible_miliao));
    }
}
