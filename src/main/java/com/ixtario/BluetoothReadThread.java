/*
 * Serves an open Bluetooth socket. run reads the input one byte at a time and collects characters
 * until a '>' prompt closes a response. It then posts that response to the service handler as
 * message 2. write sends bytes and echoes them to the same handler as message 3. cancel() closes
 * the socket, which ends the blocking read. The cancelled flag keeps that deliberate close from
 * being reported as connectionLost().
 */
package com.ixtario;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class BluetoothReadThread extends Thread {

    private final BluetoothSocket mmSocket;
    private final InputStream mmInStream;
    private final OutputStream mmOutStream;
    String responseText;
    String responseLine = "";
    // Set by cancel(): the closed socket's read error is then no lost link (a new one may be up).
    volatile boolean cancelled;

    final BluetoothService service;

    BluetoothReadThread(BluetoothService bluetoothService, BluetoothSocket socket) {
        super();
        service = bluetoothService;
        if (BluetoothService.debug) Log.d("BluetoothService", "create ConnectedThread");
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            if (BluetoothService.debug)
                Log.e("BluetoothService", "temp sockets not created", e);
        }
        // If getting a stream threw, that stream stays null: write then does nothing, and a null
        // input stream makes run return at once.
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
    }

    final void write(byte[] buffer) {
        if (mmOutStream != null)
            try {
                mmOutStream.write(buffer);
                // Only a write that completes posts message 3, with the sent buffer as its object;
                // a failed write is just logged.
                this.service.handler.obtainMessage(3, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                if (BluetoothService.debug)
                    Log.e("BluetoothService", "Exception during write", e);
            }
    }

    public void cancel() {
        // The flag is set before close() so it is already visible when the blocked read in run
        // fails.
        cancelled = true;
        if (mmSocket != null)
            try {
                mmSocket.close();
                return;
            } catch (IOException e) {
                if (BluetoothService.debug)
                    Log.e("BluetoothService", "close() of connected socket failed", e);
            }
    }

    @Override
    public void run() {

        // Reads one byte per pass; the loop ends only through an IOException, which reports
        // connectionLost unless the link was cancelled.
        while (mmInStream != null) {
            try {
                byte bytes[] = new byte[1];
                // This blocks until input is available and fills at most the single slot of the
                // buffer.
                mmInStream.read(bytes,0,1);

                responseText = new String(bytes);

                // collect characters until the '>' prompt ends a response
                for (int j = 0; j < responseText.length(); j++) {
                    char ch = responseText.charAt(j);
                    // Example: '4', '1' and '>' arrive on three passes; responseLine grows to
                    // "41>", and that string, prompt included, is posted as message 2 with arg1 1
                    // before it is reset to empty.
                    responseLine = responseLine + ch;
                    if (ch != '>') {
                    } else {
                        service.handler.obtainMessage(2, 1, -1, responseLine).sendToTarget();

                        responseLine = "";
                    }

                }

            } catch (IOException e) {
                if (!cancelled)
                    service.connectionLost();
                return;
            }
        }
    }
}
