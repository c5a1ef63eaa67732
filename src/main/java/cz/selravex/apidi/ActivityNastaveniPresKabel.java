/*
 * Shows a station's parameters as a coloured list and lets the user choose one of six commands
 * from a spinner, each enabling its matching button. refreshView rebuilds every row from
 * currentParams and sets button visibility and enablement from the spinner position; it runs on
 * each spinner selection and after each applied edit. Clicking a row opens a dialog; yes/no
 * answers come back through onConfirmed, and setParamValue applies a numeric value by key.
 * onConfirmed handles chains of confirmation dialogs keyed by string, ending either in setting
 * a_2.exitAction and finishing the activity or in sending a command through runCommand. Rows whose
 * value in currentParams differs from originalParams are highlighted, and the same comparison
 * decides whether saving is offered.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import androidx.appcompat.app.AppCompatActivity;
import sms.SmsCommandSender;
import app.dialog.ChoiceValueClickListener;
import app.dialog.ClampedNumberInputListener;
import app.dialog.ConfigScanner;
import app.dialog.DialogDismissListener;
import app.dialog.EmptyDialogListener;
import app.dialog.FileStorage;
import app.dialog.NeutralDialogListener;
import app.dialog.NoOpClickListenerC;
import app.dialog.PasswordEntryClickListener;
import app.dialog.PhoneNumberConfirmListener;
import app.dialog.RenameStationClickListener;
import app.dialog.SettingsSnapshot;

/**
 * The activity is its own spinner listener: onItemSelected records the position and redraws.
 */
