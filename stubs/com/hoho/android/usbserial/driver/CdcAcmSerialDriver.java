// Stands in for usb-serial-for-android's CdcAcmSerialDriver, which no registry here serves.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Driver for a CDC-ACM device (a communications interface, class 2, and a CDC data interface,
 * class 0x0A), or for a vendor device that talks the same way over the first interface holding a
 * bulk IN and a bulk OUT endpoint. It has one port.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice device;
    private final UsbSerialPort port = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /**
     * True when the device has a communications interface and a CDC data interface.
     */
    static boolean isCdcAcm(UsbDevice device) {
        return findInterface(device, UsbConstants.USB_CLASS_COMM, false) != null
                && findInterface(device, UsbConstants.USB_CLASS_CDC_DATA, true) != null;
    }

    /**
     * The first interface of the class (any class when interfaceClass is -1), and with a bulk IN
     * and a bulk OUT endpoint when bulk is set. Null when there is none.
     */
    private static UsbInterface findInterface(UsbDevice device, int interfaceClass, boolean bulk) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if ((interfaceClass == -1 || intf.getInterfaceClass() == interfaceClass)
                    && (!bulk || findBulkEndpoint(intf, UsbConstants.USB_DIR_IN) != null
                    && findBulkEndpoint(intf, UsbConstants.USB_DIR_OUT) != null))
                return intf;
        }
        return null;
    }

    private static UsbEndpoint findBulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction)
                return ep;
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    public class CdcAcmSerialPort implements UsbSerialPort {

        private final List<UsbInterface> claimed = new ArrayList<>();
        private volatile UsbDeviceConnection connection;
        private UsbEndpoint readEndpoint, writeEndpoint;
        private int controlIndex;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null)
                throw new IOException("already open");
            this.connection = connection;
            try {
                UsbInterface data = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA, true);
                if (data == null)
                    data = findInterface(device, -1, true);
                if (data == null)
                    throw new IOException("no interface with bulk IN and OUT endpoints");
                // SET_LINE_CODING goes to the communications interface, or to the data interface
                // of a vendor device that has none.
                UsbInterface control = findInterface(device, UsbConstants.USB_CLASS_COMM, false);
                if (control != null && control != data)
                    claim(control);
                claim(data);
                controlIndex = (control != null ? control : data).getId();
                readEndpoint = findBulkEndpoint(data, UsbConstants.USB_DIR_IN);
                writeEndpoint = findBulkEndpoint(data, UsbConstants.USB_DIR_OUT);
            } catch (IOException e) {
                close();
                throw e;
            }
        }

        private void claim(UsbInterface intf) throws IOException {
            if (!connection.claimInterface(intf, true))
                throw new IOException("could not claim interface " + intf.getId());
            claimed.add(intf);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            UsbDeviceConnection connection = openConnection();
            // Line coding: dwDTERate (little-endian), bCharFormat (0 = 1 stop bit, 2 = 2 stop
            // bits), bParityType (0 none, 1 odd, 2 even, 3 mark, 4 space), bDataBits.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == 1 ? 0 : 2), (byte) parity, (byte) dataBits};
            int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0, controlIndex,
                    coding, coding.length, CONTROL_TIMEOUT_MILLIS);
            if (result != coding.length)
                throw new IOException("SET_LINE_CODING failed: " + result);
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            int len = openConnection().bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
            return Math.max(len, 0);
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            int len = openConnection().bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            if (len != src.length)
                throw new IOException("write failed: " + len + " of " + src.length + " bytes sent");
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = this.connection;
            if (connection == null)
                throw new IOException("already closed");
            this.connection = null;
            for (UsbInterface intf : claimed)
                connection.releaseInterface(intf);
            claimed.clear();
            connection.close();
        }

        private UsbDeviceConnection openConnection() throws IOException {
            UsbDeviceConnection connection = this.connection;
            if (connection == null)
                throw new IOException("not open");
            return connection;
        }
    }
}
