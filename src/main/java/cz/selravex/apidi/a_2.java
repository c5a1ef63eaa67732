package cz.selravex.apidi;

import app.dialog.PressHoldTimer;
import java.io.File;
import java.util.Date;
import java.util.TimeZone;

/** The app's globals: paths, app settings, the station now loaded, the cable state and the timers. */
public class a_2 {
    // asset file names: copied with zdroje.zip into the batch folder, 0_ to demo, 1_ and 2_ to the demo archive
    public static String[] assetFiles = {"apidi.cfg", "apidi_plot.cfg", "99998.cfg", "99999.cfg", "demo0.txt", "demo1.txt", "demo2.txt", "napoveda.txt"};
    public static String[] demoAssetFiles = {};
    public static String[] archive2019AssetFiles = {};
    public static String[] archive2018AssetFiles = {};
    public static String nativeLibraryDir = null;

    // paths (FileStorage.initPaths)
    public static File a1;
    public static String b1 = "", c1 = "", d1 = "", e1 = "", f1 = "", g1 = "", h1 = "", i1 = "", j1 = null;   // j1, o1, r1 (and nativeLibraryDir): null until initPaths
    public static String k1 = "", l1 = "", m1 = "", n1 = "", o1 = null, p1 = "", q1 = "", r1 = null;

    // the station loaded from <id>.cfg (PrijimacZprav.loadConfig / saveConfig)
    public static int s1 = 0, t1 = 0xF0, u1 = 0, v1 = 0, w1 = 0xF0;
    /**
     * The station password. SmsCommandSender puts its first 4 characters in bytes 13-16 and builds
     * the data key only when it has exactly 4.
     */
    public static String x1 = "";
    /**
     * y1 to K1 fill command bytes 17-29, one byte each, so only their low 8 bits are sent.
     */
    public static int y1 = 0, z1 = 6, A1 = 18, B1 = 1, C1 = 30, D1 = 0, E1 = 0, F1 = 0, G1 = 0;
    public static int H1 = 3, I1 = 1, J1 = 1, K1 = 1;
    /**
     * The four phones; FileStorage.parseHexBytes packs each into 8 bytes at 30-61.
     */
    public static String L1 = "", M1 = "", N1 = "", O1 = "";
    /**
     * Sent in two bytes, 62-63, low byte first.
     */
    public static int P1 = 0;
    public static String Q1 = "";
    /**
     * R1 to c2 fill bytes 68-81; U1 and V1 take two bytes each (low byte first), which makes 14
     * bytes.
     */
    public static int R1 = 0x81, S1 = 0, T1 = 0, U1 = 0, V1 = 0, W1 = 0, X1 = 0, Y1 = 0, Z1 = 0;
    public static int a2 = 0, b2 = 0, c2 = 5, d2 = 0, e2 = 0, f2 = 0, g2 = 0, h2_2 = 0, i2 = 0, j2 = 0, k2 = 0;
    public static String l2 = "", m2 = "";
    public static int n2 = 0, o2 = 0, p2 = 0, q2 = 0, r2 = 0, s2 = 0, t2 = 0;

    // permissions and the global busy lock
    public static boolean smsGranted = false;   // RECEIVE_SMS and SEND_SMS granted
    public static boolean storageGranted = false;
    public static boolean commandsAllowed = false;
    public static PressHoldTimer x2;

    // serial reply timers (UsbSerialFragment)
    public static PressHoldTimer y2, z2, A2, B2, C2, D2;

    // last shell command: exit code and first error line
    public static int shellExitCode = 255;
    public static String shellError = "";

    public static String shownFolder = "";
    public static String chosenDataFile = null;   // data*.txt chosen last in ActivityText
    public static int remoteStationId = 0;   // station chosen in the remote settings
    public static String appMode = "Aktuální";   // gc_rezim
    public static String remind = "Ano";   // gc_pripominat
    public static String checkUpdates = "Ano";   // gc_aktualizace
    public static String updateServer = null;   // gc_server_aktualizaci: update server "http://host:port" (null: the maker's)
    /**
     * The tests expect 99 after a file that cannot be read or parsed.
     */
    public static int M2 = 0;                   // last error code

    // cable: station and scale
    public static String stationDir = "";
    public static int stationId = 0;
    public static int stationAddress = 0;
    public static int exitAction = 0;   // action to run on return from a cable screen
    public static int scaleAddress = 0;
    public static int newScaleAddress = 0;
    public static float readWeight = 0;   // scale weight read, kg
    public static float newWeight = 0;   // kg
    /**
     * Indexed by bus position, 0 to 31.
     */
    public static int[] freePositions = new int[32];   // 1 = free bus position
    public static String scaleCaption = "";
    public static boolean scaleChannelOn = false;
    public static int scalesFound = 0;
    public static boolean downloadAllData = true;

    /** Station time (local winter time, 2000-01-01 = 946681200) to Unix time (toReal) and back. */
    public static int toTimestamp(int time, boolean toReal) {
        TimeZone tz = TimeZone.getDefault();
        // The cast to long is needed: time * 1000 in int overflows for any present-day time.
        int dst = tz.inDaylightTime(new Date(time * 1000L)) ? tz.getDSTSavings() / 1000 : 0;
        // Example: with one hour of DST savings, a summer value moves by 3600 s, back with toReal
        // and forward without it. Winter values pass unchanged.
        return toReal ? time - dst : time + dst;
    }
}
