package com.jalnero.thermometer.version2;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.jalnero.thermometer.BSerialListener;
import com.jalnero.thermometer.BSerialService;

import java.io.IOException;
import java.util.Arrays;

/**
 * Serial link to one USB device through an opened usb-serial port. connect() starts a background
 * thread that reads until an error or disconnect(), calling the listener from that thread.
 */
public class SerialSocket implements Runnable, BSerialService.Socket {

    private static final int WRITE_WAIT_MILLIS = 2000;
    /**
     * A read returns 0 after this long without data, so the loop sees disconnect() in time.
     */
    private static final int READ_WAIT_MILLIS = 200;

    private volatile BSerialListener     listener;
    private UsbSerialPort                serialPort;
    private volatile boolean             connected;

    /**
     * serialPort must already be opened on connection and set up; closing the port closes the
     * connection. Read data and errors are returned asynchronously to listener; no connect
     * callback is made.
     */
    public SerialSocket(Context context, UsbDeviceConnection connection, UsbSerialPort serialPort) {
        this.serialPort = serialPort;
    }

    public void connect(BSerialListener listener) throws IOException {
        this.listener = listener;
        // Set before the thread starts, so a write right after connect() is accepted.
        connected = true;
        new Thread(this, "SerialSocket").start();
    }

    public void disconnect() {
        listener = null; // ignore remaining data and errors
        connected = false; // ends the read loop
        // Closing the port releases its interfaces and closes the connection.
        UsbSerialPort serialPort = this.serialPort;
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (Exception ignored) {
            }
            this.serialPort = null;
        }
    }

    public void write(byte[] data) throws IOException {
        // Writes are allowed only between connect() and the first read error or disconnect(). At
        // any other time this throws.
        UsbSerialPort serialPort = this.serialPort;
        if(!connected || serialPort == null)
            throw new IOException("not connected");
        serialPort.write(data, WRITE_WAIT_MILLIS);
    }

    @Override
    public void run() { // read
        UsbSerialPort serialPort = this.serialPort;
        try {
            byte[] buffer = new byte[1024];
            while (connected) {
                // Each callback gets a new array trimmed to the bytes read, at most 1024. A read
                // that times out returns 0 and is not passed on.
                int len = serialPort.read(buffer, READ_WAIT_MILLIS);
                BSerialListener listener = this.listener;
                if (len > 0 && listener != null)
                    listener.onSerialRead(Arrays.copyOf(buffer, len));
            }
        } catch (Exception e) {
            // When disconnect() closes the port, read throws, but the listener is already null,
            // so no error is reported.
            connected = false;
            BSerialListener listener = this.listener;
            if (listener != null)
                listener.onSerialIoError(e);
        }
    }

}
