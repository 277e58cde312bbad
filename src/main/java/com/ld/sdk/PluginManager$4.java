package com.ld.sdk;

class PluginManager$4 implements java.lang.Runnable {

    final com.ld.sdk.PluginManager manager;

    PluginManager$4(com.ld.sdk.PluginManager manager) {
        this.manager = manager;
    }

    /**
     * Runs on a background thread and reports back through the main-thread handler.
     */
    public void run() {
        manager.isReturnResult = false;
        // The 1500 ms watchdog fires before the 2 s client timeouts can expire, so a slow server
        // triggers the timeout path first.
        manager.mHandler.postDelayed(new java.lang.Runnable() {
            @java.lang.Override
            public void run() {
                if (!manager.isReturnResult) {
                    manager.sendNetWorkMessage(0x3);
                }
            }
        }, 1500);
        java.lang.String result = "";
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient().newBuilder().connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS).readTimeout(2, java.util.concurrent.TimeUnit.SECONDS).writeTimeout(2, java.util.concurrent.TimeUnit.SECONDS).build();
        okhttp3.RequestBody formBody = okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "");
        okhttp3.Request request = new okhttp3.Request.Builder().url("https://game-service.sdkvendor.example/common/app-version-update").post(formBody).addHeader("update_type", "sdk").addHeader("appVersion", "2511").addHeader("androidVersion", com.ld.sdk.common.util.PluginUtils.getAndroidVersion()).addHeader("model", com.ld.sdk.common.util.PluginUtils.getModel()).addHeader("brand", com.ld.sdk.common.util.PluginUtils.getBrand()).addHeader("appId", com.ld.sdk.common.util.PluginUtils.getAppId(manager.mContext)).addHeader("isLdPlayer", "" + new java.io.File("/system/lib/libldutils.so").exists()).build();
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (response.code() == 200) {
                result = response.body().string();
            }
            if ((result != null) && !result.equals("")) {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                com.ld.sdk.PluginInfo info = gson.fromJson(result, com.ld.sdk.PluginInfo.class);
                // mPlugInfo is set only when both the HTTP status and the body code are 200.
                // Otherwise it stays null, which the handler treats as no server info.
                if ((info != null) && (info.code == 200)) {
                    manager.mPlugInfo = info.data;
                }
            }
        } catch (java.io.IOException | com.google.gson.JsonParseException e) {
            e.printStackTrace();
        }
        manager.isReturnResult = true;
        // Always posted, even after a failure, so the handler decides once the request has
        // finished.
        manager.sendNetWorkMessage(0x1);
    }
}
