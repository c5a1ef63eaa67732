/*
 * Runs the main screen: a pager of six graph images read from one data folder, plus a menu that
 * switches between current data, the yearly archive, backup steps, demo data, the demo archive and
 * imported data. Startup asks for permissions, then initDataAsync prepares storage, native
 * libraries, demo data and graphs on a background thread and posts progress codes to handler. Code
 * 101 ends loading, checks permissions and calls refreshMenu, and code 102 installs a downloaded
 * package. The static fields dataMode, selectedTab, backupStep and dataIndex are shared state that
 * refreshMenu reads to set a_2.shownFolder. refreshMenu does nothing while loading is set, or
 * before onCreateOptionsMenu gives those statics values. showConfirmDialog carries a string key to
 * handleMaintenanceAction, and actions that delete data ask twice.
 */
package cz.selravex.apidi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialog.AppUpdateClickListener;
import app.dialog.AppUpdateDialogListener;
import app.dialog.CheckApkUpdateTask;
import app.dialog.DownloadExecutableTask;
import app.dialog.FileStorage;
import app.dialog.GraphExporter;
import app.dialog.MainMenuClickListener;
import app.dialog.PermissionDialogListener;
import app.dialog.PressHoldTimer;
import app.dialog.ReminderDemoClickListener;
import app.dialog.ReminderDemoClickListenerA;
import app.dialog.ReminderDemoClickListenerB;
import app.dialog.RestoreBackupClickListener;
import app.dialog.RestoreBackupClickListenerA;
import app.dialog.RestoreBackupClickListenerB;

import com.google.android.material.tabs.TabLayout;

