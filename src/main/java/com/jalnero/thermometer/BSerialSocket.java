/*
 * Opens a Bluetooth RFCOMM connection on a background thread and reports connection results, data
 * and errors to a BSerialListener. connect stores the listener, registers a disconnect broadcast
 * receiver and submits run. run connects, sets connected and then reads until an exception ends
 * the loop. write works only while connected is true. disconnect clears the listener first so that
 * late data and errors are dropped, then closes the socket and unregisters the receiver. The
 * constructor rejects an Activity context.
 */
package com.jalnero.thermometer;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BSerialSocket implements Runnable, BSerialService.Socket {

    private final BroadcastReceiver disconnectBroadcastReceiver;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when run opens the socket.
     */
    private static final UUID BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Context             context;
    private BSerialListener     listener;
    private BluetoothDevice     device;
    private BluetoothSocket     socket;
    /**
     * Set by the reader thread after a successful connect and cleared when reading fails; write
     * checks it.
     */
    private boolean             connected;

    /**
     * connect-success and most connect-errors are returned asynchronously to listener
     */
    BSerialSocket(Context context, BluetoothDevice device) {
        // Any Activity context is rejected with InvalidParameterException, so the receiver is
        // registered on a non-UI context.
        if(context instanceof Activity)
            throw new InvalidParameterException("expected non UI context");
        this.context = context;
        this.device = device;
        // A "com.jalnero.thermometer.Disconnect" broadcast is reported as an IO error and then tears
        // down the link.
        disconnectBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(listener != null)
                    listener.onSerialIoError(new IOException("background disconnect"));
                disconnect();
            }
        };
    }

    String getName() {
        // Falls back to the hardware address when the device reports no name.
        return device.getName() != null ? device.getName() : device.getAddress();
    }

    public void connect(BSerialListener listener) throws IOException {
        this.listener = listener;
        // The receiver is registered before the connect thread starts, so a broadcast during
        // connecting is already handled.
        context.registerReceiver(disconnectBroadcastReceiver, new IntentFilter("com.jalnero.thermometer.Disconnect"));
        // Each connect creates its own single-thread executor, and run then occupies that thread
        // for the life of the socket.
        Executors.newSingleThreadExecutor().submit(this);
    }

    public void disconnect() {
        // The listener is cleared before the socket closes, so the read error caused by closing is
        // not reported.
        listener = null; // ignore remaining data and errors
        BluetoothSocket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            this.socket = null;
        }

        try {
            // Unregistering a receiver that is not registered, for example on a second disconnect,
            // throws IllegalArgumentException, which is ignored.
            context.unregisterReceiver(disconnectBroadcastReceiver);
        } catch (Exception ignored) {
        }
    }

    public void write(byte[] data) throws IOException {
        if(!connected)
            throw new IOException("not connected");
        // Writes on the caller's thread straight to the socket's output stream.
        socket.getOutputStream().write(data);
    }

    @Override
    public void run() { // connect & read
        try {
            socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP);
            socket.connect();
            if (listener != null)
                listener.onSerialConnect();
        } catch (Exception e) {
            BSerialListener listener = this.listener;
            if (listener != null)
                listener.onSerialConnectError(e);
            // A failed connect closes the partly opened socket and ends run without starting the
            // read loop.
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
            return;
        }
        connected = true;
        try {
            byte[] buffer = new byte[1024];
            //noinspection InfiniteLoopStatement
            while (true) {
                // read blocks until data arrives, and copyOf trims the buffer to the bytes read,
                // e.g. 5 bytes give a 5-byte array. End of stream returns -1, so copyOf throws and
                // the catch below ends the loop.
                byte data[] = Arrays.copyOf(buffer, socket.getInputStream().read(buffer));
                if (listener != null)
                    listener.onSerialRead(data);
            }
        } catch (Exception e) {
            // Clearing connected makes any later write throw before the socket is set to null.
            connected = false;
            BSerialListener listener = this.listener;
            if (listener != null)
                listener.onSerialIoError(e);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            socket = null;
        }
    }

}
