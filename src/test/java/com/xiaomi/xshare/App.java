package com.xiaomi.xshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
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

    /** The replacement server, a mounted SD card and a Wi-Fi connection, as on a phone. */
    public static void prepare() {
        ContentServer.ensureStarted();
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
