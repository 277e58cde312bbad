/*
 * Tests PluginManager.checkPlug end to end under Robolectric. The cases are loading the bundled
 * plugin with no server, updating from the server and reusing the downloaded zip, falling back to
 * the bundled version when the offered one is refused, loading only once when a download outlasts
 * its 3 s timer, and surviving a reply that is not JSON. Each app start is simulated by resetting
 * the singletons while keeping the app's files and preferences. Plugin files are expected under
 * ldsdk/ in the external files folder, named per version, and the stored version is read back from
 * the preference pluginVersion.
 */
package com.ld.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ld.sdk.account.api.UpdateDownloadListener;
import com.ld.sdk.common.util.SpUtils;
import com.liulishuo.okdownload.OkDownload;
import com.sun.net.httpserver.HttpExchange;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * This is the zip the app ships, whose plugin is version 2511; the tests also offer it as 2512
     * to make the SDK update.
     */
    private static final File BUNDLED_ZIP = new File("src/main/assets/ldsdk_plug.zip");

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private VersionServer server;
    private Context context;
    private String base;

    /**
     * Statics outlive a test in Robolectric's sandbox: each test starts as a new app process.
     */
    static void resetSingletons() throws Exception {
        // All three static instances, OkDownload's included, are set to null, so the next use
        // finds them unset.
        for (Field field : new Field[]{PluginManager.class.getDeclaredField("instance"),
                DownloadMgr.class.getDeclaredField("instance"), OkDownload.class.getDeclaredField("singleton")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        context = CheckPlugExample.hostContext();
        // getExternalFilesDir("") is the app's external files folder, and all plugin files are
        // expected under ldsdk/ there.
        base = context.getExternalFilesDir("") + "/ldsdk/";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * REPLACE_EXISTING lets a test swap the file for a version already offered. The server answers
     * with the highest N found, so offering 2512 after 2511 makes 2512 the offered version.
     */
    private void offer(File zip, int version) throws Exception {
        Files.copy(zip.toPath(), serverFolder.getRoot().toPath().resolve("ldsdk_plug.zip" + version),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Starts the app anew, with the same app data, and checks that the callback came once and
     * the given version was loaded.
     */
    private void assertStartLoads(int version) throws Exception {
        // Clearing the singletons while the files and preferences remain mimics a fresh start of
        // the app.
        resetSingletons();
        // The callback must come exactly once, with false.
        assertEquals(Collections.singletonList(false), CheckPlugExample.checkPlug(context));
        PluginManager manager = PluginManager.getInstance();
        // The DexClassLoader's toString lists its dex path, so this names the APK that was
        // actually loaded.
        assertTrue(manager.getDexClassLoader().toString().contains(base + "ldsdk" + version + ".apk"));
        assertEquals(version, SpUtils.getIntValue(context, "pluginVersion"));
    }

    @Test
    public void loadsBundledPluginWithoutServer() throws Exception {
        PluginManager manager = PluginManager.getInstance();
        // Before any check the library path is empty, not null.
        assertEquals("", manager.getSoLibraryPath());

        assertEquals(Collections.singletonList(false), CheckPlugExample.checkPlug(context));

        assertEquals("LD SDK plugin 2511", manager.getResources().getString(
                manager.getResources().getIdentifier("plugin_name", "string", "com.ld.sdk.plugin")));
        assertNotNull(manager.getResourcesTheme());
        assertNotNull(manager.getAssetManager());
        String apk = base + "ldsdk2511.apk";
        assertTrue(manager.getDexClassLoader().toString().contains(apk));
        // The app loader's toString also lists the APK, because inject appended the plugin's dex
        // elements to it.
        assertTrue(context.getClassLoader().toString().contains(apk));
        // The native library is found in the armeabi-v7a folder unpacked next to the APKs.
        assertEquals(base + "armeabi-v7a/libld-sdk.so", manager.getSoLibraryPath());
        assertEquals(2511, SpUtils.getIntValue(context, "pluginVersion"));
    }

    @Test
    public void updatesFromServerThenReusesTheDownloadOnlineAndOffline() throws Exception {
        server = new VersionServer(serverFolder.getRoot());
        offer(BUNDLED_ZIP, 2511);
        // When the server offers 2511, the bundled version, 2511 loads as well.
        assertStartLoads(2511);

        offer(BUNDLED_ZIP, 2512);
        // 2512 is downloaded and loaded, the older zip and APK are removed, and the new zip stays.
        assertStartLoads(2512);
        assertTrue(new File(base + "ldsdk_plug.zip2512").exists());
        assertFalse(new File(base + "ldsdk_plug.zip2511").exists());
        assertFalse(new File(base + "ldsdk2511.apk").exists());

        // The server's copy changes; the one already downloaded is kept and loaded.
        offer(new File("src/test/resources/plugins/other-key-plug.zip"), 2512);
        assertStartLoads(2512);
        assertArrayEquals(Files.readAllBytes(BUNDLED_ZIP.toPath()), Files.readAllBytes(Paths.get(base + "ldsdk_plug.zip2512")));

        server.stop();
        server = null;
        // With the server gone, the stored 2512 still loads.
        assertStartLoads(2512);
    }

    @Test
    public void fallsBackToBundledVersionWhenTheServerVersionIsRefused() throws Exception {
        server = new VersionServer(serverFolder.getRoot());
        // The test expects the bundled 2511 to load instead of the offered 2512, with 2511 stored
        // as the version.
        offer(new File("src/test/resources/plugins/other-key-plug.zip"), 2512);
        assertStartLoads(2511);

        // Offline, the stored version's APK is damaged: the fallback unpacks the bundled zip anew.
        server.stop();
        server = null;
        // Replaces the stored APK with one that PluginUtilsTest shows checkApkSign refuses.
        Files.copy(Paths.get("src/test/resources/plugins/other-key.apk"), Paths.get(base + "ldsdk2511.apk"),
                StandardCopyOption.REPLACE_EXISTING);
        assertStartLoads(2511);
    }

    @Test
    public void loadsOnceWhenTheDownloadEndsAfterItsTimer() throws Exception {
        server = new VersionServer(serverFolder.getRoot());
        offer(BUNDLED_ZIP, 2512);
        DownloadMgr downloads = DownloadMgr.getInstance();
        PluginManager manager = PluginManager.getInstance();
        manager.checkPlug(context, result -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until DownloadMgr holds a listener, meaning the download is under way; the field
        // is read and replaced directly from the test.
        while (downloads.mUpdateDownloadListener == null) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final UpdateDownloadListener sdkListener = downloads.mUpdateDownloadListener;
        final List<String> ends = new ArrayList<>();
        // Wraps the SDK's listener to record when the download ends, still forwarding complete and
        // error to it. Progress calls are dropped, not forwarded.
        downloads.mUpdateDownloadListener = new UpdateDownloadListener() {
            @Override
            public void progress(int progress, long currentSize, long totalSize) {
            }

            @Override
            public void complete(String path) {
                sdkListener.complete(path);
                ends.add(path);
            }

            @Override
            public void error() {
                sdkListener.error();
                ends.add(null);
            }
        };

        // The 3 s timer runs out before the download ends, and the bundled version loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        DexClassLoader loaded = manager.getDexClassLoader();
        assertTrue(loaded.toString().contains(base + "ldsdk2511.apk"));
        // Waits for the late end, since only then could a second load appear.
        while (ends.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The same loader object shows that the late end did not load the plugin again.
        assertSame(loaded, manager.getDexClassLoader());
        // The late download still counts, so the next start loads 2512.
        assertStartLoads(2512);
    }

    @Test
    public void loadsStoredVersionWhenTheServerAnswerIsNotJson() throws Exception {
        // This server answers version requests with HTML and status 200, so reading the reply as
        // JSON fails.
        server = new VersionServer(serverFolder.getRoot()) {
            @Override
            protected void version(HttpExchange exchange) throws IOException {
                byte[] page = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            }
        };
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a worker thread would not fail the test by itself. Collecting uncaught
        // exceptions lets the test assert that there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            assertStartLoads(2511);
        } finally {
            // Restores the previous handler so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
        assertEquals(Collections.emptyList(), crashes);
    }
}
