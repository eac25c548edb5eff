/*
 * Downloads the map list over HTTPS into tmpList.txt under the data directory, then reports the
 * outcome to the activity's uiHandler. Progress and errors go to the UI thread as separate
 * runnables: a start notice, an out-of-memory notice, a non-200 server response, and one runnable
 * for each caught exception type. The body is read and written to disk before the response code is
 * read. The final Message carries the status in arg1, with arg2 always 60.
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

class MapListDownloader implements Runnable {
    final MainActivity activity;

    MapListDownloader(MainActivity host) {
        activity = host;
    }

    @Override
    public void run() {
        URL list;
        try {
            Message msg = new Message();
            // arg1 stays -10 unless the response code is read (60) or the device is offline (-1).
            msg.arg1 = -10;
            msg.arg2 = 60;
            if (activity.isOnline()) {
                try {
                    // Posted before any network work, so the start notice comes first.
                    activity.runOnUiThread(new LoadListRunnable(this));
                    list = new URL("https://www.mapserver.example/Maps/mapList.dat");
                    HttpURLConnection connection = (HttpURLConnection) list.openConnection();
                    DataInputStream dis = new DataInputStream(list.openStream());
                    // Read to the end: a chunked reply reports no content length.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    for (int n; (n = dis.read(chunk)) > 0; )
                        bytes.write(chunk, 0, n);
                    byte[] fileData = bytes.toByteArray();
                    dis.close();
                    // The temporary file is written whatever status the server returns, because
                    // the status is read only afterwards.
                    FileOutputStream fos = new FileOutputStream(new File(MainActivity.dataDir + "tmpList.txt"));
                    fos.write(fileData);
                    fos.flush();
                    fos.close();
                    // If getResponseCode runs out of memory, this -10 survives. It fails the 200
                    // check below, so no Message is sent.
                    int responseCode = -10;
                    try {
                        responseCode = connection.getResponseCode();
                        msg.arg1 = 60;
                        // Set as soon as a code is read, even a non-200 one, so LoadFailRunnable
                        // then stays silent.
                        MainActivity.mapListLoaded = true;
                    } catch (OutOfMemoryError e) {
                        activity.runOnUiThread(new OomMessageRunnable(this, e));
                    }
                    String serverResponse = "Server Response is: " + connection.getResponseMessage() + " (" + responseCode + ")";
                    if (responseCode != 200) {
                        activity.runOnUiThread(new DeferredMessageRunnable(this, serverResponse));
                        // A non-200 reply returns before sendMessage, so uiHandler gets nothing
                        // for it.
                        return;
                    }
                } catch (NullPointerException e) {
                    activity.runOnUiThread(new EmptyRunnable(this));
                } catch (FileNotFoundException e) {
                    activity.runOnUiThread(new NoOpRunnable(this));
                } catch (IOException e) {
                    activity.runOnUiThread(new MapListReadFailRunnable(this));
                }
            } else {
                msg.arg1 = -1;
            }
            // Reached when offline, after success, or after one of the caught exceptions. In the
            // exception case arg1 is -10, or 60 if the code was already read.
            activity.uiHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
