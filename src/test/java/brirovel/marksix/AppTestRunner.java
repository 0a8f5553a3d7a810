/*
 * Changes only the class loader setup of the default runner; test classes opt in with
 * @RunWith(AppTestRunner.class).
 */
package brirovel.marksix;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient 4.5.14 alone: android-all holds an old
 * org.apache.http.conn.ssl that breaks its https scheme.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // doNotAcquirePackage leaves org.apache.http classes to the parent class loader, so the
        // copy on the test classpath is used instead of the one in android-all.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
