// Stands in for usb-serial-for-android's ProbeTable, which no registry here serves.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps USB vendor/product ids to the driver class that serves them.
 */
public class ProbeTable {

    private final Map<Integer, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(key(vendorId, productId), driverClass);
        return this;
    }

    /**
     * The driver class for the ids, or null when the table has none.
     */
    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(key(vendorId, productId));
    }

    // Both ids are 16-bit, so the pair fits one int.
    private static int key(int vendorId, int productId) {
        return (vendorId & 0xffff) << 16 | (productId & 0xffff);
    }
}
