package com.evsanor.pressreader.android.testing;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Cache;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.stubs.server.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for every test: android-all holds 13 org.apache.http classes that clash with
 * httpclient 4.5, so the sandbox must take that package from the class path (httpclient comes first).
 * As on a device, URL.getContent() hands out the answer's stream whatever its type (the JDK would
 * decode images), so covers and flags load. The database, the services cache, the app's cache of
 * server answers and the server replacement outlive a test's application, so each test starts with
 * none of them; and no download of a test goes on into the next one's database and search index.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // A JVM accepts this factory only once; a second call throws an Error. A static block in
        // the runner's class sets it once per run. Every MIME type gets the raw stream.
        URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                return connection.getInputStream();
            }
        });
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // org.apache.http classes come from the class path, where httpclient precedes android-all.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    /** Runs in the sandbox once the test's application is set up. */
    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            // Copied first, because deleting a service may change the list being walked.
            for (Service s : new ArrayList<>(Service.getServices())) {
                s.delete();
            }
            // Each test that needs the server replacement starts it again.
            StubServer.stop();
            DatabaseHelper.clearDatabase();
            try {
                // Looked up by name: renaming the static field makes every test fail with
                // IllegalStateException.
                Field answers = Cache.class.getDeclaredField("mHashResponse");
                answers.setAccessible(true);
                ((Map<?, ?>) answers.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void afterTest(Method method) {
            // Stops downloads before the application is torn down, so none writes into the next
            // test's database.
            for (MyLibraryItem item : GApp.sInstance.getMyLibraryCatalog().getItems()) {
                item.stopDownloading();
            }
            super.afterTest(method);
        }
    }
}
