package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.xiaomi.xshare.downloader.DownloadInfoManager;
import com.xiaomi.xshare.network.JSONCacheProvider;
import com.xiaomi.xshare.receiver.AutoChangeWallpaperReceiver;
import com.xiaomi.xshare.util.SingletonMediaPlayer;
import com.xiaomi.xshare.util.UNIDManager;
import com.xiaomi.xshare.version_manager.VersionManager;
import com.xiaomi.xshare.widget.SingletonWidgetMusicPlayer;
import com.xiaomi.xshare.widget.Widget;
import com.xiaomi.xshare.widget.WidgetActionController;
import com.xiaomi.xshare.widget.WidgetImageBuffer;
import com.xiaomi.xshare.widget.WidgetResourceUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import stubserver.ContentServer;

/** Drives the app as a user does: from the launcher, through its own screens. */
public final class App {
    private App() {
    }

    /**
     * The replacement server, a mounted SD card, a Wi-Fi connection and a media store, as on a
     * phone, and the app as a newly started process has it.
     */
    public static void prepare() {
        ContentServer.ensureStarted();
        // A new process has no services left: this test's earlier ones end (stopSelf only marks
        // them); an earlier test's went with its application.
        for (ServiceController<? extends Service> c : services.values()) {
            if (c.get().getApplication() == RuntimeEnvironment.getApplication()) c.destroy();
        }
        services.clear();
        try {
            if (sdcard == null) {
                sdcard = Files.createTempDirectory("sdcard");
            }
            clear(sdcard.toFile());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The app keeps the card's path in a constant, so every test of a run gets the same card.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // For apps targeting SDK 12 or lower the platform runs AsyncTask.execute on the thread pool,
        // not one after another (ActivityThread.handleBindApplication); Robolectric doesn't.
        ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor",
                ReflectionHelpers.ClassParameter.from(Executor.class, AsyncTask.THREAD_POOL_EXECUTOR));
        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        newProcess();
        Robolectric.setupContentProvider(Host.MediaStore.class, "media");
    }

