/*
 * Shows a settings list for one scale: bus number, weight, temperature and read-only service data
 * from CommDevice.weightResult. Only row 0 (bus number) and row 1 (weight) react to taps, each
 * opening a dialog that is handed this activity. The edited values live in scaleNumber and weight,
 * and hasChanged compares them with a_2.scaleAddress and a_2.readWeight; the list colours changed
 * rows from that comparison. Saving goes through two yes/no dialogs, and only the second writes to
 * a_2 and closes the activity.
 */
package cz.selravex.apidi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.dialog.NothingDialogListener;
import app.dialog.ScaleNumberSelectListener;
import app.dialog.SilentDialogListener;
import app.dialog.WeightInputListener;

public class ActivityVahaPresKabel extends AppCompatActivity {

    public Resources resources;
    public ListView listView;

    public ActivityVahaPresKabel activity;
    public int scaleNumber;
    public float weight;

    /**
     * Receives both buttons of every dialog from showConfirmDialog, with the dialog's title as a
     * key. "Yes" on the first title only opens the second dialog. "No" on either title matches no
     * branch and does nothing. Example: the user edits the weight and taps yes twice; the second
     * call stores the values, sets exitAction to 7 and finishes.
     */
    public final void onConfirmResult(final View view, String title, boolean accept) {
        int nastaveno;

        if ((title.equals("pov_nastaveni_vahy_kabelem")) && (accept)) {
            showConfirmDialog(view,"pov_nastaveni_vahy_kabelem_potvrzeni", "Opravdu chcete změny nastavení uložit?");
        }

        // a_2.newScaleAddress and a_2.newWeight are written only if a row really differs. a_2.exitAction gets 7 in that case
        // and 0 otherwise. The activity closes only on this path.
        if ((title.equals("pov_nastaveni_vahy_kabelem_potvrzeni")) && (accept)) {
            if (hasChanged(0) || hasChanged(1)) {
                a_2.newScaleAddress = scaleNumber;
                a_2.newWeight = weight;
                nastaveno = 7;
            } else {
                nastaveno = 0;
            }
            a_2.exitAction = nastaveno;
            activity.finish();
        }
    }


