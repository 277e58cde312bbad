/*
 * Helpers for the plugin's life on disk and in memory: copying the bundled zip out of assets,
 * unpacking it, checking the APK's JAR signature against one pinned certificate digest, appending
 * the plugin's dex elements to the app class loader, and deleting other versions' files.
 * Per-version files are named ldsdk_plug.zip<N> and ldsdk<N>.apk, and cleanDirectory relies on
 * those names. The copy and unzip helpers print an IOException and swallow it, so callers learn of
 * a failure only by what is, or is not, on disk. The remaining getters read Build and the Context.
 */
package com.ld.sdk.common.util;

import android.content.Context;
import android.os.Build;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PluginUtils {

    /**
     * SHA-256 digest of the plugin signing certificate. Only APKs signed by it are loaded.
     */
    private static final String PLUGIN_CERT_SHA256 = "fe44ca51aa4d79c446699d67ff9444657ab46ec1bd3feda377ea7d7c9a73c709";

    /**
     * Whole-name match for per-version files only. ldsdk_plug.zip2511 and ldsdk2511.apk match,
     * while ldsdk.apk, the name inside the zip, and ABI folders such as x86 do not, so
     * cleanDirectory never deletes them.
     */
    private static final String PLUGIN_FILE_PATTERN = "ldsdk_plug\\.zip\\d+|ldsdk\\d+\\.apk";

    /**
     * Copies the asset to dir/fileName, making dir.
     */
    public static void copyLocalApk(Context context, String assetName, String dir, String fileName) {
        // The mkdirs result is ignored. If dir cannot be made, the FileOutputStream in copy
        // throws, and the IOException is only printed, so no file is written; a missing asset ends
        // the same way.
        new File(dir).mkdirs();
        try (InputStream in = context.getAssets().open(assetName)) {
            copy(in, new File(dir, fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts every entry under dir. A missing or broken zip extracts nothing.
     */
    public static void unZip(String zipPath, String dir) {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names keep their folders, so an entry armeabi-v7a/libld-sdk.so lands at
                // dir/armeabi-v7a/libld-sdk.so.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parents are made here because a zip may list a file before its folder entry, or
                // without any folder entry.
                file.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry)) {
                    copy(in, file);
                }
            }
        } catch (IOException e) {
            // An IOException on any entry ends the whole extraction, and the files already written
            // stay in place.
            e.printStackTrace();
        }
    }

    /**
     * True only when every entry of the APK is signed (v1, JAR signature) by the plugin
     * signing certificate.
     */
    public static boolean checkApkSign(Context context, File apkFile) {
        // With the second argument true, JarFile checks each entry's digest against the signature
        // files as it is read. A mismatch throws SecurityException, which the catch below turns
        // into false.
        try (JarFile jarFile = new JarFile(apkFile, true)) {
            boolean signed = false;
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // META-INF holds the signature files themselves, which are not signed, and
                // directories have no content, so neither is checked.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // An entry's signers are known, and its digest checked, once it is read to the end.
                try (InputStream in = jarFile.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                    }
                }
                // getCertificates gives null for an entry that no signer covers, so a single
                // unsigned or foreign-signed entry rejects the whole APK.
                if (!isPluginCertificate(entry.getCertificates())) {
                    return false;
                }
                signed = true;
            }
            // Stays false when no entry was checked, for example in a jar holding only META-INF
            // files.
            return signed;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when any certificate given for the entry hashes to PLUGIN_CERT_SHA256. The digest is
     * compared as hex text: 32 SHA-256 bytes become 64 characters.
     */
    private static boolean isPluginCertificate(Certificate[] certificates) throws Exception {
        if (certificates == null) {
            return false;
        }
        for (Certificate certificate : certificates) {
            StringBuilder hex = new StringBuilder();
            // %02x pads each byte to two lowercase digits, so 0x0a becomes "0a"; the text equals
            // the constant only in that same form.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
                hex.append(String.format("%02x", b));
            }
            if (PLUGIN_CERT_SHA256.equals(hex.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the plugin loader's dex elements to those of the app's class loader, so the app finds
     * the plugin's classes.
     */
    public static void inject(Context context, DexClassLoader dexClassLoader) throws Exception {
        // pathList is a private field of BaseDexClassLoader, read through reflection from both
        // loaders. Both loaders must therefore be BaseDexClassLoader instances, such as the
        // PathClassLoader that CheckPlugExample builds; any other loader makes get throw.
        Field pathListField = declaredField(BaseDexClassLoader.class, "pathList");
        Object appPathList = pathListField.get(context.getClassLoader());
        Object pluginPathList = pathListField.get(dexClassLoader);
        Field elementsField = declaredField(appPathList.getClass(), "dexElements");
        Object appElements = elementsField.get(appPathList);
        Object pluginElements = elementsField.get(pluginPathList);
        int appLength = Array.getLength(appElements);
        int pluginLength = Array.getLength(pluginElements);
        // Builds a new array of the same element type, with the app's elements first and then the
        // plugin's. With 3 app elements and 1 plugin element it holds 4, and the plugin's is at
        // index 3. Lookups walk dexElements in order, so a class present in both resolves to the
        // app's copy.
        Object elements = Array.newInstance(appElements.getClass().getComponentType(), appLength + pluginLength);
        System.arraycopy(appElements, 0, elements, 0, appLength);
        System.arraycopy(pluginElements, 0, elements, appLength, pluginLength);
        // Only the field's value is replaced. Calling inject twice with the same loader appends
        // its elements twice.
        elementsField.set(appPathList, elements);
    }

    /**
     * Removes the zips and APKs that other versions left in basePath; the given version's go too
     * when deleteCurrent is set.
     */
    public static void cleanDirectory(String basePath, int version, boolean deleteCurrent) {
        // listFiles gives null when basePath is missing or is not a folder, and then nothing is
        // removed.
        File[] files = new File(basePath).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // For version 2512, only ldsdk_plug.zip2512 and ldsdk2512.apk count as current.
            boolean current = name.equals("ldsdk_plug.zip" + version) || name.equals("ldsdk" + version + ".apk");
            // With version 2512 and deleteCurrent false, ldsdk2511.apk is deleted and
            // ldsdk2512.apk is kept. With deleteCurrent true, every per-version file goes. Names
            // failing the pattern are always skipped, and a failed delete is ignored.
            if (name.matches(PLUGIN_FILE_PATTERN) && (deleteCurrent || !current)) {
                file.delete();
            }
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * Makes a private field readable and writable. Throws NoSuchFieldException when the runtime's
     * class has no field of that name.
     */
    private static Field declaredField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Creates or overwrites file. Only the output stream is closed here; the caller owns and
     * closes in.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }
}
