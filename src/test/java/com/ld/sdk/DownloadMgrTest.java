/*
 * Tests DownloadMgr.onDownload against a local HTTPS server that serves the bundled plugin zip as
 * version 2512. The cases cover saving into a given folder with progress, the external cache
 * folder as the default, an error for a file the server lacks, and cancelling through clearTask.
 * Each test resets the singletons and starts its own server, which tearDown stops.
 */
package com.ld.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ld.sdk.account.api.UpdateDownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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
public class DownloadMgrTest {

    /**
     * Points at the server's /download/ path for ldsdk_plug.zip2512, the file setUp places in
     * serverFolder; the tests expect the download to be saved under that same name.
     */
    private static final String URL = "https://game-service.sdkvendor.example/download/ldsdk_plug.zip2512";
    /**
     * The path is relative to the working folder, so the tests must run from the project root.
     */
    private static final File ZIP = new File("src/main/assets/ldsdk_plug.zip");

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private VersionServer server;
    private Context context;

    /**
     * Hears one download, until it completes or fails.
     */
    private static class Recorder implements UpdateDownloadListener {
        /**
         * Each call is stored as {percent, currentSize, totalSize}.
         */
        final List<long[]> progress = new ArrayList<>();
        String path;
        boolean completed;
        boolean failed;

        @Override
        public void progress(int percent, long currentSize, long totalSize) {
            progress.add(new long[]{percent, currentSize, totalSize});
        }

        @Override
        public void complete(String path) {
            this.path = path;
            completed = true;
        }

        @Override
        public void error() {
            failed = true;
        }

        /**
         * Polls until complete or error arrives, or time runs out. It returns normally on a
         * timeout, so callers must check the flags themselves.
         */
        Recorder await(long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            while (!completed && !failed && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Clears the static instances that earlier tests left in the same sandbox.
        PluginManagerTest.resetSingletons();
        context = CheckPlugExample.hostContext();
        // The file is stored under the versioned name, the only form the server's /download/
        // handler serves.
        Files.copy(ZIP.toPath(), new File(serverFolder.getRoot(), "ldsdk_plug.zip2512").toPath());
        server = new VersionServer(serverFolder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsIntoFolderReportingProgress() throws Exception {
        File folder = new File(context.getFilesDir(), "downloads");
        Recorder recorder = new Recorder();

        DownloadMgr.getInstance().onDownload(context, URL, folder.getPath(), recorder);

        // complete receives the full path, which is the folder plus the file name from the URL.
        assertEquals(new File(folder, "ldsdk_plug.zip2512").getPath(), recorder.await(30000).path);
        assertArrayEquals(Files.readAllBytes(ZIP.toPath()), Files.readAllBytes(new File(recorder.path).toPath()));
        long[] last = recorder.progress.get(recorder.progress.size() - 1);
        // The last progress call must report 100 percent, with both sizes equal to the zip's
        // length in bytes.
        assertArrayEquals(new long[]{100, ZIP.length(), ZIP.length()}, last);
    }

    @Test
    public void downloadsIntoCacheByDefault() throws Exception {
        Recorder recorder = new Recorder();

        DownloadMgr.getInstance().onDownload(context, URL, recorder);

        assertEquals(new File(context.getExternalCacheDir(), "ldsdk_plug.zip2512").getPath(), recorder.await(30000).path);
    }

    @Test
    public void reportsErrorForMissingFile() throws Exception {
        Recorder recorder = new Recorder();

        // Asks for 2513, which the folder lacks, so the server answers 404.
        DownloadMgr.getInstance().onDownload(context, URL.replace("2512", "2513"), recorder);

        assertTrue(recorder.await(30000).failed);
        assertFalse(recorder.completed);
    }

    @Test
    public void clearTaskCancelsTheDownload() throws Exception {
        Recorder recorder = new Recorder();

        DownloadMgr.getInstance().onDownload(context, URL, recorder);
        // Cancelling straight after the start means no complete may arrive within 3 s and no path
        // may be recorded. An error call is allowed, since failed is not checked.
        DownloadMgr.getInstance().clearTask();

        recorder.await(3000);
        assertFalse(recorder.completed);
        assertNull(recorder.path);
    }
}
