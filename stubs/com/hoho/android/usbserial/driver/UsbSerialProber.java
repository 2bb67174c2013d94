// Stands in for usb-serial-for-android's UsbSerialProber, which no registry here serves.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver for a USB device: first by its vendor/product ids in the probe table, then
 * (default prober only) by its interfaces, which CdcAcmSerialDriver serves when they are CDC-ACM.
 */
public class UsbSerialProber {

    private final ProbeTable probeTable;
    private boolean probeCdcAcm;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    public static UsbSerialProber getDefaultProber() {
        UsbSerialProber prober = new UsbSerialProber(new ProbeTable());
        prober.probeCdcAcm = true;
        return prober;
    }

    /**
     * Returns a new driver for the device, or null when no driver fits.
     */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null && probeCdcAcm && CdcAcmSerialDriver.isCdcAcm(device))
            driverClass = CdcAcmSerialDriver.class;
        if (driverClass == null)
            return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create " + driverClass.getName(), e);
        }
    }
}
