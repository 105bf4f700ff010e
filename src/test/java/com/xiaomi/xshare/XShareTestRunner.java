package com.xiaomi.xshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.internal.runners.statements.RunAfters;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries old copies of some org.apache.http classes; Robolectric's sandbox would load
 * them before httpclient 4.5.14. Not acquiring org.apache.http hands the package to the normal class
 * path. The extra doNotAcquireClass makes this configuration differ from the stock one, so a
 * sandbox cached by a stock runner is not reused. The runner adds the host's shadows (RealTabs,
 * Host), and after each test (its own @After methods first) lets the app's background tasks end.
 */
public class XShareTestRunner extends RobolectricTestRunner {
    public XShareTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        List<Class<?>> shadows = new ArrayList<>(Arrays.asList(super.getExtraShadows(method)));
        shadows.addAll(Arrays.asList(RealTabs.SHADOWS));
        shadows.add(Host.Wallpaper.class);
        return shadows.toArray(new Class<?>[0]);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.params.HttpConnectionParams")
                .build();
    }

    @Override
    protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass)
            throws InitializationError {
        return new RobolectricTestRunner.HelperTestRunner(bootstrappedTestClass) {
            @Override
            @SuppressWarnings("deprecation")
            protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
                try {
                    FrameworkMethod wait = new FrameworkMethod(bootstrappedTestClass.getClassLoader()
                            .loadClass("com.xiaomi.xshare.App").getMethod("waitForTasks"));
                    return new RunAfters(super.withAfters(method, target, statement), List.of(wait), null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
