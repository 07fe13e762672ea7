package com.ue.port.util;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that reach the OSS client. android-all carries old copies of some
 * org.apache.http classes, which the sandbox would prefer; that package is left to the class path,
 * where the OSS client's httpclient comes before android-all (see the order in pom.xml).
 */
public class OssTestRunner extends RobolectricTestRunner {
    public OssTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
