/*
 * USB flavour of BSerialService whose onBind hands out its own binder type.
 */
package com.jalnero.thermometer.version2;

import android.content.Intent;
import android.os.IBinder;

import com.jalnero.thermometer.BSerialService;

/**
 * The USB thermometer's serial service: BSerialService driving a SerialSocket.
 */
public class SerialService extends BSerialService {

    public class SerialBinder extends BSerialService.SerialBinder {
        /**
         * The covariant return lets a bound client get a SerialService without a cast.
         */
        @Override
        public SerialService getService() {
            return SerialService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SerialBinder();
    }
}
