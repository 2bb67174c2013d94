/*
 * Tests ThermometerSmallActivity with a USB serial thermometer that has one CDC communication
 * interface and a data interface with bulk IN and OUT endpoints. The AskingUsbManager shadow keeps
 * the opened connection, the pending permission intent and an open count in static fields. The
 * FeedingUsbDeviceConnection shadow records the line coding and answers bulk IN reads from a queue
 * the test fills with feed. start binds a real SerialService and launches the activity with a
 * device-attached intent, and sent() gathers the text the app wrote. The tests cover registration
 * and gauge readings, the digital view with auto record and persisted settings, and the permission
 * path.
 */
package com.jalnero.thermometer.version2;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalnero.thermometer.AppTest;
import com.jalnero.thermometer.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both shadows replace their framework classes for every test in this class.
 */
@Config(shadows = {UsbThermometerTest.FeedingUsbDeviceConnection.class, UsbThermometerTest.AskingUsbManager.class})
public class UsbThermometerTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UsbDevice device;
    private ActivityController<ThermometerSmallActivity> controller;
    // Text written to the device, accumulated across sent() calls and cleared by start.
    private String sent;

    @Before
    public void attach() {
        // The shadow fields are static and outlive each test, so they are cleared before each one.
        AskingUsbManager.opened = null;
        AskingUsbManager.asked = null;
        AskingUsbManager.opens = 0;
        // Both sounds are registered with a 1000 ms duration so the shadow player can load them.
        for (int sound : new int[]{R.raw.beep, R.raw.risk_alert})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The comm interface has no endpoints. The data interface has bulk IN 0x81 and bulk OUT
        // 0x02, each with 64-byte packets; bit 0x80 of an endpoint address marks IN.
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{comm, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "Jalnero", "Thermo+", "1.0",
                new UsbConfiguration[]{config}, "SN1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "SN1";
            }
        });
    }

    /** An attached thermometer opens at 9600 8N1, asks for its id, registers it once, and shows calibrated readings on the gauge in ℉, then ℃ after a tap. */
    @Test
    public void attachedThermometerRegistersAndShowsReadings() throws Exception {
        String uid = signIn();
        ThermometerSmallActivity activity = start(true);
        FeedingUsbDeviceConnection usb = Shadow.extract(AskingUsbManager.opened);
        assertEquals("connected", ((TextView) activity.findViewById(R.id.status_tv)).getText().toString());
        // CDC line coding is the rate as 4 little-endian bytes, then stop bits, parity and data
        // bits. 0x80 + 0x25 × 256 = 9600 baud, followed by 0 (one stop bit), 0 (no parity) and 8
        // data bits.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, usb.lineCoding);
        // Five seconds of looper time must produce exactly these two lines, including any written
        // during start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("$ID#0F\r\n$M2000#\r\n", sent());

        // The id reply arrives in two pieces, "$IDU1234" and "567#1F", and must be joined before
        // U1234567 is stored.
        usb.feed("$IDU1234".getBytes());
        usb.feed("567#1F".getBytes());
        await(() -> sent().endsWith("$M2000#\r\n$ID#2F\r\n"));
        Map<?, ?> saved = (Map<?, ?>) value("Thermometer/UsbThermoPlusDetails/U1234567");
        assertEquals(List.of(uid), saved.get("uidList"));
        assertEquals(0.0, saved.get("addTemp"));
        // The same id a second time must get the same reply without adding the uid again.
        usb.feed("$IDU1234567#1F".getBytes());
        await(() -> sent().endsWith("$ID#2F\r\n$ID#2F\r\n"));
        assertEquals(List.of(uid), value("Thermometer/UsbThermoPlusDetails/U1234567/uidList"));

        // With addTemp 0.5, 36.0 becomes 36.5 ℃, and 36.5 × 1.8 + 32 = 97.7 ℉. A tap switches the
        // gauge to ℃.
        root.child("Thermometer/UsbThermoPlusDetails/U1234567/addTemp").setValue(0.5);
        idle();
        usb.feed("36.0\r\n".getBytes());
        TextView gauge = activity.findViewById(R.id.speedView);
        await(() -> gauge.getText().toString().equals("97.7 \u2109"));
        assertEquals(View.VISIBLE, gauge.getVisibility());
        gauge.performClick();
        assertEquals("36.5 \u2103", gauge.getText().toString());
    }

    /** The digital view turns red from 36 ℃; auto record saves an OTG report with a tone 5 s after a reading above 33 ℃ and stops below it; the settings survive a restart. */
    @Test
    public void settingsAndAutoRecordFollowTheRules() throws Exception {
        String uid = signIn();
        ThermometerSmallActivity activity = start(true);
        choose(activity, R.id.digital_temp_view_menu);
        choose(activity, R.id.auto_record_menu);
        TextView digits = activity.findViewById(R.id.temp_tv);
        // 35.9 × 1.8 + 32 = 96.62, shown as "96.6" with no offset, in colorPrimary. 36.0 gives
        // 96.8 and turns red.
        read("35.9\r\n", () -> digits.getText().toString().equals("96.6"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.temp_layout).getVisibility());
        assertEquals(activity.getColor(R.color.colorPrimary), digits.getCurrentTextColor());
        read("36.0\r\n", () -> digits.getText().toString().equals("96.8"));
        assertEquals(activity.getColor(R.color.red_1), digits.getCurrentTextColor());
        // No report exists right after a reading above 33 ℃, because auto record waits 5 seconds.
        assertEquals(null, value("Thermometer/reportSet/" + uid));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Map<?, ?> reports = (Map<?, ?>) value("Thermometer/reportSet/" + uid);
        assertEquals(1, reports.size());
        assertEquals("OTG", ((Map<?, ?>) reports.values().iterator().next()).get("deviceType"));
        // The playing tone is read from the activity's private normalAlertRingtone field.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "normalAlertRingtone")).isPlaying());
        // 30.0 ℃ is 86.0 ℉ and below 33, so ten more seconds must add no report.
        read("30.0\r\n", () -> digits.getText().toString().equals("86.0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, ((Map<?, ?>) value("Thermometer/reportSet/" + uid)).size());

        // Tapping the digital reading switches it to ℃ before the activity is destroyed. After the
        // restart the ℃ unit, the digital view and auto record must all still hold.
        activity.findViewById(R.id.temp_layout).performClick();
        controller.destroy();
        activity = start(true);
        TextView restarted = activity.findViewById(R.id.temp_tv);
        // 34.0 ℃ is above 33, so a second report follows after 5 seconds.
        read("34.0\r\n", () -> restarted.getText().toString().equals("34.0"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.temp_layout).getVisibility());
        assertEquals(" \u2103", ((TextView) activity.findViewById(R.id.temp_unit_tv)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, ((Map<?, ?>) value("Thermometer/reportSet/" + uid)).size());
    }

    /** Without USB permission the app asks for it; a refusal shows "connection failed: permission denied", a grant connects once. */
    @Test
    public void refusedPermissionIsReported() throws Exception {
        signIn();
        // The device is added without permission, so opening fails and the app must request it.
        ThermometerSmallActivity activity = start(false);
        assertNotNull(AskingUsbManager.asked);
        AskingUsbManager.asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals("connection failed: permission denied", ((TextView) activity.findViewById(R.id.status_tv)).getText().toString());
        // Permission is granted in the shadow before the granted answer is sent, so the one open
        // the test counts is this one; the refused attempt returned null and was not counted.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        AskingUsbManager.asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(1, AskingUsbManager.opens);
        assertEquals("connected", ((TextView) activity.findViewById(R.id.status_tv)).getText().toString());
    }

    private ThermometerSmallActivity start(boolean permission) {
        // The permission flag decides whether openDevice succeeds during setup.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
        SerialService service = Robolectric.buildService(SerialService.class).create().get();
        // The real SerialService's binder is registered for bindService, so the activity talks to
        // a live service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class), service.onBind(null));
        controller = Robolectric.buildActivity(ThermometerSmallActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .setClass(app, ThermometerSmallActivity.class).putExtra(UsbManager.EXTRA_DEVICE, device)).setup();
        idle();
        // Only the text is cleared; bytes already written stay in the connection's outgoing stream
        // and are read by the next sent().
        sent = "";
        return controller.get();
    }

    // Each choice opens the settings popup again and runs one item from it.
    private static void choose(ThermometerSmallActivity activity, int item) {
        activity.findViewById(R.id.setting_iv).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
    }

    // The reading is queued on the opened connection, and the test waits for the view to show it.
    private static void read(String reading, Callable<Boolean> shown) throws Exception {
        ((FeedingUsbDeviceConnection) Shadow.extract(AskingUsbManager.opened)).feed(reading.getBytes());
        await(shown);
    }

    // Reading consumes the outgoing stream, so new bytes are appended to sent and earlier text is
    // kept for endsWith checks.
    private String sent() throws Exception {
        InputStream out = shadowOf(AskingUsbManager.opened).getOutgoingDataStream();
        byte[] bytes = new byte[out.available()];
        return sent += new String(bytes, 0, out.read(bytes));
    }

    @Implements(UsbManager.class)
    public static class AskingUsbManager extends ShadowUsbManager {
        static UsbDeviceConnection opened;
        static PendingIntent asked;
        static int opens;

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            if (!hasPermission(device))
                return null;
            opens++;
            // Each successful open is counted and the connection kept for feeding and reading.
            return opened = super.openDevice(device);
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            asked = pi;
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class FeedingUsbDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * The reader thread blocks on this queue while the test thread feeds it, so a blocking
         * deque is used.
         */
        private final LinkedBlockingDeque<byte[]> incoming = new LinkedBlockingDeque<>();
        byte[] lineCoding;

        public void feed(byte[] data) {
            // Each chunk is copied, so later changes to the caller's array do not change what is
            // read.
            incoming.add(data.clone());
        }

        @Implementation
        @Override
        protected int controlTransfer(int type, int request, int value, int index, byte[] buf, int len, int timeout) {
            // Request type 0x21 with request 0x20 is the CDC SET_LINE_CODING class request; only
            // that one is recorded.
            if (type == 0x21 && request == 0x20)
                lineCoding = Arrays.copyOf(buf, len);
            return super.controlTransfer(type, request, value, index, buf, len, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            // Reads without an offset go through the offset version so both share the queue.
            return bulkTransfer(ep, buf, 0, len, timeout);
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
            // OUT transfers go to the default shadow, which fills the outgoing stream read by
            // sent().
            if (ep.getDirection() != UsbConstants.USB_DIR_IN)
                return super.bulkTransfer(ep, buf, off, len, timeout);
            try {
                // A timeout of zero or less waits for a chunk; otherwise the wait is bounded and
                // an empty queue returns -1, as a failed read.
                byte[] chunk = timeout <= 0 ? incoming.take() : incoming.poll(timeout, TimeUnit.MILLISECONDS);
                if (chunk == null)
                    return -1;
                // A chunk longer than the buffer is split and its rest put back first, so a
                // 100-byte chunk read with len 64 yields 64 bytes now and 36 on the next read.
                int n = Math.min(len, chunk.length);
                System.arraycopy(chunk, 0, buf, off, n);
                if (n < chunk.length)
                    incoming.addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
                return n;
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the reading thread can see it and stop.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
    }
}
