/*
 * Walks through the host side of checkPlug under Robolectric and prints what the SDK exposes
 * afterwards: the callback values, the stored plugin version, a string from the plugin's
 * resources, both class loaders and the native library path. It asserts nothing. hostContext and
 * checkPlug are reused by DownloadMgrTest and PluginManagerTest, so a change here changes those
 * tests too.
 */
package com.ld.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.ld.sdk.common.util.SpUtils;

import dalvik.system.PathClassLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host app's part under Robolectric, and what the SDK hands it. Run it with
 * {@code mvn -q test -Dtest=CheckPlugExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPlugExample {

    /**
     * The application context, with the PathClassLoader that ART gives every app, on a device
     * with free storage.
     */
    static Context hostContext() {
        // StatFs queries on / then report all 1 << 20 = 1,048,576 blocks as free and available.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        Context application = RuntimeEnvironment.getApplication();
        // With an empty dex path this loader adds no classes of its own and delegates to the
        // application's loader. It is still a BaseDexClassLoader, so PluginUtils.inject can extend
        // its dexElements.
        final ClassLoader appLoader = new PathClassLoader("", application.getClassLoader());
        // Only getClassLoader is overridden, so the SDK sees appLoader; every other call goes to
        // the application.
        return new ContextWrapper(application) {
            @Override
            public ClassLoader getClassLoader() {
                return appLoader;
            }
        };
    }

    /**
     * Runs the main looper until the callback comes, or 30 s have passed, then lets the SDK's
     * watchdogs run out. Returns every value the callback was given.
     */
    static List<Boolean> checkPlug(Context context) throws InterruptedException {
        List<Boolean> results = new ArrayList<>();
        // results::add records every callback. The loop idles the main looper, which Robolectric
        // runs only on demand, while the sleeps let worker threads progress.
        PluginManager.getInstance().checkPlug(context, results::add);
        long deadline = System.currentTimeMillis() + 30000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Moving the clock 5 s ahead fires any delayed main-thread tasks, so a second callback
        // would show up in the returned list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return results;
    }

    @Test
    public void run() throws Exception {
        Context context = hostContext();
        System.out.println("callbacks: " + checkPlug(context));
        PluginManager manager = PluginManager.getInstance();
        System.out.println("stored plugin version: " + SpUtils.getIntValue(context, "pluginVersion"));
        Resources resources = manager.getResources();
        System.out.println("plugin string: " + (resources == null ? null
                : resources.getString(resources.getIdentifier("plugin_name", "string", "com.ld.sdk.plugin"))));
        System.out.println("dex class loader: " + manager.getDexClassLoader());
        System.out.println("app class loader: " + context.getClassLoader());
        System.out.println("so library: " + manager.getSoLibraryPath());
    }
}
