/*
 * Tests the QR scanner screen with a simulated back camera. The first test reaches into the
 * barcode view's private texture and camera fields to start the preview, hands the camera a drawn
 * frame holding a QR code, and waits for the activity to return its text. The second denies the
 * camera permission and checks that the screen closes without a result.
 */
package com.jalnero.thermometer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class ReaderActivityTest extends AppTest {

    /** A QR code seen by the camera is returned as RESULT_OK with its text in "QRCodeDetails". */
    @Test
    public void returnsScannedCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera 0 as back-facing, so the scanner has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
        ReaderActivity a = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        BarcodeView view = ((DecoratedBarcodeView) a.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // Nothing is drawn under Robolectric, so the preview surface is set and its listener
        // called by hand with the view's current size.
        TextureView tv = getField(view, "textureView");
        SurfaceTexture st = new SurfaceTexture(0);
        tv.setSurfaceTexture(st);
        tv.getSurfaceTextureListener().onSurfaceTextureAvailable(st, tv.getWidth(), tv.getHeight());
        // Opening the camera and starting the preview run on a background thread, so the test
        // polls.
        await(view::isPreviewActive);
        Camera cam = getField(getField(getField(view, "cameraInstance"), "cameraManager"), "camera");
        // A frame can be delivered only after the preview callback has been registered on the
        // camera.
        await(() -> getField(shadowOf(cam), "previewCallback") != null);
        Camera.Size size = cam.getParameters().getPreviewSize();
        // A preview frame in the camera's default NV21 format is width × height luma bytes plus
        // half as many chroma bytes, e.g. 640×480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All bytes at 255 give a white background for the code.
        java.util.Arrays.fill(frame, (byte) 255);
        BitMatrix qr = new QRCodeWriter().encode("T00123456789A1B2", BarcodeFormat.QR_CODE, 200, 200);
        // Centres the 200×200 code; each dark module zeroes the luma byte at row y0+y, column
        // x0+x. For 640×480 that gives x0=220 and y0=140.
        int x0 = (size.width - 200) / 2, y0 = (size.height - 200) / 2;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (qr.get(x, y))
                    frame[(y0 + y) * size.width + x0 + x] = 0;
        // Decoding happens off the main thread, and the activity finishing marks that a result was
        // set.
        shadowOf(cam).invokePreviewCallback(frame);
        await(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("T00123456789A1B2", shadowOf(a).getResultIntent().getStringExtra("QRCodeDetails"));
    }

    /** Refusing the camera permission closes the scanner without a result. */
    @Test
    public void cameraDenied() {
        String[] perms = {Manifest.permission.CAMERA};
        ReaderActivity a = Robolectric.buildActivity(ReaderActivity.class).setup().get();
        // Without the permission, setup asks for it. Robolectric records the request as an
        // activity started for result, which the test answers with a denial.
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }
}
