/*
 * Opens an outgoing RFCOMM link to one Bluetooth device on its own thread and reports the outcome
 * to the owning BluetoothService. The constructor creates the socket for the service's sppUuid.
 * run cancels discovery and blocks in connect(). On success it clears the service's connectThread
 * and hands the socket and device to connected(). On failure it reports connectionFailed(), closes
 * the socket and calls start() on the service. cancel() may be called from another thread to close
 * the socket.
 */
package com.ixtario;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

class BluetoothConnectThread extends Thread
{
    private final BluetoothSocket mmSocket;
    private final BluetoothDevice mmDevice;

    final BluetoothService service;

    BluetoothConnectThread(BluetoothService bluetoothService, BluetoothDevice device)
    {
        super();
        BluetoothSocket socket;
        service = bluetoothService;
        mmDevice = device;
        // If socket creation throws, mmSocket stays null, and run then reports connectionFailed()
        // without trying to connect.
        socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(BluetoothService.sppUuid);
        } catch (IOException e) {
            if (BluetoothService.debug)
                Log.e("BluetoothService", "create() failed", e);
        }
        mmSocket = socket;

    }

    public void cancel() {
        if (mmSocket != null)
            try {
                mmSocket.close();
            } catch (IOException e) {
                if (BluetoothService.debug)
                    Log.e("BluetoothService", "close() of connected socket failed", e);
            }
    }

    @Override
    public void run() {
        if (BluetoothService.debug)
            Log.i("BluetoothService", "BEGIN mConnectThread");
        setName("ConnectThread");
        // Discovery is stopped before connect() because an active discovery scan slows down a new
        // Bluetooth connection.
        service.adapter.cancelDiscovery();
        if (mmSocket != null)
            try {
                // connect() blocks until the link is up or fails; closing the socket through
                // cancel() from another thread makes it throw here.
                mmSocket.connect();
            } catch (IOException e) {
                service.connectionFailed();
                try {
                    mmSocket.close();
                } catch (IOException closeException) {
                    if (BluetoothService.debug)
                        Log.e("BluetoothService","unable to close()  socket during connection failure", closeException);
                }
                // After a failed connect the service is restarted and this thread returns, leaving
                // service.connectThread as it was.
                service.start();
                return;
            }
        // connectThread is cleared while holding the service's monitor, the same lock taken by any
        // code that synchronizes on the service.
        synchronized (service) {
            service.connectThread = null;
        }
        if (mmSocket != null) {
            service.connected(mmSocket, mmDevice);
        } else {
            service.connectionFailed();

        }
    }
}
