/*
 * Runs one Bluetooth link with up to three worker threads: an accept thread while listening, a
 * connect thread while dialing a device, and a read thread once connected, which also carries
 * writes. Each change of state is posted to the Handler as what 1 with the new state in arg1, and
 * a successful link first posts what 4 with the device name under "device_name". The synchronized
 * methods guard state and the thread fields; connectionFailed and connectionLost sleep without the
 * lock, then fall back to listening through start.
 */
package com.ixtario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

public class BluetoothService {
    static final UUID sppUuid = UUID.fromString("0001101-0000-1000-8000-00805F9B34FB");
    /**
     * getDefaultAdapter returns null on a device without Bluetooth.
     */
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothConnectThread connectThread;
    private BluetoothReadThread connectedThread;
    private BluetoothAcceptThread acceptThread;
    final Handler handler;
    // 0 = none, 1 = listening, 2 = connecting, 3 = connected
    int state = 0;
    /**
     * Static copy of MainActivity.debugLog taken in the constructor; later changes to debugLog are
     * not seen until another instance is built.
     */
    static boolean debug = false;

    public BluetoothService(Context context, Handler messageHandler) {
        handler = messageHandler;
        debug = MainActivity.debugLog;
    }

    /**
     * Not synchronized, so the 1.5 s sleep blocks only the calling thread; retryConnect is cleared
     * before any state message is posted, so the state-1 messages that follow are handled with it
     * false.
     */
    final void connectionFailed() {
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            if (debug)
                Log.e("BluetoothService", Log.getStackTraceString(e));
        }
        setState(1);
        MainActivity.retryConnect = false;
        start();
    }

    /**
     * Same 1.5 s wait and return to listening as connectionFailed, but MainActivity.retryConnect is
     * left as it is.
     */
    final void connectionLost() {
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            if (debug)
                Log.e("BluetoothService", Log.getStackTraceString(e));
        }
        setState(1);
        start();
    }

    /**
     * Every call posts a message, even for a repeated value, e.g. the 1 sent both here and by
     * start.
     */
    private synchronized void setState(int newState) {
        if (debug)
            Log.d("BluetoothService", "setState() " + state + " -> "
                    + newState);
        state = newState;
        handler.obtainMessage(1, newState,
                -1).sendToTarget();
    }

    public synchronized void connect(BluetoothDevice device) {
        if (debug)
            Log.d("BluetoothService", "connect to: " + device);
        // A running connect attempt is cancelled only while in state 2; the accept thread keeps
        // running until connected or stop cancels it.
        if (state == 2) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // The state is set to 2 only after the thread starts, so the new thread may already be
        // running when the connecting message is posted.
        connectThread = new BluetoothConnectThread(this, device);
        connectThread.start();
        setState(2);
    }

    public synchronized void connected(BluetoothSocket socket,
                                       BluetoothDevice device) {
        if (debug)
            Log.d("BluetoothService", "connected");
        // All three threads are cancelled, the accept thread included, so afterwards only the new
        // read thread on this socket remains.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        connectedThread = new BluetoothReadThread(this, socket);
        connectedThread.start();
        // What 4 is sent before setState(3), so the handler gets the device name before the
        // connected state.
        Message message = handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        message.setData(bundle);
        handler.sendMessage(message);
        setState(3);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void start() {
        if (debug)
            Log.d("BluetoothService", "start");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // An existing accept thread is kept rather than restarted, so repeated start calls never
        // create a second one.
        if (acceptThread == null) {
            acceptThread = new BluetoothAcceptThread(this);
            acceptThread.start();
        }
        setState(1);
    }

    public synchronized void stop() {
        if (debug)
            Log.d("BluetoothService", "stop");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        setState(0);
    }

    /**
     * The read thread reference is taken under the lock but written to outside it, so a slow write
     * doesn't block connect, start or stop; in any state but 3 the data is dropped without notice.
     */
    public void write(byte[] data) {
        BluetoothReadThread readThread;
        synchronized (this) {
            if (state != 3)
                return;
            readThread = connectedThread;
        }
        readThread.write(data);
    }
}
