package com.xiaomi.xshare;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, as a user starts the app: not part of the test run (its name matches none of
 * Surefire's default includes). Run it with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(XShareTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Activity main = App.startFromLauncher();
        System.out.println("Launched " + main.getComponentName().flattenToShortString());
        dump(main.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                dump(dialog.getWindow().getDecorView());
            }
        }
        File png = App.screenshot(main, new File("target/launch.png"));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void dump(View v) {
        for (String text : ShellScreens.texts(v)) System.out.println("  " + text);
    }
}
