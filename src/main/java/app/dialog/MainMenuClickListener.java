/*
 * Menu item listener that dispatches on the menu key it was built with and the chosen index. For
 * "menu_udrzba_dat", item 0 switches to data mode 2, item 1 asks to confirm "vymazat_data" and
 * item 2 asks to confirm "aktualizovat_demo". The first two are refused with an info dialog while
 * a_2.appMode is "Demo". "menu_rok_archivu" and "menu_krok_zalohy" store the choice in
 * ActivityMain's static fields. Each branch that sets such a field then calls refreshMenu with
 * ActivityMain.dataMode and selectedTab, so the statics must be set before that redraw.
 */
package app.dialog;

import android.content.DialogInterface;
import cz.selravex.apidi.a_2;
import android.view.View;

import cz.selravex.apidi.ActivityMain;

import androidx.viewpager.widget.ViewPager;

public final class MainMenuClickListener implements android.content.DialogInterface.OnClickListener {
    public final ActivityMain activity;
    public final View anchorView;
    public final String key;
    public final String[] items;

    public MainMenuClickListener(ActivityMain activity, ViewPager anchorView, String key, String[] items) {
        this.activity = activity;
        this.anchorView = anchorView;
        this.key = key;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityMain activity = this.activity;
        View anchorView = this.anchorView;
        String key = this.key;
        // Keys are compared ignoring case. The ifs are not chained, but a key can only equal one
        // of the four literals, so at most one branch runs.
        if (key.equalsIgnoreCase("menu_udrzba_dat")) {
            if (which == 0) {
                if (a_2.appMode.equals("Demo")) {
                    activity.showInfoDialog(anchorView, "Je zapnut\u00fd DEMO re\u017eim, tato volba proto nen\u00ed k dispozici...");
                } else {
                    // backupStep is reset before dataMode becomes 2, so refreshMenu draws mode 2
                    // starting from step 0.
                    ActivityMain.backupStep = 0;
                    ActivityMain.dataMode = 2;
                    activity.refreshMenu(ActivityMain.dataMode, ActivityMain.selectedTab);
                }
            } else if (which == 1) {
                if (a_2.appMode.equals("Demo")) {
                    activity.showInfoDialog(anchorView, "Je zapnut\u00fd DEMO re\u017eim, tato volba proto nen\u00ed k dispozici...");
                } else {
                    activity.showConfirmDialog(anchorView, "vymazat_data", "Chcete vymazat aktu\u00e1ln\u00ed data m\u011b\u0159en\u00ed?\nNastaven\u00ed stanovi\u0161\u0165 z\u016fstane zachov\u00e1no.");
                }
            } else if (which == 2) {
                // Item 2 has no Demo check, unlike items 0 and 1.
                activity.showConfirmDialog(anchorView, "aktualizovat_demo", "Chcete aktualizovat DEMO data k dne\u0161n\u00edmu datu?");
            }
        }

        if (key.equalsIgnoreCase("menu_nastaveni_aplikace")) {
            if (which == 0) {
                if (!a_2.appMode.equals("Demo")) {
                }
            }
        }

        if (key.equalsIgnoreCase("menu_rok_archivu")) {
            // items holds the shown labels, and the chosen one must parse as an integer; for
            // example, the label "12" sets dataIndex to 12.
            ActivityMain.dataIndex = Integer.parseInt(items[which]);
            activity.refreshMenu(ActivityMain.dataMode, ActivityMain.selectedTab);
        }

        if (key.equalsIgnoreCase("menu_krok_zalohy")) {
            ActivityMain.backupStep = which;
            // backupStep is assigned before findStepFolder is called. An empty folder name only
            // adds an info dialog, and refreshMenu runs either way.
            String folder = ActivityMain.findStepFolder(a_2.k1);
            if (folder.equals("")) {
                activity.showInfoDialog(anchorView, "Tento krok z\u00e1lohy neobsahuje \u017e\u00e1dn\u00e1 data...");
            }
            activity.refreshMenu(ActivityMain.dataMode, ActivityMain.selectedTab);
        }
    }
}
