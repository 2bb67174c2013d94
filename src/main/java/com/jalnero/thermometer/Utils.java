/*
 * Static helpers for alert dialogs, timestamp formatting, the signed-in user's uid and
 * Celsius-to-Fahrenheit conversion. Each call builds its own objects, so nothing is kept between
 * calls.
 */
package com.jalnero.thermometer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.firebase.auth.FirebaseAuth;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    public static Dialog getDialogWithNoAction(Context context, String title, String message) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The concatenation shows a null title as the text "null".
        builder.setTitle(""+title);
        builder.setMessage(message);


        // The empty handler relies on the button's default behaviour of dismissing the dialog.
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {


            }
        });

        return builder.create();
    }
    public static String getTime(String time) {
        // time must be a decimal count of milliseconds since the epoch, and any other text throws
        // NumberFormatException. The result uses the device's default time zone.
        Date date = new Date(Long.parseLong(time));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return simpleDateFormat.format(date);
    }

    public static void showMessage(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage("Wrong the Device Type");
        // context must be an Activity, because Discard finishes it; No only closes the dialog.
        alertDialogBuilder.setPositiveButton("Discard",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)context).finish();
                        }
                });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static String getUid() {
        // Returns null when no one is signed in.
        return FirebaseAuth.getInstance().getCurrentUser() != null ? FirebaseAuth.getInstance().getCurrentUser().getUid() : null;
    }

    public static float getTempInFahrenheit(float tempInC) {
        // Example: 37 gives 9 × 37 / 5 + 32 = 98.6.
        return ((9 * (tempInC)) / 5) + 32;
    }




}
