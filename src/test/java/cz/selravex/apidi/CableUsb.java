package cz.selravex.apidi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.dialog.FileStorage;
import app.dialog.PressHoldTimer;

import standin.CableStation;

/**
 * Test rig for the cable: plugs the stand-in station in as a USB device, answers the app's bulk
 * transfers from it, and plays Android's part (the serial service, the USB permission dialog).
 * Use with @Config(shadows = CableUsb.class). Like Android, no connection opens without permission.
 */
@Implements(UsbManager.class)
public class CableUsb extends ShadowUsbManager {
    public static CableStation station;
    public static UsbDevice device;
    public static PendingIntent permissionRequest;
    public static SerialService service;
    /**
     * Each carrier thread runs only while this holds its own connection; replacing or clearing it
     * ends that thread.
     */
    private static volatile UsbDeviceConnection connection;
    /**
     * Set by the carrier thread and read by busy() on the test thread.
     */
    private static volatile boolean carrying;

    /** The app's globals as a fresh process has them, with the busy lock its start creates; paths set. */
    public static void freshGlobals() {
        a_2.x2 = new PressHoldTimer(300000, 12);
        a_2.y2 = a_2.z2 = a_2.A2 = a_2.B2 = a_2.C2 = a_2.D2 = null;
        a_2.a1 = null;
        FileStorage.initPaths(RuntimeEnvironment.getApplication());
    }

    /** Plugs the station's cable in; the serial service is ready to bind. */
    public static void plugIn(CableStation cable, boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        station = cable;
        device = cable.usbDevice();
        // Cleared at each plug-in so nothing carries over from an earlier test; clearing the
        // connection also stops its carrier thread.
        permissionRequest = null;
        connection = null;
        ((ShadowUsbManager) Shadow.extract(app.getSystemService(UsbManager.class))).addOrUpdateUsbDevice(device, permitted);
        service = Robolectric.setupService(SerialService.class);
        // Binding to SerialService hands the app this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerialService.class),
                service.onBind(null));
    }

    /** The user grants the permission the app asked for. */
    public static void grant(Context context) throws Exception {
        ((CableUsb) Shadow.extract(context.getSystemService(UsbManager.class))).grantPermission(device);
        // Needs a request the app has already made, or permissionRequest is null; permission is
        // granted before the reply, so the app's openDevice then succeeds.
        permissionRequest.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    @Implementation
    protected void requestPermission(UsbDevice usbDevice, PendingIntent pi) {
        // Only the latest request is kept and no dialog appears; grant answers it.
        permissionRequest = pi;
    }

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice usbDevice) {
        if (!hasPermission(usbDevice)) {
            return null;
        }
        UsbDeviceConnection opened = super.openDevice(usbDevice);
        // Set before the thread starts, or its loop would end at once.
        connection = opened;
        Thread bus = new Thread(() -> carry(opened));
        // A daemon, so a carrier left running never keeps the test JVM alive.
        bus.setDaemon(true);
        bus.start();
        return opened;
    }

    // carries the app's bytes to the station and its answers back, while this connection is current
    private static void carry(UsbDeviceConnection opened) {
        ShadowUsbDeviceConnection cable = Shadow.extract(opened);
        byte[] buffer = new byte[4096];
        while (connection == opened) {
            try {
                InputStream fromApp = cable.getOutgoingDataStream();
                int n = fromApp.available();
                if (n == 0) {
                    Thread.sleep(1);
                    continue;
                }
                // Set before the read empties the app's stream, so busy() sees no gap between
                // pick-up and answer.
                carrying = true;
                // Up to 4096 bytes a pass, sized to what was actually read; the rest waits for the
                // next pass.
                byte[] data = new byte[fromApp.read(buffer, 0, Math.min(n, buffer.length))];
                System.arraycopy(buffer, 0, data, 0, data.length);
                byte[] answer = station.receive(data);
                if (answer.length > 0) {
                    send(cable, answer);
                }
            } catch (Exception e) {
                // Any failure is retried after 1 ms for as long as the connection stays current.
                sleep();
            }
            carrying = false;
        }
    }

    /** Bytes the bus sends to the app on its own. */
    public static void sendToApp(byte[] data) {
        // Needs a connection the app has opened.
        send(Shadow.extract(connection), data);
    }

    private static void send(ShadowUsbDeviceConnection cable, byte[] data) {
        cable.writeIncomingData(data);
        // wake the reader at once instead of at its next one-second poll
        try {
            ((PipedOutputStream) ReflectionHelpers.getField(reader(cable), "incomingDataPipedOutputStream")).flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * The shadow of the request the connection's data listener reads with; it holds the pipe to
     * the app.
     */
    private static Object reader(ShadowUsbDeviceConnection cable) {
        UsbRequest request = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(cable, "dataListener"),
                "getUsbRequest");
        return Shadow.extract(request);
    }

    // bytes on their way between the app and the station: time must not pass meanwhile
    private static boolean busy() {
        UsbDeviceConnection current = connection;
        if (current == null) {
            return false;
        }
        ShadowUsbDeviceConnection cable = Shadow.extract(current);
        try {
            // Busy while the carrier is mid-transfer, the app's bytes wait for pick-up, or an
            // answer waits for the app to read it.
            return carrying || cable.getOutgoingDataStream().available() > 0
                    || ((InputStream) ReflectionHelpers.getField(reader(cable), "incomingDataPipedInputStream"))
                    .available() > 0;
        } catch (Exception e) {
            // Any failure reading these counts as quiet.
            return false;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException ignored) {
        }
    }

    /** Runs the main looper and lets (fake) time pass, 5 ms a step while the cable is quiet, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int step = 0; !condition.getAsBoolean(); step++) {
            // At most 30001 checks; at 5 ms of fake time per quiet step that is about 150 s before
            // failing.
            if (step > 30000) {
                throw new AssertionError("timed out waiting");
            }
            // While bytes are in flight only due tasks run and the clock stays put, so the app's
            // timeouts cannot fire mid-exchange.
            if (busy()) {
                shadowOf(Looper.getMainLooper()).idle();
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            }
            // Real time for the carrier and reader threads to move bytes.
            sleep();
        }
    }
}
