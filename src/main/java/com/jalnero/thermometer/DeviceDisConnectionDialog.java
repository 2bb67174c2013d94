/*
 * Builds an alert with Reconnect and Cancel buttons that report to the context passed in, when
 * that context implements DeviceDisconnectionListener. Any other context gets a dialog whose
 * buttons just close it.
 */
package com.jalnero.thermometer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DeviceDisConnectionDialog {

    private Context context;

    public DeviceDisConnectionDialog(Context context) {
        this.context = context;
    }

    public Dialog getMsgDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Add the buttons
        builder.setMessage(msg)
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Each click checks the context type at that moment; since the context is
                        // not required to be a listener, the cast must stay behind this check.
                        if (context instanceof DeviceDisconnectionListener) {
                            ((DeviceDisconnectionListener) context).reconnect();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (context instanceof DeviceDisconnectionListener) {
                            ((DeviceDisconnectionListener) context).cancel();
                        }
                    }
                });

        // Create the AlertDialog
        return builder.create();
    }

    interface DeviceDisconnectionListener {
        void cancel();

        void reconnect();
    }


}
