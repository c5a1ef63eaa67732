/*
 * Drives ActivityMain end to end under Robolectric in native graphics mode and checks the graph
 * files it writes for a JPEG header. Each test resets the static state in a_2 and ActivityMain and
 * prepares the host with StartApp.prepareHost, passing false only in the test without storage
 * access. It then builds the activity and calls StartApp.waitLoaded after every start, button
 * press, list choice and menu click, so the work each step starts has finished before the next
 * assertion. Dialogs are taken as the latest one shown and checked by words in their Czech message
 * text.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dialog.FileStorage;
import app.dialog.PressHoldTimer;

import com.google.android.material.tabs.TabLayout;

import cz.selravex.apidi.custom.TouchImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    @Before
    public void freshProcess() {
        // Static state that a_2 and ActivityMain keep between tests in one JVM is set back to
        // fresh-process values, so each test starts the app from scratch.
        a_2.a1 = null;
        a_2.nativeLibraryDir = a_2.j1 = a_2.o1 = a_2.r1 = null;
        a_2.x2 = null;
        a_2.shownFolder = "";
        ActivityMain.dataMode = ActivityMain.selectedTab = -1;
        ActivityMain.backupStep = 0;
        ActivityMain.loading = false;
    }

    private ActivityMain start() throws Exception {
        // setup() takes the activity through create, start and resume before waitLoaded runs.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        StartApp.waitLoaded();
        return activity;
    }

    private static AlertDialog dialog() {
        // Cast to AlertDialog, so every dialog these tests touch is expected to be one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        StartApp.waitLoaded();
    }

    private static void choose(int item) throws Exception {
        // Clicks list row item, passing the same value as the row id.
        dialog().getListView().performItemClick(null, item, item);
        StartApp.waitLoaded();
    }

    private static void menu(ActivityMain activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        StartApp.waitLoaded();
    }

    private static boolean isJpeg(String file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // JPEG data starts with the bytes FF D8, which tells a written graph apart from an
            // empty or different file.
            return in.read() == 0xFF && in.read() == 0xD8;
        }
    }

    /** First start, then a few weeks of two scales of station 12345 up to today, then a second start. */
    private ActivityMain startWithData() throws Exception {
        // The first start creates the paths that a_2.c1 is read from below.
        StartApp.prepareHost(true);
        start();
        Calendar day = Calendar.getInstance();
        // Rows start 30 days back, and the day advances after each pass, so they cover the 30 days
        // before today at noon.
        day.add(Calendar.DAY_OF_YEAR, -30);
        try (FileWriter out = new FileWriter(a_2.c1 + "/zaznam.txt")) {
            for (int i = 0; i < 30; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
                for (int scale = 1; scale <= 2; scale++) {
                    // The ids are 1234501 and 1234502, and the weight is 40 + 5 × scale − 0.1 ×
                    // day, so scale 1 falls from 45.0 to 42.1 and scale 2 from 50.0 to 47.1. The
                    // temperature is 4.5, and Locale.ROOT keeps the decimal point a dot.
                    out.write(String.format(Locale.ROOT, "%07d\t%02d/%02d/%04d 12:00:00\t%6.1f\t%5.1f\t0\n", 1234500 + scale,
                            day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR), 40 + scale * 5 - i * 0.1, 4.5));
                }
            }
        }
        // A second start finds the records and draws its graphs from them.
        return start();
    }

    @Test
    public void firstStartUnpacksLinksAndOffersDemo() throws Exception {
        StartApp.prepareHost(true);
        start();
        assertTrue(new File(a_2.f1 + "/apidi_plt.run").exists());   // from zdroje.zip
        assertTrue(new File(a_2.f1 + "/demo0.txt").exists());       // from assetFiles
        assertTrue(new File(a_2.g1 + "/apidiplot").canExecute());
        assertTrue(new File(a_2.b1 + "/unzippedFiles/version_2").exists());
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("DEMO"));
        // Accepting the DEMO offer switches to Demo mode and shows folder a_2.d1 with six graphs,
        // plus the previous year's yearly graph under a_2.e1.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Demo", a_2.appMode);
        assertEquals(a_2.d1, a_2.shownFolder);
        assertTrue(ActivityMain.itemData.getTitle().toString().startsWith("DEMO_"));
        for (String graph : new String[] {"0ct", "1ct", "2ct", "3ct", "4ct", "rok"}) {
            assertTrue(graph, isJpeg(a_2.d1 + "/graf_" + graph + ".jpg"));
        }
        assertTrue(isJpeg(a_2.e1 + "/" + (Calendar.getInstance().get(Calendar.YEAR) - 1) + "/graf_rok.jpg"));
    }

    @Test
    public void graphsAreDrawnByGnuplotExportedBackedUpAndShownInTabs() throws Exception {
        ActivityMain activity = startWithData();
        for (String graph : new String[] {"0ct", "1ct", "2ct", "3ct", "4ct", "rok"}) {
            assertTrue(graph, isJpeg(a_2.c1 + "/graf_" + graph + ".jpg"));
        }
        assertTrue(isJpeg(a_2.n1 + "/graf_rok.jpg"));
        assertTrue(new File(a_2.n1 + "/data1234501.txt").length() > 0);
        // findStepFolder gives the backup step's subpath, which is joined straight to the file
        // name; that step must hold a non-empty zaznam.txt.
        assertTrue(new File(a_2.k1 + "/" + ActivityMain.findStepFolder(a_2.k1) + "zaznam.txt").length() > 0);
        // itemData's title is the date that formatDate reads for c1.
        assertEquals(FileStorage.formatDate(a_2.c1), ActivityMain.itemData.getTitle());
        assertEquals(6, activity.viewPager.getAdapter().getCount());
        TouchImageView page = (TouchImageView) activity.viewPager.getChildAt(0);
        assertNotNull(page.getDrawable());
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(5).select();
        StartApp.waitLoaded();
        assertEquals(5, activity.viewPager.getCurrentItem());
        assertEquals(5, ActivityMain.selectedTab);
    }

    @Test
    public void dataMaintenanceFromTheMenu() throws Exception {
        ActivityMain activity = startWithData();
        // delete the current data: two confirmations
        menu(activity, R.id.menu0_udrzba_dat);
        // Item 1 of the maintenance list deletes the current data.
        choose(1);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // The records are truncated to zero length and the yearly graph is removed.
        assertEquals(0, new File(a_2.c1 + "/zaznam.txt").length());
        assertFalse(new File(a_2.c1 + "/graf_rok.jpg").exists());
        press(DialogInterface.BUTTON_NEGATIVE);                        // the DEMO offer: Ne
        // a backup step without data says so
        menu(activity, R.id.menu0_udrzba_dat);
        choose(0);
        // Item 0 sets dataMode to 2, after which the step menu is used.
        assertEquals(2, ActivityMain.dataMode);
        menu(activity, R.id.menu0_krok);
        // Choosing step 13 brings a dialog whose message contains "neobsahuje".
        choose(13);
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("neobsahuje"));
        press(DialogInterface.BUTTON_POSITIVE);
        // restore from step 0: two confirmations, graphs drawn again
        menu(activity, R.id.menu0_krok);
        choose(0);
        assertTrue(new File(a_2.shownFolder + "/zaznam.txt").length() > 0);   // the step shown holds the backup
        menu(activity, R.id.menu0_obnova);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(a_2.c1 + "/zaznam.txt").length() > 0);
        assertTrue(isJpeg(a_2.c1 + "/graf_rok.jpg"));
        // After the restore, the shown folder is a_2.c1 again.
        assertEquals(a_2.c1, a_2.shownFolder);
        // refresh DEMO data: two confirmations, DEMO and its last two years drawn
        menu(activity, R.id.menu0_udrzba_dat);
        // Item 2 refreshes the DEMO data, after which DEMO and its archives for the two previous
        // years each have a yearly graph.
        choose(2);
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(isJpeg(a_2.d1 + "/graf_rok.jpg"));
        assertTrue(isJpeg(a_2.e1 + "/" + (year - 1) + "/graf_rok.jpg"));
        assertTrue(isJpeg(a_2.e1 + "/" + (year - 2) + "/graf_rok.jpg"));
        // in DEMO the current data are not deleted
        menu(activity, R.id.menu0_udrzba_dat);
        choose(1);
        // In Demo mode the delete choice shows a dialog about DEMO instead.
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("DEMO"));
        // DEMO archive, year chosen from the list
        menu(activity, R.id.menu0_archiv);
        assertEquals(a_2.e1 + "/" + (year - 1), a_2.shownFolder);
        menu(activity, R.id.menu0_rok);
        // The order of the year list is not fixed here, so whichever of the first two items is
        // year − 2 gets chosen.
        choose(dialog().getListView().getAdapter().getItem(0).equals(String.valueOf(year - 2)) ? 0 : 1);
        assertEquals(a_2.e1 + "/" + (year - 2), a_2.shownFolder);
        // the other screens
        menu(activity, R.id.menu0_napoveda);
        assertEquals(ActivityNapoveda.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuIsMadeWhileATaskHoldsTheLock() throws Exception {
        StartApp.prepareHost(true);
        ActivityMain activity = start();
        PressHoldTimer lock = a_2.x2;
        // The lock is held while the menu is rebuilt; the other thread releases it only after five
        // seconds.
        lock.start();
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
            }
            lock.stop();
        });
        release.start();
        MenuItem before = ActivityMain.itemCurrent;
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // Read before the test's own stop, this shows the menu was rebuilt while the lock was
        // still running, so building it does not wait for the lock.
        boolean held = lock.isRunning();
        lock.stop();
        // Wakes the release thread from its sleep, so it stops the already stopped lock and ends.
        release.interrupt();
        assertTrue(held);
        // A new MenuItem object shows the menu was made again.
        assertTrue(ActivityMain.itemCurrent != before);
    }

    @Test
    public void withoutTheAutoRevokeScreenTheAppDetailsOpen() throws Exception {
        StartApp.prepareHost(true);
        Application app = RuntimeEnvironment.getApplication();
        // The app is not exempt from auto-revoke, and the start is expected to show a dialog about
        // it.
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(false);
        // With activity checking on, starting an intent that no activity resolves would fail, so a
        // settings app details screen is registered for the intent below.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + app.getPackageName()));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        ActivityMain activity = start();
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("automatického odebrání"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the app details settings for this package.
        assertEquals(details.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutStorageTheAppEnds() throws Exception {
        StartApp.prepareHost(false);
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED for all-files access makes the app request permissions with request code 1.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // An empty permission result for that request code is delivered by hand.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        StartApp.waitLoaded();
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("přístup k souborům"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming the message ends the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSmsTheAppEnds() throws Exception {
        StartApp.prepareHost(true);
        // Only the two SMS permissions are denied here.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        StartApp.waitLoaded();
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("SMS zatím nepovolili"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
