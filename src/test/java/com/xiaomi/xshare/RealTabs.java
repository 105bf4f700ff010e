package com.xiaomi.xshare;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows of TabHost (and its TabSpec), TabActivity and ActivityGroup keep no
 * tab views and start no tab activities. Empty shadows take their place, so the platform's real
 * code runs, as on a phone: MainActivity's tabs get their indicator views. The platform's
 * LocalActivityManager launches tab activities through ActivityThread internals that Robolectric
 * doesn't set up, so Lam runs them with Robolectric's ActivityController instead, as children
 * of the tab activity whose windows the TabHost shows; EmbeddedActivity makes them children as on
 * a phone.
 */
final class RealTabs {
    private RealTabs() {
    }

    static final Class<?>[] SHADOWS = {Host.class, Spec.class, EmbeddedActivity.class, Group.class, Tabs.class, Lam.class};

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * On a phone a tab activity's getParent() is the tab host activity, and its finish() finishes
     * that parent (finishFromChild). Robolectric's own ShadowActivity keeps a parent of its own,
     * which Lam doesn't set, and finish() only marks the child.
     */
    @Implements(Activity.class)
    public static class EmbeddedActivity extends ShadowActivity {
        private Activity parent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        protected Activity getParent() {
            return parent();
        }

        @Implementation
        protected void finish() {
            if (parent() == null) {
                super.finish();
            } else {
                parent().finishFromChild(realActivity);
            }
        }
    }

    @Implements(ActivityGroup.class)
    public static class Group extends EmbeddedActivity {
    }

    @Implements(TabActivity.class)
    public static class Tabs extends Group {
    }

    @Implements(LocalActivityManager.class)
    public static class Lam {
        @RealObject
        private LocalActivityManager real;
        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        private String currentId;
        private boolean resumed;

        private Activity parent() {
            return ReflectionHelpers.getField(real, "mParent");
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> previous = currentId == null ? null : children.get(currentId);
            ActivityController<? extends Activity> c = children.get(id);
            if (previous != null && previous != c && resumed) {
                previous.pause();
            }
            currentId = id;
            if (c == null) {
                c = Robolectric.buildActivity(activityClass(intent), intent).create();
                ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent());
                c.start().postCreate(null);
                children.put(id, c);
                if (resumed) {
                    c.resume();
                }
            } else if (previous != c && resumed) {
                c.resume();
            }
            return c.get().getWindow();
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> activityClass(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : children.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> c = children.get(id);
            return c == null ? null : c.get();
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (currentId != null) {
                children.get(currentId).resume();
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && currentId != null) {
                children.get(currentId).pause();
            }
            resumed = false;
        }

        @Implementation
        protected void dispatchStop() {
            if (currentId != null) {
                children.get(currentId).stop();
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (ActivityController<? extends Activity> c : children.values()) {
                c.destroy();
            }
            children.clear();
            currentId = null;
        }
    }
}
