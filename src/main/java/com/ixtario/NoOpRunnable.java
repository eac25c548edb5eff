/*
 * Task that does nothing when run; the downloader argument is ignored.
 */
package com.ixtario;

class NoOpRunnable implements Runnable {
    NoOpRunnable(MapListDownloader mapListDownloader) {
    }

    @Override // java.lang.Runnable
    public void run() {
    }
}
