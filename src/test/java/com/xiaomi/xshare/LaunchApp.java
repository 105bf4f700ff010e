package com.xiaomi.xshare;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i));
        }
    }
}
