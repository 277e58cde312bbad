/*
 * Plain JVM tests of PluginUtils. The signature check accepts the APK from the bundled zip and
 * refuses one signed by another key and one unsigned. cleanDirectory with version 2512 deletes
 * only the other version's files.
 */
package com.ld.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void checkApkSignAcceptsOnlyThePluginKey() {
        String dir = folder.getRoot().getPath();
        PluginUtils.unZip("src/main/assets/ldsdk_plug.zip", dir);

        // The context is passed as null, which works because checkApkSign never uses it.
        assertTrue(PluginUtils.checkApkSign(null, new File(dir, "ldsdk.apk")));
        assertFalse(PluginUtils.checkApkSign(null, new File("src/test/resources/plugins/other-key.apk")));
        assertFalse(PluginUtils.checkApkSign(null, new File("src/test/resources/plugins/unsigned.apk")));
    }

    @Test
    public void cleanDirectoryKeepsOnlyTheGivenVersion() throws Exception {
        // ldsdk.apk has no version number, so the pattern never matches it and it stays, as does
        // the x86 folder.
        for (String name : new String[]{"ldsdk_plug.zip2511", "ldsdk2511.apk", "ldsdk_plug.zip2512", "ldsdk2512.apk", "ldsdk.apk"}) {
            folder.newFile(name);
        }
        folder.newFolder("x86");

        PluginUtils.cleanDirectory(folder.getRoot().getPath() + "/", 2512, false);

        String[] left = folder.getRoot().list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("ldsdk.apk", "ldsdk2512.apk", "ldsdk_plug.zip2512", "x86"), Arrays.asList(left));
    }
}