public class ActivityNastaveniPresKabel extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    // radky seznamu parametru povolene pro zvoleny povel
    public final boolean changedFlags[] = new boolean[22];

    /**
     * commandPosition mirrors the spinner after each selection, and onCreate uses it as the
     * starting selection, so a fresh instance starts at 0. stationIndex indexes the parallel
     * arrays of stationList and changes only when selectStation finds a match.
     */
    public int commandPosition = 0, stationIndex = 0;
    /**
     * The four button flags are reset at the start of each refreshView and then set per command.
     * passwordUnchanged is computed once in onCreate; when true, it lifts the restrictions a
     * changed password places on the visible rows, on masking and on the save path.
     */
    public boolean showCommandButton, showExecuteButton, commandEnabled, executeEnabled, passwordUnchanged;
    /**
     * Replaced by a new ConfigScanner on every selectStation call; its cfgNumbers,
     * cfgDescriptions, cfgIds, cfgValues and cfgFileNames arrays are all read with the same
     * stationIndex.
     */
    public ConfigScanner stationList;
    /**
     * originalParams is the baseline for isParamChanged, currentParams receives every edit, and
     * emptyParams supplies the starting password and is a second comparison target when saving.
     */
    public SettingsSnapshot originalParams, currentParams, emptyParams;
    /**
     * Holds this activity so the save and command branches of onConfirmed can finish it.
     */
    public ActivityNastaveniPresKabel activity;
    public Resources resources;

    /**
     * Rebuilt from scratch by each refreshView. A row's position in this list is also its key in
     * the colour switch, in changedFlags, in isParamChanged, in the row click switch and in
     * setParamValue's callers, so inserting or reordering rows shifts all of them together. There
     * are 22 rows, which matches the length of changedFlags.
     */
    public final ArrayList<ParamRow> rows = new ArrayList<>();
    public String basePath;
    public TextView stationNameView;
    public Spinner commandSpinner;
    public ListView parametersList;
    public Button commandButton, executeButton;
    /**
     * The order of these labels defines spinner positions 0 to 5, and both button handlers and
     * refreshView switch on those positions.
     */
    public final ArrayList<String> commandLabels = new ArrayList<>();

    /**
     * Immutable label and value pair shown as one list row.
     */
    public final class ParamRow {
        public final String label;
        public final String value;

        public ParamRow(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Draws each row from items but reads changedFlags, resources and isParamChanged from the
     * enclosing activity, so it relies on refreshView having filled changedFlags for the same row
     * order before the list asks for views.
     */
    public final class ParamAdapter extends ArrayAdapter<ParamRow> {
        public ArrayList<ParamRow> items = new ArrayList<>();

        public ParamAdapter(Context context, ArrayList<ParamRow> items) {
            super(context, R.layout.radka_nastaveni_parametru, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.radka_nastaveni_parametru, null);
            TextView labelView = itemView.findViewById(R.id.textView1);
            TextView valueView = itemView.findViewById(R.id.textView2);

            labelView.setText(items.get(position).label);
            valueView.setText(items.get(position).value);

            // radek zobrazit pouze pokud je pro zvoleny povel povoleny
            itemView.setVisibility(changedFlags[position] ? View.VISIBLE : View.INVISIBLE);

            // Base colours are grouped by position: row 0, rows 1–3 and 8, rows 4 and 12, rows 5–7
            // and 9–11, and everything from row 13 on each share a colour. Rows 4 and 12 are also
            // the two rows whose click only shows an explanation.
            int colorId;
            switch (position) {
                case 0:
                    colorId = R.color.colorRadekDatumAktualizace;
                    break;
                case 1:
                case 2:
                case 3:
                case 8:
                    colorId = R.color.colorRadekZakladni;
                    break;
                case 4:
                case 12:
                    colorId = R.color.colorRadekNepovoleny;
                    break;
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                    colorId = R.color.colorRadekZvyrazneny;
                    break;
                default:
                    colorId = R.color.colorRadekInformacni;
                    break;
            }
            itemView.setBackgroundColor(resources.getColor(colorId));

            // vizualni zvyrazneni radku s parametrem odlisnym od originalu
            if (isParamChanged(position)) {
                // This is set after the base colour, so a changed row shows this colour instead.
                // Only rows 1 to 12 can ever take it, because isParamChanged returns false for
                // every other position.
                itemView.setBackgroundColor(resources.getColor(R.color.colorRadekZmeneny));
            }

            return itemView;
        }
    }

    // Nastavi tlacitka a seznam parametru podle zvoleneho povelu
    public final void refreshView() {
        // Everything starts false, so any command other than position 5 leaves every row
        // invisible, and a position outside 0..5 also leaves both buttons hidden and disabled.
        showCommandButton = false;
        showExecuteButton = false;
        commandEnabled = false;
        executeEnabled = false;

        int i;
        for (i = 0; i < changedFlags.length; i++) {
            changedFlags[i] = false;
        }

        // Positions 0–3 are one-shot commands confirmed through the command button, position 4
        // renames the station through the execute button, and position 5 edits settings. Only case
        // 5 sets any row flag.
        switch (commandSpinner.getSelectedItemPosition()) {
            case 0:
            case 1:
            case 2:
            case 3:
                showCommandButton = true;
                commandEnabled = a_2.commandsAllowed;
                break;

            // zmena nazvu stanoviste
            case 4:
                showExecuteButton = true;
                executeEnabled = true;
                break;

            // nastaveni stanoviste
            case 5:

                // The condition is checked separately for each row. Example: device type not 0x80,
                // original password ABCD, current WXYZ, passwordUnchanged false: only i 0 to 3 and
                // 8 pass, so five rows are visible. With the same passwords equal, or the original
                // empty, all 22 rows are visible.
                for (i = 0; i < changedFlags.length; i++) {
                    if (currentParams.deviceType == 0x80) {
                        // povoli vse krome radku 4 az 12
                        if (i < 4 || i > 12) {
                            changedFlags[i] = true;
                        }
                    } else {
                        // pri zmenenem hesle stanoviste povoli pouze radky 0 az 3 a heslo
                        if (originalParams.password.equals("") || currentParams.password.equals(originalParams.password) || passwordUnchanged ||
                                i < 4 || i == 8) {
                            changedFlags[i] = true;
                        }
                    }
                }

                showCommandButton = true;
                commandEnabled = a_2.commandsAllowed;
                break;
        }

        if (showCommandButton) {
            commandButton.setVisibility(View.VISIBLE);
        } else {
            commandButton.setVisibility(View.INVISIBLE);
        }
        if (showExecuteButton) {
            executeButton.setVisibility(View.VISIBLE);
        } else {
            executeButton.setVisibility(View.INVISIBLE);
        }
        commandButton.setEnabled(commandEnabled);

        executeButton.setEnabled(executeEnabled);

        rows.clear();
        rows.add(new ParamRow(resources.getString(R.string.param_stan_datum_aktualizace_parametru),
                formatTime(currentParams.responseDate)));

        // Row 1 shows bit 0x20 of flags and row 4 shows bit 0x08; onConfirmed sets and clears
        // these same bits, and isParamChanged compares only them.
        if ((currentParams.flags & 0x20) != 0) {
            rows.add(new ParamRow(resources.getString(R.string.param_stan_povolit_mereni), resources.getString(R.string.odpoved_ano).toUpperCase()));
        } else {
            rows.add(new ParamRow(resources.getString(R.string.param_stan_povolit_mereni), resources.getString(R.string.odpoved_ne).toUpperCase()));
        }
        rows.add(new ParamRow(resources.getString(R.string.param_stan_posun_mereni), Integer.toString(currentParams.measureTime)));
        rows.add(new ParamRow(resources.getString(R.string.param_stan_interval_mereni), Integer.toString(currentParams.measureInterval)));
        if ((currentParams.flags & 0x08) != 0) {
            rows.add(new ParamRow(resources.getString(R.string.param_stan_povolit_prenos), resources.getString(R.string.odpoved_ano).toUpperCase()));
        } else {
            rows.add(new ParamRow(resources.getString(R.string.param_stan_povolit_prenos), resources.getString(R.string.odpoved_ne).toUpperCase()));
        }
        rows.add(new ParamRow(resources.getString(R.string.param_stan_cas_prenosu), Integer.toString(currentParams.transferTime)));
        rows.add(new ParamRow(resources.getString(R.string.param_stan_interval_prenosu), Integer.toString(currentParams.transferInterval)));
        rows.add(new ParamRow(resources.getString(R.string.param_stan_max_pocet_sms), Integer.toString(currentParams.maxSmsCount)));
        // The password is masked under the same condition that limits the visible rows in case 5,
        // so a password that differs from a non-empty original is never displayed while
        // passwordUnchanged is false. Otherwise the current value is shown as is, including an
        // empty one.
        String heslo = "";
        if ((!originalParams.password.equals("") && !currentParams.password.equals(originalParams.password)) && !passwordUnchanged)
            heslo = "****";
        else
            heslo = currentParams.password;
        rows.add(new ParamRow(resources.getString(R.string.param_stan_heslo_stanoviste), heslo));
        // The stored numbers carry no plus sign, so one is prefixed for display; an empty number
        // shows as a lone "+".
        rows.add(new ParamRow(resources.getString(R.string.param_stan_telcislo_aplikace), "+" + currentParams.appPhone));
        rows.add(new ParamRow(resources.getString(R.string.param_stan_telcislo_stanoviste), "+" + currentParams.stationPhone));
        rows.add(new ParamRow(resources.getString(R.string.param_stan_telcislo_hlaseni), "+" + currentParams.reportPhone));
        rows.add(new ParamRow(resources.getString(R.string.param_stan_interval_hlaseni), Integer.toString(currentParams.reportInterval)));
        // Row 13 is a header with an empty value; it opens the read-only service rows that follow
        // it.
        rows.add(new ParamRow("SERVISNÍ INFORMACE:", ""));

        // cas na stanovisti z hodin a minut prepocteny na unixovy cas
        final int cteno = (currentParams.clockHourHigh * 65536 + currentParams.clockHourMid * 256 + currentParams.clockHourLow) * 3600 + currentParams.clockMinute * 60;
        // The three hour fields form one hour count with base 256. For example, high 0, mid 1, low
        // 2 gives 258 hours, which is 928800 seconds; minute 30 adds 1800, for 930600. That sum
        // plus the fixed offset goes to a_2.toTimestamp, and a result of 0 leaves the time row
        // empty.
        final int time = a_2.toTimestamp(cteno + 946681200, true);

        String str_cas = "";
        if (time != 0) {
            final Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(time * 1000L);
            final SimpleDateFormat ft = new SimpleDateFormat("d.M.yyyy HH:mm");
            str_cas = ft.format(calendar.getTime());
        }
        rows.add(new ParamRow("--> Čas na stanovišti", str_cas));
        rows.add(new ParamRow("--> Datum posledního měření", formatTime(currentParams.lastRecordTime)));
        rows.add(new ParamRow("Počet měření", String.valueOf(currentParams.recordCount)));
        // Voltage is stored in tenths: 125 becomes 12.5, right-aligned to 7 characters, with the
        // decimal separator of the default locale.
        rows.add(new ParamRow("Napětí baterie [V]", String.format("%7.1f", currentParams.batteryVoltage / 10.0f)));
        rows.add(new ParamRow("Druh zařízení", FileStorage.typeLabel(currentParams.deviceType)));
        rows.add(new ParamRow("Typ", String.valueOf(currentParams.typeNumber)));
        rows.add(new ParamRow("Rok výroby", String.valueOf(currentParams.productionYear)));
        // Version is stored in hundredths: 105 is shown as 1.05, padded to 7 characters.
        rows.add(new ParamRow("Verze programu", String.format("%7.2f", currentParams.programVersion / 100.0f)));

        // A new adapter is built over the freshly filled rows and replaces the previous one, so
        // every redraw re-renders the whole list.
        final ParamAdapter adapter = new ParamAdapter(this, rows);
        parametersList.setAdapter(adapter);
    }

    /**
     * Selects the station whose cfg number is the stationId. If none
     * matches, stationIndex and the shown name keep their previous values.
     */
    public final void selectStation() {

        // The loop below searches cfgNumbers but reads its length from cfgDescriptions, so the two
        // arrays are used as parallel arrays of equal length.
        stationList = new ConfigScanner(basePath, resources.getString(R.string.nazev_noveho_stanoviste));
        // pokusi se najit stanoviste s aktualnim cislem
        int i;
        for (i = 0; i < stationList.cfgDescriptions.length; i++) {
            if (stationList.cfgNumbers[i] == a_2.stationId) {
                break;
            }
        }
        // nenalezeno, nic se nemeni
        if (i >= stationList.cfgDescriptions.length) {
            return;
        }
        // stationIndex is written only here, after a match, so every array read elsewhere with it
        // points at the station shown in stationNameView.
        stationNameView.setText(stationList.cfgDescriptions[i]);
        stationIndex = i;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nastaveni_pres_kabel);

        // Saved so that code running inside dialog callbacks can finish this activity.
        activity = this;
        resources = getResources();

        basePath = a_2.stationDir;
        originalParams = new SettingsSnapshot();
        currentParams = new SettingsSnapshot();
        PrijimacZprav.loadConfig(basePath, a_2.stationId);
        emptyParams = new SettingsSnapshot();
        // Editing starts from emptyParams' password. passwordUnchanged records whether that equals
        // the baseline password, and the row visibility, masking and save conditions all consult
        // it.
        currentParams.password = emptyParams.password;
        passwordUnchanged = currentParams.password.equals(originalParams.password);
        // A wait time outside 2..10 becomes 5: for example, 0 or 12 turn into 5, while 2 and 10
        // are kept.
        if (currentParams.receiveWaitTime < 2 || currentParams.receiveWaitTime > 10) {
            currentParams.receiveWaitTime = 5;
        }
        // An empty application number is filled from the stored "telcis" value. The report number
        // and savedAppPhone then fall back to it.
        if (currentParams.appPhone.length() == 0) {
            currentParams.appPhone = FileStorage.readConfig(basePath, "telcis", null, null);
        }
        if (currentParams.reportPhone.length() == 0) {
            currentParams.reportPhone = currentParams.appPhone;
        }
        if (currentParams.savedAppPhone.length() == 0) {
            currentParams.savedAppPhone = currentParams.appPhone;
        }

        // Bit 0x10 of flags is forced on for every edit made here.
        currentParams.flags |= 0x10;

        // selectStation writes into stationNameView, so the view has to be looked up before the
        // call.
        stationNameView = findViewById(R.id.textView_stanoviste_kabel);
        selectStation();

        commandSpinner = findViewById(R.id.spinner_povelu_kabel);
        // Every selection goes through onItemSelected, which stores the position and calls
        // refreshView.
        commandSpinner.setOnItemSelectedListener(this);

        int stored = commandPosition;

        commandLabels.add(resources.getString(R.string.menukab_stazeni_dat));
        commandLabels.add(resources.getString(R.string.menukab_jednorazovy_zaznam));
        commandLabels.add(resources.getString(R.string.menukab_vyprazdneni_pameti));
        commandLabels.add(resources.getString(R.string.menukab_restart_stanoviste));
        commandLabels.add(resources.getString(R.string.menukab_zmena_nazvu_stanoviste));
        commandLabels.add(resources.getString(R.string.menukab_nastaveni_stanoviste));

        final String[] list = commandLabels.toArray(new String[0]);

        // A negative stored position is raised to 0 before it becomes the spinner selection.
        if (stored < 0) {
            stored = 0;
        }
        if (stored > list.length) {
            stored = list.length;
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, list);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        commandSpinner.setAdapter(adapter);
        commandSpinner.setSelection(stored);
        commandSpinner.setBackgroundColor(getResources().getColor(R.color.colorSpinerPovelu));

        parametersList = findViewById(R.id.list_view_stanoviste_kabel);
        // Row positions choose the edit dialog: yes/no for row 1, bounded numbers for rows 2, 5
        // and 7, fixed choice lists for rows 3 and 6, a password field for row 8, and phone fields
        // for rows 9 to 11. Rows 4 and 12 only explain where they can be changed, and row 0 and
        // rows 13 onward do nothing.
        parametersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 1:
                        // The answer reaches onConfirmed under this key, which sets or clears bit
                        // 0x20 and redraws.
                        showYesNoDialog(parametersList, "povoleni_mereni", "Chcete povolit automatické měření?");
                        break;
                    case 2:
                        // The dialog accepts 0 to 23, while the prompt quotes measureInterval − 1
                        // as the upper limit. For this key, setParamValue stores the value modulo
                        // measureInterval: with interval 6, an entry of 14 is stored as 2. The
                        // default shown is the original value, not the edited one.
                        showNumberDialog("cas_mereni",
                                "Zadejte prvni čas měření v rámci dne,\naktuálně může být v rozmezí 0 až " + Integer.toString(currentParams.measureInterval - 1) + " (podle nastaveného intervalu měření) [hod]",
                                originalParams.measureTime, 0, 23);
                        break;
                    case 3:
                        // Every offered interval divides 24 evenly, so measurements fall at the
                        // same hours each day.
                        showChoiceDialog("interval_mereni", "Zvolte časový interval měření [hod]", new int[]{1, 2, 3, 4, 6, 8, 12, 24});
                        break;
                    case 4:
                        showInfoDialog(parametersList, "Tento parametr lze změnit ve volbě Nastavení na dálku, anebo autostartem ve volbě Reset stanoviště.\n\nReset programu stanoviště lze provést také stiskem tlačítka RESET uvnitř krabičky s elektronikou...");
                        break;
                    case 5:
                        showNumberDialog("cas_prenosu",
                                "Zadejte čas probuzení pro dálkový přenos měření [hod]",
                                originalParams.transferTime, 0, 23);
                        break;
                    case 6:
                        showChoiceDialog("interval_prenosu", "Zvolte časový interval přenosu [den]", new int[]{1, 2, 3, 4, 5, 6, 7});
                        break;
                    case 7:
                        // Bounds 1 and 99 pass through showNumberDialog's normalisation unchanged,
                        // and the original count is clamped into them as the hint.
                        showNumberDialog("max_pocet_sms", "Zadejte maximální počet zpráv pro 1 přenos,\nmůže být v rozmezí 1 až 99", originalParams.maxSmsCount, 1, 99);
                        break;
                    // The password dialog hands the text field and the list to
                    // PasswordEntryClickListener together with this activity; cancelling goes to
                    // NeutralDialogListener.
                    case 8: {
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityNastaveniPresKabel.this);
                        dialogBuilder.setMessage("Zadejte ochranné heslo stanoviště,\nmůže být prázdné nebo musí mít 4 znaky (pouze číslice nebo písmena)\n\nPokud pro zadání hesla nemáte nějaký zvláštní bezpečnostní důvod, např. pro znemožnění použití váhy při jejím odcizení, nechte je prázdné.");
                        View dialogView = getLayoutInflater().inflate(R.layout.dialog_heslo, null);
                        final EditText passwordField = dialogView.findViewById(R.id.editText_heslo);
                        String val = "";
                        if (!isValidPassword(val)) {
                            val = "";
                        }
                        passwordField.setHint(val);
                        dialogBuilder.setView(dialogView);
                        dialogBuilder.setPositiveButton(R.string.odpoved_potvrdit, new PasswordEntryClickListener(ActivityNastaveniPresKabel.this, passwordField, parametersList));
                        dialogBuilder.setNegativeButton(R.string.odpoved_zrusit, new NeutralDialogListener());
                        dialogBuilder.create().show();
                        break;
                    }
                    case 9:
                        // Each phone dialog starts from the original number, and showPhoneDialog
                        // drops it from the hint if isPhoneNumber rejects it.
                        showPhoneDialog(parametersList, "telcislo_aplikace", "Zadejte telefonní číslo aplikace, tj. tohoto telefonu,\nvčetně mezinárodní předvolby", originalParams.appPhone);
                        break;
                    case 10:
                        showPhoneDialog(parametersList, "telcislo_stanoviste", "Zadejte telefonní číslo stanoviště,\nvčetně mezinárodní předvolby", originalParams.stationPhone);
                        break;
                    case 11:
                        showPhoneDialog(parametersList, "telcislo_hlaseni", "Zadejte telefonní číslo pro příjem textových zpráv s hlášením o stavu stanoviště,\nvčetně mezinárodní předvolby,\nobvykle je shodné s telefonním číslem aplikace", originalParams.reportPhone);
                        break;
                    case 12:
                        showInfoDialog(parametersList, "Tento parametr lze změnit pouze ve volbě Nastavení na dálku...");
                        break;
                    default:
                        break;
                }
            }
        });

        // refreshView sets the visibility and enabled state of both buttons, so it relies on these
        // two lookups.
        commandButton = findViewById(R.id.button_povel_pres_kabel_kabel);
        executeButton = findViewById(R.id.button_provest_kabel);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
        // The position is read back from the spinner itself rather than from the callback
        // argument; both refer to the same selection.
        commandPosition = commandSpinner.getSelectedItemPosition();
        refreshView();
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Command-button handler. It maps the spinner position to a confirmation key and question, and
     * showYesNoDialog then routes the answer to onConfirmed under that key. Position 4 sets
     * neither, so no dialog appears for it.
     */
    public void provedeniPomociKabeluKabel(View v) {
        String question = null;
        String tag = null;

        int commandPosition = commandSpinner.getSelectedItemPosition();

        switch (commandPosition) {
            case 0: {
                // stazeni dat
                tag = "pov_stazeni_dat_nova";
                question = "Stažením dat se měření z paměti stanoviště přenesou do aplikace. V paměti stanoviště zůstanou tato měření zachována.\n\nChcete stáhnout pouze nová data ?";
                break;
            }
            case 1: {
                // jednorazovy zaznam mereni
                tag = "pov_jednorazovy_zaznam";
                question = "Chcete provést jednorázový záznam měření ze všech připojených vah na stanovišti?";
                break;
            }
            case 2: {
                // vyprazdneni pameti
                tag = "pov_vyprazdneni_pameti";
                question = "Chcete vyprázdnit paměť měření na stanovišti?";
                break;
            }
            case 3: {
                // restart stanoviste
                tag = "pov_restart_stanoviste";
                question = "Chcete restartovat elektroniku stanoviště?";
                break;
            }
            case 4: {
                // zmena nazvu stanoviste
                break;
            }
            case 5: {
                // nastaveni stanoviste
                boolean changed = false;
                // The loop checks rows 1 to 11 and stops at the first difference; if none differs,
                // the user only gets an info dialog and no save question.
                for (int i = 1; i < 12; i++) {
                    if (isParamChanged(i)) {
                        changed = true;
                        break;
                    }
                }
                if (changed) {
                    tag = "pov_nastaveni_stanoviste";
                    question = "Chcete nastavení stanoviště uložit?";
                } else {
                    showInfoDialog(v, "Žádné nastavení změněno nebylo...");
                }
                break;
            }
        }
        if (question != null) {
            showYesNoDialog(v, tag, question);
        }
    }

    /**
     * Execute-button handler. Only position 4 does anything: it opens a rename dialog for the
     * station at stationIndex.
     */
    public void provedeniPomociProvestKabel(View v) {
        String question = null;

        int commandPosition = commandSpinner.getSelectedItemPosition();

        switch (commandPosition) {
            case 4: {
                // zmena nazvu stanoviste
                String old_name = stationList.cfgIds[stationIndex];
                // The question names the station by its cfgIds entry, while the hint shows its
                // cfgValues entry, with null shown as empty.
                question = "Zadejte nový název stanoviště " + old_name;

                String s = stationList.cfgValues[stationIndex];
                if (s == null) {
                    s = "";
                }

                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(question);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_radek, null);
                final EditText edit = dialogView.findViewById(R.id.editText_radek);
                edit.setHint(s);

                dialogBuilder.setView(dialogView);
                // RenameStationClickListener gets this activity, the field and the constant;
                // cancelling goes to NoOpClickListenerC.
                dialogBuilder.setPositiveButton(R.string.odpoved_potvrdit, new RenameStationClickListener(this, edit, 58));
                dialogBuilder.setNegativeButton(R.string.odpoved_zrusit, new NoOpClickListenerC());

                dialogBuilder.create().show();
                break;
            }
        }
    }

    /**
     * Both answers call onConfirmed with the same view and key, differing only in the boolean. A
     * multi-step confirmation is therefore just a sequence of keys, each handled in onConfirmed by
     * opening the next dialog.
     */
    public final void showYesNoDialog(final View view, final String key, final String question) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
        dialogBuilder.setMessage(question);
        dialogBuilder.setPositiveButton(R.string.odpoved_ano, (dialogInterface, i) -> onConfirmed(view, key, true));
        dialogBuilder.setNegativeButton(R.string.odpoved_ne, (dialogInterface, i) -> onConfirmed(view, key, false));
        dialogBuilder.create().show();
    }

    /**
     * Bounds are normalised before use: negative values are raised, max is capped at 999999999,
     * min is forced below max, and the default is clamped into range. Example: default 30 with
     * bounds 0..23 becomes 23; min 5 with max 5 becomes min 4.
     */
    public final void showNumberDialog(final String key, final String question, int default_val, int min_val, int max_val) {
        if (default_val < 0) {
            default_val = 0;
        }
        if (min_val < 0) {
            min_val = 0;
        }
        if (max_val < 0) {
            max_val = 1;
        }
        if (max_val > 999999999) {
            max_val = 999999999;
        }
        if (min_val >= max_val) {
            min_val = max_val - 1;
        }
        if (default_val < min_val) {
            default_val = min_val;
        }
        if (default_val > max_val) {
            default_val = max_val;
        }

        String val = Integer.toString(default_val);
        String title = (question == null ? "" : question);

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(title);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_cislo, null);
        EditText editText = dialogView.findViewById(R.id.editText_cislo);
        // The default appears only as a hint, so the field itself starts empty;
        // ClampedNumberInputListener receives the same bounds and key.
        editText.setEms(2);
        editText.setHint(val);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.odpoved_potvrdit, new ClampedNumberInputListener(this, editText, min_val, max_val, key));
        dialogBuilder.setNegativeButton(R.string.odpoved_zrusit, new DialogDismissListener());
        dialogBuilder.create().show();
    }

    /**
     * Items are the decimal forms of values in order, and the listener receives the same array and
     * key, so item i corresponds to values[i].
     */
    public final void showChoiceDialog(final String key, String title, final int[] values) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        final ArrayList<String> array = new ArrayList<>();
        for (int value : values) {
            array.add(Integer.toString(value));
        }
        final String[] list = array.toArray(new String[0]);
        final ChoiceValueClickListener clickListener = new ChoiceValueClickListener(this, values, key);
        dialogBuilder.setItems(list, clickListener);
        dialogBuilder.create().show();
    }

    /**
     * Uses the given view's context and a single continue button; the message is the only content.
     */
    public final void showInfoDialog(final View view, final String question) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
        dialogBuilder.setMessage(question);
        dialogBuilder.setPositiveButton(R.string.odpoved_pokracovat, new ContinueClickListener());
        dialogBuilder.create().show();
    }

    public final void showPhoneDialog(final ListView view, final String key, final String question, String default_value) {
        String val = "";
        // An empty or null default passes isPhoneNumber and leaves the hint empty, as does a
        // rejected default; only a valid number is shown as the hint.
        if (isPhoneNumber(default_value)) {
            val = default_value;
        }
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(question);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_telcislo, null);
        final EditText editText = dialogView.findViewById(R.id.editText_telcislo);
        editText.setHint(val);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.odpoved_potvrdit, new PhoneNumberConfirmListener(this, editText, view, key));
        dialogBuilder.setNegativeButton(R.string.odpoved_zrusit, new EmptyDialogListener());
        dialogBuilder.create().show();
    }

    /**
     * Every key is tested in turn, and a key that matches nothing does nothing. Yes answers either
     * open a follow-up dialog with a new key, change flags and redraw, send a command through
     * runCommand, or set a_2.exitAction and finish.
     */
    public final void onConfirmed(final View view, final String key, final boolean val) {
        if (key.equals("povoleni_mereni")) {
            if (val) {
                // Only bit 0x20 changes; refreshView then redraws row 1 and its changed highlight.
                currentParams.flags = currentParams.flags | 0x20;
            } else {
                currentParams.flags = currentParams.flags & ~0x20;
            }
            refreshView();
        }
        if (key.equals("povoleni_prenosu")) {
            if (val) {
                // Enabling this bit also sets 0x20, while disabling clears only 0x08. Example:
                // flags 0x00 with yes becomes 0x28, and 0x28 with no becomes 0x20.
                currentParams.flags = currentParams.flags | 0x08 | 0x20;
            } else {
                currentParams.flags = currentParams.flags & ~0x08;
            }
            refreshView();
        }
        if (key.equals("odebrani_stanoviste")) {
            if (val) {
                // Demo mode blocks deletion with an info dialog and leaves the file and the list
                // as they are.
                if (a_2.appMode.equals("Demo")) {
                    showInfoDialog(stationNameView, "Je zapnutý DEMO režim, tato akce proto nebude provedena...");
                } else {

                    // odstrani soubor s nastavenim
                    FileStorage.deleteFile(basePath + "/" + stationList.cfgFileNames[stationIndex]);

                    // Re-reading the list after deletion keeps stationList in step with the files
                    // before the view is redrawn.
                    selectStation();
                    refreshView();
                }
            }
        }
        if (key.equals("pov_zmena_hmotnosti")) {
            if (val) {
                // Each command is sent through runCommand, which performs its own demo check; the
                // numeric codes and any id arguments are passed through unchanged.
                runCommand(this, currentParams, 180, null, null);
            }
        }
        if (key.equals("pov_podrobne_nastaveni")) {
            if (val) {
                runCommand(this, currentParams, 130);
            }
        }
        if (key.equals("pov_pridani_noveho_stanoviste") || key.equals("pov_opakovane_zprovozneni")) {
            if (val) {
                runCommand(this, currentParams, 150);
            }
        }
        if (key.equals("pov_zmena_cisla_vahy")) {
            if (val) {
                runCommand(this, currentParams, 190, null, null);
            }
        }
        if (key.equals("pov_vyprazdneni_pameti_potvrzeni")) {
            if (val) {
                runCommand(this, currentParams, 70);
            }
        }
        if (key.equals("pov_zruseni_hesla_stanoviste")) {
            if (val) {
                runCommand(this, currentParams, 170, null, null);
            }
        }
        if (key.equals("pov_pouze_zjisteni_stavu")) {
            if (val) {
                runCommand(this, currentParams, 120);
            }
        }
        if (key.equals("pov_nastaveni_stanoviste")) {
            if (val) {
                // Saving needs two yes answers; the second one arrives under the _potvrzeni key
                // handled next.
                showYesNoDialog(view, "pov_nastaveni_stanoviste_potvrzeni", "Opravdu chcete změny nastavení uložit?");
            }
        }
        if (key.equals("pov_nastaveni_stanoviste_potvrzeni")) {
            if (val) {
                boolean resetRequired = false;
                // Value 128 is the same as the 0x80 tested in refreshView. This branch covers
                // device 128, and device 129 with a password that differs from a non-empty
                // original while passwordUnchanged is false; it saves and sets exitAction 5 only
                // if currentParams differs from originalParams or from emptyParams under
                // sameSettings.
                if (currentParams.deviceType == 128 || (currentParams.deviceType == 129 && !originalParams.password.equals("") && !currentParams.password.equals(originalParams.password) && !passwordUnchanged)) {
                    if (!currentParams.sameSettings(originalParams) || !currentParams.sameSettings(emptyParams)) {
                        currentParams.saveToGlobals();
                        a_2.exitAction = 5;
                        resetRequired = true;
                    } else {
                        a_2.exitAction = 0;
                    }
                } else {
                    // Device 129 saves with exitAction 6 when the original password is empty and a
                    // new one is set, when a non-empty password is unchanged, or when
                    // passwordUnchanged is true, again only if the settings differ. Example:
                    // device 129, original and current both empty, passwordUnchanged false: no
                    // clause holds, so exitAction is 0. Any other device type also ends at 0.
                    if (currentParams.deviceType == 129
                            && ((originalParams.password.equals("") && !currentParams.password.equals(originalParams.password))
                                || (!originalParams.password.equals("") && currentParams.password.equals(originalParams.password))
                                || passwordUnchanged)
                            && (!currentParams.sameSettings(originalParams) || !currentParams.sameSettings(emptyParams))) {
                        currentParams.saveToGlobals();
                        a_2.exitAction = 6;
                        resetRequired = true;
                    } else {
                        a_2.exitAction = 0;
                    }
                }
                // The activity finishes only after saveToGlobals and a non-zero exitAction;
                // otherwise it stays open and reports that nothing changed.
                if (resetRequired) {
                    activity.finish();
                } else {
                    showInfoDialog(view, "Žádné změny nastavení provedeny nebyly...");
                }
            }
        }
        if (key.equals("pov_stazeni_dat_nova")) {
            if (val) {
                // Yes means new data only, so downloadAllData is cleared before the final
                // question. No offers a full download instead, and a no to that ends the chain.
                a_2.downloadAllData = false;
                showYesNoDialog(view, "pov_stazeni_dat_potvrzeni", "Opravdu chcete stáhnout pouze nová data do aplikace?");
            } else {
                showYesNoDialog(view, "pov_stazeni_dat_vsechna", "Chcete stáhnout všechna data, ne pouze nová, do aplikace?");
            }
        }
        if (key.equals("pov_stazeni_dat_vsechna")) {
            if (val) {
                // The choice is stored before the shared final confirmation, which sets exitAction
                // 1 for either kind of download.
                a_2.downloadAllData = true;
                showYesNoDialog(view, "pov_stazeni_dat_potvrzeni", "Opravdu chcete stáhnout všechna data do aplikace?");
            }
        }
        if (key.equals("pov_stazeni_dat_potvrzeni")) {
            if (val) {
                // exitAction is set before finish so it is in place when the activity ends; the
                // same order is used for each command confirmation below.
                a_2.exitAction = 1;
                activity.finish();
            }
        }
        if (key.equals("pov_jednorazovy_zaznam")) {
            if (val) {
                showYesNoDialog(view, "pov_jednorazovy_zaznam_potvrzeni", "Opravdu chcete provést jednorázové měření?");
            }
        }
        if (key.equals("pov_jednorazovy_zaznam_potvrzeni")) {
            if (val) {
                a_2.exitAction = 2;
                activity.finish();
            }
        }
        if (key.equals("pov_vyprazdneni_pameti")) {
            if (val) {
                showYesNoDialog(view, "pov_vyprazdneni_pameti_potvrzeni", "Opravdu chcete vyprázdnit paměť měření na stanovišti?");
            }
        }
        if (key.equals("pov_vyprazdneni_pameti_potvrzeni")) {
            if (val) {
                a_2.exitAction = 3;
                activity.finish();
            }
        }
        if (key.equals("pov_restart_stanoviste")) {
            if (val) {
                showYesNoDialog(view, "pov_restart_stanoviste_potvrzeni", "Opravdu chcete restartovat elektroniku stanoviště?");
            }
        }
        if (key.equals("pov_restart_stanoviste_potvrzeni")) {
            if (val) {
                a_2.exitAction = 4;
                activity.finish();
            }
        }
    }

    /**
     * Accepts null or empty, or 7 to 16 digits with nothing else. Example: 1234567 passes, 123456
     * is too short, and any plus sign or space fails the digit loop.
     */
    public final boolean isPhoneNumber(String number) {
        if (number == null) {
            number = "";
        }

        // The digit loop runs first, so a non-digit rejects even an empty-length check that would
        // otherwise pass.
        boolean ok = true;
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (!Character.isDigit(c)) {
                ok = false;
                break;
            }
        }
        if (!ok) {
            return false;
        }
        if (number.length() == 0) {
            return true;
        }
        if (number.length() > 16 || number.length() < 7) {
            return false;
        }
        return true;
    }

    /**
     * Reports whether list row i differs from the original. Flag rows compare a single bit of
     * flags. Rows outside 1..12 always return false.
     */
    public final boolean isParamChanged(int i) {
        // Rows 1 and 4 compare masked bits, so other bits, such as the 0x10 forced on in onCreate,
        // never mark a row as changed.
        switch (i) {
            case 1:
                if ((currentParams.flags & 0x20) != (originalParams.flags & 0x20)) {
                    return true;
                }
                break;
            case 2:
                if (currentParams.measureTime != originalParams.measureTime) {
                    return true;
                }
                break;
            case 3:
                if (currentParams.measureInterval != originalParams.measureInterval) {
                    return true;
                }
                break;
            case 4:
                if ((currentParams.flags & 0x08) != (originalParams.flags & 0x08)) {
                    return true;
                }
                break;
            case 5:
                if (currentParams.transferTime != originalParams.transferTime) {
                    return true;
                }
                break;
            case 6:
                if (currentParams.transferInterval != originalParams.transferInterval) {
                    return true;
                }
                break;
            case 7:
                if (currentParams.maxSmsCount != originalParams.maxSmsCount) {
                    return true;
                }
                break;
            case 8:
                // String comparison is exact and case-sensitive, so changing only the letter case
                // counts as a change and triggers the password restrictions.
                if (!currentParams.password.equals(originalParams.password)) {
                    return true;
                }
                break;
            case 9:
                if (!currentParams.appPhone.equals(originalParams.appPhone)) {
                    return true;
                }
                break;
            case 10:
                if (!currentParams.stationPhone.equals(originalParams.stationPhone)) {
                    return true;
                }
                break;
            case 11:
                if (!currentParams.reportPhone.equals(originalParams.reportPhone)) {
                    return true;
                }
                break;
            case 12:
                if (currentParams.reportInterval != originalParams.reportInterval) {
                    return true;
                }
                break;
        }
        return false;
    }

    public final void setParamValue(final String key, int val) {
        if (key.equals("cas_mereni")) {
            // Example: with interval 6, an entry of 14 is stored as 2.
            currentParams.measureTime = val % currentParams.measureInterval;
        } else if (key.equals("interval_mereni")) {
            currentParams.measureInterval = val;
            // A measure time that no longer fits below the new interval drops to 0. Example: time
            // 5 with interval 4 becomes 0, while with interval 6 it is kept.
            if (currentParams.measureTime >= val) {
                currentParams.measureTime = 0;
            }
        } else if (key.equals("cas_prenosu")) {
            currentParams.transferTime = val;
        } else if (key.equals("interval_prenosu")) {
            currentParams.transferInterval = val;
        } else if (key.equals("max_pocet_sms")) {
            currentParams.maxSmsCount = val;
        } else if (key.equals("interval_hlaseni")) {
            currentParams.reportInterval = val;
        } else {
            // Unrecognised keys return before refreshView, so they cause no redraw.
            return;
        }
        refreshView();
    }

    /**
     * Takes seconds, turns them into milliseconds, and formats them as day.month.year
     * hours:minutes in the default time zone; 0 gives an empty string.
     */
    public final String formatTime(long cteno) {
        String str_cas = "";
        if (cteno != 0) {
            final Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(cteno * 1000L);
            final SimpleDateFormat ft = new SimpleDateFormat("d.M.yyyy HH:mm");
            str_cas = ft.format(calendar.getTime());
        }
        return str_cas;
    }

    /**
     * After trimming, empty is accepted; otherwise exactly 4 characters, each an ASCII letter or
     * digit. Example: ab12 passes, ab1 fails on length, ab-1 and é123 fail the character test.
     */
    public final boolean isValidPassword(String password) {
        if (password == null) {
            password = "";
        }
        password = password.trim();
        if (password.length() == 0) {
            return true;
        }
        if (password.length() != 4) {
            return false;
        }
//      nemusi to byt jenom cisla
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Values up to '/' and from 128 upward are rejected, which narrows isLetterOrDigit to
            // ASCII digits and letters.
            if (!Character.isLetterOrDigit(c) || c >= 128 || c <= '/') {
                return false;
            }
        }
        return true;
    }

    /**
     * In demo mode only an info dialog is shown. Otherwise the command and ids go to a new
     * SmsCommandSender built from the activity and params, and the view is redrawn. Calls passing
     * two nulls give ids as a two-element array of nulls, while calls with no extra arguments give
     * an empty array.
     */
    public final void runCommand(final Context context, final SettingsSnapshot params, final int command, final String... ids) {
        if (a_2.appMode.equals("Demo")) {
            showInfoDialog(stationNameView, "Je zapnutý DEMO režim, tato akce proto nebude provedena...");
        } else {
            // context is cast to AppCompatActivity, so callers must pass an activity; every call
            // in this class passes this.
            final SmsCommandSender commandSender = new SmsCommandSender((AppCompatActivity) context, params);
            commandSender.send(command, ids);
            refreshView();
        }
    }
}
