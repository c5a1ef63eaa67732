/*
 * Robolectric tests of FileStorage, GraphExporter, ConfigScanner and PressHoldTimer against files
 * the tests write themselves. Before each test the default time zone becomes Europe/Prague and two
 * of a_2's path fields are cleared. FileStorage.initPaths then refills the paths over a fake
 * external storage, and storage access is granted both in a_2.storageGranted and in the
 * AppOpsManager shadow. The original zone is put back after each test. Failing calls are checked
 * through a_2.M2, which must read 99 afterwards.
 */
package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Binder;
import android.os.Looper;
import cz.selravex.apidi.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The storage core on data the tests make: settings, records, graph listings, export, backup ring. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The default zone as it was before this class changed it; zone() puts it back after each
     * test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private String c1;

    @Before
    public void paths() {
        // A fixed zone makes the local date-times in the test files and in time() map to the same
        // epoch seconds on any host, summer time included.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
        Application app = RuntimeEnvironment.getApplication();
        // a_2's fields are static and keep their values from earlier tests in the same JVM, so
        // these two are cleared before initPaths runs again.
        a_2.a1 = null;
        a_2.j1 = null;
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        FileStorage.initPaths(app);
        // Copied after initPaths has set a_2.c1; every test writes its files under this folder.
        c1 = a_2.c1;
        FileStorage.makeDirectory(new File(c1));
        // storage permission and "all files" access, as the app asks for them
        a_2.storageGranted = true;
        shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), app.getPackageName());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Binder.getCallingUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @After
    public void zone() {
        TimeZone.setDefault(zone);
    }

    private static void write(String path, String... lines) throws Exception {
        // Lines are joined with a newline and the last one is ended too, so a file written as "A"
        // reads back as "A\n".
        Files.write(new File(path).toPath(), (String.join("\n", lines) + "\n").getBytes());
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    private static int time(int y, int m, int d, int h) {
        // The month is 1-based here and turned into Calendar's 0-based field; minutes and seconds
        // are 0, and the result is epoch seconds in the default zone, e.g. time(2024, 3, 5, 14) is
        // 5 March 2024 14:00 in Prague.
        return (int) (new GregorianCalendar(y, m - 1, d, h, 0).getTimeInMillis() / 1000);
    }

    @Test
    public void settingsAreReadWrittenAndDefaulted() throws Exception {
        String cfg = c1 + "/apidi.cfg";
        // The key "12345 " has a space before its equals sign, and telcis has a second equals sign
        // inside its value. The assert after this expects the first line rewritten in place as
        // "12345=Sad", the comment line kept and gc_rezim appended at the end.
        write(cfg, "# jmena stanic", "12345 =Louka", "telcis=+420=1");
        FileStorage.writeConfig(c1, "12345", "Sad", null);
        FileStorage.writeConfig(c1, "gc_rezim", "Demo", null);
        assertEquals("# jmena stanic\n12345=Sad\ntelcis=+420=1\ngc_rezim=Demo\n", read(cfg));
        assertFalse(new File(c1 + "/pomocny.txt").exists());
        // Only the first equals sign splits a line, so the value is "+420=1".
        assertEquals("+420=1", FileStorage.readConfig(c1, "telcis", "", null));
        assertEquals("?", FileStorage.readConfig(c1, "99999", "?", cfg));

        // missing keys take their defaults; a missing file is made with the defaults
        a_2.remind = "Ne";
        // gc_rezim is read from the file, while remind, whose key is missing, is reset to its
        // default "Ano".
        assertTrue(FileStorage.loadSettings(cfg));
        assertEquals("Demo", a_2.appMode);
        assertEquals("Ano", a_2.remind);
        String fresh = c1 + "/nove.cfg";
        a_2.appMode = "Import";
        a_2.checkUpdates = "Ne";
        assertTrue(FileStorage.loadSettings(fresh));
        // The new file holds gc_rezim with the value loadSettings put into appMode, and that value
        // is not the "Import" set before.
        assertEquals(FileStorage.readConfig(c1, "gc_rezim", "", fresh), a_2.appMode);
        assertEquals("Ano", a_2.checkUpdates);
        assertFalse(a_2.appMode.equals("Import"));

        // a folder where the file should be: the load fails with error 99
        assertFalse(FileStorage.loadSettings(c1));
        assertEquals(99, a_2.M2);
    }

    @Test
    public void recordsAreParsed() throws Exception {
        String zaznam = c1 + "/zaznam.txt";
        // The header starts with ';', the first row ends in a "; rano" comment, and weights use a
        // decimal comma or point.
        write(zaznam, "; stanice\tdatum cas\thmotnost\tteplota",
                "1234501\t5/3/2024 14:37:12\t45,1\t12.5 ; rano",
                "1234502\t31/12/2023 23:00:00\t-3,2\t-1.5\t9",
                "1234501\t6/3/2024 8:00:00\t45.3",
                "stanice\t6/3/2024 8:00:00\t45.3\t1.0");
        // There is room for four rows of five values; the rows read are followed by
        // Integer.MAX_VALUE in the first column.
        int[][] values = new int[4][5];
        int[] years = new int[2];
        assertTrue(FileStorage.readMeasurements(zaznam, years, values));
        // Weight is kept in tenths and temperature in hundredths, so 45,1 becomes 451 and 12.5
        // becomes 1250. The time is expected as 14:00, not the 14:37:12 written, and a row without
        // a fifth column gives 0.
        assertArrayEquals(new int[] {1234501, time(2024, 3, 5, 14), 451, 1250, 0}, values[0]);
        // The fifth column 9 comes back as 1, and -3,2 and -1.5 become -32 and -150.
        assertArrayEquals(new int[] {1234502, time(2023, 12, 31, 23), -32, -150, 1}, values[1]);
        // Only two rows are taken; neither the row with three columns nor the row with "stanice"
        // as id is.
        assertEquals(Integer.MAX_VALUE, values[2][0]);
        assertArrayEquals(new int[] {2023, 2024}, years);

        // a missing file is made empty; a bad number fails with error 99
        assertTrue(FileStorage.readMeasurements(c1 + "/novy.txt", years, values));
        assertTrue(new File(c1 + "/novy.txt").exists());
        // No rows: the end mark sits in the first slot.
        assertEquals(Integer.MAX_VALUE, values[0][0]);
        write(zaznam, "1234501\t5/3/2024 14:00:00\t4.5.1\t12.5");
        assertFalse(FileStorage.readMeasurements(zaznam, years, values));
        assertEquals(99, a_2.M2);
    }

    @Test
    public void archiveIsUnpackedIntoTheFolderGivenWithoutSlash() throws Exception {
        // The archive has a .so name and one entry in a subfolder with a space in its name.
        File zip = new File(c1, "libzipfonts_x.so");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("fonts/run me.sh"));
            out.write("echo".getBytes());
            out.closeEntry();
        }
        // The target has no trailing slash, yet the entry must land under root/ and come out
        // executable.
        FileStorage.extractZip(zip.getPath(), c1 + "/root");
        File unpacked = new File(c1 + "/root/fonts/run me.sh");
        assertEquals("echo", read(unpacked.getPath()));
        assertTrue(unpacked.canExecute());
    }

    @Test
    public void graphListingsForShortWindowAndYear() throws Exception {
        // more numbered names than the 31 places of the name table
        String[] names = new String[32];
        names[0] = "12345=Louka";
        for (int n = 1; n < names.length; n++) {
            names[n] = (20000 + n) + "=Sad " + n;
        }
        write(c1 + "/apidi.cfg", names);
        write(c1 + "/zaznam.txt",
                "1234501\t20/5/2022 12:00:00\t30.0\t8.0",
                "1234501\t10/6/2023 12:00:00\t40.0\t10.0",
                "1234501\t14/6/2024 12:00:00\t41.0\t11.0",
                "1234502\t15/6/2024 13:00:00\t95.5\t20.0",
                "1234501\t15/6/2024 12:00:00\t41.5\t12.0",
                "1234501\t16/6/2024 12:00:00\t42.0\t12.0");
        write(c1 + "/flt_kratky.cfg", "HISTORIE=0", "KRATKY_GRAF_DNU=10");
        write(c1 + "/flt_rok.cfg", "ROK_GRAF=2023", "HISTORIE=2");
        int ref = time(2024, 6, 15, 10);
        new GraphExporter(c1).loadConfigAndExport(c1, c1 + "/flt_kratky.cfg", c1 + "/apidi.cfg", ref, "filtr0");
        // The window runs from 6 to 16 June, 10 days back from the newest record. Both scales of
        // 12345 are listed, each name right-aligned to 58 places with the id split as 12345-01,
        // and MAX_HMOT is 100 against a top weight of 95.5.
        assertEquals("ROK = 2024\nMIN_DAT = \"6/6/2024\"\nMAX_DAT = \"16/6/2024\"\n"
                + "SOUBOR00 = 'filtr01234501.txt'\n" + String.format("NAZEV00 = '%58s 12345-01'\n", "Louka")
                + "SOUBOR01 = 'filtr01234502.txt'\n" + String.format("NAZEV01 = '%58s 12345-02'\n", "Louka")
                + "ROK_LEGENDY = \"'      2024 '\"\nMAX_HMOT = 100\n", read(c1 + "/filtr0.txt"));
        // Only 14 and 15 June of scale 01 are listed. The fourth column is the change from the
        // first listed weight, 41.5 - 41.0 = 0.5, and weight and change are padded to six places,
        // temperature to five.
        assertEquals("1234501\t14/06/2024 12:00:00\t  41.0\t   0.0\t 11.0\t0\n"
                + "1234501\t15/06/2024 12:00:00\t  41.5\t   0.5\t 12.0\t0\n", read(c1 + "/filtr01234501.txt"));

        // a past year ends on 31 December; last year's rows are laid over it after a blank line
        new GraphExporter(c1).loadConfigAndExport(c1, c1 + "/flt_rok.cfg", c1 + "/apidi.cfg", ref, "filtr2");
        assertEquals("ROK = 2023\nMIN_DAT = \"10/12/2023\"\nMAX_DAT = \"31/12/2023 23:59:59\"\n"
                + "SOUBOR00 = 'filtr21234501.txt'\n" + String.format("NAZEV00 = '%58s 12345-01'\n", "Louka")
                + "ROK_LEGENDY = \"' 2022-2023 '\"\n", read(c1 + "/filtr2.txt"));
        // The 2022 row is dated into 2023 (20/05/2023) and placed first; its change is 0.0, and
        // the 2023 row's change is 40.0 - 30.0 = 10.0.
        assertEquals("1234501\t20/05/2023 12:00:00\t  30.0\t   0.0\t  8.0\t0\n\n"
                + "1234501\t10/06/2023 12:00:00\t  40.0\t  10.0\t 10.0\t0\n", read(c1 + "/filtr21234501.txt"));

        // a value with a space cannot be read: error 99 and no listing
        write(c1 + "/flt_kratky.cfg", "KRATKY_GRAF_DNU= 10");
        new GraphExporter(c1).loadConfigAndExport(c1, c1 + "/flt_kratky.cfg", c1 + "/apidi.cfg", ref, "filtr1");
        assertEquals(99, a_2.M2);
        assertFalse(new File(c1 + "/filtr1.txt").exists());
    }

    @Test
    public void exportNewestFirstThenStationListAndLatestDate() throws Exception {
        assertEquals("--.--.--", FileStorage.formatDate(c1));
        // HLAV_TXT_SOUBORU supplies the header line of each exported data file.
        write(c1 + "/apidi.cfg", "12345=Louka", "HLAV_TXT_SOUBORU=STAN/CIS  DATUM CAS   [kg] ROZDIL TEPL");
        write(c1 + "/zaznam.txt",
                "1234501\t31/12/2022 12:00:00\t30.0\t5.0",
                "1234501\t2/1/2023 12:00:00\t35.0\t6.0",
                "1234501\t14/6/2024 12:00:00\t41.0\t11.0",
                "1234501\t15/6/2024 12:00:00\t41.5\t12.0\t1",
                "1234502\t15/6/2024 13:00:00\t95.5\t20.0",
                "1234501\t16/6/2024 12:00:00\t42.0\t12.0");
        write(c1 + "/graf_0ct.jpg", "jpg");
        new GraphExporter(c1).exportLastYear(a_2.n1, time(2024, 6, 15, 14));
        // Lines end in CRLF, the newest comes first, and dates are dd/mm/yy with the hour only.
        // The 16 June row, the 15 June row marked 1 and the 31/12/2022 row are not listed, and the
        // change is taken from the older listed row: 41.0 - 35.0 = 6.0.
        String station1 = "STAN/CIS  DATUM CAS   [kg] ROZDIL TEPL\r\n"
                + "1234501 14/06/24 12   41.0   6.0  11.0\r\n"
                + "1234501 02/01/23 12   35.0   0.0   6.0\r\n";
        assertEquals(station1, read(c1 + "/data1234501.txt"));
        assertEquals(station1, read(a_2.n1 + "/data1234501.txt"));
        assertTrue(new File(a_2.n1 + "/data1234502.txt").exists());
        assertTrue(new File(a_2.n1 + "/graf_0ct.jpg").exists());

        // the newest export date, and the stations that have a NNNNN.cfg
        assertEquals("15.6.24", FileStorage.formatDate(c1));
        for (String name : new String[] {"12345.cfg", "00007.cfg", "1234.cfg", "1234a.cfg"}) {
            write(c1 + "/" + name, "");
        }
        // Only names of five digits plus .cfg count, so 1234.cfg, 1234a.cfg and apidi.cfg are
        // skipped. The numbers are sorted ascending, and a station without a name in apidi.cfg is
        // described with the "?" passed here.
        ConfigScanner scanner = new ConfigScanner(c1, "?");
        assertArrayEquals(new int[] {7, 12345}, scanner.cfgNumbers);
        assertArrayEquals(new String[] {"00007.cfg", "12345.cfg"}, scanner.cfgFileNames);
        assertArrayEquals(new String[] {"00007 ?", "12345 Louka"}, scanner.cfgDescriptions);
    }

    @Test
    public void backupRingOf14Snapshots() throws Exception {
        String k1 = a_2.k1;
        // a_2.k1 lies under a_2.j1, which initPaths sets to a path longer than nine characters
        // ending in a fixed folder name.
        assertTrue(k1.startsWith(a_2.j1) && a_2.j1.endsWith("/SelraVex") && a_2.j1.length() > 9);
        write(c1 + "/zaznam.txt", "A");
        write(c1 + "/apidi.cfg", "x=1");
        write(c1 + "/apidi_plot.cfg", "set grid");
        write(c1 + "/graf_0ct.jpg", "jpg");
        GraphExporter exporter = new GraphExporter(c1);
        assertFalse(exporter.restoreSnapshot(k1, 0));

        // the first backup marks slot 13; on the same day it is refreshed there
        exporter.rotateSnapshots(k1);
        // After the first rotation s0 is a folder, the marker file 13 shows the slot written last,
        // and s13 holds the copy.
        assertTrue(new File(k1 + "/s0").isDirectory() && new File(k1 + "/13").exists());
        assertEquals("A\n", read(k1 + "/s13/zaznam.txt"));

        // a day later a change goes to the next slot; a second change that day refreshes it
        new File(k1 + "/13").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        write(c1 + "/zaznam.txt", "B");
        exporter.rotateSnapshots(k1);
        write(c1 + "/zaznam.txt", "C");
        exporter.rotateSnapshots(k1);
        // The marker moved from 13 to 0, so the ring wraps from slot 13 to slot 0.
        assertTrue(new File(k1 + "/0").exists() && !new File(k1 + "/13").exists());
        assertEquals("C\n", read(k1 + "/s0/zaznam.txt"));
        // s1 is still empty, so the second change that day refreshed s0 rather than taking another
        // slot.
        assertEquals(0, new File(k1 + "/s1").list().length);

        // one step back restores slot 13 and drops what was not in it
        write(c1 + "/data1234501.txt", "");
        // Step 1 is one back from the newest slot 0, which is slot 13 holding "A".
        assertTrue(exporter.restoreSnapshot(k1, 1));
        assertEquals("A\n", read(c1 + "/zaznam.txt"));
        assertTrue(new File(c1 + "/graf_0ct.jpg").exists());
        assertFalse(new File(c1 + "/data1234501.txt").exists());
        assertFalse(exporter.restoreSnapshot(k1, 5));

        // a work folder without records gets the newest snapshot and the default names
        new File(c1 + "/zaznam.txt").delete();
        // zaznam.txt comes back from s0, the newest snapshot; the config keeps x=1 and gains the
        // 00000 default name.
        FileStorage.initWorkDir(c1);
        assertEquals("C\n", read(c1 + "/zaznam.txt"));
        assertEquals("1", FileStorage.readConfig(c1, "x", "", null));
        assertEquals("Stanoviste", FileStorage.readConfig(c1, "00000", "", null));

        a_2.storageGranted = false;
        assertFalse(exporter.restoreSnapshot(k1, 0));
    }

    @Test
    public void busyLockExpiresWithItsErrorCode() {
        PressHoldTimer lock = new PressHoldTimer(5 * 60 * 1000, 12);
        lock.start();
        // idleFor advances the main looper's fake clock, and four minutes is short of the
        // five-minute expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(lock.isRunning());
        lock.stop();
        assertFalse(lock.isRunning());
        assertEquals(0, lock.ticks);
        lock.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(lock.isRunning());
        // Left to expire, the lock stops itself, and ticks holds the code 12 given to the
        // constructor.
        assertEquals(12, lock.ticks);
    }
}
