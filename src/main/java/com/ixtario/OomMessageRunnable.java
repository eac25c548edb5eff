/*
 * Holds an OutOfMemoryError given by a MapListDownloader and, when run, shows its message through
 * the downloader's activity with showError, 0 and Boolean.TRUE.
 */
package com.ixtario;

class OomMessageRunnable implements Runnable {
    final MapListDownloader downloader;
    final OutOfMemoryError error;

    OomMessageRunnable(MapListDownloader mapListDownloader, OutOfMemoryError outOfMemoryError) {
        this.downloader = mapListDownloader;
        this.error = outOfMemoryError;
    }

    @Override
    public void run() {
        this.downloader.activity.showError(this.error.getMessage(), 0, Boolean.TRUE);
    }
}
