/*
 * Camera screen that decodes the first QR code it sees, returns its text with RESULT_OK and
 * closes; the scanner view is resumed and paused along with the activity.
 */
package com.jalnero.thermometer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans one QR code with the camera and returns its text as the "QRCodeDetails" extra.
 */
public class ReaderActivity extends AppCompatActivity {

    private DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        barcodeView = findViewById(R.id.barcode_scanner);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 1003 only ties this request to its answer in onRequestPermissionsResult, so both
            // must stay equal.
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1003);
        }
        // decodeSingle delivers one result only, so any later code is ignored before finish runs.
        barcodeView.decodeSingle(result -> {
            setResult(RESULT_OK, new Intent().putExtra("QRCodeDetails", result.getText()));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or empty result finishes without setResult, so the caller receives
        // RESULT_CANCELED.
        if (requestCode == 1003 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            finish();
        }
    }
}
