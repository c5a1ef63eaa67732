/*
 * Robolectric tests for the remote station settings screen, which works by SMS. setUp writes two
 * station configs into a private folder and opens the activity. Each test then drives the activity
 * through parameter rows, the command spinner, dialog buttons and the SMS button. Sent data
 * messages are caught from the shadowed SmsManager and turned back into frames by decode, so the
 * tests can assert byte offsets. The tests answer the message's PendingIntents with ordered
 * broadcasts to check what the activity saves or finishes on each result code.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialog.FileStorage;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityNastaveniNaDalkuTest {
    /**
     * Per-test folder under the app's files dir, where every station .cfg and apidi.cfg of these
     * tests is written and read.
     */
    String dir;
    ActivityNastaveniNaDalku activity;

    @Before
    public void twoStations() {
        // spinners report a selection after layout, as on a device, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        dir = RuntimeEnvironment.getApplication().getFilesDir() + "/st";
        new File(dir).mkdirs();
        // The activity looks for stations in shownFolder, so it must point at the folder the
        // configs below are written to.
        a_2.shownFolder = dir;
        // Any mode other than "Demo" lets messages go out; demoModeSendsNothing switches to "Demo"
        // to block them.
        a_2.appMode = "Aktuální";
        a_2.smsGranted = true;
        // Static state that a station switch overwrites (see listsStationsAndSwitchesBetweenThem),
        // so it is reset to make every test start alike.
        a_2.remoteStationId = 0;
        // sent() returns the last message since this clear, so it is null unless the current test
        // sent something, which demoModeSendsNothing relies on.
        shadowOf(SmsManager.getDefault()).clearLastSentDataMessageParams();
        // Alfa has an empty password, so its frames decode with key 0; Beta's password AB12 gives
        // the key used when decoding its frames.
        station(12345, "Alfa", "420777000111", "");
        station(23456, "Beta", "420777000222", "AB12");
        // Built only after both configs exist, because the station list and the first station's
        // values are read when the screen is set up.
        activity = Robolectric.buildActivity(ActivityNastaveniNaDalku.class, new Intent()).setup().get();
        idle();
    }

    /**
     * Writes <id>.cfg through PrijimacZprav from the a_2 values just set, then adds the id=name
     * entry to apidi.cfg, which lists the stations shown in the spinner.
     */
    void station(int id, String name, String phone, String password) {
        PrijimacZprav.resetConfig();
        a_2.L1 = phone;
        a_2.M1 = "420600000001";
        a_2.x1 = password;
        a_2.e2 = 3;
        PrijimacZprav.saveConfig(dir, id);
        FileStorage.writeConfig(dir, Integer.toString(id), name, dir + "/apidi.cfg");
    }

    /**
     * Clicks, spinner selections and dialogs post their work to the main looper, so every helper
     * below runs it before the test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every dialog helper acts on whichever dialog opened last, so the calls must follow the order
     * in which the screen opens its dialogs.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the latest dialog's fields, then presses its OK button. */
    static void enter(int[] ids, String... texts) {
        // ids and texts are paired by index; texts needs at least as many entries as ids.
        for (int i = 0; i < ids.length; i++) ((EditText) dialog().findViewById(ids[i])).setText(texts[i]);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    void row(int position) {
        // The position is an index into parameterRows; for example, row 10 is the one that shows
        // the station's phone number.
        activity.parameterList.performItemClick(null, position, 0);
        idle();
    }

    void command(int position) {
        activity.commandSpinner.setSelection(position);
        idle();
    }

    void sendSms() {
        activity.btnSmsCommand.performClick();
        idle();
    }

    static ShadowSmsManager.DataMessageParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
    }

    /** Answers a PendingIntent of the SMS as the telephony stack does: an ordered broadcast with a result code. */
    static void answer(PendingIntent pi, int resultCode) {
        // The result code goes in as the broadcast's initial code, so the activity's receiver
        // reads it through getResultCode just as it would on a device.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, resultCode, null, null);
        idle();
    }

    /** The station's side: undoes the scramble byte and the password key (0x56 for "AB12"), checks the checksum. */
    static int[] decode(byte[] data, int passwordKey) {
        // ecc is the scramble byte rotated left by 5 bits within a byte; for e = 0x81: (0x1020 &
        // 0xff) = 0x20, 129 / 8 = 0x10, so ecc = 0x30.
        int e = data[11] & 0xff, ecc = (e * 32 & 0xff) | e / 8;
        int[] f = new int[132];
        // Byte 11 carries the scramble value itself and stays as sent; all other 131 bytes are
        // XORed with ecc.
        for (int i = 0; i < 132; i++) f[i] = (data[i] & 0xff) ^ (i == 11 ? 0 : ecc);
        // The password key covers only the f[3] bytes that start at offset 12.
        for (int i = 12; i < 12 + f[3]; i++) f[i] ^= passwordKey;
        // The checksum is stored low byte first in bytes 9 and 10 and must match the one computed
        // over the decoded frame.
        assertEquals(f[9] + 256 * f[10], PrijimacZprav.checksum(f));
        return f;
    }

    static String text(int[] f, int at) {
        StringBuilder s = new StringBuilder();
        while (f[at] != 0) s.append((char) f[at++]);
        return s.toString();
    }

    @Test
    public void listsStationsAndSwitchesBetweenThem() {
        assertEquals(2, activity.stationSpinner.getCount());
        // Spinner items read "id name"; row 10 shows the stored number with a leading "+".
        assertEquals("12345 Alfa", activity.stationSpinner.getSelectedItem());
        assertEquals("+420777000111", activity.parameterRows.get(10).value);

        // Selecting Beta loads its cfg: the static station id, the password and the phone row all
        // follow.
        activity.stationSpinner.setSelection(1);
        idle();
        assertEquals(23456, a_2.remoteStationId);
        assertEquals("AB12", activity.settings.password);
        assertEquals("+420777000222", activity.parameterRows.get(10).value);
    }

    @Test
    public void editsNumberChoicePasswordAndPhone() {
        row(2);
        enter(new int[]{R.id.editText_cislo}, "30");
        assertEquals(23 % 6, activity.settings.measureTime);
        // Row 3 opens a choice list; choosing item 3 gives interval 4 and also resets measureTime
        // to 0.
        row(3);
        dialog().getListView().performItemClick(null, 3, 0);
        idle();
        assertEquals(4, activity.settings.measureInterval);
        assertEquals(0, activity.settings.measureTime);

        row(8);
        enter(new int[]{R.id.editText_heslo}, "A!");
        // An invalid password only brings up a message; the valid one below is saved with its
        // spaces trimmed.
        assertTrue(message().startsWith("Zadání hesla obsahovalo"));
        row(8);
        enter(new int[]{R.id.editText_heslo}, " CD34 ");
        assertEquals("CD34", activity.settings.password);

        row(10);
        enter(new int[]{R.id.editText_telcislo}, "123");
        // A too-short number is rejected and the old number kept; the leading 00 of the valid one
        // is dropped, and since Beta already uses that number the message says so.
        assertTrue(message().startsWith("Zadané telefonní číslo mělo"));
        assertEquals("420777000111", activity.settings.stationPhone);
        row(10);
        enter(new int[]{R.id.editText_telcislo}, "00420777000222");
        assertEquals("420777000222", activity.settings.stationPhone);
        assertTrue(message().contains("použito i pro stanoviště 23456."));
    }

    @Test
    public void sendsStatusAndDetailedSettingsThenSavesWhenSent() {
        // Command 1 sends the status request: frame type 120 in byte 2 and the station id in bytes
        // 4 and 5, low byte first, so 12345 = 57 + 256 * 48.
        command(1);
        sendSms();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("+420777000111", sent().getDestinationAddress());
        int[] f = decode(sent().getData(), 0);
        assertEquals(0xba, f[0]);
        assertEquals(120, f[2]);
        assertEquals(12345, f[4] + 256 * f[5]);

        activity.stationSpinner.setSelection(1);
        command(0);
        // Command 0 sends the detailed settings (type 130) under Beta's password key; the max SMS
        // value set here lands in byte 26, the password from 13, and the two numbers are packed as
        // digits at 30 and 38.
        activity.applyNumberSetting("max_pocet_sms", 7);
        sendSms();
        press(DialogInterface.BUTTON_POSITIVE);
        f = decode(sent().getData(), 0x56);
        assertEquals(130, f[2]);
        assertEquals(23456, f[4] + 256 * f[5]);
        assertEquals(7, f[26]);
        assertEquals("AB12", text(f, 13).substring(0, 4));
        assertEquals("420777000222", FileStorage.unpackDigits(f, 30));
        assertEquals("420600000001", FileStorage.unpackDigits(f, 38));

        // A delivery report only shows a toast. A failed send leaves the cfg counter at 3; the
        // successful one saves the sent value 7, raises the counter to 4 and closes the screen.
        answer(sent().getDeliveryIntent(), Activity.RESULT_OK);
        assertEquals("SMS byla doručena...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        answer(sent().getSentIntent(), SmsManager.RESULT_ERROR_NO_SERVICE);
        assertEquals("3", FileStorage.readConfig(dir, "gs_pocet_nastaveni", "", dir + "/23456.cfg"));
        answer(sent().getSentIntent(), Activity.RESULT_OK);
        assertEquals("7", FileStorage.readConfig(dir, "gs_max_sms", "", dir + "/23456.cfg"));
        assertEquals("4", FileStorage.readConfig(dir, "gs_pocet_nastaveni", "", dir + "/23456.cfg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newStationWritesItsPasswordFile() {
        // Command 7 sets up a new station: it needs the rows 9 and 10 numbers, is sent with
        // station id 0 and type 150, and sets both bits of 0x28 in byte 75.
        command(7);
        row(9);
        enter(new int[]{R.id.editText_telcislo}, "420600000009");
        row(10);
        enter(new int[]{R.id.editText_telcislo}, "420777000333");
        sendSms();
        press(DialogInterface.BUTTON_POSITIVE);
        int[] f = decode(sent().getData(), 0);
        assertEquals(150, f[2]);
        assertEquals(0, f[4] + 256 * f[5]);
        assertEquals(0x28, f[75] & 0x28);
        answer(sent().getSentIntent(), Activity.RESULT_OK);
        // Once the send succeeds, a password file named after the station number with an empty
        // gs_pin_kom exists, and the row 9 number is stored as telcis in apidi.cfg.
        assertEquals("", FileStorage.readConfig(dir, "gs_pin_kom", "x", dir + "/420777000333.000"));
        assertEquals("420600000009", FileStorage.readConfig(dir, "telcis", "", null));
    }

    @Test
    public void weightAndScaleNumberChangesAreCheckedThenSent() {
        int[] weight = {R.id.editText_cislo_vahy, R.id.editText_zmena_hmotnosti};
        command(3);
        // For commands 3 and 4 the SMS button first opens an input dialog, and only values that
        // pass its checks reach the confirmation.
        sendSms();
        enter(weight, "40", "1.0");
        assertTrue(message().startsWith("Zadané číslo váhy nebylo"));
        sendSms();
        enter(weight, "2", "0.05");
        assertTrue(message().startsWith("Nebyla zadána žádná změna"));
        sendSms();
        enter(weight, "2", "-1.5");
        press(DialogInterface.BUTTON_POSITIVE);
        // A weight change goes out as type 180, with the scale number and the change as
        // zero-terminated text at 82 and 84.
        int[] f = decode(sent().getData(), 0);
        assertEquals(180, f[2]);
        assertEquals("2", text(f, 82));
        assertEquals("-1.5", text(f, 84));

        int[] scale = {R.id.editText_aktualni_cislo, R.id.editText_nove_cislo};
        command(4);
        sendSms();
        enter(scale, "3", "3");
        assertTrue(message().startsWith("Zadané nové číslo musí být odlišné"));
        sendSms();
        enter(scale, "3", "4");
        press(DialogInterface.BUTTON_POSITIVE);
        f = decode(sent().getData(), 0);
        // Renumbering a scale goes out as type 190, with the old and new numbers in the same two
        // text fields.
        assertEquals(190, f[2]);
        assertEquals("3", text(f, 82));
        assertEquals("4", text(f, 84));
    }

    @Test
    public void demoModeSendsNothing() {
        a_2.appMode = "Demo";
        command(1);
        sendSms();
        press(DialogInterface.BUTTON_POSITIVE);
        // In demo mode the confirmation leads to a notice instead of a send, so sent() stays null.
        assertTrue(message().startsWith("Je zapnutý DEMO režim"));
        assertNull(sent());
    }

    @Test
    public void renamesAndRemovesStationAndResetsSmsCounters() {
        // Row 34 resets the SMS counters after two confirmations: the cfg counter becomes 0 and
        // row 36 shows it.
        row(34);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", FileStorage.readConfig(dir, "gs_pocet_nastaveni", "", dir + "/12345.cfg"));
        assertTrue(activity.parameterRows.get(36).value.equals("0"));

        command(2);
        // Renaming (command 2) and removing (command 9) run through btnExecute, not the SMS
        // button, and change only local files and the spinner.
        activity.btnExecute.performClick();
        idle();
        enter(new int[]{R.id.editText_radek}, "Gama");
        assertEquals("Gama", FileStorage.readConfig(dir, "12345", "", null));
        assertEquals("12345 Gama", activity.stationSpinner.getItemAtPosition(0));

        command(9);
        activity.btnExecute.performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // Removing deletes the station's cfg and its spinner entry, leaving Beta alone.
        assertFalse(new File(dir + "/12345.cfg").exists());
        assertEquals(1, activity.stationSpinner.getCount());
    }
}
