package com.jalnero.thermometer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Keeps one serial socket open for the screen bound to it. The socket calls back on its own
 * background thread; each callback is handed to the attached listener on the main thread, so the
 * screen can update its views.
 */
public class BSerialService extends Service implements BSerialListener {

    /**
     * A serial link the service drives: BSerialSocket over Bluetooth, version2.SerialSocket over USB.
     */
    public interface Socket {
        void connect(BSerialListener listener) throws IOException;

        void disconnect();

        void write(byte[] data) throws IOException;
    }

    public class SerialBinder extends Binder {
        public BSerialService getService() {
            return BSerialService.this;
        }
    }

    private final Handler mainLooper = new Handler(Looper.getMainLooper());
    private BSerialListener listener;
    private Socket socket;

    @Override
    public IBinder onBind(Intent intent) {
        return new SerialBinder();
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    public void attach(BSerialListener listener) {
        this.listener = listener;
    }

    public void detach() {
        listener = null;
    }

    public void connect(Socket socket) throws IOException {
        this.socket = socket;
        socket.connect(this);
    }

    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }

    public void write(byte[] data) throws IOException {
        if (socket == null)
            throw new IOException("not connected");
        socket.write(data);
    }

    @Override
    public void onSerialConnect() {
        mainLooper.post(() -> {
            if (listener != null)
                listener.onSerialConnect();
        });
    }

    @Override
    public void onSerialConnectError(Exception e) {
        mainLooper.post(() -> {
            if (listener != null)
                listener.onSerialConnectError(e);
        });
    }

    @Override
    public void onSerialRead(byte[] data) {
        mainLooper.post(() -> {
            if (listener != null)
                listener.onSerialRead(data);
        });
    }

    @Override
    public void onSerialIoError(Exception e) {
        mainLooper.post(() -> {
            if (listener != null)
                listener.onSerialIoError(e);
        });
    }
}
