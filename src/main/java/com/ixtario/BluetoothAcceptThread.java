/*
 * Listens for RFCOMM connections on the service's adapter and passes each accepted socket to the
 * service while the service's state allows it. The constructor opens the listening socket once. If
 * that fails, the field stays null, run exits at once and calls stop. run blocks in accept, then,
 * holding the service's lock, either hands the socket to connected (states 1 and 2) or closes it
 * (states 0 and 3). cancel closes the listening socket from another thread, which is how a blocked
 * accept is released.
 */
package com.ixtario;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Listening thread that accepts incoming RFCOMM connections.
 * Hands off the accepted socket to the parent service's {@code connected} callback.
 */
class BluetoothAcceptThread extends Thread {
    private final BluetoothServerSocket serverSocket;
    final BluetoothService service;

    BluetoothAcceptThread(BluetoothService bluetoothService) {
        service = bluetoothService;
        BluetoothServerSocket listener = null;
        try {
            listener = bluetoothService.adapter.
                    listenUsingRfcommWithServiceRecord("BluetoothChat", BluetoothService.sppUuid);
        } catch (IOException e) {
            if (BluetoothService.debug) {
                Log.e("BluetoothService", "listen() failed", e);
            }
        }
        // Assigned once here. Null means listening never started, and both run and cancel check
        // for that.
        serverSocket = listener;
    }

    public void cancel() {
        if (BluetoothService.debug) {
            Log.d("BluetoothService", "cancel");
        }
        if (serverSocket == null) {
            return;
        }
        try {
            // Closing the listening socket makes an accept blocked in run throw IOException, which
            // breaks run's loop.
            serverSocket.close();
        } catch (IOException e) {
            if (BluetoothService.debug) {
                Log.e("BluetoothService", "close() of server failed", e);
            }
        }
    }

    @Override
    public void run() {
        if (BluetoothService.debug) {
            Log.d("BluetoothService", "BEGIN mAcceptThread" + this);
        }
        setName("AcceptThread");
        // The state is read only between accepts. A change to 3 while accept is blocking takes
        // effect only after the next client connects or after cancel closes the socket.
        while (service.state != 3) {
            if (serverSocket == null) {
                break;
            }
            BluetoothSocket clientSocket;
            try {
                clientSocket = serverSocket.accept();
            } catch (IOException e) {
                if (BluetoothService.debug) {
                    Log.e("BluetoothService", "accept() failed", e);
                }
                break;
            }
            if (clientSocket != null) {
                // Reading state and calling connected under the service's monitor keeps them
                // consistent with any other code that locks the same object.
                synchronized (service) {
                    int state = service.state;
                    // State 0 and state 3 both reach the close below. Any state other than 0
                    // through 3 skips both the handoff and the close.
                    if (state != 0) {
                        if (state == 1 || state == 2) {
                            service.connected(clientSocket, clientSocket.getRemoteDevice());
                            continue;
                        }
                        if (state != 3) {
                            continue;
                        }
                    }
                    try {
                        clientSocket.close();
                    } catch (IOException e2) {
                        if (BluetoothService.debug) {
                            Log.e("BluetoothService", "Could not close unwanted socket", e2);
                        }
                    }
                }
            }
        }
        // stop runs only when listening never started, not after an accept failure or state 3.
        if (serverSocket == null) {
            service.stop();
        }
        if (BluetoothService.debug) {
            Log.i("BluetoothService", "END mAcceptThread");
        }
    }
}
