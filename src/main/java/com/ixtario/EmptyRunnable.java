/*
 * A Runnable that does nothing; its MapListDownloader argument is ignored.
 */
package com.ixtario;

class EmptyRunnable implements Runnable {
    EmptyRunnable(MapListDownloader mapListDownloader) {
    }

    public void run() {
    }
}