import cz.selravex.apidi.custom.TouchImageView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ActivityMain extends AppCompatActivity {

    /**
     * Menu items are static and are assigned only when onCreateOptionsMenu inflates the menu.
     * refreshMenu dereferences them, so it must not run before then; the -1 checks on dataMode and
     * selectedTab stop it from doing so.
     */
    public static MenuItem itemBackStep;
    public static MenuItem itemData;
    public static MenuItem itemArchive;
    public static MenuItem itemCurrent;
    public static MenuItem itemYear;
    public static MenuItem itemStep;
    public static MenuItem itemReport;
    public static MenuItem itemExport;
    public static MenuItem itemSync;
    public static MenuItem itemSettings;
    public static MenuItem itemHelp;
    public static MenuItem itemEdit;
    public static MenuItem itemArchiveYear;
    public static MenuItem itemFolder;
    public static MenuItem itemDemoEdit;
    /**
     * Each date keeps the placeholder until FileStorage.formatDate fills it after loading or on
     * resume, and refreshMenu puts it into the data item's title.
     */
    public static String currentDate = "--.--.--";
    public static String demoDate = "--.--.--";
    public static String importDate = "--.--.--";
    /**
     * Year of the archive folder shown in modes 1 and 4. selectYearFolder moves it to an existing
     * older year, or resets it to the year from FileStorage.formatYear(0) minus one when no usable
     * folder exists.
     */
    public static int dataIndex = 0;
    /**
     * Backup step used by findStepFolder and restoreSnapshot; findStepFolder rewrites any value of
     * 14 or more to 13 in this field itself.
     */
    public static int backupStep = 0;
    /**
     * Records which folder refreshMenu last chose; a dataMode outside 0 to 5 leaves it unchanged.
     */
    public static int activeSource = -1;
    /**
     * View mode 0 to 5, as labelled in refreshMenu, or -1 until onCreateOptionsMenu derives it
     * from a_2.appMode. While this field or selectedTab is -1, refreshMenu and onResume do
     * nothing.
     */
    public static int dataMode = -1;
    public static int selectedTab = -1;
    /**
     * True while the progress view covers the pager. refreshMenu returns at once while it is set,
     * which is why the handler clears it before calling refreshMenu.
     */
    public static boolean loading = false;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Replaced with a new GraphExporter on every load and every restore; during loading its
     * methods run on the loading thread.
     */
    public GraphExporter dataArchive;
    /**
     * Set to this in onCreate, and used to finish the activity once the package installer has been
     * started.
     */
    public ActivityMain activity;
    /**
     * Second line of the cached update notice. It appears as the version in the update dialog and
     * also serves as the file name for the download and for the install in message 102.
     */
    public String latestVersion;
    /**
     * Progress value that grows in steps of 7 during loading and is sent to handler; values up to
     * 100 move the bar.
     */
    public static int loadStep;

    /**
     * With state true, it shows the bar at 0 of 100 with the message and hides the pager. showBar
     * true makes the bar indeterminate, as the download uses it, while initDataAsync passes false
     * so the posted progress values show. With state false, message and showBar are ignored.
     */
    public final void setLoading(boolean state, String message, boolean showBar) {
        if (state) {
            loading = true;
            progressBar.setIndeterminate(showBar);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            progressText.setText(message);
            progressText.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
        } else {
            loading = false;
            progressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is constructed on the main
     * thread, so messages sent from the loading and download threads are handled on the main
     * thread and may touch views. The message code carries the meaning: 0 to 100 set the bar, 101
     * ends initDataAsync, 102 ends the download, and any other value above 100 only hides the
     * progress view.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes up to 100 are percentages, matching the maximum of 100 that setLoading sets.
            if (msg.what <= 100) {
                progressBar.setProgress(msg.what);
            } else {
                // End of loading. The progress view is hidden first, because refreshMenu ignores
                // calls while loading is true.
                if (msg.what == 101) {
                    setLoading(false, "", false);
                    // Demo mode is offered only when gc_pripominat is Ano, a_2.appMode is Aktuální
                    // and zaznam.txt is empty. Before the question appears, every jpg and every
                    // text file with the prefix data is removed from a_2.c1.
                    if (FileStorage.readConfig(a_2.c1, "gc_pripominat", "", a_2.c1 + "/apidi.cfg").equals("Ano") &&
                            a_2.appMode.equals("Aktuální") && FileStorage.isEmptyFile(a_2.c1 + "/zaznam.txt")) {
                        // App is in "Aktuální" mode and "zaznam.txt" is empty
                        FileStorage.runSystemCommand("rm -f " + a_2.c1 + "/*.jpg");
                        FileStorage.deleteTextFilesWithPrefix(a_2.c1, "data");
                        AlertDialog.Builder builder = new AlertDialog.Builder(progressText.getContext());
                        builder.setMessage(
                                "Aplikace zatím neobsahuje žádná data.\n\n" +
                                        "Pro vyzkoušení, jak se s aplikací pracuje, si v Nastavení aplikace můžete zapnout DEMO režim, kdy je aplikace naplněna ukázkovými DEMO daty.\n\n" +
                                        "Chcete nyní zapnout DEMO režim?");
                        builder.setPositiveButton(R.string.odpoved_ano, new ReminderDemoClickListenerB(ActivityMain.this, progressText));
                        builder.setNegativeButton(R.string.odpoved_ne, new ReminderDemoClickListenerA(ActivityMain.this, progressText));
                        ReminderDemoClickListener neutralListener = new ReminderDemoClickListener(ActivityMain.this, progressText);
                        builder.setNeutralButton(R.string.odpoved_nepripominat, neutralListener);
                        builder.create().show();
                    }
                    // Checks run in a fixed order. Storage comes first, then SMS. Only when SMS is
                    // granted are the auto-revoke exemption checks made, on API 30 and above, and
                    // the API 31 and API 30 branches differ only in their message. Each failure
                    // opens a dialog whose key names the missing right for
                    // PermissionDialogListener.
                    if (!FileStorage.hasStorageAccess()) {
                        showBlockingDialog(
                                progressText,
                                "neni_pravo_uloziste",
                                "Aplikace potřebuje přístup k souborům v interním úložišti zařízení. " +
                                        "Tento přístup můžete povolit při startu aplikace.\n\n" +
                                        "Protože jste přístup zatím nepovolili, aplikace bude ukončena.");
                    } else if (a_2.smsGranted) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            if (!getPackageManager().isAutoRevokeWhitelisted()) {
                                showBlockingDialog(
                                        progressText,
                                        "neni_pravo_nezrusit",
                                        "Aplikace potřebuje mít zrušenu funkci automatického odebrání již udělených práv, pokud byste aplikaci nějakou dobu nepoužívali.\n\n" +
                                                "Současně, od verze Androidu 12, musí mít také povoleno automatické spuštění.\n\n" +
                                                "Nastavení obou těchto funkcí obvykle bývá přímo někde v následujícím okně, nebo pod označením Oprávnění aplikací.");
                            }
                        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            if (!getPackageManager().isAutoRevokeWhitelisted()) {
                                showBlockingDialog(
                                        progressText,
                                        "neni_pravo_nezrusit",
                                        "Aplikace potřebuje mít zrušenu funkci automatického odebrání již udělených práv, pokud byste aplikaci nějakou dobu nepoužívali.\n\n" +
                                                "Nastavení této funkce obvykle bývá přímo někde v následujícím okně, nebo pod označením Oprávnění aplikací.");
                            }
                        }
                    } else {
                        showBlockingDialog(
                                progressText,
                                "neni_pravo_sms",
                                "Aplikace potřebuje povolit příjem a odesílání SMS.\n" +
                                        "Tato povolení můžete přidělit buď při startu aplikace (pokud vám to bude nabídnuto), anebo v nastavení Androidu v části nastavení práv pro aplikaci HiveLog.\n\n" +
                                        "Protože jste příjem a odesílání SMS zatím nepovolili, aplikace bude ukončena.");
                    }
                    // Runs right after any dialog is shown, not after it is answered, so the menu
                    // and pager are already rebuilt behind the dialog.
                    refreshMenu(dataMode, selectedTab);
                    // The loading thread also stops a_2.x2 just after it sends 101, so this call
                    // may come before or after that one.
                    a_2.x2.stop();
                } else {
                    // Every code above 101 ends the loading view; only 102 does anything more.
                    setLoading(false, "", false);
                    if (msg.what == 102) {
                        // Download finished, install executable and exit
                        try {
                            Context context = viewPager.getContext();
                            // The package is expected in a_2.o1 under the name held in
                            // latestVersion, the same folder and name that were handed to
                            // DownloadExecutableTask.
                            String filePath = a_2.o1 + "/" + latestVersion;
                            // From API 24 a file URI passed to another app throws
                            // FileUriExposedException. So a content URI from FileProvider, with
                            // authority packageName.fileProvider, is used, and the grant flags let
                            // the installer open it.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                // Required for Android 7.0 (version "N" or 24)
                                File path = new File(filePath);
                                context.getFilesDir().getCanonicalPath();
                                Uri apkUri = FileProvider.getUriForFile(
                                        context,
                                        context.getApplicationContext().getPackageName() + ".fileProvider",
                                        path);
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                                startActivity(install);
                            } else {
                                // Do it the way we used to
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(install);
                            }
                            // The activity finishes only after the installer has started. If
                            // anything above throws, the trace is printed and the activity stays
                            // open.
                            activity.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            }

        }
    };

    /**
     * Gives one zoomable image page for each entry of graphs, loading the file from dataPath when
     * the page is created. refreshMenu builds a new adapter each time it sets the shown folder.
     */
    public final class DataPagerAdapter extends PagerAdapter {

        public final String dataPath;

        public DataPagerAdapter(String dataPath) {
            this.dataPath = dataPath;
        }

        // One graph of the shown folder a tab, in the order of the tabs
        public final String[] graphs = {"graf_0ct.jpg", "graf_1ct.jpg", "graf_2ct.jpg", "graf_3ct.jpg", "graf_4ct.jpg", "graf_rok.jpg"};

        @Override
        public int getCount() {
            // Always six pages, whether or not the image files exist.
            return graphs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so the key object and the view are one
            // and the same.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TouchImageView image = new TouchImageView(container.getContext());
            File graph = new File(dataPath + "/" + graphs[position]);
            // A missing graph file leaves an empty image view rather than an error; for example, a
            // folder without graf_rok.jpg shows a blank last tab.
            if (graph.exists()) {
                image.setImageBitmap(BitmapFactory.decodeFile(graph.getPath()));
            }
            container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view that instantiateItem returned, so it can be removed directly.
            container.removeView((View) object);
        }
    }

    /**
     * Both buttons send the same key, together with the button code, to handleMaintenanceAction,
     * which tells the answers apart by which. Dismissing the dialog without pressing a button
     * calls neither listener.
     */
    public final void showConfirmDialog(View view, String s0, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.odpoved_ano, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleMaintenanceAction(view, s0, which);
            }
        });
        builder.setNegativeButton(R.string.odpoved_ne, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleMaintenanceAction(view, s0, which);
            }
        });
        builder.create().show();
    }

    /**
     * An empty title leaves the dialog untitled, and title must not be null. The chosen item goes
     * to MainMenuClickListener, which receives this activity, the pager, the key and the item
     * texts.
     */
    public final void showListDialog(ViewPager view, String s0, String title, String[] al) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        if (!title.equalsIgnoreCase("")) {
            builder.setTitle(title);
        }
        MainMenuClickListener clickListener = new MainMenuClickListener(this, view, s0, al);
        builder.setItems(al, clickListener);
        builder.create().show();
    }

    /**
     * A one-button notice. ContinueClickListener ignores the click, so pressing the button only
     * closes the dialog.
     */
    public final void showInfoDialog(View view, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.odpoved_pokracovat, new ContinueClickListener());
        builder.create().show();
    }

    /**
     * Works like showInfoDialog, but the button goes to PermissionDialogListener along with a key
     * that names the missing right, such as neni_pravo_sms.
     */
    public final void showBlockingDialog(TextView view, String s0, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.odpoved_pokracovat, new PermissionDialogListener(this, view, s0));
        builder.create().show();
    }

    /**
     * Answers the demo reminder with key pripomenuti_demo. Neutral writes Ne to gc_pripominat, so
     * the end-of-loading check in handler stops offering demo mode. Positive switches to mode 3,
     * stores gc_rezim Demo and reloads with forceUpdate false. Negative changes nothing.
     */
    public final void handleDemoReminderAction(View view, String s0, int which) {
        if (s0.equals("pripomenuti_demo")) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // User selected: "Nepripominat"
                FileStorage.writeConfig(a_2.c1, "gc_pripominat", "Ne", a_2.c1 + "/apidi.cfg");
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // User selected: "Ano"
                dataMode = 3;
                a_2.appMode = "Demo";
                FileStorage.writeConfig(a_2.c1, "gc_rezim", "Demo", a_2.c1 + "/apidi.cfg");
                // Reading app archive in Demo mode
                initDataAsync(view.getContext(), false);
            }
        }
    }

    /**
     * First answer to the restore question with key obnovit_ze_zalohy. No returns to current data
     * on tab 0. Yes asks again through showConfirmDialog with the same key, and that answer
     * reaches handleMaintenanceAction. Any other code does nothing here.
     */
    public final void handleRestoreAction(View view, String s0, int which) {
        if (s0.equals("obnovit_ze_zalohy")) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dataMode = 0;
                selectedTab = 0;
                refreshMenu(dataMode, selectedTab);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                showConfirmDialog(view, s0, "Opravdu chcete obnovit data z této zálohy?");
            }
        }
    }

    /**
     * Handles each confirmable action by its key. The if blocks are not exclusive, but the keys
     * differ, so one call runs at most one block. The keys ending in _potvrzeni are the second
     * confirmation of vymazat_data and aktualizovat_demo, so those actions touch files only after
     * two yes answers.
     */
    public final void handleMaintenanceAction(View view, String s0, int which) {
        if (s0.equals("obnovit_ze_zalohy")) {
            // Any answer other than yes returns the view to current data on tab 0.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                dataMode = 0;
                selectedTab = 0;
                refreshMenu(dataMode, selectedTab);
            } else {
                // restoreSnapshot gets a_2.k1 and the selected backupStep; a false result means
                // that step held no data, and nothing else changes. On success, the mode returns
                // to Aktuální with reminders on, and loading runs with forceUpdate true.
                dataArchive = new GraphExporter(a_2.c1);
                if (!dataArchive.restoreSnapshot(a_2.k1, backupStep)) {
                    showInfoDialog(view, "Tento krok zálohy neobsahuje žádná data...");
                } else {
                    dataMode = 0;
                    selectedTab = 0;
                    FileStorage.writeConfig(a_2.c1, "gc_rezim", "Aktuální", a_2.c1 + "/apidi.cfg");
                    FileStorage.writeConfig(a_2.c1, "gc_pripominat", "Ano", a_2.c1 + "/apidi.cfg");
                    initDataAsync(view.getContext(), true);
                }
            }
        }
        if (s0.equals("vymazat_data")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showConfirmDialog(view, "vymazat_data_potvrzeni", "Opravdu chcete data vymazat?");
            }
        }
        if (s0.equals("vymazat_data_potvrzeni")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Delete data file
                if (!FileStorage.isEmptyFile(a_2.c1 + "/zaznam.txt")) {
                    // zaznam.txt is deleted and recreated empty rather than truncated; if
                    // createNewFile fails, only the trace is printed.
                    String filename = a_2.c1 + "/zaznam.txt";
                        // First check, if file is empty
                    if (!FileStorage.isEmptyFile(filename)) {
                        // Replace file with empty one
                        FileStorage.deleteFile(filename);
                        File zaznam = new File(filename);
                        try {
                            zaznam.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Graph images and text files with the prefix data are removed on every confirmed
                // yes, even when zaznam.txt was already empty. Setting gc_pripominat back to Ano
                // lets the reload offer demo mode again while a_2.appMode is Aktuální.
                FileStorage.runSystemCommand("rm -f " + a_2.c1 + "/*.jpg");
                FileStorage.deleteTextFilesWithPrefix(a_2.c1, "data");
                dataMode = 0;
                selectedTab = 0;
                FileStorage.writeConfig(a_2.c1, "gc_pripominat", "Ano", a_2.c1 + "/apidi.cfg");
                initDataAsync(view.getContext(), true);
            }
        }
        if (s0.equals("aktualizovat_demo")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showConfirmDialog(view, "aktualizovat_demo_potvrzeni",
                        "Aktualizace DEMO dat může trvat i několik minut, podle výkonnosti vašeho zařízení.\n\n" +
                                "Opravdu chcete DEMO data aktualizovat?");
            }
        }
        if (s0.equals("aktualizovat_demo_potvrzeni")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Smazat soubory DEMO dat -> dojde k automatickemu prenacteni DEMO dat
                FileStorage.deleteRecursively(new File(a_2.d1));
                FileStorage.deleteRecursively(new File(a_2.e1));
                // Reading app archive in Demo mode
                a_2.appMode = "Demo";
                FileStorage.writeConfig(a_2.c1, "gc_rezim", "Demo", a_2.c1 + "/apidi.cfg");
                dataMode = 3;
                selectedTab = 0;
                // initDataAsync runs initStorage, whose prepareDemoData rebuilds a_2.d1 and a_2.e1
                // now that both are missing, adding 63 progress points.
                initDataAsync(view.getContext(), true);
            }
        }
        if (s0.equals("aktualizovat_aplikaci")) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // latestVersion was set by checkAppUpdate from the cached notice. It goes to
                // DownloadExecutableTask together with a_2.o1, and message 102 later installs the
                // file of that name from the same folder.
                String signal = this.latestVersion;
                String targetDir = a_2.o1;
                setLoading(true, "Stahování nové verze aplikace...", true);
                // Download new executable
                Thread thread = new Thread(new DownloadExecutableTask(this, targetDir, signal));
                thread.start();
            }
            // Deleted whatever the answer, so checkAppUpdate shows no cached notice on later
            // starts until posledni_apk.txt exists again.
            FileStorage.deleteFile(a_2.i1 + "/posledni_apk.txt");
        }
    }

    /**
     * Lets background threads report a code; the handler queues it for the main thread, so codes
     * are handled in the order they were sent.
     */
    public final void sendProgressMessage(int status) {
        this.handler.sendEmptyMessage(status);
    }

    /**
     * Fills dataDir from the template folder a_2.f1, copying each of the five files through shell
     * cp commands. zaznamFile names the template that becomes zaznam.txt; for example,
     * prepareDemoData passes demo1.txt when it builds last year's demo archive.
     */
    public static void copyConfigFiles(String dataDir, String zaznamFile) {
        // Copy system configuration files to data directory, but not overwrite custom files
        if (!new File(dataDir + "/apidi.cfg").exists()) {
            FileStorage.runSystemCommand("cp -f " + a_2.f1 + "/apidi.cfg " + dataDir + "/apidi.cfg");
        }
        if (!new File(dataDir + "/apidi_plot.cfg").exists()) {
            FileStorage.runSystemCommand("cp -f " + a_2.f1 + "/apidi_plot.cfg " + dataDir + "/apidi_plot.cfg");
        }
        if (!new File(dataDir + "/zaznam.txt").exists()) {
            FileStorage.runSystemCommand("cp -f " + a_2.f1 + "/" + zaznamFile + " " + dataDir + "/zaznam.txt");
        }
        if (!new File(dataDir + "/99998.cfg").exists()) {
            FileStorage.runSystemCommand("cp -f " + a_2.f1 + "/99998.cfg " + dataDir + "/99998.cfg");
        }
        if (!new File(dataDir + "/99999.cfg").exists()) {
            FileStorage.runSystemCommand("cp -f " + a_2.f1 + "/99999.cfg " + dataDir + "/99999.cfg");
        }
    }

    /**
     * Reads the update notice over the network from a_2.updateServer, or from a fixed fallback
     * host when that is null, and returns at most its first 100 trimmed lines. An empty response
     * or any exception returns null. Because the count test comes after readLine, a 101st line is
     * read and then dropped.
     */
    public static String[] fetchLatestVersionInfo() {
        try {
            URL url = new URL((a_2.updateServer != null ? a_2.updateServer : "https://updates.example") + "/img/cms/software/posledni_apk.txt");
            URLConnection connection = url.openConnection();
            InputStream conStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conStream));
            String[] lines = new String[100];
            // Read all lines in file
            String line = null;
            int count = 0;
            while (((line = reader.readLine()) != null) && (count < 100)) {
                lines[count++] = line.trim();
            }
            reader.close();
            conStream.close();
            if (count == 0) {
                return null;
            } else {
                // Copy to final array
                String[] finalLines = new String[count];
                for (int i = 0; i < count; i++) {
                    finalLines[i] = lines[i];
                }
                return finalLines;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rebuilds menu state and the pager for a view mode. Every view item is hidden and every data
     * action is disabled, then the case for the dataMode argument turns its own items back on,
     * while settings and help stay enabled in every mode. The early return tests the static
     * fields, not the arguments.
     */
    public final void refreshMenu(int dataMode, int tabSelected) {
        if (loading || ActivityMain.dataMode == -1 || ActivityMain.selectedTab == -1) {
            return;
        }
        a_2.commandsAllowed = true;
        itemCurrent.setVisible(false);
        itemYear.setVisible(false);
        itemStep.setVisible(false);
        itemData.setVisible(false);
        itemArchive.setVisible(false);
        itemArchiveYear.setVisible(false);
        itemBackStep.setVisible(false);
        itemFolder.setVisible(false);
        itemDemoEdit.setEnabled(false);
        itemEdit.setEnabled(false);
        itemReport.setEnabled(false);
        itemExport.setEnabled(false);
        itemSync.setEnabled(false);
        itemSettings.setEnabled(true);
        itemHelp.setEnabled(true);
        switch (dataMode) {
            case 0:  // Current
                itemData.setTitle(currentDate);
                itemData.setVisible(true);
                itemFolder.setVisible(true);
                itemDemoEdit.setEnabled(true);
                itemEdit.setEnabled(true);
                itemReport.setEnabled(true);
                itemExport.setEnabled(true);
                itemSync.setEnabled(true);
                activeSource = 0;
                break;
            case 1:  // Year
                // selectYearFolder may replace dataIndex with the newest older year, so the title
                // set below shows the folder actually chosen; the year item is disabled when no
                // such folder exists.
                if (selectYearFolder(a_2.l1)) {
                    itemYear.setEnabled(true);
                } else {
                    itemYear.setEnabled(false);
                }
                itemYear.setTitle(Integer.toString(ActivityMain.dataIndex));
                itemYear.setVisible(true);
                itemArchiveYear.setVisible(true);
                itemFolder.setVisible(true);
                activeSource = 1;
                break;
            case 2:  // Older
                // The step is shown negated: backupStep 3 gives KROK -3, matching the labels of
                // the step list in onOptionsItemSelected.
                itemStep.setTitle("KROK " + Integer.toString(-ActivityMain.backupStep));
                itemStep.setVisible(true);
                itemBackStep.setVisible(true);
                itemFolder.setVisible(true);
                activeSource = 2;
                break;
            case 3:  // DEMO
                itemData.setTitle("DEMO_" + demoDate);
                itemData.setVisible(true);
                itemFolder.setVisible(true);
                itemDemoEdit.setEnabled(true);
                itemEdit.setEnabled(true);
                itemReport.setEnabled(true);
                itemExport.setEnabled(true);
                itemSync.setEnabled(true);
                activeSource = 3;
                break;
            case 4:  // DemoYear
                if (selectYearFolder(a_2.e1)) {
                    itemYear.setEnabled(true);
                } else {
                    itemYear.setEnabled(false);
                }
                itemYear.setTitle(Integer.toString(ActivityMain.dataIndex));
                itemYear.setVisible(true);
                itemArchive.setVisible(true);
                itemFolder.setVisible(true);
                activeSource = 4;
                break;
            // Import shows its date but keeps the data item disabled, and demo edit is the only
            // action enabled.
            case 5:  // IMPORT
                itemData.setTitle("IMPORT_" + importDate);
                itemData.setEnabled(false);
                itemData.setVisible(true);
                itemFolder.setVisible(true);
                itemDemoEdit.setEnabled(true);
                activeSource = 5;
                break;
        }
        // Maps the source to a folder. A dataMode outside 0 to 5 leaves activeSource, and so the
        // folder, as it was on the previous call.
        switch (activeSource) {
            case 0:
                a_2.shownFolder = a_2.c1;
                break;
            case 1:
                // The year check runs again, so the path uses a dataIndex that names an existing
                // folder below the current year, or last year when there is none.
                selectYearFolder(a_2.l1);
                a_2.shownFolder = a_2.l1 + "/" + ActivityMain.dataIndex;
                break;
            case 2:
                // findStepFolder returns a name such as s3/ or an empty string; with no usable
                // step, the pager reads straight from a_2.k1.
                a_2.shownFolder = a_2.k1 + "/" + findStepFolder(a_2.k1);
                break;
            case 3:
                a_2.shownFolder = a_2.d1;
                break;
            case 4:
                selectYearFolder(a_2.e1);
                a_2.shownFolder = a_2.e1 + "/" + ActivityMain.dataIndex;
                break;
            case 5:
                a_2.shownFolder = a_2.m1;
                break;
        }
        // A new adapter on every refresh makes the pages reload images from the folder, and
        // setCurrentItem restores the chosen tab.
        DataPagerAdapter viewPagerAdapter = new DataPagerAdapter(a_2.shownFolder);
        this.viewPager.setAdapter(viewPagerAdapter);
        this.viewPager.setCurrentItem(tabSelected);
    }

    /**
     * When a_2.checkUpdates is Ano, it first shows any cached notice, then starts
     * CheckApkUpdateTask on a new thread. The notice comes from posledni_apk.txt in a_2.i1: the
     * first line is an integer and the second the version.
     */
    public final void checkAppUpdate(ProgressBar view) {
        if (a_2.checkUpdates.equals("Ano")) {
            try {
                // Display last update notice (if stored in local cache)
                String[] fileContent = readFileLines(a_2.i1 + "/posledni_apk.txt");
                if (fileContent != null) {
                    // The first line must be above 2: 3 shows the dialog, 2 does not. A
                    // non-numeric first line, or a one-line file with a value above 2, throws, and
                    // only the trace is printed.
                    int revision = Integer.parseInt(fileContent[0]);
                    if (revision > 2) {
                        this.latestVersion = fileContent[1];
                        String message = "Aktualizovat aplikaci Hive Log?\n\n" +
                                "K dispozici je novější verze " + latestVersion + ".\n" +
                                "Doporučujeme aktualizovat vždy na nejnovější verzi aplikace. Vaše data zůstanou zachována.\n\n";
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.odpoved_aktualizovat, new AppUpdateDialogListener(this, view));
                        builder.setNegativeButton(R.string.odpoved_ne_diky, new AppUpdateClickListener(this, view));
                        builder.create().show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (a_2.checkUpdates.equals("Ano")) {
            // Check for latest version in background...
            Thread thread = new Thread(new CheckApkUpdateTask(this));
            thread.start();
        }
    }

    /**
     * Returns up to 100 trimmed lines of a local file. It returns null when the file is missing or
     * unreadable, when reading throws, or when the file has no lines, so callers must check for
     * null.
     */
    public static String[] readFileLines(String filename) {
        try {
            String[] lines = new String[100];
            File textFile = new File(filename);
            BufferedReader br = new BufferedReader(new FileReader(textFile));
            String line = null;
            int count = 0;
            while (((line = br.readLine()) != null) && (count < 100)) {
                lines[count++] = line.trim();
            }
            br.close();
            if (count == 0) {
                return null;
            } else {
                // Copy to final array
                String[] finalLines = new String[count];
                for (int i = 0; i < count; i++) {
                    finalLines[i] = lines[i];
                }
                return finalLines;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void shiftRecordDates(String filename, int targetYear) {
        // Take a text input file and shift the record years to the target year and the year before.
        // This is used for DEMO (test) data.
        // The file must be NEWEST to OLDEST (1st line is top)
        try {
            // Writes line by line into filename.trans and keeps only lines with at least five
            // tab-separated fields, each rewritten to exactly its first five. The year sits at
            // characters 6 to 9 of the second field, which needs at least 19 characters;
            // characters 0 to 5 and 10 to 18 are kept. A targetYear of 0 or less takes both years
            // from FileStorage.formatYear.
            String currentYear;
            String previousYear;
            if (targetYear <= 0) {
                currentYear = FileStorage.formatYear(0);
                previousYear = FileStorage.formatYear(-1);
            } else {
                currentYear = Integer.toString(targetYear);
                previousYear = Integer.toString(targetYear - 1);
            }
            FileStorage.touchFile(filename);
            BufferedReader br = new BufferedReader(new FileReader(new File(filename)));
            FileStorage.touchFile(filename + ".trans");
            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(filename + ".trans")));
            String line;
            String lastDate = "";
            String currentDate = "";
            boolean firstLine = true;
            boolean edited = false;
            while ((line = br.readLine()) != null) {
                String[] lineParts = line.split("\t");
                if (lineParts.length >= 5) {
                    // The first kept line sets the reference year. If it already equals
                    // previousYear, the loop stops before writing anything, so a second run on an
                    // already shifted file leaves it unchanged.
                    if (firstLine) {
                        lastDate = lineParts[1].substring(6, 10);
                        if (lastDate.equalsIgnoreCase(previousYear)) {
                            // Newest record is already in the previous year, nothing to shift
                            break;
                        }
                        edited = false;
                        firstLine = false;
                    }
                    currentDate = lineParts[1].substring(6, 10);
                    // Lines keep previousYear until the first line whose year differs from the
                    // line before it. From that line on, edited stays true and every later line
                    // gets currentYear.
                    if (!edited) {
                        if (!currentDate.equalsIgnoreCase(lastDate)) {
                            // Keep current year
                            line = lineParts[0] + "\t" + lineParts[1].substring(0, 6) + currentYear + lineParts[1].substring(10, 19) +
                                    "\t" + lineParts[2] + "\t" + lineParts[3] + "\t" + lineParts[4];
                            edited = true;
                        } else {
                            // Shift to previous year
                            line = lineParts[0] + "\t" + lineParts[1].substring(0, 6) + previousYear + lineParts[1].substring(10, 19) +
                                    "\t" + lineParts[2] + "\t" + lineParts[3] + "\t" + lineParts[4];
                        }
                    } else {
                        line = lineParts[0] + "\t" + lineParts[1].substring(0, 6) + currentYear + lineParts[1].substring(10, 19) +
                                "\t" + lineParts[2] + "\t" + lineParts[3] + "\t" + lineParts[4];
                    }
                    bw.write(line);
                    // A carriage return is written before newLine, so on Android each line ends
                    // with CR LF.
                    bw.write(0x0D);
                    bw.newLine();
                    // lastDate tracks the original year of the previous line, not the rewritten
                    // one.
                    lastDate = currentDate;
                }
            }
            br.close();
            bw.flush();
            bw.close();
            // firstLine still true means either no line was kept or the loop stopped at the first
            // line; the original file is then left as it was.
            if (firstLine) {  // Nothing was shifted, remove tmp file
                FileStorage.deleteFile(filename + ".trans");
            } else {
                // The temp file replaces the original only if deleting the original succeeds;
                // otherwise filename.trans stays beside it.
                if (FileStorage.deleteFile(filename)) {  // Replace old file
                    File f = new File(filename + ".trans");
                    f.renameTo(new File(filename));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves backupStep to a folder. The first numbered marker folder from 0 to 13 in dataPath
     * is the base, and the step counts back from it modulo 14: marker 5 with step 2 gives s3/, and
     * marker 1 with step 3 gives s12/. It returns an empty string when there is no storage access,
     * when the step is negative, when dataPath or every marker is missing, or when the chosen
     * folder is empty. Otherwise the name has a trailing slash and no leading one.
     */
    public static String findStepFolder(String dataPath) {
        String targetStep = "";
        if (!FileStorage.hasStorageAccess()) {
            return targetStep;
        }
        if (ActivityMain.backupStep < 0) {
            return targetStep;
        }
        // The clamp writes back into the static field, so the menu and the restore then use step
        // 13.
        if (ActivityMain.backupStep >= 14) {
            ActivityMain.backupStep = 13;
        }
        if (!FileStorage.fileExists(dataPath)) {
            return targetStep;
        }
        String rucFolder = dataPath;
        int i = 0;
        while (i < 14) {
            if (!FileStorage.fileExists(rucFolder + "/" + String.format("%d", i))) {
                i++;
                continue;
            }
            // Subtracting the step, and adding 14 when the result is negative, keeps i in 0 to 13.
            i = i - ActivityMain.backupStep;
            if (i < 0) {
                i = i + 14;
            }
            targetStep = String.format("/s%d/", i);
            break;
        }
        // i reaches 14 only when no marker folder was found.
        if (i >= 14) {
            return "";
        }
        // Empty step folder holds no backup
        if (new File(dataPath + targetStep).list().length == 0) {
            return "";
        }
        return targetStep.substring(1);
    }

    /**
     * Returns true when dataIndex names a numeric subfolder of dataPath below the current year.
     * Otherwise it moves dataIndex to the highest such folder and returns true, or, when none
     * exists, sets it to the current year minus one and returns false. For example, with current
     * year 2025, folders 2022, 2023 and 2025, and dataIndex 2020, dataIndex becomes 2023.
     */
    public static Boolean selectYearFolder(String dataPath) {
        if (!FileStorage.hasStorageAccess()) {
            ActivityMain.dataIndex = Integer.parseInt(FileStorage.formatYear(0)) - 1;
            return false;
        }
        if (!FileStorage.fileExists(dataPath)) {
            ActivityMain.dataIndex = Integer.parseInt(FileStorage.formatYear(0)) - 1;
            return false;
        }
        if (ActivityMain.dataIndex < 0) {
            ActivityMain.dataIndex = Integer.parseInt(FileStorage.formatYear(0)) - 1;
            return false;
        }
        if (ActivityMain.dataIndex > 9999) {
            ActivityMain.dataIndex = Integer.parseInt(FileStorage.formatYear(0)) - 1;
            return false;
        }
        String rucFolder = dataPath;
        File folder = new File(rucFolder);
        // listFiles is reached only after fileExists(dataPath) has succeeded.
        File[] listOfFiles = folder.listFiles();
        // Get directory listing
        int year_ok = 0;
        int yearHighest = 0;
        int currentYear = Integer.parseInt(FileStorage.formatYear(0));
        for (File file : listOfFiles) {
            if (file.isDirectory()) {
                // Is folder
                String folderName = file.getName();
                // Check, if folder name is number (year)
                boolean isNumber = true;
                for (int i = 0; i < folderName.length(); i++) {
                    if (!Character.isDigit(folderName.charAt(i))) {
                        isNumber = false;
                        break;
                    }
                }
                if (isNumber) {
                    // Found correct year folder
                    year_ok = Integer.parseInt(folderName);
                    if ((year_ok > yearHighest) && (year_ok < currentYear)) {
                        yearHighest = year_ok;
                    }
                    // year_ok survives only for an exact match with dataIndex below the current
                    // year, and such a match ends the scan.
                    if ((year_ok != ActivityMain.dataIndex) || (year_ok >= currentYear)) {
                        year_ok = 0;
                    }
                    if (year_ok != 0) {
                        // Correct parsing from archive list
                        break;
                    }
                }
            }
        }
        if (year_ok != 0) {
            return true;
        }
        if (yearHighest != 0) {
            ActivityMain.dataIndex = yearHighest;
            return true;
        }
        // With no matching folder and no older year, the fallback year is set even though no such
        // folder exists.
        ActivityMain.dataIndex = Integer.parseInt(FileStorage.formatYear(0)) - 1;
        return false;
    }

    /**
     * Replaces filename with the given lines, each followed by a newline. The old file is deleted
     * first. PrintStream does not throw on write errors, so a failed write goes unreported, and
     * other exceptions are only printed.
     */
    public static void writeFileLines(String filename, String[] finalLines) {
        try {
            // Delete old file
            FileStorage.deleteFile(filename);
            // Write final contents
            PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(filename))));
            for (int i = 0; i < finalLines.length; i++) {
                ps.format("%s\n", finalLines[i]);
            }
            ps.flush();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each listed asset into targetDir, dropping as many leading characters as
     * fileSelection has without checking them; with selection 1_, asset 1_x.cfg becomes x.cfg. A
     * null or empty targetDir copies nothing. Copied files are made readable, writable and
     * executable for all users. An exception stops the loop and is only printed, so files already
     * copied stay.
     */
    public static void copyAssetFiles(Context context, String fileSelection, String targetDir, String[] assetArray) {
        try {
            InputStream fin;
            FileOutputStream fout;
            int fselLen = fileSelection.length();
            if ((targetDir == null) || (targetDir.equals(""))) {
                return;
            }
            // Write lib files to destination path
            FileStorage.makeDirectory(new File(targetDir));
            for (int i = 0; i < assetArray.length; i++) {
                // Copy file from assets to target directory
                fin = context.getAssets().open(assetArray[i]);
                if (fin == null) {
                    return;
                }
                File f = new File(targetDir + "/" + assetArray[i].substring(fselLen));
                fout = new FileOutputStream(f);
                // The copy runs in 4096-byte chunks until read returns no more bytes.
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                do {
                    bytesRead = fin.read(buffer);
                    if (bytesRead > 0) {
                        fout.write(buffer, 0, bytesRead);
                    }
                } while (bytesRead > 0);
                f.setReadable(true, false);
                f.setWritable(true, false);
                f.setExecutable(true, false);
                fin.close();
                fout.flush();
                fout.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the asset zdroje.zip and each named asset into targetDir (a_2.c1 when targetDir is
     * null or empty), then unpacks the zip there and deletes it. The named assets are copied
     * first, so zip entries with the same names overwrite them. Only IOException is caught here;
     * other exceptions reach the caller, and initStorage catches Exception.
     */
    public static void extractResourceArchive(Context context, String targetDir, String[] assetArray) {
        try {
            InputStream fin;
            FileOutputStream fout;
            if ((targetDir == null) || (targetDir.equals(""))) {
                targetDir = a_2.c1;
            }
            // Write zip file to destination path
            FileStorage.makeDirectory(new File(targetDir));
            // The zip is first written to disk because ZipFile needs a file.
            fin = context.getAssets().open("zdroje.zip");
            if (fin != null) {
                File f = new File(targetDir + "/" + "zdroje.zip");
                fout = new FileOutputStream(f);
                byte[] buffer = new byte[4096];
                int bytesRead = 0;
                do {
                    bytesRead = fin.read(buffer);
                    if (bytesRead > 0) {
                        fout.write(buffer, 0, bytesRead);
                    }
                } while (bytesRead > 0);
                f.setReadable(true, false);
                f.setWritable(true, false);
                f.setExecutable(true, false);
                fin.close();
                fout.flush();
                fout.close();
                // Copy control files from assets to root directory
                for (int i = 0; i < assetArray.length; i++) {
                    // Copy file from assets to root directory
                    fin = context.getAssets().open(assetArray[i]);
                    if (fin == null) {
                        return;
                    }
                    // Unlike copyAssetFiles, asset names are used unchanged.
                    f = new File(targetDir + "/" + assetArray[i]);
                    fout = new FileOutputStream(f);
                    buffer = new byte[4096];
                    bytesRead = 0;
                    do {
                        bytesRead = fin.read(buffer);
                        if (bytesRead > 0) {
                            fout.write(buffer, 0, bytesRead);
                        }
                    } while (bytesRead > 0);
                    f.setReadable(true, false);
                    f.setWritable(true, false);
                    f.setExecutable(true, false);
                    fin.close();
                    fout.flush();
                    fout.close();
                }
                // Unzip archive with resources
                f = new File(targetDir + "/" + "zdroje.zip");
                if (f.exists()) {
                    ZipFile zip = new ZipFile(f);
                    Enumeration zipFileEntries = zip.entries();
                    // Process each entry
                    while (zipFileEntries.hasMoreElements()) {
                        // Grab a zip file entry
                        ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                        String currentEntry = entry.getName();
                        if (entry.isDirectory()) {
                            // Create directory: gracefully continue if it already exists...
                            FileStorage.makeDirectory(new File(targetDir + "/" + currentEntry));
                        } else {
                            // The declared entry size sets the buffer length.
                            int size = (int) entry.getSize();
                            byte[] bytes = new byte[size];
                            fin = zip.getInputStream(entry);
                            // A single read may return only part of the entry
                            int offset = 0;
                            while (offset < size) {
                                int count = fin.read(bytes, offset, size - offset);
                                if (count < 0) {
                                    break;
                                }
                                offset += count;
                            }
                            fin.close();
                            f = new File(targetDir + "/" + currentEntry);
                            fout = new FileOutputStream(f);
                            fout.write(bytes, 0, size);
                            f.setReadable(true, false);
                            f.setWritable(true, false);
                            f.setExecutable(true, false);
                            fout.flush();
                            fout.close();
                        }
                    }
                    zip.close();
                    // Remove zip file
                    FileStorage.deleteRecursively(new File(targetDir + "/" + "zdroje.zip"));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Creates unzippedFiles, mylib and tmp under a_2.a1, then runs shell commands on the a_2.b1
     * paths that empty the first two and chmod all three to 0777. It then walks a_2.a1/lib: lib__
     * files are symlinked into the folder their name gives, and libzip files are unzipped into
     * a_2.b1. It returns 100 only when the final libiconv.so link throws, and 0 otherwise, even if
     * earlier steps failed.
     */
    public static int setupNativeLibraries() {
        // Create directory for unzipped files
        File f = new File(a_2.a1, "unzippedFiles/");
        if (!f.exists()) {
            f.mkdir();
        }
        try { // Delete control files from previous runs
            FileStorage.runSystemCommand("rm -f " + a_2.b1 + "/unzippedFiles/*");
            // Try to access directories (Linux chmod)
            FileStorage.runSystemCommand("chmod 0777 " + a_2.b1 + "/unzippedFiles");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Create directory for linked libraries
        f = new File(a_2.a1, "mylib/");
        if (!f.exists()) {
            f.mkdir();
        }
        try { // Delete control files from previous runs
            FileStorage.runSystemCommand("rm -f " + a_2.b1 + "/mylib/*");
            // Try to access directories (Linux chmod)
            FileStorage.runSystemCommand("chmod 0777 " + a_2.b1 + "/mylib");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Make tmp directory writable
        f = new File(a_2.a1, "tmp/");
        if (!f.exists()) {
            f.mkdir();
        }
        try {
            FileStorage.runSystemCommand("chmod 0777 " + a_2.b1 + "/tmp");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Link all shared objects
        f = new File(a_2.a1, "lib/");
        File[] listOfFiles = f.listFiles();
        for (File file : listOfFiles) {
            String fileName11 = file.getName();
            // Files in lib that match neither prefix are left alone.
            if (fileName11.startsWith("lib__")) {
                // We have found a file to symlink: lib__FOLDER__LIBNAME.SO__.SO
                String fileName10 = fileName11.substring(0, fileName11.length() - 3);
                String[] parts = fileName10.split("__");
                String target = parts[2];
                for (int i = 3; i < parts.length; i++) {
                    target = target + "." + parts[i];
                }
                try {
                    FileStorage.runSystemCommand("ln -sf " + a_2.b1 + "/lib/" +
                            fileName11 + " " + a_2.b1 + "/" + parts[1] + "/" + target);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fileName11.startsWith("libzip")) {
                try {
                    // Unzip all files of the archive into the root folder
                    FileStorage.extractZip(a_2.b1 + "/lib/" + fileName11, a_2.b1 + "/");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // By the naming rule above, the loop links lib__mylib__libandroid-support__so.so as
            // mylib/libandroid-support.so, which is the file initStorage checks. This line links
            // the same file again as mylib/libiconv.so.
            FileStorage.runSystemCommand("ln -sf " + a_2.b1 +
                    "/lib/lib__mylib__libandroid-support__so.so" + " " + a_2.b1 + "/mylib/libiconv.so");
        } catch (Exception e) {
            e.printStackTrace();
            return 100;
        }
        return 0;
    }


    /**
     * Binds the static items by their position in menu_main, so reordering that resource changes
     * which item each field controls; positions 8 and 9 go to itemDemoEdit and itemEdit. A
     * selectedTab still at -1 becomes 0. A dataMode still at -1 is derived from a_2.appMode: Demo
     * gives 3, Import gives 5, anything else 0.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // The menu is made at once; while data loads, refreshMenu leaves it until loading ends
        getMenuInflater().inflate(R.menu.menu_main, menu);
        itemCurrent = menu.getItem(0);
        itemYear = menu.getItem(1);
        itemStep = menu.getItem(2);
        itemBackStep = menu.getItem(3);
        itemData = menu.getItem(4);
        itemArchive = menu.getItem(5);
        itemEdit = menu.getItem(9);
        itemArchiveYear = menu.getItem(6);
        itemFolder = menu.getItem(7);
        itemDemoEdit = menu.getItem(8);
        itemReport = menu.getItem(10);
        itemExport = menu.getItem(11);
        itemSync = menu.getItem(12);
        itemSettings = menu.getItem(13);
        itemHelp = menu.getItem(14);
        if (ActivityMain.selectedTab == -1) {
            ActivityMain.selectedTab = 0;
        }
        if (ActivityMain.dataMode == -1) {
            if (a_2.appMode.equals("Demo")) {
                ActivityMain.dataMode = 3;
            } else if (a_2.appMode.equals("Import")) {
                ActivityMain.dataMode = 5;
            } else {
                ActivityMain.dataMode = 0;
            }
        }
        refreshMenu(ActivityMain.dataMode, ActivityMain.selectedTab);
        return true;
    }

    /**
     * Runs when the user answers the request made in onCreate with code 1. SMS counts as granted
     * only if both receive and send are granted. Loading and the update check start whatever the
     * answers; the end-of-loading branch of handler then shows a dialog for whatever is still
     * missing.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Check for permissions and react accordingly
            a_2.smsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                a_2.smsGranted = false;
            }
            // Below API 30, both read and write external storage must be granted. From API 30 the
            // flag is set true without a check here.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                a_2.storageGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    a_2.storageGranted = false;
                }
            } else {
                a_2.storageGranted = true;
            }
            // Start all graph calculation in background
            initDataAsync(this, false);
            // Check for app update
            checkAppUpdate(progressBar);
        }
    }

    /**
     * Shows the progress view and does all loading on a new thread. It runs initStorage, then
     * builds the graphs for a_2.c1 with forceUpdate; only when generateGraphs returns true do the
     * export to a_2.n1 and the snapshot rotation in a_2.k1 run. The three dates are read
     * afterwards in any case, and code 101 tells handler to finish on the main thread. If any step
     * throws, 101 is never sent and the progress view stays.
     */
    public final void initDataAsync(final Context context, boolean forceUpdate) {
        setLoading(true, "Inicializace aplikace...", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Progress restarts at 0. initStorage and prepareDemoData add 7 per step, so
                    // it reaches 42 when no demo data is built and at most 84 when both demo
                    // folders are built, before 101 is sent.
                    loadStep = 0;
                    // Wait for longpress action, if started
                    while (a_2.x2.isRunning()) {
                        // Do nothing, just breathe...
                    }
                    // a_2.x2 is started only after it stops running, and is stopped again right
                    // after 101 is sent.
                    a_2.x2.start();
                    // Init storage
                    initStorage(context);
                    // Calculate graphs
                    dataArchive = new GraphExporter(a_2.c1);
                    if (dataArchive.generateGraphs(0, forceUpdate)) {
                        dataArchive.exportLastYear(a_2.n1, FileStorage.currentUnixTime());
                        currentDate = FileStorage.formatDate(a_2.c1);
                        // Rotate snapshots
                        dataArchive.rotateSnapshots(a_2.k1);
                    }
                    currentDate = FileStorage.formatDate(a_2.c1);
                    demoDate = FileStorage.formatDate(a_2.d1);
                    importDate = FileStorage.formatDate(a_2.m1);
                    loadStep = 101;
                    sendProgressMessage(loadStep);
                    a_2.x2.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Skips the first resume, while the statics are still -1 and the menu does not exist yet.
     * Later resumes, such as on return from another activity, reread the three folder dates and
     * rebuild the menu and pager.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if ((dataMode != -1) && (selectedTab != -1)) {
            currentDate = FileStorage.formatDate(a_2.c1);
            demoDate = FileStorage.formatDate(a_2.d1);
            importDate = FileStorage.formatDate(a_2.m1);
            refreshMenu(dataMode, selectedTab);
        }
    }

    /**
     * Builds demo data only where it is missing. a_2.d1 comes from demo0.txt shifted to the
     * current year. a_2.e1 gets one folder for each of the two previous years, from demo1.txt and
     * demo2.txt; for example, 2024 and 2023 when the current year is 2025. Each folder gets
     * templates through copyConfigFiles, then graphs and an export, and afterwards loses its
     * zaznam.txt and apidi_plot.cfg.
     */
    public final void prepareDemoData() {
        int currentYear = Integer.parseInt(FileStorage.formatYear(0));
        int nextStep;
        if (!FileStorage.fileExists(a_2.d1)) {
            // Create current DEMO data
            FileStorage.makeDirectory(new File(a_2.d1));
            copyConfigFiles(a_2.d1, "demo0.txt");
            shiftRecordDates(a_2.d1 + "/zaznam.txt", currentYear);
            sendProgressMessage(loadStep += 7);
            GraphExporter demoExporter = new GraphExporter(a_2.d1);
            // Current demo graphs use time 0, as loading does for a_2.c1; the archive years below
            // pass FileStorage.endOfYearTime of their own year.
            demoExporter.generateGraphs(0, false);
            sendProgressMessage(loadStep += 7);
            demoExporter.exportLastYear(a_2.d1, FileStorage.currentUnixTime());
            demoDate = FileStorage.formatDate(a_2.d1);
            FileStorage.deleteFile(a_2.d1 + "/zaznam.txt");
            FileStorage.deleteFile(a_2.d1 + "/apidi_plot.cfg");
            // nextStep makes both branches advance by 21 in total: 7, 7 and 7 when the folder is
            // built, or 21 at once when it already exists.
            nextStep = loadStep + 7;
        } else {
            nextStep = loadStep + 21;
        }
        loadStep = nextStep;
        sendProgressMessage(nextStep);
        // Building a_2.e1 adds six more steps of 7, that is 42.
        if (!FileStorage.fileExists(a_2.e1)) {
            // Create DEMO archive for the last two years
            int lastYear = currentYear - 1;
            FileStorage.makeDirectory(new File(a_2.e1 + "/" + lastYear));
            copyConfigFiles(a_2.e1 + "/" + lastYear, "demo1.txt");
            shiftRecordDates(a_2.e1 + "/" + lastYear + "/zaznam.txt", lastYear);
            sendProgressMessage(loadStep += 7);
            GraphExporter lastYearExporter = new GraphExporter(a_2.e1 + "/" + lastYear);
            lastYearExporter.generateGraphs(FileStorage.endOfYearTime(lastYear), false);
            sendProgressMessage(loadStep += 7);
            lastYearExporter.exportLastYear(a_2.e1 + "/" + lastYear, FileStorage.endOfYearTime(lastYear));
            FileStorage.deleteFile(a_2.e1 + "/" + lastYear + "/zaznam.txt");
            FileStorage.deleteFile(a_2.e1 + "/" + lastYear + "/apidi_plot.cfg");
            sendProgressMessage(loadStep += 7);
            int olderYear = currentYear - 2;
            FileStorage.makeDirectory(new File(a_2.e1 + "/" + olderYear));
            copyConfigFiles(a_2.e1 + "/" + olderYear, "demo2.txt");
            shiftRecordDates(a_2.e1 + "/" + olderYear + "/zaznam.txt", olderYear);
            sendProgressMessage(loadStep += 7);
            GraphExporter olderYearExporter = new GraphExporter(a_2.e1 + "/" + olderYear);
            olderYearExporter.generateGraphs(FileStorage.endOfYearTime(olderYear), false);
            sendProgressMessage(loadStep += 7);
            olderYearExporter.exportLastYear(a_2.e1 + "/" + olderYear, FileStorage.endOfYearTime(olderYear));
            FileStorage.deleteFile(a_2.e1 + "/" + olderYear + "/zaznam.txt");
            FileStorage.deleteFile(a_2.e1 + "/" + olderYear + "/apidi_plot.cfg");
            sendProgressMessage(loadStep += 7);
        }
    }

    /**
     * Runs on the loading thread. When storage is accessible it creates the data folders, then
     * sets up native libraries. On the first run of this setup version it wipes and refills the
     * template, demo and a_2.c1 folders from the assets. Finally it fills a_2.c1 through
     * FileStorage.initWorkDir and builds any missing demo data. An exception in either try block
     * is printed, and the rest of that block is skipped.
     */
    public final void initStorage(Context context) {
        try {
            // Check and set storage access
            if (FileStorage.hasStorageAccess()) {
                // Make data directories
                FileStorage.makeDirectory(new File(a_2.l1));
                FileStorage.makeDirectory(new File(a_2.k1));
                FileStorage.makeDirectory(new File(a_2.n1));
                FileStorage.makeDirectory(new File(a_2.m1));
                FileStorage.makeDirectory(new File(a_2.o1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Make folder for storing information about the latest APK version
            FileStorage.makeDirectory(new File(a_2.i1));
            // Locate source folder name
            String[] srcArray = a_2.nativeLibraryDir.split("/");
            String srcFolder = srcArray[srcArray.length - 3];
            FileStorage.linkNativeLibrary(context);
            // setupNativeLibraries empties unzippedFiles with rm -f, so running it here also
            // removes the version marker checked next, which leads to the full reinitialisation
            // below.
            if (!FileStorage.fileExists(a_2.b1 + "/mylib/libandroid-support.so")) {
                // Link or unzip native libraries
                setupNativeLibraries();
            }
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            // The marker unzippedFiles/version_2 records that the reinitialisation for this value
            // has finished; changing the number makes every install run it once more.
            String fileTarget = String.valueOf(2);
            File f = new File(a_2.b1, "unzippedFiles/version_" + fileTarget);
            if (!f.exists()) {
                // Only if this version was not installed before
                int errIndex = setupNativeLibraries();
                switch (errIndex) {
                    // Only after setupNativeLibraries returns 0: the template folder a_2.f1 is
                    // rebuilt, a_2.d1, a_2.e1 and a_2.c1 are deleted, and everything in a_2.c1 is
                    // lost here.
                    case 0:  // All ok
                        // After successful installation, reinitialize application files with this version
                        FileStorage.deleteRecursively(new File(a_2.f1));
                        FileStorage.makeDirectory(new File(a_2.f1));
                        // Fills a_2.f1 from zdroje.zip and a_2.assetFiles, the templates that
                        // copyConfigFiles and initWorkDir later draw on.
                        extractResourceArchive(context, a_2.f1, a_2.assetFiles);
                        FileStorage.deleteRecursively(new File(a_2.d1));
                        // Demo folders are filled only from asset lists that name files, else prepareDemoData builds them
                        if (a_2.demoAssetFiles.length > 0) {
                            FileStorage.makeDirectory(new File(a_2.d1));
                            copyAssetFiles(context, "0_", a_2.d1, a_2.demoAssetFiles);
                        }
                        FileStorage.deleteRecursively(new File(a_2.e1));
                        // The archive lists are copied into a_2.e1/2019 and a_2.e1/2018 with the
                        // prefixes 1_ and 2_ stripped. When both lists are empty, a_2.e1 is not
                        // created, so prepareDemoData builds it for the two previous years.
                        if (a_2.archive2019AssetFiles.length + a_2.archive2018AssetFiles.length > 0) {
                            FileStorage.makeDirectory(new File(a_2.e1));
                        }
                        if (a_2.archive2019AssetFiles.length > 0) {
                            copyAssetFiles(context, "1_", a_2.e1 + "/" + 2019, a_2.archive2019AssetFiles);
                        }
                        if (a_2.archive2018AssetFiles.length > 0) {
                            copyAssetFiles(context, "2_", a_2.e1 + "/" + 2018, a_2.archive2018AssetFiles);
                        }
                        // Recreate data directory
                        FileStorage.deleteRecursively(new File(a_2.c1));
                        FileStorage.makeDirectory(new File(a_2.c1));
                        // Delete old files from unzippedFiles
                        File[] listFiles = new File(a_2.b1 + "/unzippedFiles/").listFiles();
                        for (File file : listFiles) {
                            if (file.isFile()) {
                                FileStorage.deleteRecursively(file);
                            }
                        }
                        // Create control file to avoid multiple runs of procedure above
                        f.createNewFile();
                        break;
                    case 100:  // Fatal error
                        break;
                    default:
                        break;
                }
                String systemArch = supportedAbis[0];
            }
            // Two steps of 7 come before prepareDemoData and one after it.
            sendProgressMessage(loadStep += 7);
            // Copy config files and create initial data if needed
            FileStorage.initWorkDir(a_2.c1);
            sendProgressMessage(loadStep += 7);
            prepareDemoData();
            sendProgressMessage(loadStep += 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * FileStorage.initPaths runs before anything reads a_2 paths such as a_2.c1. The layout and
     * views are bound before setLoading, which touches progressBar, progressText and viewPager.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Store layout pointer, required for restarting the application
        activity = this;
        // Initialize file handler
        FileStorage.initPaths(this);
        FileStorage.loadSettings(a_2.c1 + "/apidi.cfg");

        // a_2.x2 is created only while it is null and is reused if the activity is created again.
        if (a_2.x2 == null) {
            a_2.x2 = new PressHoldTimer(5 * 60 * 1000, 12); // 5 min
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Use toolbar as action bar
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.textProgressBar);
        tabLayout = findViewById(R.id.tab_layout);

        viewPager = findViewById(R.id.view_pager);
        // The pager starts visible; initDataAsync covers it once permissions are settled.
        setLoading(false, "", false);

        // Keep tabs in sync with page changes
        TabLayout.TabLayoutOnPageChangeListener pageChangeListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // A tab tap moves the pager and records selectedTab, which refreshMenu applies again after
        // rebuilding the adapter. Swipes reach onTabSelected through the page change listener, so
        // selectedTab follows them too.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                selectedTab = tab.getPosition();
            }
        });

        // Missing permissions are collected and requested together with code 1 and answered in
        // onRequestPermissionsResult. When none are missing, loading starts here directly.
        ArrayList<String> remainingPermissions = new ArrayList<String>();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Required since API 23 (Android 6)
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The battery exemption and all-files access are asked for by opening system settings
            // screens, which do not hold up the code below.
            if (!pm.isIgnoringBatteryOptimizations(a_2.r1)) {
                // Ask for exemption from battery optimizations
                Uri packageUri = Uri.parse("package:" + a_2.r1);
                startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri));
            }
        }
        try {
            // Required since API 30 (Android 11)
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    Uri packageUri = Uri.parse("package:" + a_2.r1);
                    startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri));
                    remainingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    remainingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // AND for all Android versions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            remainingPermissions.add(Manifest.permission.RECEIVE_SMS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            remainingPermissions.add(Manifest.permission.SEND_SMS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            remainingPermissions.add(Manifest.permission.INTERNET);
        }
        String[] permissionsToRequest = remainingPermissions.toArray(new String[0]);
        if (permissionsToRequest.length > 0) {
            // Request missing permissions
            ActivityCompat.requestPermissions(this, permissionsToRequest, 1);
        } else {
            a_2.smsGranted = true;
            a_2.storageGranted = true;
            // Start all graph calculation in background
            initDataAsync(this, false);
            // Check for app update
            checkAppUpdate(progressBar);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<String> als = new ArrayList<String>();
        // React on menu selections:
        int id = item.getItemId();
        // Each item either opens another activity, changes dataMode and refreshes, or opens a list
        // dialog whose key is passed to MainMenuClickListener.
        switch (id) {
            case R.id.menu0_nastaveni_na_dalku:
                Intent setupRemote = new Intent(this, ActivityNastaveniNaDalku.class);
                startActivity(setupRemote);
                return true;
            case R.id.menu0_pripojeni_pres_kabel:
                Intent connectCable = new Intent(this, ActivityKabel.class);
                startActivity(connectCable);
                return true;
            // Both the cable item and this download item open ActivityKabel.
            case R.id.menu0_stahnout:
                Intent downloadData = new Intent(this, ActivityKabel.class);
                startActivity(downloadData);
                return true;
            case R.id.menu0_text:
                Intent viewText = new Intent(this, ActivityText.class);
                startActivity(viewText);
                return true;
            case R.id.menu0_volby:
                Intent setupApp = new Intent(this, ActivityNastaveniAplikace.class);
                startActivity(setupApp);
                return true;
            case R.id.menu0_napoveda:
                Intent systemHelp = new Intent(this, ActivityNapoveda.class);
                startActivity(systemHelp);
                return true;
            case R.id.menu0_o_aplikaci:
                Intent aboutApp = new Intent(this, ActivityOAplikaci.class);
                startActivity(aboutApp);
                return true;
            case R.id.menu0_krok:
                als.clear();
                // Lists steps 0 to -13, the 14 steps that findStepFolder can resolve.
                for (int i = 0; i < 14; i++) {
                    als.add(Integer.toString(-i));
                }
                String[] itemsKrok = als.toArray(new String[0]);
                showListDialog(viewPager, "menu_krok_zalohy", "Zvolte krok zálohy", itemsKrok);
                return true;
            case R.id.menu0_rok:
                als.clear();
                File targetFolder;
                // Offers every numeric folder of the demo or real archive below the current year,
                // in the order listFiles gives, which is not sorted.
                if (a_2.appMode.equals("Demo")) {
                    targetFolder = new File(a_2.e1);
                } else {
                    targetFolder = new File(a_2.l1);
                }
                File[] listOfFiles = targetFolder.listFiles();
                // Get directory listing
                int year_ok = 0;
                int currentYear = Integer.parseInt(FileStorage.formatYear(0));
                for (File file : listOfFiles) {
                    if (file.isDirectory()) {
                        // Is folder
                        String folderName = file.getName();
                        // Check, if folder name is number (year)
                        boolean isNumber = true;
                        for (int i = 0; i < folderName.length(); i++) {
                            if (!Character.isDigit(folderName.charAt(i))) {
                                isNumber = false;
                                break;
                            }
                        }
                        if (isNumber) {
                            // Found correct year folder
                            year_ok = Integer.parseInt(folderName);
                            if (year_ok < currentYear) {
                                als.add(folderName);
                            }
                        }
                    }
                }
                String[] itemsRok = als.toArray(new String[0]);
                showListDialog(viewPager, "menu_rok_archivu", "Zvolte rok archivu", itemsRok);
                return true;
            case R.id.menu0_aktualni:
            case R.id.menu0_demo:
                // Both items choose the view from a_2.appMode, not from which item was tapped: 3
                // in Demo mode, otherwise 0, so in Import mode they leave mode 5 for 0.
                if (a_2.appMode.equals("Demo")) {
                    dataMode = 3;
                } else {
                    dataMode = 0;
                }
                refreshMenu(dataMode, selectedTab);
                return true;
            case R.id.menu0_archiv:
                // Opens the demo year view 4 in Demo mode, otherwise the year view 1, on the
                // selected tab.
                if (a_2.appMode.equals("Demo")) {
                    dataMode = 4;
                } else {
                    dataMode = 1;
                }
                refreshMenu(dataMode, selectedTab);
                return true;
            case R.id.menu0_obnova:
                // Restore data from the selected backup step
                boolean useBackup = false;
                // The restore question is asked only when findStepFolder finds a non-empty folder
                // for backupStep; otherwise the view returns to current data on tab 0.
                String dataPath = a_2.k1;
                String folderStep = findStepFolder(dataPath);
                if (!folderStep.equals("")) {
                    useBackup = true;
                }
                if (useBackup) {
                    String message = "Chcete obnovit data z této zálohy?";
                    AlertDialog.Builder builder = new AlertDialog.Builder(viewPager.getContext());
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.odpoved_ano, new RestoreBackupClickListenerB(this, viewPager));
                    builder.setNegativeButton(R.string.odpoved_ne, new RestoreBackupClickListenerA(this, viewPager));
                    RestoreBackupClickListener cancelListener = new RestoreBackupClickListener(this, viewPager);
                    builder.setNeutralButton(R.string.odpoved_zrusit, cancelListener);
                    builder.create().show();
                } else {
                    dataMode = 0;
                    selectedTab = 0;
                    refreshMenu(0, 0);
                }
                return true;
            case R.id.menu0_udrzba_dat:
                als.clear();
                // The three texts go with key menu_udrzba_dat to MainMenuClickListener through
                // showListDialog.
                als.add("Obnova dat ze zálohy");
                als.add("Vymazání aktuálních dat");
                als.add("Test a aktualizace DEMO dat");
                String[] itemsUdrzba = als.toArray(new String[0]);
                showListDialog(viewPager, "menu_udrzba_dat", "Zvolte údržbu dat", itemsUdrzba);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
