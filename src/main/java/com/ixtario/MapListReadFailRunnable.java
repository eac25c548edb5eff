package com.ixtario;

class MapListReadFailRunnable implements Runnable {
    final MapListDownloader holder;

    MapListReadFailRunnable(MapListDownloader mapListDownloader) {
        this.holder = mapListDownloader;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Set before the message is shown, so readFailed is already true while it is visible.
        MainActivity.readFailed = true;
        this.holder.activity.showMessage(this.holder.activity.getText(R.string.read_fail).toString(), 0, Boolean.TRUE);
    }
}
