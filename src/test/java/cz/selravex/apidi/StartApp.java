/*
 * Starts ActivityMain the way a user would and prints what it shows, for a person to read rather
 * than to assert. prepareHost sets up the host and plugs in a station with one scale. waitLoaded
 * runs the main thread until ActivityMain.loading turns false. start prints the title, the visible
 * menu items, the tabs, the shown graph's path and any open dialog, then draws the window into
 * target/start.png. prepareHost and waitLoaded are public static, so other tests can call them.
 */
package cz.selravex.apidi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.CableStation;

/**
 * The start: ActivityMain launched in Robolectric as a user starts the app, with the host's parts done
 * as Android does them: the native-library folder is stubs/nativelib, the rights asked for are granted,
 * all-files access and the battery exemption too; the stand-in station (stubs/standin) is plugged in by its
 * cable, with one scale. Prints what the screen shows, saves target/start.png.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CableUsb.class)
public class StartApp {

    /** The host's parts Android does before and while the app starts; granted: the user grants what is asked. */
    public static void prepareHost(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory the test runs in.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/nativelib").getAbsolutePath();
        ShadowEnvironment.addExternalDir("sdcard");
        CableStation station = new CableStation(32, 1, 129);
        station.scales.add(new CableStation.Scale(1, 1));
        CableUsb.plugIn(station, granted);
        // Without the grant nothing below runs: no runtime permissions, no all-files mode, no
        // battery exemption and no auto-revoke exemption.
        if (!granted) {
            return;
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.INTERNET);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setAutoRevokeWhitelisted(true);
    }

    /** Runs the main thread until the screen's loading has ended. */
    public static void waitLoaded() throws InterruptedException {
        // At most 1200 rounds of 100 ms, about two minutes. Each round idles the main looper
        // first, so work posted from other threads is handled before loading is checked.
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!ActivityMain.loading) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("loading did not end");
    }

    @Test
    public void start() throws Exception {
        prepareHost(true);
        // setup() runs create, start and resume, but loading may still be going on afterwards,
        // hence waitLoaded.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitLoaded();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
            }
        }
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        ActivityMain.DataPagerAdapter pages = (ActivityMain.DataPagerAdapter) activity.viewPager.getAdapter();
        // With no adapter the image line prints "-". Otherwise the file is the current page's
        // graph name under dataPath, marked when it does not exist yet.
        File shown = pages == null ? null : new File(pages.dataPath, pages.graphs[activity.viewPager.getCurrentItem()]);
        System.out.println("Image: " + (shown == null ? "-" : shown + (shown.exists() ? "" : " (none yet)")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            // Only buttons that exist and are visible are printed.
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(b);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    System.out.println("  [" + button.getText() + "]");
                }
            }
        }
        View root = activity.getWindow().getDecorView();
        // Real drawing needs the NATIVE graphics mode set on the class; the bitmap takes the
        // window's laid-out size.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
