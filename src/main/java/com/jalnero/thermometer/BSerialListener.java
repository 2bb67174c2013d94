/*
 * Callbacks through which a serial socket reports connection, incoming data and errors.
 */
package com.jalnero.thermometer;

public interface BSerialListener {
    void onSerialConnect      ();
    void onSerialConnectError (Exception e);
    void onSerialRead         (byte[] data);
    void onSerialIoError      (Exception e);
}
