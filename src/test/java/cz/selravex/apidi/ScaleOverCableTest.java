/*
 * Drives the cable screens end to end in Robolectric. A CableStation with a calibrated scale at
 * address 3 and an uncalibrated one at 7 is plugged in through the CableUsb shadow, and the
 * terminal fragment's cable list is opened. Each test taps a scale row to open
 * ActivityVahaPresKabel, reads or edits its rows through their dialogs, and saves through the
 * confirm dialogs. It then checks the CableStation.Scale registers directly. Static state is reset
 * before each test and the port is closed after it.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CableStation;

/** A scale in the cable list: read it, correct its weight, move it to another bus number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CableUsb.class)
public class ScaleOverCableTest {
    private CableStation station;
    private CableStation.Scale scale;
    private ActivityController<ActivityKabel> screen;
    private UsbSerialFragment cable;

    @Before
    public void setUp() throws Exception {
        // Static values outlive a test, so they are reset first: save() expects exitAction to
        // become 7, and the unchanged-scale test expects it to stay 0.
        CableUsb.freshGlobals();
        a_2.exitAction = 0;
        station = new CableStation(40, 31250, 129);
        // scale 3: T = 21280·10000/100000 = 2128 (21.28 °C), dT = 128, coef1 = 2^-7, coef2 = -2^-8,
        // ratio = (40000-10000)/(50000-10000) = 0.75: (100/0.5 + 1000·0.75/2 - 15)/10 = 56.0 kg
        scale = new CableStation.Scale(3, 5);
        // Register 1 is the correction (the -15 in the weight formula above); the tests read it
        // back through register16(1).
        scale.setRegister16(1, -15);
        scale.setRegister16(14, 10000);
        scale.registers[19] = 0xA0;
        scale.registers[20] = 0x86;
        scale.registers[21] = 0x01;
        scale.setRegister16(22, 2000);
        scale.setRegister16(24, 1000);
        scale.setRegister16(26, 100);
        scale.registers[31] = 0x78;
        scale.registers[34] = 0x80;
        scale.registers[35] = 0x77;
        scale.registers[43] = 2;
        scale.registers[45] = 24;
        // The screen shows 215 as 2.15, the last expected value of the first test.
        scale.setRegister16(128, 215);
        int[] readings = {50000, 40000, 10000, 21280};
        System.arraycopy(readings, 0, scale.readings, 0, 4);
        station.scales.add(scale);
        // Added second, so scale 3 is row 1 and scale 7 is row 2 of the cable list; row 0 is not a
        // scale.
        station.scales.add(new CableStation.Scale(7, 102)); // no calibration
        CableUsb.plugIn(station, false);
        screen = Robolectric.buildActivity(ActivityKabel.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityKabel.class)).setup();
        ListView usbDevices = ((ListFragment) screen.get().getSupportFragmentManager().findFragmentByTag("devices"))
                .getListView();
        // Idling the main looper lets the fragment change commit before the terminal fragment is
        // looked up.
        shadowOf(usbDevices).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        cable = (UsbSerialFragment) screen.get().getSupportFragmentManager().findFragmentByTag("terminal");
        CableUsb.grant(screen.get());
        CableUsb.waitFor(() -> cable.deviceList.getCount() == 3);
    }

    // closes the port, so that its reader thread can't disconnect the next test's cable
    @After
    public void tearDown() {
        if (UsbSerialFragment.ioManager != null) {
            cable.disconnect();
        }
    }

    // taps the scale in the cable list; returns its screen, or null when LoadWeightTask showed an error
    private ActivityVahaPresKabel open(int row) {
        ShadowToast.reset();
        shadowOf(cable.deviceList).performItemClick(row);
        // Either outcome ends the wait: a toast means LoadWeightTask failed, and a started
        // activity is the scale screen.
        CableUsb.waitFor(() -> ShadowToast.getLatestToast() != null
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // getNextStartedActivity also removes the intent, so a later open() cannot pick up this
        // one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : Robolectric.buildActivity(ActivityVahaPresKabel.class, intent).setup().get();
    }

    private AlertDialog tapRow(ActivityVahaPresKabel scaleScreen, int row) {
        shadowOf(scaleScreen.listView).performItemClick(row);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void enterWeight(ActivityVahaPresKabel scaleScreen, String text) {
        // Row 1 is the weight row; pressing OK and then idling applies the entered text to
        // items.get(1).
        AlertDialog dialog = tapRow(scaleScreen, 1);
        ((EditText) dialog.findViewById(R.id.editText_cislo_float)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the save button, "yes" to both questions, back to the cable list: it runs SaveWeightTask
    private void save(ActivityVahaPresKabel scaleScreen) {
        scaleScreen.findViewById(R.id.button_povel_vaha_kabel).performClick();
        // The save button leads to two confirm dialogs, each answered with the positive button.
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(7, a_2.exitAction);
        // Pausing and resuming the cable list's activity acts as coming back to it. The wait ends
        // on the success text or the error text, and only success passes.
        screen.pause().resume();
        CableUsb.waitFor(() -> message().startsWith("Nastavení váhy") || message().startsWith("Chyba"));
        assertEquals("Nastavení váhy bylo uloženo...OK", message());
    }

    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // Gives "" instead of null, so the waits can call startsWith before any dialog exists.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void openedScaleShowsComputedWeightTemperatureAndServiceData() {
        ActivityVahaPresKabel scaleScreen = open(1);
        assertEquals("3 váha", ((TextView) scaleScreen.findViewById(R.id.textView_vaha_kabel)).getText().toString());
        // In order: address, weight 56.0 from the formula in setUp, temperature 21.28 from T =
        // 2128, an empty row, three literal values, and register 128 as 2.15.
        String[] expected = {"3", String.format("%7.1f", 56.0F), String.format("%7.1f", 21.28F), "", "12105", "2",
                "2024", String.format("%7.2f", 2.15F)};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], scaleScreen.items.get(i).value);
        }
    }

    @Test
    public void correctedWeightChangesTheCorrectionAndReadsBack() {
        ActivityVahaPresKabel scaleScreen = open(1);
        enterWeight(scaleScreen, "57.3");
        assertEquals(String.format("%7.1f", 57.3F), scaleScreen.items.get(1).value);
        save(scaleScreen);
        // Raising the weight from 56.0 to 57.3 kg adds 13 to register 1, because the formula
        // divides the sum including register 1 by 10. So -15 becomes -2, and the address stays 3.
        assertEquals(-15 + 13, scale.register16(1));
        assertEquals(3, scale.address());
        assertEquals(String.format("%7.1f", 57.3F), open(1).items.get(1).value);
    }

    @Test
    public void scaleMovedToAFreeNumberIsListedThere() {
        ActivityVahaPresKabel scaleScreen = open(1);
        ListView numbers = tapRow(scaleScreen, 0).getListView();
        // The count and position fit numbers 0 to 31 without 3 and 7: 32 - 2 = 30, and the
        // sequence 0, 1, 2, 4, 5 puts 5 at index 4.
        assertEquals(30, numbers.getCount()); // 3 and 7 are taken
        assertEquals("5", numbers.getItemAtPosition(4));
        shadowOf(numbers).performItemClick(4);
        assertEquals("5", scaleScreen.items.get(0).value);
        save(scaleScreen);
        // After the save the list is read again; row 1 must now show address 5, and the correction
        // is kept.
        CableUsb.waitFor(() -> cable.devices.size() == 3 && cable.devices.get(1).address == 5);
        assertEquals(5, scale.address());
        assertEquals(-15, scale.register16(1));
    }

    @Test
    public void outOfRangeWeightIsClampedAndAnUnchangedScaleIsNotSaved() {
        ActivityVahaPresKabel scaleScreen = open(1);
        enterWeight(scaleScreen, "250");
        // 250 is above the range, so the screen shows 200.0.
        assertEquals(String.format("%7.1f", 200.0F), scaleScreen.items.get(1).value);
        enterWeight(scaleScreen, "56.04"); // the same weight as shown
        scaleScreen.findViewById(R.id.button_povel_vaha_kabel).performClick();
        // 56.04 counts as unchanged from the loaded 56.0, so the button only reports this: no
        // confirm dialog follows, exitAction stays 0 and the screen stays open.
        assertEquals("Žádné nastavení změněno nebylo...", message());
        assertEquals(0, a_2.exitAction);
        assertFalse(scaleScreen.isFinishing());
    }

    @Test
    public void scaleWithoutCalibrationOrWithAFaultIsNotOpened() {
        assertNull(open(2));
        // Scale 7 has no calibration, so it is refused with a toast; after fault is set, scale 3
        // is refused the same way.
        assertEquals(17, a_2.M2);
        scale.fault = 1;
        assertNull(open(1));
        assertEquals(18, a_2.M2);
        assertEquals("Chyba nacteni vahy...", ShadowToast.getTextOfLatestToast());
    }
}
