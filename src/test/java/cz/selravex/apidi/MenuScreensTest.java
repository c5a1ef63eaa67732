/*
 * Drives four menu screens under Robolectric. Each test sets the static a_2 and ActivityMain
 * fields that a screen reads, starts the screen through open, then checks its views, dialogs and
 * the files it writes. Folders from the tmp rule serve as the data, config and help folders, so
 * the file checks run against fresh files. Static fields outlive a test, so the tests assign the
 * ones they depend on before opening a screen. Text loads on a worker thread, so shownText polls
 * the main looper until the progress bar hides.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.dialog.FileStorage;

/** The four screens of the main menu's "text", "volby", "nápověda" and "o aplikaci" items. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    static {
        // The spinner reports its selection after layout, as on a device (not from setSelection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * Gives each test a fresh folder tree; the paths put into a_2 point into it, so files from one
     * test do not reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts the screen with the Intent that ActivityMain's menu sends. */
    private static <T extends Activity> T open(Class<T> screen) {
        // setup() takes the screen through create, start and resume, so its views exist on return.
        T activity = Robolectric.buildActivity(screen,
                new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        // Idling the main looper runs posted work, such as the spinner's layout-time selection
        // report, before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for ReadFileIntoTextTask's thread and lets the handler show the text. */
    private static String shownText(ActivityText activity) throws Exception {
        // Polls at most 500 times at 10 ms, about five seconds of real time, and idles the looper
        // each round so the handler message that hides the bar and sets the text gets run.
        for (int i = 0; i < 500 && activity.progressBar.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here, rather than returning partial text, if the load did not finish in time.
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
        return activity.dataTextView.getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // AlertDialog puts its message in the platform's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void textListsDataFilesAndShowsTheChosenOne() throws Exception {
        File dir = tmp.newFolder();
        // Uses CRLF line ends; the screen is expected to show them as plain newlines.
        write(new File(dir, "data2024.txt"), "A1\r\nA2\r\n");
        write(new File(dir, "data2025.txt"), "B1\r\n");
        // Neither zaznam.txt nor the directory named data_folder.txt may be listed, so the spinner
        // holds only the two data files.
        write(new File(dir, "zaznam.txt"), "not data");
        new File(dir, "data_folder.txt").mkdir();
        a_2.shownFolder = dir.getPath();
        // The remembered choice decides the preselected entry: data2025.txt sits at position 1.
        a_2.chosenDataFile = "data2025.txt";

        ActivityText activity = open(ActivityText.class);
        Spinner spinner = activity.findViewById(R.id.spinner_text_soubory);
        assertEquals(2, spinner.getCount());
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals("B1\n", shownText(activity));

        // A new selection loads that file and is stored back into a_2.chosenDataFile.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A1\nA2\n", shownText(activity));
        assertEquals("data2024.txt", a_2.chosenDataFile);

        // A remembered file that is gone: the first one is preselected.
        a_2.chosenDataFile = "data2019.txt";
        assertEquals(0, open(ActivityText.class).fileSpinner.getSelectedItemPosition());
    }

    @Test
    public void textWithoutDataFilesSaysSoAndClosesOnContinue() throws Exception {
        // Covers three cases: an empty folder, a path that does not exist, and a regular file in
        // place of a folder. Each must end in the same dialog.
        for (String folder : new String[]{tmp.newFolder().getPath(), tmp.getRoot() + "/missing", tmp.newFile().getPath()}) {
            a_2.shownFolder = folder;
            ActivityText activity = open(ActivityText.class);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Pro zobrazení nejsou k dispozici žádná textová data...",
                    message(dialog));
            // The positive button finishes the screen; idling lets the click's work run.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void settingsRowsCycleModeAndToggleAndWriteTheConfig() throws Exception {
        // c1 is where the screen writes apidi.cfg, which is read back below with
        // FileStorage.readConfig.
        a_2.c1 = tmp.newFolder().getPath();
        String cfg = a_2.c1 + "/apidi.cfg";
        // Starting values are mode Aktuální with dataMode 0 and both toggles set to Ano.
        ActivityMain.dataMode = 0;
        a_2.appMode = "Aktuální";
        a_2.remind = "Ano";
        a_2.checkUpdates = "Ano";

        ActivityNastaveniAplikace activity = open(ActivityNastaveniAplikace.class);
        ListView list = activity.findViewById(R.id.list_view_nastaveni_aplikace);
        assertEquals(3, list.getCount());
        String[] modes = {"Demo", "Import", "Aktuální"};
        int[] dataModes = {3, 5, 0};
        // Each click on row 0 steps the mode Aktuální → Demo → Import → Aktuální and sets dataMode
        // to 3, 5, then 0. The row shows the value in upper case.
        for (int i = 0; i < 3; i++) {
            click(list, 0);
            assertEquals(modes[i], FileStorage.readConfig(a_2.c1, "gc_rezim", "", cfg));
            assertEquals(dataModes[i], ActivityMain.dataMode);
            assertEquals(modes[i].toUpperCase(), rowValue(list, 0));
        }
        // Rows 1 and 2 flip gc_pripominat and gc_aktualizace between Ano and Ne; a second click on
        // row 2 brings it back to Ano.
        click(list, 1);
        click(list, 2);
        assertEquals("Ne", FileStorage.readConfig(a_2.c1, "gc_pripominat", "", cfg));
        assertEquals("Ne", FileStorage.readConfig(a_2.c1, "gc_aktualizace", "", cfg));
        assertEquals("NE", rowValue(list, 1));
        click(list, 2);
        assertEquals("Ano", FileStorage.readConfig(a_2.c1, "gc_aktualizace", "", cfg));
        assertEquals("ANO", rowValue(list, 2));
    }

    private static void click(ListView list, int position) {
        // The row view comes from the adapter and the position doubles as the item id, which is
        // all performItemClick needs to reach the screen's listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowValue(ListView list, int position) {
        // Builds a new row view from the adapter, so the text reflects the current setting rather
        // than a view laid out earlier.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView2)).getText().toString();
    }

    @Test
    public void helpShowsNapovedaTxtOrNothingWhenItIsMissing() throws Exception {
        // The help folder starts empty, so the first screen finds no napoveda.txt and shows
        // nothing.
        a_2.f1 = tmp.newFolder().getPath();
        TextView empty = open(ActivityNapoveda.class).findViewById(R.id.textViewNapoveda);
        assertEquals("", empty.getText().toString());

        write(new File(a_2.f1, "napoveda.txt"), "Nápověda\nřádek 2");
        TextView help = open(ActivityNapoveda.class).findViewById(R.id.textViewNapoveda);
        // The text comes back with a newline after its last line as well.
        assertEquals("Nápověda\nřádek 2\n", help.getText().toString());
    }

    @Test
    public void aboutShowsVersionLicencesAndPolicyPages() throws Exception {
        // The version line depends on smsGranted: with it false, the version carries the -kabel
        // suffix.
        a_2.smsGranted = false;
        ActivityOAplikaci cable = open(ActivityOAplikaci.class);
        assertEquals("Verze: 0.45-kabel",
                ((TextView) cable.findViewById(R.id.textView_verze)).getText().toString());
        a_2.smsGranted = true;
        ActivityOAplikaci activity = open(ActivityOAplikaci.class);
        assertEquals("Verze: 0.45",
                ((TextView) activity.findViewById(R.id.textView_verze)).getText().toString());

        int[] buttons = {R.id.button_licence_gnuplot, R.id.button_licence_touchimageview,
                R.id.button_licence_usbserial};
        int[] texts = {R.string.text_licence_gnuplot, R.string.text_licence_touchimageview,
                R.string.text_licence_usbserial};
        // Each licence button opens a dialog with its own string resource, and the positive button
        // must close it.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(texts[i]), message(dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }

        // The policy and terms buttons are reached as children 4 and 5 of the parent that holds
        // the licence buttons.
        ViewGroup screen = (ViewGroup) activity.findViewById(buttons[0]).getParent();
        WebView webView = activity.findViewById(R.id.webView_policy_conditions);
        assertEquals(View.GONE, webView.getVisibility());
        String[] pages = {"app_privacy_policy.html", "app_terms_and_conditions.html"};
        for (int i = 0; i < 2; i++) {
            screen.getChildAt(4 + i).performClick();
            assertEquals("file:///android_asset/" + pages[i], shadowOf(webView).getLastLoadedUrl());
            assertTrue(activity.getAssets().open(pages[i]).read() > 0);
        }
        // Once a page is shown, the WebView is visible and the third licence button is hidden.
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(buttons[2]).getVisibility());
    }
}
