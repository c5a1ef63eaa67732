/*
 * Tests the station's settings screen opened from the cable list, and the commands it sends over
 * the cable. setUp fixes the default time zone, links the native plot program, unpacks the plot
 * files and fills the CableStation's registers and scales. open taps the station in the bus list,
 * waits for the settings screen's intent and builds it. command chooses a spinner entry and
 * answers the confirmations, and the command runs once the cable screen resumes. The tests compare
 * the station's registers, the local .cfg files and zaznam.txt with what the commands should
 * produce.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import app.dialog.FileStorage;
import standin.CableStation;

/** The station over the cable: its screen opened from the cable list, and the commands it sends back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CableUsb.class)
public class CableStationTest {
    /**
     * Set as default in setUp and restored in unplug, so dates in zaznam.txt and the station clock
     * follow one zone whatever machine runs the tests.
     */
    static final TimeZone PRAGUE = TimeZone.getTimeZone("Europe/Prague");
    CableStation station;
    ActivityController<ActivityKabel> screen;
    UsbSerialFragment cable;
    String dir;
    TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // as on a device, the spinner reports a selection when it is laid out, not within setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        zone = TimeZone.getDefault();
        TimeZone.setDefault(PRAGUE);
        CableUsb.freshGlobals();
        a_2.commandsAllowed = true;
        Application app = RuntimeEnvironment.getApplication();
        // the app was opened once before: its start linked the plot program and unpacked the plot files
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/nativelib").getAbsolutePath();
        FileStorage.linkNativeLibrary(app);
        ActivityMain.setupNativeLibraries();
        // The plot files are unpacked so a download can draw graf_0ct.jpg, which
        // downloadAllThenNewOnly checks.
        FileStorage.makeDirectory(new File(a_2.f1));
        ActivityMain.extractResourceArchive(app, a_2.f1, a_2.assetFiles);
        dir = a_2.c1;
        try (FileWriter names = new FileWriter(dir + "/apidi.cfg")) {
            // telcis is stored here as well as the station's name.
            names.write("31250=Za lesem\ntelcis=420603111222\n");
        }
        station = new CableStation(40, 31250, 129);
        station.flags = 0x20;
        station.scales.add(new CableStation.Scale(3, 101));
        station.scales.add(new CableStation.Scale(7, 102));
        // Register 7 is what the screen shows in row 3 and saves as gs_p_int (6 here); the tests
        // below also read the password from registers 2 to 5.
        int[] registers = {40, 250, 0, 0, 0, 0, 0, 6, 18, 1, 30, 3, 1, 1, 1, 0};
        System.arraycopy(registers, 0, station.registers, 0, registers.length);
        // The phone number is packed as hex digit pairs into 8 registers from 16, shown in row 10
        // as +420777123456.
        System.arraycopy(FileStorage.parseHexBytes("420777123456"), 0, station.registers, 16, 8);
        station.registers[48] = 5;
    }

    @After
    public void unplug() {
        // the next test's connection must not hear from this one's reader
        if (cable != null && cable.connectionState != 1) {
            cable.disconnect();
        }
        TimeZone.setDefault(zone);
    }

    // station time: the local wall clock, in seconds since 2000-01-01 00:00
    static int seconds(Calendar local) {
        // The Prague fields are copied into a fixed +01:00 calendar, so a summer hour counts as
        // its wall-clock value and not as elapsed time.
        Calendar wall = new GregorianCalendar(TimeZone.getTimeZone("GMT+01:00"));
        wall.clear();
        wall.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND));
        return (int) (wall.getTimeInMillis() / 1000 - 946681200);
    }

    static Calendar at(int year, int month, int day, int hour) {
        Calendar c = new GregorianCalendar(PRAGUE);
        c.clear();
        // Months are 1-based here and turned into Calendar's 0-based month; clear() zeroes the
        // seconds.
        c.set(year, month - 1, day, hour, 0);
        return c;
    }

    // one round: scale 3 weighs kg10 (0.1 kg) at 12.0 °C, scale 7 weighs -1.2 kg at -0.8 °C
    void round(Calendar time, int kg10) {
        // The round is stored under its hour index, the station seconds divided by 3600.
        station.addRound(seconds(time) / 3600, new int[][]{{3, 150, kg10, 0}, {7, -10, -12, 0}});
    }

    static String rows(Calendar time, int kg10) {
        String when = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(time.getTime());
        // The weight is printed with a decimal comma and right-aligned to 6 characters, so kg10 =
        // 503 gives "  50,3"; this holds only for non-negative kg10, and scale 7's row is fixed
        // text.
        return "3125003\t" + when + "\t" + String.format("%6s", kg10 / 10 + "," + kg10 % 10) + "\t 12,0\t0\n"
                + "3125007\t" + when + "\t  -1,2\t -0,8\t0\n";
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }

    // main menu "připojení přes kabel": pick the cable, grant the permission, wait for the bus list
    void connect() throws Exception {
        CableUsb.plugIn(station, false);
        screen = Robolectric.buildActivity(ActivityKabel.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityKabel.class)).setup();
        shadowOf(((ListFragment) screen.get().getSupportFragmentManager().findFragmentByTag("devices"))
                .getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        cable = (UsbSerialFragment) screen.get().getSupportFragmentManager().findFragmentByTag("terminal");
        CableUsb.grant(screen.get());
        CableUsb.waitFor(() -> cable.deviceList.getCount() == 3);
    }

    // tap the station in the bus list: its settings are read and its screen opens
    ActivityNastaveniPresKabel open() {
        // Tapping the station reads its settings over the cable before the settings screen starts,
        // so the test waits for that intent.
        shadowOf(cable.deviceList).performItemClick(0);
        CableUsb.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        // The cable screen is paused and stopped as if the settings screen covered it; resuming it
        // later is what runs a chosen command.
        screen.pause().stop();
        return Robolectric.buildActivity(ActivityNastaveniPresKabel.class, intent).setup().get();
    }

    AlertDialog dialog() {
        // Idles first, so a dialog the last action posted is already showing.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // choose a command, confirm it with the given answers, return to the cable list and wait for its result
    String command(ActivityNastaveniPresKabel settings, int position, int... answers) {
        settings.commandSpinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen only records the command and closes; the asserted isFinishing checks
        // this.
        settings.commandButton.performClick();
        for (int button : answers) {
            answer(button);
        }
        assertTrue(settings.isFinishing());
        // Cleared so that waitFor sees the result dialog of the command, not a leftover
        // confirmation.
        ShadowDialog.reset();
        screen.start().resume();
        CableUsb.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return message();
    }

    String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void openingTheStationShowsItsSettingsAndSetsItsStoppedClock() throws Exception {
        connect();
        ActivityNastaveniPresKabel settings = open();
        // Bit 0x10 of the flags and a clock within 120 s of now show that opening the screen
        // started and set the station's stopped clock.
        assertTrue((station.flags & 0x10) != 0 && Math.abs(station.clock() - seconds(new GregorianCalendar(PRAGUE))) < 120);
        assertEquals("31250 Za lesem", settings.stationNameView.getText().toString());
        assertEquals("6", settings.rows.get(3).value);
        assertEquals("+420777123456", settings.rows.get(10).value);
        // Formatted with the default locale, as the screen does.
        assertEquals(String.format("%7.2f", 2.15f), settings.rows.get(21).value);
        assertTrue(read("31250.cfg").contains("gs_p_int=6\n"));
    }

    @Test
    public void downloadAllThenNewOnly() throws Exception {
        // hourly rounds of 2 scales: 16 up to now fill blocks 0-2 exactly, then 2 more
        Calendar time = new GregorianCalendar(PRAGUE);
        // The rounds start on a whole hour 16 hours ago and advance hourly, so the newest one is
        // at most an hour old.
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.HOUR_OF_DAY, -16);
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < 16; i++, time.add(Calendar.HOUR_OF_DAY, 1)) {
            round(time, 500 + i);
            expected.append(rows(time, 500 + i));
        }
        connect();
        assertEquals("Bylo staženo 16 měření...OK", command(open(), 0, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE));
        assertEquals(expected.toString(), read("zaznam.txt"));
        // The download also draws a non-empty plot image.
        assertTrue(new File(dir, "graf_0ct.jpg").length() > 0);

        // within one measuring interval (6 h) of the download only the newest block is read
        for (int i = 16; i < 18; i++, time.add(Calendar.HOUR_OF_DAY, 1)) {
            round(time, 500 + i);
            expected.append(rows(time, 500 + i));
        }
        // The second download asks one question fewer, reads only the 2 new rounds and appends
        // them after the first 16 in zaznam.txt.
        assertEquals("Bylo staženo 2 měření...OK", command(open(), 0, DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_POSITIVE));
        assertEquals(expected.toString(), read("zaznam.txt"));
    }

    @Test
    public void fullMemoryOfTwoScalesDownloadsAllItsRows() throws Exception {
        // 2720 rounds x 3 records fill the whole ring: 5440 rows, more than the old 4080-row table
        for (int i = 0; i < 2720; i++) {
            Calendar time = at(2023, 11, 1, 0);
            time.add(Calendar.HOUR_OF_DAY, i);
            // i % 1000 keeps kg10 within three digits.
            round(time, i % 1000);
        }
        connect();
        assertEquals("Bylo staženo 2720 měření...OK", command(open(), 0, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE));
        assertEquals(5440, read("zaznam.txt").split("\n").length);
    }

    @Test
    public void oneOffRecordClearMemoryAndRestart() throws Exception {
        round(at(2024, 1, 15, 8), 500);
        connect();
        assertEquals("Jednorázový záznam byl proveden...OK", command(open(), 1, DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_POSITIVE));
        // After the one-off record the station holds 2 records.
        assertEquals(2, station.recordCount());

        // the first yes only asks again: a no there sends and empties nothing
        ActivityNastaveniPresKabel settings = open();
        settings.commandSpinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        settings.commandButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Nothing goes through SmsManager either.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams());
        assertEquals(2, station.recordCount());
        assertEquals("Paměť měření na stanovišti byla vyprázdněna...OK", command(settings, 2,
                DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, station.recordCount());

        // A restart makes the fragment scan the bus again and replace this list object, so the
        // wait compares identities and then waits for the scan to end.
        Object listed = cable.devices;
        assertEquals("Restart stanoviště byl proveden...OK", command(open(), 3, DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, station.restarts);
        CableUsb.waitFor(() -> cable.devices != listed && !a_2.x2.isRunning());
        assertEquals(3, cable.deviceList.getCount());
    }

    @Test
    public void changedIntervalPhoneAndPasswordAreSavedInTheStationAndItsCfg() throws Exception {
        connect();
        ActivityNastaveniPresKabel settings = open();
        settings.commandSpinner.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        settings.commandButton.performClick();
        // Saving with nothing changed only shows this notice.
        assertEquals("Žádné nastavení změněno nebylo...", message());
        shadowOf(settings.parametersList).performItemClick(8);
        ((EditText) dialog().findViewById(R.id.editText_heslo)).setText("AB1");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message().startsWith("Zadání hesla obsahovalo nepovolené znaky"));

        shadowOf(settings.parametersList).performItemClick(3);
        // Choice 2 sets the interval to 3, as row 3 then shows.
        shadowOf(dialog().getListView()).performItemClick(2);
        shadowOf(settings.parametersList).performItemClick(10);
        ((EditText) dialog().findViewById(R.id.editText_telcislo)).setText("420777654321");
        answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(settings.parametersList).performItemClick(8);
        ((EditText) dialog().findViewById(R.id.editText_heslo)).setText("AB12");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("3", settings.rows.get(3).value);

        assertEquals("Nastavení stanoviště bylo uloženo...OK", command(settings, 5, DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_POSITIVE));
        // The save writes the interval, phone digits and password into the station's registers and
        // also into 31250.cfg.
        assertEquals(3, station.registers[7]);
        assertEquals("420777654321", FileStorage.unpackDigits(station.registers, 16));
        assertEquals("AB12", new String(new char[]{(char) station.registers[2], (char) station.registers[3],
                (char) station.registers[4], (char) station.registers[5]}));
        String cfg = read("31250.cfg");
        for (String kv : new String[]{"gs_p_int=3", "gs_telcis1=420777654321", "gs_pin_kom=AB12"}) {
            assertTrue(kv, cfg.contains(kv + "\n"));
        }
    }

    @Test
    public void aStationWhoseNumberBeginsAnothersIsShownAsItself() throws Exception {
        // An empty 31250.cfg exists while the station is 3125, which is listed as "03125" and so
        // must not pick up the other station's name.
        new File(dir, "31250.cfg").createNewFile();
        station.number = 3125;
        connect();
        assertTrue(open().stationNameView.getText().toString().startsWith("03125 "));
    }

    @Test
    public void renamingTheStationWritesItsNewName() throws Exception {
        connect();
        ActivityNastaveniPresKabel settings = open();
        settings.commandSpinner.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Renaming runs through executeButton, not the command button, and the name is trimmed
        // before it is stored under 31250 in apidi.cfg.
        settings.executeButton.performClick();
        ((EditText) dialog().findViewById(R.id.editText_radek)).setText("  U potoka ");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("U potoka", FileStorage.readConfig(dir, "31250", "", dir + "/apidi.cfg"));
        assertEquals("31250 U potoka", settings.stationNameView.getText().toString());
    }
}