    /**
     * The title is never displayed; only message is shown. The title is handed back unchanged to
     * onConfirmResult, together with the button choice, to pick the next step.
     */
    public final void showConfirmDialog(final View view, final String title, String message) {
        final String tt = title;
        final View vv = view;
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setMessage(message);

        builder
                .setPositiveButton(R.string.odpoved_ano, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int odpoved) {
                        onConfirmResult(vv, tt, true);
                    }
                })
                .setNegativeButton(R.string.odpoved_ne, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int odpoved) {
                        onConfirmResult(vv, tt, false);
                    }
                })
        ;

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Row 0 compares the bus number exactly. Row 1 compares both weights after formatting to one
     * decimal, so 12.34 and 12.31 both give "   12.3" and count as unchanged. Any other row
     * returns false, so getView can call this for every row.
     */
    public final boolean hasChanged(int row) {
        boolean changed = false;

        switch (row) {

            case  0: {
                changed = (scaleNumber != a_2.scaleAddress);
                break;
            }

            case  1: {
                changed = !String.format("%7.1f",weight).equals(String.format("%7.1f",a_2.readWeight));
                break;
            }
        }
        return changed;
    }

    /**
     * Only rows 0 and 1 can hold changes, so the loop checks exactly those. With no change it
     * shows an information dialog whose only button just closes it; otherwise it starts the
     * two-step confirmation.
     */
    public void provedeniPomociKabeluKabel(View v) {
        // Nejprve test, zda bylo některé nastavení změněno ...
        boolean changed = false;
        for (int i = 0; i < 2; i++) {
            if (hasChanged(i)) {changed = true;}
        }
        if ((!changed)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage("Žádné nastavení změněno nebylo...");
            builder
                    .setPositiveButton(R.string.odpoved_pokracovat, new SilentDialogListener())
            ;
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            String message = "Chcete změny nastavení uložit?";
            showConfirmDialog(v, "pov_nastaveni_vahy_kabelem", message);
        }

    }

    /**
     * Label and display text for one list row; both are fixed once built.
     */
    public final class ParameterItem {
        public final String title;
        public final String value;

        public ParameterItem(String title, String value) {
            this.title=title;
            this.value=value;
        }
    }

    /**
     * rows points to the same list passed in, so it shows whatever items held when the adapter was
     * built.
     */
    public final class ParameterAdapter extends ArrayAdapter<ParameterItem>    {

        public ArrayList<ParameterItem> rows = new ArrayList<>();

        public ParameterAdapter(Context context, ArrayList<ParameterItem> infoarray)
        {
            super(context, R.layout.radka_nastaveni_parametru, infoarray);
            rows = infoarray;
        }

        @Override
        public final View getView(final int row, View v, ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater)getContext().getSystemService(LAYOUT_INFLATER_SERVICE);

            View customView = inflater.inflate(R.layout.radka_nastaveni_parametru, null);

            TextView radek1 = customView.findViewById(R.id.textView1);
            TextView radek2 = customView.findViewById(R.id.textView2);
            radek1.setText(rows.get(row).title);
            radek2.setText(rows.get(row).value);
            customView.setVisibility(View.VISIBLE);
            customView.setEnabled(true);

            // Přebarvení aktuálního či pozměněného údaje ...
            int color;
            
            // Rows 0–1 get the basic colour, row 2 (temperature) its own colour, and every later
            // row the informational colour.
            if (row == 0 || row == 1) {
                color = resources.getColor(R.color.colorRadekZakladni);
            } else {
                if (row == 2) {
                    color = resources.getColor(R.color.colorRadekNepovoleny);
                } else {
                    color = resources.getColor(R.color.colorRadekInformacni);
                }
            }
            customView.setBackgroundColor(color);
            // Set after the base colour so that it overrides it; only rows 0 and 1 can match.
            if (hasChanged(row)) {
                customView.setBackgroundColor(resources.getColor(R.color.colorRadekZmeneny));
            }
            return customView;
        }

        @Override
        public final int getCount() {
            return super.getCount();
        }
    }

    /**
     * Row data shared with the adapter; populateList clears and refills it.
     */
    public final ArrayList<ParameterItem> items = new ArrayList<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vaha_pres_kabel);

        // Keeps a reference to the instance so the anonymous click listener and the dialogs can
        // pass it on and finish it.
        activity = this;

        resources = getResources();
        
        TextView caption = (TextView) findViewById(R.id.textView_vaha_kabel);

        // a_2.readWeight is set from the current device reading before weight is copied from it.
        // hasChanged(1) then compares edits against that reading.
        scaleNumber = a_2.scaleAddress;
        a_2.readWeight = CommDevice.weightResult.weight;
        weight =  a_2.readWeight;
        caption.setText(a_2.scaleCaption);

        listView = (ListView) findViewById(R.id.list_view_vaha_kabel);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 2 and above match no case, so tapping them does nothing.
                switch (position) {


                    case  0: {

                        // An entry equal to 1 marks its index as a bus position that can be
                        // offered.
                        final int[] emptyScales = a_2.freePositions;

                        // Seznam nabízených sběrnicových poloh -> pro dialog ...
                        String[] list = null;

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Zvolte nové číslo váhy");

                        ArrayList<String> nomerList = new ArrayList<>();
                        // Maps each item in the dialog to its bus position and holds at most 32 of
                        // them. Example: free flags {0,1,0,1} give the items "1","3" and
                        // nomerTable[0]=1, nomerTable[1]=3.
                        final int[] nomerTable = new int[32];
                        int count = 0;
                        for (int i = 0; i < emptyScales.length; i++) {
                            if (emptyScales[i] == 1) {
                                nomerList.add(Integer.toString(i));
                                nomerTable[count] = i;
                                count++;
                            }
                        }

                        list = nomerList.toArray(new String[0]);
                        builder.setItems(list, new ScaleNumberSelectListener(activity,nomerTable));

                        AlertDialog alert = builder.create();

                        alert.show();

                        break;
                    }

                    case  1: {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("Zadejte novou hodnotu hmotnosti,\nmůže být v rozmezí -200.0 až 200.0 kg");
                        float initValue;
                        initValue = weight;
                        // Only the lower limit is passed to the listener; the upper limit appears
                        // only in the message text.
                        float minValue = (float) -200.0;

                        LayoutInflater inflater = getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.dialog_cislo_float, null);

                        builder.setView(dialogView);

                        EditText val = (EditText) dialogView.findViewById(R.id.editText_cislo_float);

                        val.setEms(6);
                        // The field starts empty and its hint shows the current weight to one
                        // decimal.
                        val.setHint(String.format("%7.1f",initValue));

                        builder
                                .setPositiveButton(R.string.odpoved_potvrdit, new WeightInputListener(activity,val,initValue,minValue))
                                .setNegativeButton(R.string.odpoved_zrusit, new NothingDialogListener())
                        ;

                        AlertDialog alert = builder.create();

                        alert.show();
                        break;
                    }
                }
            }
        });

        final Button buttonPovel = (Button) findViewById(R.id.button_povel_vaha_kabel);
        // Runs after listView is assigned, because populateList attaches the adapter to it.
        populateList();

    }

    /**
     * Rebuilds all rows from the current fields and attaches a new adapter. Row 0 must stay the
     * bus number and row 1 the weight, because hasChanged and getView work by index. The firmware
     * value is divided by 100 and shown with two decimals, so 123 shows as "   1.23".
     */
    public final void populateList() {

        items.clear();
        items.add(new ParameterItem("Číslo na sběrnici", String.valueOf(scaleNumber)));
        items.add(new ParameterItem("Hmotnost [kg]", String.format("%7.1f",weight)));
        items.add(new ParameterItem("Teplota [st.C]", String.format("%7.1f",CommDevice.weightResult.temperature)));

        items.add(new ParameterItem("SERVISNÍ INFORMACE:",""));
        items.add(new ParameterItem("Identifikátor", String.valueOf(CommDevice.weightResult.identifier+12100)));
        items.add(new ParameterItem("Typ", String.valueOf(CommDevice.weightResult.type)));
        items.add(new ParameterItem("Rok výroby", String.valueOf(CommDevice.weightResult.productionYear)));
        items.add(new ParameterItem("Verze programu", String.format("%7.2f",CommDevice.weightResult.firmwareVersion/100.0F)));

        final ParameterAdapter adapter = new ParameterAdapter(this, items);
        listView.setAdapter(adapter);

    }

}
