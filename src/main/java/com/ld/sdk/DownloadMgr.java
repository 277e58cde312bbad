/*
 * Runs one file download at a time through OkDownload and reports it to a single
 * UpdateDownloadListener. onDownload first sets up the OkDownload singleton once with an OkHttp
 * connection factory, then stores the listener and target directory, and then builds and enqueues
 * a task whose events go to the shared DownloadListener3. A later onDownload replaces the stored
 * listener, path and task. Callbacks from an earlier task that is still running therefore reach
 * the newest listener. clearTask cancels only the last task.
 */
package com.ld.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ld.sdk.account.api.UpdateDownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;

import com.liulishuo.okdownload.core.listener.DownloadListener3;

import java.io.File;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DownloadMgr {

    private static DownloadMgr instance;
    private DownloadTask mDownloadTask;
    /**
     * Target directory of the last onDownload call; completed scans it when the task reports no
     * file.
     */
    String mDownloadPath;

    /**
     * Receiver from the last onDownload call; every forwarding callback checks it for null first.
     */
    UpdateDownloadListener mUpdateDownloadListener;

    /**
     * Shared by every enqueued task; only completed, error and progress are forwarded, and they
     * run on the UI thread because tasks are built with auto callback to it.
     */
    private DownloadListener3 mDownloadListener = new DownloadListener3() {
        @Override
        protected void started(@NonNull DownloadTask task) {
            Log.d("started", "started");

        }

        @Override
        protected void completed(@NonNull DownloadTask task) {
            if (mUpdateDownloadListener != null) {
                if (task.getFile() != null) {
                    mUpdateDownloadListener.complete(task.getFile().getPath());
                } else {
                    // Fallback when the task has no file: the first plain file ending in .apk is
                    // reported, in listFiles order, which is not sorted.
                    try {
                        File localDir = new File(mDownloadPath);
                        File[] localFiles = localDir.listFiles();
                        if (localFiles != null) {
                            for (File file : localFiles) {
                                if (!file.isDirectory()) {
                                    if (file.getName().endsWith(".apk")) {
                                        mUpdateDownloadListener.complete(file.getPath());
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached when listing fails or no .apk file is found, so this branch still
                    // ends in exactly one complete call.
                    mUpdateDownloadListener.complete(null);
                }
            }

        }

        @Override
        protected void canceled(@NonNull DownloadTask task) {

        }

        @Override
        protected void error(@NonNull DownloadTask task, @NonNull Exception e) {
            // The exception is dropped; the listener only learns that the download failed.
            if (mUpdateDownloadListener != null) {
                mUpdateDownloadListener.error();
            }
        }

        @Override
        protected void warn(@NonNull DownloadTask task) {

        }

        @Override
        public void connected(@NonNull DownloadTask task, int blockCount, long currentOffset, long
                totalLength) {

        }

        @Override
        public void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            // Whole percent rounded down, e.g. 250 of 1000 bytes gives 25; 0 while the total
            // length is unknown.
            int progress = totalLength > 0 ? (int) ((float) currentOffset / totalLength * 100) : 0;
            if (mUpdateDownloadListener != null) {
                mUpdateDownloadListener.progress(progress, currentOffset, totalLength);
            }
        }

        @Override
        public void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {

        }
    };

    /**
     * Set by the first initDownload so the OkDownload singleton is configured only once for this
     * instance.
     */
    private boolean isInit = false;

    /**
     * Lazily creates the shared instance; synchronized so concurrent first calls get the same
     * object.
     */
    public static synchronized DownloadMgr getInstance() {
        if (instance == null) {
            instance = new DownloadMgr();
        }
        return instance;
    }

    /**
     * Cancels the most recent task only; the reference is kept.
     */
    public void clearTask() {
        if (mDownloadTask != null) {
            mDownloadTask.cancel();
        }
    }

    /**
     * A null directory makes the full overload use the default cache directory.
     */
    public void onDownload(Context context, String url, UpdateDownloadListener updateDownloadListener) {
        onDownload(context, url, null, updateDownloadListener);
    }

    /**
     * 下载文件
     *
     * @param url                    下载的url
     * @param filePath               保存目录，为null时使用默认目录
     * @param updateDownloadListener 回调
     */
    public void onDownload(Context context, String url, String filePath, UpdateDownloadListener updateDownloadListener) {

        // Runs before the task is built so the OkHttp-backed OkDownload instance is in place
        // before enqueue.
        initDownload(context);

        mUpdateDownloadListener = updateDownloadListener;

        File parentFile;
        if (filePath == null) {
            parentFile = getDiskCachePath(context);
        } else {
            parentFile = new File(filePath);
        }
        mDownloadPath = parentFile.getPath();


        // One connection, priority 10, file name taken from the response, progress reported at
        // most every 500 ms, and pass-if-already-completed left true by the last call.
        mDownloadTask = new DownloadTask
                .Builder(url, parentFile)
                .setPreAllocateLength(true)
                .setFilenameFromResponse(true)
                .setAutoCallbackToUIThread(true)
                .setWifiRequired(false)
                .setFilenameFromResponse(true)
                .setMinIntervalMillisCallbackProcess(500)
                .setPassIfAlreadyCompleted(false)
                .setPassIfAlreadyCompleted(true)
                .setConnectionCount(1)
                .setPriority(10)
                .build();

        mDownloadTask.setTag(url);
        mDownloadTask.enqueue(mDownloadListener);
    }


    private void initDownload(Context context) {

        if (!isInit) {
            isInit = true;
            // 20-second connect, read and write timeouts, retry on connection failure, and no
            // proxy even if the system defines one.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);
            builder.proxy(Proxy.NO_PROXY);

            OkDownload.setSingletonInstance(new OkDownload.Builder(context)
                    .connectionFactory(new DownloadOkHttp3Connection.Factory().setBuilder(builder)).build());
        }
    }


    /**
     * 获取默认的下载目录
     *
     * @param ctx context
     */
    private File getDiskCachePath(Context ctx) {
        // Internal cache only when external storage is not mounted and is removable; otherwise the
        // external cache directory.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            return ctx.getCacheDir();
        } else {
            return ctx.getExternalCacheDir();
        }
    }
}
