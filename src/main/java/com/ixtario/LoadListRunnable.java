/*
 * Clears the shared listLoading flag first, then asks the downloader's activity to show the
 * load-list message.
 */
package com.ixtario;

class LoadListRunnable implements Runnable {
    final MapListDownloader downloader;

    LoadListRunnable(MapListDownloader mapListDownloader) {
        this.downloader = mapListDownloader;
    }

    @Override
    public void run() {
        MainActivity.listLoading = false;
        this.downloader.activity.showMessage(null, null, null, R.string.load_list, 19, 0, 0);
    }
}
