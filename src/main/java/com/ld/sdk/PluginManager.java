/*
 * Chooses which plugin APK to load and merges it into the host at startup. checkPlug sets the
 * storage base path and a main-thread Handler. getPlugInfo then asks a server for the newest
 * plugin version on a background thread. The reply, or a 1.5-second timer, posts a message whose
 * handler picks the bundled zip, a stored zip or a download. isLoadDex extracts the versioned APK,
 * builds Resources and a DexClassLoader for it, injects the loader through PluginUtils and stores
 * the version; on failure it retries once with the bundled zip.
 */
package com.ld.sdk;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ld.sdk.account.api.PlugCallback;
import com.ld.sdk.account.api.UpdateDownloadListener;
import com.ld.sdk.common.util.PluginUtils;
import com.ld.sdk.common.util.SpUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PluginManager {

    private static PluginManager instance;

    private AssetManager mAssetManager;//资源管理器
    private Resources mResources;//资源
    private Resources.Theme mResourcesTheme;//资源Theme，防止插件资源出现样式问题
    private DexClassLoader mDexClassLoader;//类加载器
    private DisplayMetrics mDisplayMetrics;//屏幕密度
    private Configuration mConfiguration;//资源配置

    private PlugCallback mPlugCallback;

    /**
     * Set only after a successful inject; once true, every later handler message returns at once.
     */
    boolean isLoadPlug = false;

    Handler mHandler;

    Context mContext;

    String mBasePath;

    //当前版本
    int mCurrentVersion;
    //拉取服务端版本返回结果
    PluginInfo.DataBean mPlugInfo;

    /**
     * Cleared when the request thread starts and set when it ends, so the 1.5-second timer posts a
     * timeout only while the request is still running.
     */
    boolean isReturnResult;

    /**
     * Reset by checkPlug; allows exactly one fallback to the bundled zip inside isLoadDex.
     */
    private boolean isLoadedOriginalApk;

    private static final String ZIP_FILE_NAME = "ldsdk_plug.zip";

    private static final String TAG = "ldsdkplugin";

    /**
     * Bundled plugin version, also sent as the appVersion header in getPlugInfo.
     */
    private static final int SDK_VERSION = 2511;

    /**
     * Message codes for the handler; LD_TIME_OUT makes it use the stored version instead of the
     * server reply.
     */
    private static final int LD_NETWORK_REQUEST = 0x01;
    private static final int LD_DOWNLOAD_ZIP = 0x02;
    private static final int LD_TIME_OUT = 0x03;

    private PluginManager() {
    }

    public synchronized static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }


    public void checkPlug(Context context, PlugCallback plugCallback) {
        isLoadedOriginalApk = false;
        // Base path is an ldsdk folder under the app data directory when that exists, otherwise
        // under external files.
        File file = new File("/data/data/" + context.getPackageName());
        if (file.exists()) {
            mBasePath = "/data/data/" + context.getPackageName() + "/ldsdk/";
        } else {
            mBasePath = context.getExternalFilesDir("") + "/ldsdk/";
        }
        mDisplayMetrics = context.getResources().getDisplayMetrics();
        mConfiguration = context.getResources().getConfiguration();
        mContext = context;
        mPlugCallback = plugCallback;
        outputLog("checkPlug");
        // Several messages can arrive: the request result, the request timer, the download timer
        // and the download result. After a successful load, every later one stops at the
        // isLoadPlug check.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (isLoadPlug) {//如果插件已加载完毕,直接返回
                    return true;
                }

                // For example, a server version of 2500 against 2511 loads the bundled zip with no
                // download.
                if (mPlugInfo != null && SDK_VERSION >= mPlugInfo.versionCode) {//SDK版本大于等于插件版本，加载本地插件
                    mCurrentVersion = SDK_VERSION;
                    loadLocalApk(false);
                    return false;//不需要往下执行了
                }


                // With no server reply, the version stored by the last successful load is used, or
                // the bundled version when none is stored (0).
                if (msg.what == LD_TIME_OUT || mPlugInfo == null) {
                    mCurrentVersion = SpUtils.getIntValue(mContext, "pluginVersion");
                    if (mCurrentVersion == 0) {
                        mCurrentVersion = SDK_VERSION;
                    }
                    isLoadDex(getZipPath());
                } else {
                    // Newer server version: load its zip if it is already on disk, otherwise
                    // download it.
                    mCurrentVersion = mPlugInfo.versionCode;
                    File file = new File(getZipPath());
                    if (file.exists()) {
                        isLoadDex(file.getPath());
                    } else {
                        //下载ZIP
                        downloadPlugin(mPlugInfo.downloadUrl, mPlugInfo.versionCode);
                    }

                }
                return false;
            }
        });

        //后台线程拉取插件版本信息
        getPlugInfo();
    }

    /**
     * Version is a suffix, e.g. base + ldsdk_plug.zip2520 for version 2520, so mCurrentVersion
     * must be set before calling.
     */
    final String getZipPath() {
        return mBasePath + ZIP_FILE_NAME + mCurrentVersion;
    }

    /**
     * Clears the callback so at most one result reaches the caller per checkPlug; the value passed
     * is false on every path.
     */
    private void callbackPluginResult() {
        if (mPlugCallback != null) {
            mPlugCallback.callback(false);
        }
        mPlugCallback = null;
    }


    /**
     * isCopy forces a fresh copy of the bundled zip, and a fresh extraction of its APK, over any
     * existing files of the same version.
     */
    final void loadLocalApk(boolean isCopy) {
        //加载本地插件
        outputLog("loadLocalApk");
        String zipPath = getZipPath();
        File file = new File(zipPath);
        // Deleting both forces the copy and unzip below to run again.
        if (isCopy) {
            file.delete();
            new File(mBasePath + "ldsdk" + mCurrentVersion + ".apk").delete();
        }

        // PluginUtils.copyLocalApk writes ZIP_FILE_NAME under the versioned name in the base path,
        // which is then unzipped there.
        if (!file.exists()) {
            PluginUtils.copyLocalApk(mContext, ZIP_FILE_NAME, mBasePath, ZIP_FILE_NAME + mCurrentVersion);
            //解压
            PluginUtils.unZip(zipPath, mBasePath);
        }
        //加载插件Dex
        isLoadDex(zipPath);
    }

    final void downloadPlugin(String downloadUrl, final int versionCode) {
        // Gives the download 3 seconds; if no download message has been sent by then, the handler
        // loads the stored version.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendDownloadZipMessage(LD_TIME_OUT);
            }
        }, 3000);
        DownloadMgr.getInstance().onDownload(mContext, downloadUrl, mBasePath, new UpdateDownloadListener() {
            @Override
            public void progress(int progress, long currentSize, long totalSize) {

            }

            @Override
            public void complete(String path) {
                // Any "temp" in the reported path is replaced with the versioned zip name, e.g.
                // base + temp becomes base + ldsdk_plug.zip2520; only an existing file is renamed
                // into place.
                if (path != null) {
                    String newZipPath = mBasePath + ZIP_FILE_NAME + versionCode;
                    path = path.replace("temp", ZIP_FILE_NAME + versionCode);
                    File file = new File(path);
                    if (file.exists()) {
                        File newFile = new File(newZipPath);
                        file.renameTo(newFile);
                        // Uses up the single download message so the 3-second timer sends nothing
                        // later; if the load below succeeds, the handler returns at its isLoadPlug
                        // check.
                        sendDownloadZipMessage(LD_DOWNLOAD_ZIP);
                        // Once the timer has loaded a stored version, the download is kept for
                        // the next start.
                        if (!isLoadPlug) {
                            isLoadDex(newZipPath);
                        }
                        return;
                    }
                }
                // A missing path or file falls back the same way as a timeout.
                sendDownloadZipMessage(LD_TIME_OUT);
            }

            @Override
            public void error() {
                sendDownloadZipMessage(LD_TIME_OUT);
            }
        });
    }

    /**
     * Once set it is never cleared, so only the first download message is sent and later timeout
     * or result calls are dropped.
     */
    private boolean isSendDownloadMessage = false;

    final synchronized void sendDownloadZipMessage(int flag) {
        if (!isSendDownloadMessage) {
            Message message = new Message();
            message.what = flag;
            mHandler.sendMessage(message);
        }
        isSendDownloadMessage = true;
    }

    /**
     * Unlike sendDownloadZipMessage, every call sends, so both the request result and its timer
     * can reach the handler.
     */
    final synchronized void sendNetWorkMessage(int flag) {
        Message message = new Message();
        message.what = flag;
        mHandler.sendMessage(message);
    }


    public void isLoadDex(String zipPath) {
        try {
            outputLog("zipPath = " + zipPath);
            // The extracted APK is named by version, e.g. ldsdk2520.apk, and is unzipped only when
            // absent.
            String apkPath = mBasePath + "ldsdk" + mCurrentVersion + ".apk";
            File file = new File(apkPath);
            if (!file.exists() && !zipPath.isEmpty()) {
                unZipApk(file, zipPath);
            }

            // Loading needs both the APK file and a true PluginUtils.checkApkSign; otherwise
            // control drops to the fallback below.
            if (file.exists() && PluginUtils.checkApkSign(mContext, file)) {
                outputLog("start merge");
                loadResources(apkPath);
                // loadResources leaves mResources null when addAssetPath returns 0; the result is
                // then reported and the fallback is skipped.
                if (mResources == null) {
                    callbackPluginResult();
                    return;
                }
                File fileDir = mContext.getDir("dex", Context.MODE_PRIVATE);

                // Android 14 and later refuse to load dex code from writable files, so the APK is
                // made read-only first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    file.setReadOnly();
                }
                //加载插件Dex并注入
                mDexClassLoader = new DexClassLoader(apkPath,
                        fileDir.getAbsolutePath(), null, mContext.getClassLoader());

                PluginUtils.inject(mContext, mDexClassLoader);
                isLoadPlug = true;
                callbackPluginResult();
                outputLog("merge dex success");
                // The stored version is what the timeout path loads on a later start.
                SpUtils.setIntValue(mContext, "pluginVersion", mCurrentVersion);
                return;
            }
        } catch (Exception e) {
            outputLog("merge dex fail " + e);
            e.printStackTrace();
        }

        // On the first failure, fall back once to the bundled zip, under the bundled version. A
        // second failure clears all plugin state and reports the result. This flag also bounds
        // the recursion through loadLocalApk.
        if (!isLoadedOriginalApk) {
            isLoadedOriginalApk = true;
            mCurrentVersion = SDK_VERSION;
            loadLocalApk(true);
        } else {
            outputLog("load plugin apk fail");
            mDexClassLoader = null;
            mResources = null;
            mResourcesTheme = null;
            mAssetManager = null;
            callbackPluginResult();
        }
    }

    /**
     * Removes any stale ldsdk.apk, unzips, and renames the new ldsdk.apk to the versioned APK
     * file, then calls PluginUtils.cleanDirectory with the current version.
     */
    private void unZipApk(File file, String zipPath) {
        outputLog("unZip");
        File apkFile = new File(mBasePath + "ldsdk.apk");
        if (apkFile.exists()) {
            apkFile.delete();
        }

        //解压
        PluginUtils.unZip(zipPath, mBasePath);

        File oldFile = new File(mBasePath + "ldsdk.apk");
        if (oldFile.exists()) {
            oldFile.renameTo(file);
            oldFile.delete();
        }
        //清理文件
        PluginUtils.cleanDirectory(mBasePath, mCurrentVersion, false);
    }

    /**
     * Empty until a plugin is loaded, or when the primary ABI has no library under the base path,
     * e.g. base + arm64-v8a/libld-sdk.so.
     */
    public String getSoLibraryPath() {
        String soPath = "";
        try {
            if (Build.SUPPORTED_ABIS != null && isLoadPlug) {
                String abi = Build.SUPPORTED_ABIS[0];
                File file = new File(mBasePath + abi + "/libld-sdk.so");
                if (file.exists()) {
                    soPath = file.getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return soPath;
    }

    /**
     * 获取插件资源
     *
     * @return Resources
     */
    public Resources getResources() {
        return mResources;
    }

    /**
     * 获取插件AssetManager
     *
     * @return AssetManager
     */
    public AssetManager getAssetManager() {
        return mAssetManager;
    }

    /**
     * 获取插件ClassLoader
     *
     * @return ClassLoader
     */
    public DexClassLoader getDexClassLoader() {
        return mDexClassLoader;
    }

    /**
     * 获取插件Theme，防止插件资源出现样式问题
     *
     * @return Resources.Theme
     */
    public Resources.Theme getResourcesTheme() {
        return mResourcesTheme;
    }

    /**
     * addAssetPath is called by reflection on a new AssetManager; a cookie of 0 means the path was
     * not added, and mResources is left unchanged.
     */
    private void loadResources(String path) {
        try {
            mAssetManager = AssetManager.class.newInstance();
            Method method = mAssetManager.getClass().getDeclaredMethod("addAssetPath", String.class);
            method.setAccessible(true);
            int cookie = (int) method.invoke(mAssetManager, path);
            if (cookie != 0) {
                outputLog("loadResources success");
                mResources = new Resources(mAssetManager, mDisplayMetrics, mConfiguration);
                mResourcesTheme = mResources.newTheme();
            } else {
                outputLog("loadResources fail");
            }
        } catch (Throwable e) {
            // Rethrows the original throwable without wrapping; an Exception reaches the catch in
            // isLoadDex, which goes to the fallback.
            throw rethrow(e);
        }
    }

    private void getPlugInfo() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                isReturnResult = false;
                // The 1.5-second timer is shorter than the 2-second HTTP timeouts, so a slow
                // server gives a timeout message first and the reply message later.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isReturnResult) {
                            sendNetWorkMessage(LD_TIME_OUT);
                        }
                    }
                }, 1500);
                String result = "";
                OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS).writeTimeout(2, TimeUnit.SECONDS).build();
                RequestBody formBody = RequestBody.create(MediaType.parse("application/json"), "");
                // Headers carry the bundled version, device details, the app id and whether
                // /system/lib/libldutils.so exists.
                Request request = new Request.Builder().url("https://game-service.sdkvendor.example/common/app-version-update").post(formBody).addHeader("update_type", "sdk").addHeader("appVersion", "" + SDK_VERSION).addHeader("androidVersion", PluginUtils.getAndroidVersion()).addHeader("model", PluginUtils.getModel()).addHeader("brand", PluginUtils.getBrand()).addHeader("appId", PluginUtils.getAppId(mContext)).addHeader("isLdPlayer", "" + new File("/system/lib/libldutils.so").exists()).build();
                try (Response response = client.newCall(request).execute()) {
                    if (response.code() == 200) {
                        result = response.body().string();
                    }
                    // The reply is kept only when its JSON code is 200; an IO or parse error
                    // leaves mPlugInfo null, which the handler treats like a timeout.
                    if (result != null && !result.equals("")) {
                        Gson gson = new Gson();
                        PluginInfo info = gson.fromJson(result, PluginInfo.class);
                        if (info != null && info.code == 200) {
                            mPlugInfo = info.data;
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
                // Runs after success or a caught error, so the handler gets the request message
                // either way.
                isReturnResult = true;
                sendNetWorkMessage(LD_NETWORK_REQUEST);
            }
        });
        thread.start();
    }

    final void outputLog(String logContent) {
        Log.d(TAG, logContent);
    }

    /**
     * The generic cast lets a checked throwable leave a method without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
