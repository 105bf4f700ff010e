package com.xiaomi.xshare;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * android-all carries old copies of some org.apache.http classes; Robolectric's sandbox would load
 * them before httpclient 4.5.14. Not acquiring org.apache.http hands the package to the normal class
 * path. The extra doNotAcquireClass makes this configuration differ from the stock one, so a
 * sandbox cached by a stock runner is not reused.
 */
public class XShareTestRunner extends RobolectricTestRunner {
    public XShareTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return RealTabs.SHADOWS;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.params.HttpConnectionParams")
                .build();
    }
}
