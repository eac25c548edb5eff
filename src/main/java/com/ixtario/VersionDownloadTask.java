/*
 * Downloads a fixed file name from the vendor URL and writes its bytes to version.txt under
 * storagePath. It then reads the HTTP status and either shows the status text on the UI thread or
 * posts a Message to messageHandler. arg2 of that Message carries retryCode. Outcomes: offline
 * gives arg1 -1, status 200 gives 200 plus the last digit of retryCode, and a caught download
 * failure gives -10. A non-200 status sends no message.
 */
package com.ixtario;

import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Version file download: saves it as version.txt and reports the result to the activity's handler.
 */
class VersionDownloadTask implements Runnable {
    final MainActivity activity;
    final int retryCode;

    VersionDownloadTask(MainActivity activity, int retryCode) {
        this.activity = activity;
        this.retryCode = retryCode;
    }

    @Override
    public void run() {
        try {
            String fileName = "version.dat";
            Message message = new Message();
            // Stays -10 when a caught exception, or an OutOfMemoryError while reading the status,
            // interrupts the download.
            int responseCode = -10;
            message.arg1 = responseCode;
            message.arg2 = retryCode;
            if (activity.isOnline()) {
                try {
                    URL url = new URL("https://www.vendor-site.example/".concat(fileName));
                    // The status and message are read from this connection only after the body has
                    // been saved, so version.txt is already written when a non-200 reply is
                    // detected.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    DataInputStream stream = new DataInputStream(url.openStream());
                    // Read to the end: a chunked reply reports no content length.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    // read returns -1 at end of stream, which stops the loop.
                    for (int n; (n = stream.read(chunk)) > 0; )
                        bytes.write(chunk, 0, n);
                    byte[] buffer = bytes.toByteArray();
                    stream.close();
                    // The file is opened only after the read completes, so a failed read leaves
                    // any existing version.txt untouched.
                    FileOutputStream output = new FileOutputStream(new File(MainActivity.storagePath + "version.txt"));
                    output.write(buffer);
                    output.flush();
                    output.close();
                    try {
                        responseCode = connection.getResponseCode();
                    } catch (OutOfMemoryError e) {
                        activity.runOnUiThread(new OutOfMemoryReportRunnable(this, e));
                    }
                    // If getResponseCode failed with OutOfMemoryError, responseCode is still -10
                    // here. The next branch then shows the status text and returns.
                    String responseMessage = connection.getResponseMessage();
                    String statusMessage = "Server Response is: " + responseMessage + " (" + responseCode + ")";
                    // On any non-200 status, only the status text is shown and no handler message
                    // is sent.
                    if (responseCode != 200) {
                        activity.runOnUiThread(new StatusMessageRunnable(this, statusMessage));
                        return;
                    }
                } catch (NullPointerException e) {
                    // A null pointer and a missing file both get the same UI response. The message
                    // is still sent afterwards with arg1 -10.
                    activity.runOnUiThread(new VersionNoOpRunnable(this));
                } catch (FileNotFoundException e) {
                    // FileNotFoundException must be caught before IOException because it is a
                    // subclass of it.
                    activity.runOnUiThread(new VersionNoOpRunnable(this));
                } catch (IOException e) {
                    // Any other IOException, including a malformed URL, shows the read-failure
                    // runnable and still sends arg1 -10.
                    activity.runOnUiThread(new VersionReadFailRunnable(this));
                }
            } else {
                message.arg1 = -1;
            }
            if (responseCode == 200) {
                // For example, retryCode 13 gives 200 + 3 = 203.
                message.arg1 = responseCode + (retryCode % 10);
            }
            activity.messageHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
