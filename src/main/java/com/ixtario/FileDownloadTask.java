/*
 * Downloads one file over HTTP on a background thread and reports to the activity's
 * downloadHandler through Messages, while errors are shown by small runnables posted to the UI
 * thread. The type code picks the local name, the folder (apkDir for 106, dataDir otherwise) and
 * the URL. Only map (100) and apk (106) downloads send the start message (arg1 80) and progress
 * messages (arg1 81). A final message is always sent: its arg1 holds the HTTP code, an adjusted
 * success code or -1 when there is no network, and its arg2 holds the type; a map download also
 * sets or clears downloadedMap.
 */
package com.ixtario;

import android.os.Message;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class FileDownloadTask implements Runnable {
    final int type;
    final MainActivity activity;
    final String fileName;

    FileDownloadTask(MainActivity mainActivity, int type, String fileName) {
        this.activity = mainActivity;
        this.type = type;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        try {
            // Stays -10 when an exception or an OutOfMemoryError stops the request before a
            // response code is read, and the final message then carries -10.
            int res = -10;
            boolean isMap = this.type == 100;
            boolean isApk = this.type == 106;
            Message readyMessage = new Message();
            readyMessage.arg2 = this.type;
            String localName = isMap ? "tpmMap.hex" : isApk ? "IxtaRio.apk" : this.type == 101 ? "Mapping.pdf" : this.type == 102 ? "Basics.pdf" : "ChangeLog.pdf";
            File f = new File(this.type == 106 ? MainActivity.apkDir : MainActivity.dataDir, localName);
            if (this.activity.isNetworkAvailable()) {
                try {
                    this.activity.runOnUiThread(new DownloadStatusTask(this, isMap, isApk));
                    // Type 106 uses updateUrl; the others go to the public folder when all bits of
                    // 102 are set, as for 102 or 103, while 100 and 101 (each & 102 = 100) use the
                    // Maps folder.
                    String address = this.type == 106 ? this.activity.updateUrl : (this.type & 102) == 102 ? "https://downloads.example/public/".concat(this.fileName) : "https://downloads.example/Maps/".concat(this.fileName);
                    URL url = new URL(address);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    int contentSize = conn.getContentLength();
                    DataInputStream stream = new DataInputStream(url.openStream());
                    readyMessage.arg1 = 80;
                    if (isMap | isApk) {
                        this.activity.downloadHandler.sendMessage(readyMessage);
                    }
                    byte[] buffer = new byte[1024];
                    FileOutputStream fos = new FileOutputStream(f);
                    int downloadSize = 0;
                    while (true) {
                        int readSize = stream.read(buffer);
                        if (readSize <= 0) {
                            break;
                        }
                        fos.write(buffer, 0, readSize);
                        downloadSize += readSize;
                        Message progressMessage = new Message();
                        progressMessage.arg1 = 81;
                        // Progress is on a 0 to 1024 scale: with contentSize 204800 the divisor is
                        // 200, so 102400 bytes give 512; an unknown length of -1 gives divisor 1,
                        // and arg2 is then the raw byte count.
                        progressMessage.arg2 = downloadSize / Math.max(1, contentSize / 1024);
                        if (isMap | isApk) {
                            this.activity.downloadHandler.sendMessage(progressMessage);
                        }
                    }
                    fos.flush();
                    fos.close();
                    stream.close();
                    try {
                        res = conn.getResponseCode();
                    } catch (OutOfMemoryError outOfMemoryError) {
                        // After this error res is still -10, so the non-200 branch below shows a
                        // status with -10.
                        this.activity.runOnUiThread(new OutOfMemoryMessageTask(this, outOfMemoryError));
                    }
                    String status = "Server Response is: " + conn.getResponseMessage() + " (" + res + ")";
                    if (res != 200) {
                        this.activity.runOnUiThread(new ServerResponseTask(this, status));
                    }
                } catch (RuntimeException e) {
                    this.activity.runOnUiThread(new DownloadErrorTask(this));
                } catch (FileNotFoundException e) {
                    this.activity.runOnUiThread(new FileNotFoundTask(this));
                } catch (IOException e) {
                    this.activity.runOnUiThread(new ReadFailRunnable(this, f));
                }
                // A fresh Message is needed because the first one may already have been sent, and
                // a Message handed to a Handler belongs to its queue.
                readyMessage = new Message();
                readyMessage.arg1 = res;
                readyMessage.arg2 = this.type;
            } else {
                readyMessage.arg1 = -1;
            }
            if (res == 200) {
                if (!isMap) {
                    // A non-map success adds the type's last digit, so 106 gives 206 and 101 gives
                    // 201; a map keeps 200 and stores its file name in downloadedMap.
                    readyMessage.arg1 = res + (this.type % 10);
                } else {
                    this.activity.downloadedMap = this.fileName;
                }
            } else {
                this.activity.downloadedMap = "";
            }
            this.activity.downloadHandler.sendMessage(readyMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
