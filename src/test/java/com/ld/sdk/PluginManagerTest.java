package com.ld.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ld.sdk.common.util.SpUtils;
import com.liulishuo.okdownload.OkDownload;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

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
        base = context.getExternalFilesDir("") + "/ldsdk/";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void offer(File zip, int version) throws Exception {
        Files.copy(zip.toPath(), serverFolder.getRoot().toPath().resolve("ldsdk_plug.zip" + version),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Starts the app anew, with the same app data, and checks that the callback came once and
     * the given version was loaded.
     */
    private void assertStartLoads(int version) throws Exception {
        resetSingletons();
        assertEquals(Collections.singletonList(false), CheckPlugExample.checkPlug(context));
        PluginManager manager = PluginManager.getInstance();
        assertTrue(manager.getDexClassLoader().toString().contains(base + "ldsdk" + version + ".apk"));
        assertEquals(version, SpUtils.getIntValue(context, "pluginVersion"));
    }

    @Test
    public void loadsBundledPluginWithoutServer() throws Exception {
        PluginManager manager = PluginManager.getInstance();
        assertEquals("", manager.getSoLibraryPath());

        assertEquals(Collections.singletonList(false), CheckPlugExample.checkPlug(context));

        assertEquals("LD SDK plugin 2511", manager.getResources().getString(
                manager.getResources().getIdentifier("plugin_name", "string", "com.ld.sdk.plugin")));
        assertNotNull(manager.getResourcesTheme());
        assertNotNull(manager.getAssetManager());
        String apk = base + "ldsdk2511.apk";
        assertTrue(manager.getDexClassLoader().toString().contains(apk));
        assertTrue(context.getClassLoader().toString().contains(apk));
        assertEquals(base + "armeabi-v7a/libld-sdk.so", manager.getSoLibraryPath());
        assertEquals(2511, SpUtils.getIntValue(context, "pluginVersion"));
    }

    @Test
    public void updatesFromServerThenReusesTheDownloadOnlineAndOffline() throws Exception {
        server = new VersionServer(serverFolder.getRoot());
        offer(BUNDLED_ZIP, 2511);
        assertStartLoads(2511);

        offer(BUNDLED_ZIP, 2512);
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
        assertStartLoads(2512);
    }

    @Test
    public void refusesServerVersionSignedByAnotherKey() throws Exception {
        server = new VersionServer(serverFolder.getRoot());
        offer(new File("src/test/resources/plugins/other-key-plug.zip"), 2512);

        assertEquals(Collections.singletonList(false), CheckPlugExample.checkPlug(context));

        PluginManager manager = PluginManager.getInstance();
        assertNull(manager.getDexClassLoader());
        assertNull(manager.getResources());
        assertNull(manager.getResourcesTheme());
        assertNull(manager.getAssetManager());
        assertEquals("", manager.getSoLibraryPath());
        assertEquals(0, SpUtils.getIntValue(context, "pluginVersion"));
    }
}
