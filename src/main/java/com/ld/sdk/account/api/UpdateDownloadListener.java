/*
 * Receives a download's progress calls, then either complete or error; the tests treat either one
 * as the end of the download.
 */
package com.ld.sdk.account.api;

public interface UpdateDownloadListener {

    /**
     * @param progress    whole percent of totalSize
     * @param currentSize bytes downloaded so far
     * @param totalSize   length of the file
     */
    void progress(int progress, long currentSize, long totalSize);

    /**
     * @param path the saved file, or null when none was found
     */
    void complete(String path);

    /**
     * Called instead of complete when the download fails, such as when the server answers 404 for
     * the file.
     */
    void error();
}
