package com.jalnero.thermometer.version2;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Prober for the thermometer's own USB ids, vendor 0x0483 (1155) and product 0x5740 (22336), the
 * pair in res/xml/device_filter.xml. The default prober does not know them; they map to
 * CdcAcmSerialDriver.
 */
public class CustomProber {

    public static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x0483, 0x5740, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
