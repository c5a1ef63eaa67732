/*
 * Lists three application settings with their current values in upper case: data mode, reminders
 * and update checks. Tapping a row changes that setting in the shared static fields of a_2, and
 * for the mode also in ActivityMain.dataMode. The new value is written to apidi.cfg in the folder
 * a_2.c1, and then refreshItems rebuilds the list so it shows the new value. Row positions in the
 * click handler depend on the order in which refreshItems adds rows.
 */
package cz.selravex.apidi;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.dialog.FileStorage;

public class ActivityNastaveniAplikace extends AppCompatActivity {
    /**
     * This list is shared with the adapter. It is cleared and refilled on each refresh, and its
     * order defines the positions: 0 for mode, 1 for reminder, 2 for updates.
     */
    public final ArrayList<ParamItem> items;
    public ListView listView;
    /**
     * res is set in onCreate before the first refreshItems call, which needs it for the row
     * labels.
     */
    public Resources res;

    public ActivityNastaveniAplikace() {
        items = new ArrayList<>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nastaveni_aplikace);

        res = getResources();

        listView = (ListView) findViewById(R.id.list_view_nastaveni_aplikace);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Mode cycles as follows: data mode 0 or 1 becomes 3 ("Demo"), 3 or 4
                        // becomes 5 ("Import"), and 5 becomes 0 ("Aktuální"). Any other value,
                        // such as 2, changes nothing, but the current appMode is still written
                        // below.
                        switch (ActivityMain.dataMode) {
                            case 0:
                            case 1:
                                a_2.appMode = "Demo";
                                ActivityMain.dataMode = 3;
                                break;

                            case 3:
                            case 4:
                                a_2.appMode = "Import";
                                ActivityMain.dataMode = 5;
                                break;

                            case 5:
                                a_2.appMode = "Aktuální";
                                ActivityMain.dataMode = 0;
                                break;
                        }
                        // The mode is saved under key gc_rezim after every tap on this row.
                        FileStorage.writeConfig(a_2.c1, "gc_rezim",
                                a_2.appMode, a_2.c1 + "/apidi.cfg");
                        break;

                    case 1:
                        // This toggles between "Ano" and "Ne". Any value other than "Ano" becomes
                        // "Ano".
                        if (a_2.remind.equals("Ano")) {
                            a_2.remind = "Ne";
                        } else {
                            a_2.remind = "Ano";
                        }
                        FileStorage.writeConfig(a_2.c1, "gc_pripominat",
                                a_2.remind, a_2.c1 + "/apidi.cfg");
                        break;

                    case 2:
                        // This is the same toggle as the reminder row, saved under gc_aktualizace.
                        if (a_2.checkUpdates.equals("Ano")) {
                            a_2.checkUpdates = "Ne";
                        } else {
                            a_2.checkUpdates = "Ano";
                        }
                        FileStorage.writeConfig(a_2.c1, "gc_aktualizace",
                                a_2.checkUpdates, a_2.c1 + "/apidi.cfg");
                        break;

                    default:
                        // Taps outside the three known rows return here without saving or
                        // refreshing.
                        return;
                }

                // The list is rebuilt so the tapped row shows its new value.
                refreshItems();
            }
        });

        // This is the first fill of the list, made once the click handler is in place.
        refreshItems();
    }

    // ************************************************************************
    // *                              CLASS ParamItem                         *
    // ************************************************************************
    public final class ParamItem {
        /**
         * title is the row label from resources. value is the setting already converted to upper
         * case.
         */
        public final String title;
        public final String value;

        public ParamItem(String title, String value) {
            this.title = title;
            this.value = value;
        }
    }


    // ********************************************************************************
    // *                                     CLASS ParamAdapter                       *
    // ********************************************************************************
    public final class ParamAdapter extends ArrayAdapter<ParamItem> {
        /**
         * This is the same list object passed to the constructor, the activity's items. getView
         * reads each row's texts from it.
         */
        public final ArrayList<ParamItem> items;

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row view and fills its two text views from the item at
            // the given position.
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewItem = inflater.inflate(R.layout.radka_nastaveni_parametru, null);

            TextView tW1 = (TextView) viewItem.findViewById(R.id.textView1);
            TextView tW2 = (TextView) viewItem.findViewById(R.id.textView2);

            tW1.setText(items.get(position).title);
            tW2.setText(items.get(position).value);

            return viewItem;
        }

        public ParamAdapter(Context context, ArrayList<ParamItem> _items) {
            super(context, R.layout.radka_nastaveni_parametru, _items);
            items = _items;
        }

        @Override
        public int getCount() {
            // The count comes from ArrayAdapter, which holds the same list, so it always equals
            // the number of rows built in refreshItems.
            return super.getCount();
        }
    }


    public final void refreshItems() {
        // Clearing first keeps rows from being duplicated on each refresh.
        items.clear();

        // appMode, remind and checkUpdates must be non-null, because toUpperCase is called on them directly.
        ParamItem item = new ParamItem(res.getString(R.string.param_app_rezim), a_2.appMode.toUpperCase());
        items.add(item);

        item = new ParamItem(res.getString(R.string.param_app_pripominat), a_2.remind.toUpperCase());
        items.add(item);

        item = new ParamItem(res.getString(R.string.param_app_aktualizace), a_2.checkUpdates.toUpperCase());
        items.add(item);

        // A new adapter is set on every refresh, and setAdapter makes the list redraw with the
        // rebuilt rows.
        ParamAdapter adapter = new ParamAdapter(this, items);
        listView.setAdapter(adapter);
    }
}