    /**
     * What a newly started process has (one JVM runs all the tests of a class): the app's
     * singletons and caches as a cold start leaves them, and the window in touch mode, as a phone
     * is once the user has touched it (embedded tab activities then hold the focus, so keys reach
     * them first).
     */
    public static void newProcess() {
        VersionManager.instance().destroy();
        ReflectionHelpers.setField(UNIDManager.instance(), "mUNID", 0);
        for (Class<?> c : new Class<?>[] {WidgetResourceUtil.class, WidgetActionController.class,
                SingletonWidgetMusicPlayer.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(SingletonMediaPlayer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Widget.class, "mType", null);
        ReflectionHelpers.setStaticField(Widget.class, "mCurrentSelectType", null);
        ReflectionHelpers.setStaticField(WidgetImageBuffer.class, "mImageRequestTask", null);
        ReflectionHelpers.setStaticField(DownloadInfoManager.class, "mNameActionMap", new HashMap<>());
        ReflectionHelpers.setStaticField(DownloadInfoManager.class, "mNameToUrlListMap", new HashMap<>());
        JSONCacheProvider.instance().destroy();
        ReflectionHelpers.setStaticField(AutoChangeWallpaperReceiver.class, "wallpaperChangeSettings",
                new AutoChangeWallpaperReceiver.WallpaperChangeSettings());
        Host.Wallpaper.current = null;
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Lets the app's background tasks end (after each test too: on a phone they would end with the
     * process, here they would post into the next test).
     */
    public static void waitForTasks() {
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /**
     * Takes the replacement server out of reach, or brings it back: connections to its port go to
     * a closed one and fail, as with the server down or the radio off.
     */
    public static void serverDown(boolean down) {
        ProxySelector.setDefault(!down ? DIRECT : new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return uri.getPort() != ContentServer.PORT ? DIRECT.select(uri)
                        : List.of(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    private static Path sdcard;

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            clear(f);
            f.delete();
        }
    }

    /** The active network as the phone reports it (type name included); null for none. */
    public static void setNetwork(int type, String typeName) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (typeName != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                    true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", typeName);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Starts the launcher activity as the manifest declares it, agrees, and returns MainActivity. */
    public static Activity startFromLauncher() {
        prepare();
        return launch();
    }

    /** The launcher, the agreement if it is asked for, the splash: MainActivity, on the phone as it is. */
    public static Activity launch() {
        Activity loading = launcher();
        AlertDialog agreement = dialog(R.string.install_title);
        if (agreement != null) {
            agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return follow(loading);
    }

    /** The showing alert dialog with this title, or null. */
    public static AlertDialog dialog(int titleRes) {
        String title = RuntimeEnvironment.getApplication().getString(titleRes);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The showing alert dialog whose message starts with this text, or null. */
    public static AlertDialog dialogSaying(String start) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(start)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The showing alert dialog with this message (up to its first value), or null. */
    public static AlertDialog dialogSaying(int messageRes) {
        return dialogSaying(RuntimeEnvironment.getApplication().getString(messageRes).split("%")[0]);
    }

    /** Taps a main tab as a user does and returns its activity. */
    public static Activity tab(Activity main, int index) {
        ((TabActivity) main).getTabWidget().getChildAt(index).performClick();
        idle();
        return ((TabActivity) main).getCurrentActivity();
    }

    /** The home tab's row of a kind (0 wallpapers, 1 rings, 2 fiction, 3 music, 4 SMS): its online screen. */
    public static Activity openHomeRow(Activity main, int row) {
        Activity home = tab(main, 0);
        ListView list = home.findViewById(R.id.category_List_view);
        waitFor(() -> list.getChildCount() >= 5);
        tapRow(list, row);
        return follow(home);
    }

    /** The view of the row at this adapter position (header rows included), once it is laid out. */
    public static View row(AbsListView list, int position) {
        waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row at this adapter position of a list or grid, once it is laid out. */
    public static void tapRow(AbsListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The texts of a view id (0: the row itself) in every row the list's adapter gives. */
    public static List<String> texts(ListView list, int id) {
        List<String> r = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView t = row == null ? null : id == 0 ? (TextView) row : row.findViewById(id);
            if (t != null) r.add(t.getText().toString());
        }
        return r;
    }

    /** Taps the list row whose view id shows this text. */
    public static void tapRow(ListView list, int id, String text) {
        int i = index(list, id, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        idle();
    }

    /** The view of a row of the list as the adapter binds it. */
    public static View row(ListView list, int id, String text) {
        return list.getAdapter().getView(index(list, id, text), null, list);
    }

    private static int index(ListView list, int id, String text) {
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView t = row == null ? null : row.findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return i;
        }
        throw new AssertionError("no row " + text + " in " + texts(list, id));
    }

    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    public static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.requestFocus();
        field.setText(text);
    }

    public static String text(View v, int id) {
        return String.valueOf(((TextView) v.findViewById(id)).getText());
    }

    public static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The drawable resource an image view shows. */
    public static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The shown views of a class under root, depth first. */
    public static <V extends View> List<V> all(View root, Class<V> cls) {
        List<V> r = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return r;
        if (cls.isInstance(root)) r.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) r.addAll(all(((ViewGroup) root).getChildAt(i), cls));
        }
        return r;
    }

    /** The first view of a class under a view. */
    public static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses and releases the back key on an activity, as a user does. */
    public static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Logs in from the My share tab's login button; returns what the login form said, once it is gone. */
    public static String login(Activity main, String user, String password) {
        Activity share = tab(main, 2);
        tap(share, R.id.user_login);
        return submitLogin(share, user, password);
    }

    /** Fills the showing login form as a user types and sends it; returns what it said, once it is gone. */
    public static String submitLogin(Activity share, String user, String password) {
        type(share, R.id.login_account_email, user);
        type(share, R.id.login_account_password, password);
        tap(share, R.id.login_account_button);
        TextView result = share.findViewById(R.id.register_login_finish);
        waitFor(() -> share.findViewById(R.id.login_account_frame) == null);
        return result.getText().toString();
    }

    /** The replacement server's answer to a GET, or to a form POST when form is given (its state, as another client sees it). */
    public static String server(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ContentServer.PORT + path).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A JSON answer of the server to a GET. */
    public static JSONObject json(String path) {
        try {
            return new JSONObject(server(path, null));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A number (m_download, m_favorite) of one item in a list answer of the server, as it stands now. */
    public static int field(String listPath, long id, String key) {
        try {
            JSONArray data = json(listPath).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                if (data.getJSONObject(i).getLong("m_id") == id) return data.getJSONObject(i).getInt(key);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(id + " not listed");
    }

    /** The reader app installed at this version, answering its actions (0: not installed). */
    public static void installReader(int versionCode) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        if (versionCode == 0) {
            shadowOf(pm).removePackage("com.xiaomi.reader");
            return;
        }
        PackageInfo p = new PackageInfo();
        p.packageName = "com.xiaomi.reader";
        p.versionCode = versionCode;
        shadowOf(pm).installPackage(p);
        for (String action : new String[] {"com.xiaomi.reader.READER", "com.xiaomi.reader.ListBooks",
            "com.xiaomi.reader.RecentBooks"}) {
            ComponentName c = new ComponentName("com.xiaomi.reader", action);
            shadowOf(pm).addActivityIfNotPresent(c);
            IntentFilter f = new IntentFilter(action);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(pm).addIntentFilterForActivity(c, f);
        }
    }

    /** Puts a copy of a server data file (its path under files/), or n zero bytes, at this path of the SD card. */
    public static File put(String onCard, Object from) {
        File f = new File(Environment.getExternalStorageDirectory(), onCard);
        try {
            f.getParentFile().mkdirs();
            if (from instanceof String) {
                Files.copy(new File("stubs/server/data/files/" + from).toPath(), f.toPath());
            } else {
                Files.write(f.toPath(), new byte[(Integer) from]);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** Builds the activity that answers MAIN/LAUNCHER in the manifest. */
    public static Activity launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start another one, and starts that. */
    public static Activity follow(Activity from) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Intent intent = next[0];
        if (intent.getComponent() == null) {
            ResolveInfo ri = from.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        return start(intent);
    }

    /** Runs the services the app has started since, as the system would (one instance a class). */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            try {
                if (c == null) {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, c);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            c.withIntent(intent).startCommand(0, ++serviceStarts);
        }
        idle();
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int serviceStarts;

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                StringBuilder threads = new StringBuilder("timed out; threads:");
                Thread.getAllStackTraces().forEach((t, st) -> {
                    threads.append("\n").append(t.getName());
                    for (int i = 0; i < Math.min(8, st.length); i++) threads.append("\n    ").append(st[i]);
                });
                throw new AssertionError(threads);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File out) throws Exception {
        idle();
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth();
        int h = decor.getHeight();
        if (w == 0 || h == 0) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
            w = dm.widthPixels;
            h = dm.heightPixels;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
