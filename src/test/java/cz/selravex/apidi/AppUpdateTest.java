/*
 * Tests the update check of the main screen against an UpdateServer that serves a temporary web
 * folder. setUp resolves the app paths and writes an apidi.cfg that turns updates on and names the
 * server. The first start after a newer revision appears stores the offer without showing it, and
 * the next start shows the dialog. Accepting downloads the package and starts the installer.
 * Declining, a revision that is not newer, or an unreachable server leaves no stored offer.
 * runJoined waits for the check and download threads, so the asserts see their results.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.FileStorage;
import network.UpdateServer;

/** The app update (gc_aktualizace=Ano) against the stand-in web server, with the files the test puts there. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File software;
    private UpdateServer server;
    private ActivityMain activity;

    @Before
    public void setUp() throws Exception {
        a_2.a1 = null;
        a_2.o1 = null;
        FileStorage.initPaths(RuntimeEnvironment.getApplication());
        new File(a_2.i1).mkdirs();
        new File(a_2.o1).mkdirs();
        File web = tmp.newFolder();
        // The server serves the web folder, and the update files are put under this path inside
        // it.
        software = new File(web, "img/cms/software");
        software.mkdirs();
        server = new UpdateServer(web);
        // apidi.cfg in a_2.c1 turns updates on and names the local server's address.
        write(new File(a_2.c1, "apidi.cfg"), "gc_aktualizace=Ano\ngc_server_aktualizaci=" + server.address() + "\n");
    }

    @After
    public void tearDown() {
        // Stopped after every test so the server does not outlive it;
        // declinedNotNewerOrNoServerOffersNothing also stops it early to cut the connection.
        server.stop();
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a step of the app, waits for the threads it starts (check, download), then lets the main thread run. */
    private static void runJoined(Runnable step) throws Exception {
        // Threads that exist before the step are skipped, so only threads the step starts are
        // joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        // Runs first because the step may post the code that starts its threads.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only default thread names ("Thread-N") are joined, for up to 10 s each; other new
            // threads are left to run.
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
        }
        // Runs again to deliver what the finished threads posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A start of the app as far as the update goes: the main screen, then its update step (checkAppUpdate). */
    private void start() throws Exception {
        // Kept in a field because the tests check this activity's started intents and whether it
        // is finishing.
        ActivityMain started = activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        runJoined(() -> started.checkAppUpdate(started.progressBar));
    }

    private boolean offerStored() {
        return new File(a_2.i1, "posledni_apk.txt").exists();
    }

    /** Starts the app with revision 3 on the server: the offer is stored, then shown at the next start. */
    private AlertDialog offerShown() throws Exception {
        // The server file holds the revision number on its first line and the package file name on
        // its second.
        write(new File(software, "posledni_apk.txt"), "3\nnovy.apk\n");
        start();
        assertArrayEquals(new String[] {"3", "novy.apk"}, ActivityMain.readFileLines(a_2.i1 + "/posledni_apk.txt"));
        // The first start copies both lines locally but opens no dialog; only the second start
        // offers the update.
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("novy.apk"));
        return dialog;
    }

    @Test
    public void newerRevisionIsOfferedDownloadedAndInstalledOnce() throws Exception {
        byte[] apk = new byte[5000];
        // Seeded random data, so the downloaded file can be compared byte for byte.
        new Random(1).nextBytes(apk);
        Files.write(new File(software, "novy.apk").toPath(), apk);
        AlertDialog dialog = offerShown();

        runJoined(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertArrayEquals(apk, Files.readAllBytes(new File(a_2.o1, "novy.apk").toPath()));
        Intent install = null;
        // Drains every started activity and keeps the last ACTION_VIEW intent, which is the
        // install request.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(next.getAction())) install = next;
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through the app's FileProvider under download/, not as a file
        // path.
        assertEquals("content://cz.selravex.apidi.fileProvider/download/novy.apk", install.getData().toString());
        assertTrue(activity.isFinishing());

        assertFalse(offerStored());
        start();
        assertFalse(offerStored());
        // After an install the offer is gone, and a later start adds no dialog to the one already
        // shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void failedDownloadLeavesNoFileAndInstallsNothing() throws Exception {
        // novy.apk is not put on the server here, so the download fails, leaves no partial file,
        // keeps the screen open and clears the loading flag.
        AlertDialog dialog = offerShown();
        runJoined(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertFalse(new File(a_2.o1, "novy.apk").exists());
        assertFalse(activity.isFinishing());
        assertFalse(ActivityMain.loading);
    }

    @Test
    public void declinedNotNewerOrNoServerOffersNothing() throws Exception {
        AlertDialog dialog = offerShown();
        runJoined(() -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
        assertFalse(new File(a_2.o1, "novy.apk").exists());
        assertFalse(offerStored());
        start();
        assertFalse(offerStored());

        // Removed before the older-revision check so that the earlier decline is not what stops
        // the offer.
        new File(a_2.i1, "odmitnuta_apk.txt").delete();
        // Revision 2 is not newer than the app, so nothing is stored.
        write(new File(software, "posledni_apk.txt"), "2\nstary.apk\n");
        start();
        assertFalse(offerStored());

        // With the server stopped the check fails quietly: no offer is stored and no second dialog
        // appears.
        server.stop();
        write(new File(software, "posledni_apk.txt"), "3\nnovy.apk\n");
        start();
        assertFalse(offerStored());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
