/*
 * Tests the USB cable screen with the CableUsb shadow and a CableStation answering on the bus.
 * connect plugs the station in, opens ActivityKabel, picks the single device and grants the
 * permission, which starts the bus scan. The tests check the listed station and scales, that a
 * silent bus lists nothing and that a download then times out, and that SerialService queues
 * events while the screen is stopped and replays them when it returns.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileWriter;

import standin.CableStation;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CableUsb.class)
public class CableConnectionTest {
    private CableStation station;
    private ActivityController<ActivityKabel> screen;
    private UsbSerialFragment cable;

    @Before
    public void setUp() throws Exception {
        // Resets the shared globals before each test so apidi.cfg can be written into a fresh
        // a_2.c1.
        CableUsb.freshGlobals();
        try (FileWriter names = new FileWriter(a_2.c1 + "/apidi.cfg")) {
            // This entry gives station 31250 the name shown in its list row.
            names.write("31250=Za lesem\n");
        }
        // 31250 is the station number listed; its two scales, 3 and 7, follow it in the list.
        station = new CableStation(40, 31250, 129);
        station.scales.add(new CableStation.Scale(3, 101));
        station.scales.add(new CableStation.Scale(7, 102));
    }

    // main menu "připojení přes kabel": the device list, a pick, the permission, the bus list
    private void connect() throws Exception {
        // Plugged in before the activity is built, so its device list holds exactly this one
        // device.
        CableUsb.plugIn(station, false);
        screen = Robolectric.buildActivity(ActivityKabel.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityKabel.class)).setup();
        ListView usbDevices = ((ListFragment) screen.get().getSupportFragmentManager().findFragmentByTag("devices"))
                .getListView();
        assertEquals(1, usbDevices.getCount());
        // Picking the device adds the "terminal" fragment and asks for USB permission; grant
        // answers that request, and then the bus is read.
        shadowOf(usbDevices).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        cable = (UsbSerialFragment) screen.get().getSupportFragmentManager().findFragmentByTag("terminal");
        assertNotNull(CableUsb.permissionRequest);
        CableUsb.grant(screen.get());
    }

    private String row(int position, int view) {
        // Builds a fresh row view from the adapter so a single text field can be read.
        return ((TextView) cable.deviceList.getAdapter().getView(position, null, cable.deviceList)
                .findViewById(view)).getText().toString();
    }

    @Test
    public void pickedCableListsTheStationWithItsNameAndBothScales() throws Exception {
        connect();
        // waitFor polls because the list fills only after the station and its scales have
        // answered.
        CableUsb.waitFor(() -> cable.deviceList.getCount() == 3);
        assertEquals("31250", row(0, R.id.textView_cislo_zar));
        assertEquals("kom.", row(0, R.id.textView_druh_zar));
        assertEquals("Za lesem", row(0, R.id.textView_nazev_stan));
        assertEquals("3", row(1, R.id.textView_cislo_zar));
        assertEquals("váha", row(1, R.id.textView_druh_zar));
        assertEquals("7", row(2, R.id.textView_cislo_zar));
        // 3 is the state held while the connection is up; it drops to 1 after the disconnect
        // replayed in the last test.
        assertEquals(3, cable.connectionState);
    }

    @Test
    public void silentBusListsNothingAndTheDownloadReportsTheTimeout() throws Exception {
        // A station that never answers leaves the scan running until it gives up, and the list
        // stays empty.
        station.answering = false;
        connect();
        CableUsb.waitFor(() -> a_2.x2.isRunning());
        CableUsb.waitFor(() -> !a_2.x2.isRunning());
        assertEquals(0, cable.deviceList.getCount());

        a_2.t1 = 40;
        a_2.exitAction = 1;
        // With these globals set, pausing and resuming the screen starts a download, which times
        // out on the silent bus.
        screen.pause().resume();
        CableUsb.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Odpověď z váhy nepřišla včas"));
    }

    @Test
    public void eventsWhileAwayAreQueuedInTheServiceAndReplayedOnReturn() throws Exception {
        connect();
        CableUsb.waitFor(() -> cable.deviceList.getCount() == 3);
        SerialService service = CableUsb.service;

        // Stopping the screen leaves the service in the foreground with a notification whose first
        // action disconnects.
        screen.pause().stop();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // the disconnect action is for this app alone, and no other app can change it
        assertTrue(shadowOf(notification.actions[0].actionIntent).isImmutable());
        assertEquals(service.getPackageName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getPackage());
        // A byte from the station while away is queued as an event of type 3, and the
        // notification's disconnect as type 2, in that order; the fragment state stays at 3 until
        // they are replayed.
        CableUsb.sendToApp(new byte[]{0x55});
        CableUsb.waitFor(() -> service.pendingEvents.size() == 1);
        notification.actions[0].actionIntent.send();
        CableUsb.waitFor(() -> service.pendingEvents.size() == 2);
        assertEquals(3, service.pendingEvents.get(0).type);
        assertEquals(2, service.pendingEvents.get(1).type);
        assertEquals(3, cable.connectionState);

        // Returning replays the queue: the disconnect runs, the state becomes 1 and the I/O
        // manager is cleared.
        screen.start().resume();
        assertTrue(service.pendingEvents.isEmpty());
        assertEquals(1, cable.connectionState);
        assertNull(UsbSerialFragment.ioManager);
    }
}
