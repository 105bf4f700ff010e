/*
 * Account tests for the My share tab (tab index 2), run from a fresh launcher start against the
 * replacement server. Each test first seeds state with App and ShellScreens, such as local content
 * rows, stored credentials or an offline network, then acts through the real views. It then checks
 * the screen, the stored credentials, or the server as another client sees it.
 * App.startFromLauncher prepares a new process and SD card, so each test begins logged out; the
 * @After hook brings the network back.
 */
package com.xiaomi.xshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.xiaomi.xshare.activity.ActivityWithFrame;
import com.xiaomi.xshare.contentprovider.XShareColumns;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A5, A6, A7: login, register with the picture picker, logout. */
@RunWith(XShareTestRunner.class)
public class AccountJobsTest {

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Runs after every test, so a test that fails while offline does not leave the next one
     * offline.
     */
    @After
    public void online() {
        ShellScreens.offline(false);
    }

    /**
     * The app's stored account: after a login it holds at least uid and password, and logout
     * empties it.
     */
    private static SharedPreferences credential() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XiaoMiCred.ini", 0);
    }

    /**
     * An empty email moves the focus to the email field, and an empty password moves it to the
     * password field, before anything is sent. The server's refusal text comes back as it is, and
     * the login button stays shown. The offline attempt gets the local failure text, and only the
     * last attempt succeeds, storing uid 1.
     */
    @Test
    public void loginNeedsBothFieldsShowsTheServersRefusalThenLogsIn() {
        Activity main = App.startFromLauncher();
        Activity share = App.tab(main, 2);
        App.tap(share, R.id.user_login);
        assertEquals(View.GONE, share.findViewById(R.id.register_account_button).getVisibility());
        App.type(share, R.id.login_account_password, "demo123");
        App.tap(share, R.id.login_account_button);
        assertTrue(share.findViewById(R.id.login_account_email).isFocused());
        App.type(share, R.id.login_account_email, "demo");
        App.type(share, R.id.login_account_password, "");
        App.tap(share, R.id.login_account_button);
        assertTrue(share.findViewById(R.id.login_account_password).isFocused());
        assertEquals("Wrong password", App.login(main, "demo", "demo12"));
        assertTrue(share.findViewById(R.id.user_login).isShown());
        ShellScreens.offline(true);
        assertEquals(str(R.string.local_network_failure), App.login(main, "demo", "demo123"));
        ShellScreens.offline(false);
        assertEquals(str(R.string.login_finish), App.login(main, "demo", "demo123"));
        assertTrue(ShellScreens.texts(share).contains("Demo(" + str(R.string.user_logout) + ")"));
        assertEquals("1", credential().getString("uid", null));
    }

    /**
     * follow(launcher()) starts the app again over the same preferences, so the stored password
     * team2011 is sent on its own and the refusal arrives as a toast.
     */
    @Test
    public void aStartWithAStoredAccountLogsInAgainAndToastsARefusal() {
        Activity main = App.startFromLauncher();
        App.login(main, "team", "team2012");
        // The password was changed elsewhere since.
        credential().edit().putString("password", "team2011").commit();
        ShadowToast.reset();
        App.follow(App.launcher());
        App.waitFor(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Rows 4003, not downloaded, and 2005, downloaded, should reach the server as favourites of
     * the new account, in that order.
     */
    @Test
    public void registerNeedsEveryFieldTakesThePickedPictureAndSendsTheFavourites() {
        Activity main = App.startFromLauncher();
        ShellScreens.localRow(XShareColumns.CONTENT_SMS_URI, "_id", 4003, "isdownload", 0, "title", "Rain");
        ShellScreens.localRow(XShareColumns.CONTENT_STORE_URI, "_id", 2005, "isdownload", 1, "type", "ring");
        ActivityWithFrame share = (ActivityWithFrame) App.tab(main, 2);
        App.tap(share, R.id.user_register);
        App.tap(share, R.id.register_account_button);
        assertTrue(share.findViewById(R.id.register_account_email).isFocused());
        App.type(share, R.id.register_account_email, "amy.wang.from.town@example.com");
        App.type(share, R.id.register_account_password, "amy2012");
        // The nickname is filled in from the part of the email before the at sign.
        assertEquals("amy.wang.from.town",
                ((TextView) share.findViewById(R.id.register_account_nickname)).getText().toString());
        App.type(share, R.id.register_account_nickname, "Amy Wang from the town");

        View picture = share.findViewById(R.id.register_picture_select_frame);
        Drawable placeholder = picture.getBackground();
        App.tap(share, R.id.register_picture_select_frame);
        // Grid position 2 is the third picture, so the server records photo_3.png. After the pick,
        // the register frame is on top again.
        App.tapRow((GridView) share.findViewById(R.id.register_pictures), 2);
        assertEquals(R.id.register_account_frame, share.peek().getId());
        assertNotSame(placeholder, picture.getBackground());
        App.tap(share, R.id.register_account_button);
        App.waitFor(() -> share.findViewById(R.id.register_account_frame) == null);

        // The 22-character nickname is cut to its first 10 characters plus "...".
        assertTrue(ShellScreens.texts(share).contains("Amy Wang f...(" + str(R.string.user_logout) + ")"));
        String uid = credential().getString("uid", null);
        assertTrue(App.server("/login?username=amy.wang.from.town@example.com&password=amy2012", null)
                .contains("avatars/photo_3.png"));
        // The (?s) flag lets .* cross line breaks, and it requires 2005 to be listed before 4003.
        App.waitFor(() -> App.server("/favourite?uid=" + uid, null).matches("(?s).*\"m_id\": ?2005.*\"m_id\": ?4003.*"));
    }

    @Test
    public void logoutClearsTheAccountAndTheFavouritesButNotTheDownloads() {
        Activity main = App.startFromLauncher();
        // A downloaded wallpaper row that no account owns; it is the download that should survive
        // logout.
        ShellScreens.localRow(XShareColumns.CONTENT_STORE_URI, "_id", 1009, "isdownload", 2, "type", "wallpaper");
        App.login(main, "demo", "demo123");
        Activity share = App.tab(main, 2);
        // The two values fill the first and second counts of each resource row: the wallpaper row
        // shows 1 and 1, while the ringtone and fiction rows show 0 and 1.
        String favourite = String.format(str(R.string.myresource_item_num), " 0   ", " 1 ");
        String both = String.format(str(R.string.myresource_item_num), " 1   ", " 1 ");
        App.waitFor(() -> ShellScreens.myResources(main).equals(List.of(str(R.string.wallpaper), both,
                str(R.string.ringtone), favourite, str(R.string.fiction), favourite, str(R.string.music),
                String.format(str(R.string.myresource_item_num), " 0   ", " 0 "), str(R.string.sms),
                String.format(str(R.string.myresource_sms_num), " 1 "))));

        App.tab(main, 2);
        TextView name = share.findViewById(R.id.myshare_username);
        Spanned text = (Spanned) name.getText();
        // The username text opens the logout dialog through its first clickable span.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(name);
        App.dialogSaying(R.string.alert_dialog_logout_disc).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(share.findViewById(R.id.user_login).isShown());
        assertTrue(credential().getAll().isEmpty());
        String none = String.format(str(R.string.myresource_item_num), " 0   ", " 0 ");
        // After logout only the wallpaper's first count of 1 remains, and every second count and
        // the SMS count drop to 0.
        assertEquals(List.of(str(R.string.wallpaper), String.format(str(R.string.myresource_item_num), " 1   ", " 0 "),
                str(R.string.ringtone), none, str(R.string.fiction), none, str(R.string.music), none,
                str(R.string.sms), String.format(str(R.string.myresource_sms_num), " 0 ")), ShellScreens.myResources(main));
    }
}
