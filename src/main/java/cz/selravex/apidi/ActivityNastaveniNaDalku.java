/*
 * Lets the user pick a station and one of ten remote commands, review and edit the station
 * parameters in a table, and send the chosen command by SMS. onCreate builds both spinners and the
 * table, and registers receivers for the SMS_SENT and SMS_DELIVERED broadcasts. A selection in
 * either spinner runs onItemSelected, which calls PrijimacZprav.loadConfig or resetConfig, copies
 * the a_2 fields into the shared SettingsSnapshot and calls refreshView to rebuild the buttons and
 * rows. Confirmation answers reach applyConfirmedAction as string command keys, and the number
 * dialogs use keys that match the branches of applyNumberSetting; both edit settings and redraw,
 * and getView marks rows whose edited value no longer matches its a_2 field. Sending goes through
 * sendCommand to SmsCommandSender, and a successful send recorded by the SMS_SENT receiver closes
 * the screen.
 */
package cz.selravex.apidi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsManager;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import sms.SmsCommandSender;

import app.dialog.ConfigScanner;
import app.dialog.DismissClickListener;
import app.dialog.FileStorage;
import app.dialog.IgnoreClickListener;
import app.dialog.IgnoreDialogListener;
import app.dialog.ItemSelectListener;
import app.dialog.NoOpDialogClickListener;
import app.dialog.NullDialogListener;
import app.dialog.DialogDismissListener;
import app.dialog.PasswordRemoveListener;
import app.dialog.EmptyDialogListener;
import app.dialog.RangeInputClickListener;
import app.dialog.RemotePhoneNumberListener;
import app.dialog.RenameStationListener;
import app.dialog.ScaleNumberChangeListener;
import app.dialog.SettingsSnapshot;
import app.dialog.StationPasswordListener;
import app.dialog.WeightChangeListener;

public class ActivityNastaveniNaDalku extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
	/**
	 * Same object as this, set in onCreate; the anonymous SMS_SENT receiver uses it to finish the
	 * screen.
	 */
	public ActivityNastaveniNaDalku activity;
	public Resources resources;

	public Spinner stationSpinner;
	public Spinner commandSpinner;
	public ListView parameterList;
	public Button btnSmsCommand;
	public Button btnCableCommand;
	public Button btnExecute;
	/**
	 * Computed fresh by refreshView for the selected command and then applied to the buttons; the
	 * cable flags drive btnExecute, while btnCableCommand itself is kept hidden and disabled
	 * there.
	 */
	public boolean smsButtonVisible, cableButtonVisible;
	public boolean smsButtonEnabled, cableButtonEnabled;
	
	// konfigurace stanovist
	public String stationDir;
	/**
	 * Built by initStationSpinner from stationDir; its arrays are looked up by station spinner
	 * position, e.g. cfgIds, cfgValues and cfgFileNames with getSelectedItemPosition.
	 */
	public ConfigScanner stationList;
	/**
	 * Spinner labels; onItemSelected parses the text before the first space as the station number,
	 * so each entry must start with it, and stationNames[i] and stationIds[i] are both taken to
	 * describe the i-th spinner entry.
	 */
	public String[] stationNames;
	public int[] stationIds;
	
	// zvoleny povel a obsah tabulky parametru
	public int lastCommandPosition = 0;
	/**
	 * Filled by initCommandSpinner; the order of its ten entries fixes the positions 0 to 9 tested
	 * in onItemSelected, refreshView, provedeniPomociSms and provedeniPomociProvest, so they must
	 * change together.
	 */
	public final ArrayList<String> commandNames = new ArrayList<String>();
	/**
	 * Rebuilt by refreshView and shared with the ParameterAdapter; its indexes 0 to 37 are the row
	 * positions used by getView and the click handler, so rows must stay in this order.
	 */
	public final ArrayList<ParameterRow> parameterRows = new ArrayList<ParameterRow>();
	// viditelnost jednotlivych radku tabulky parametru
	public final boolean[] highlighted = new boolean[39];
	/**
	 * Editable copy of the loaded station configuration: dialogs change it, the table shows it and
	 * sendCommand passes it to SmsCommandSender, while getView compares it against the a_2 fields
	 * it was copied from.
	 */
	public SettingsSnapshot settings;
	public BroadcastReceiver sentReceiver, deliveryReceiver;

	// parametry povelu zadane v dialozich
	public String weightId;
	/**
	 * These strings, with weightId, are read in this class only by applyConfirmedAction as SMS
	 * command arguments and are not assigned here, so whatever sets them must do so before the
	 * matching confirmation is answered.
	 */
	public String newWeightNumber;
	public String weightChangeValue;
	public String stationNumber;
	public String mainPassword;

	// radek tabulky parametru
	public final class ParameterRow
	{
		public final String title;				// zobrazovany titul
		public final String value;				// zobrazovana hodnota

    	public ParameterRow(String title, String value)
    	{
    		this.title = title;
    		this.value = value;
    	}
	}
	
	/**
	 * Adapter for the parameter table; as an inner class it reads the activity's highlighted,
	 * settings and resources fields, so refreshView must update them before it creates a new
	 * adapter.
	 */
	public final class ParameterAdapter extends ArrayAdapter<ParameterRow>
	{
    	/**
    	 * Holds the same list object that the superclass gets, so getView reads the rows that
    	 * refreshView passed in.
    	 */
    	public ArrayList<ParameterRow> items = new ArrayList<ParameterRow>();

    	// -----------------------------------------------------------------------------------------------

    	@Override
    	public final int getCount() {
    		return super.getCount();
    	}

    	// -----------------------------------------------------------------------------------------------

    	public ParameterAdapter(Context context, ArrayList<ParameterRow> items2)
    	{
    		// The row layout is handed to the superclass, but getView inflates its own rows and
    		// does not rely on the superclass view.
    		super(context, R.layout.radka_nastaveni_parametru, items2);
    		items = items2;
    	}

        // -----------------------------------------------------------------------------------------------

        /*
         * Vola se pri kazdem vykresleni radku tabulky,
         * zaplni sloupce radku daty
         */

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
			// lokalni promenne
        	int id;
        	int color;
        	boolean refresh = false;

        	// vem si novy radek
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	// A new row view is inflated on each call and convertView is not reused, so no state
        	// from an earlier row can carry over into this one.
        	android.view.View rowView = inflater.inflate(R.layout.radka_nastaveni_parametru, null);

        	// vyplnime radek daty
        	TextView textView;

        	// textView1 shows the title and textView2 the value of the ParameterRow at this
        	// position.
        	id = R.id.textView1;
           	textView = (TextView)rowView.findViewById(id);
           	textView.setText(items.get(position).title);
           	
           	id = R.id.textView2;
           	textView = (TextView)rowView.findViewById(id);
           	textView.setText(items.get(position).value);

           	// radky nepouzite pro zvoleny povel se skryji
           	if (highlighted[position]) {
           		// INVISIBLE, unlike GONE, keeps the row's height, so rows hidden for the chosen
           		// command still take up their place in the list.
           		rowView.setVisibility(View.VISIBLE);
           	} else {
           		rowView.setVisibility(View.INVISIBLE);
           	}

           	// pozadi pro jednotlive skupiny radku
           	
           	switch (position)
           	{
				// Row 0 is the update date, rows 1 to 3, 8 and 12 get the basic colour and rows 4
				// to 7 and 9 to 11 the highlighted colour.
				case 0:
					color = R.color.colorRadekDatumAktualizace;
					break;
					
				case 1:
				case 2:
				case 3:
				case 8:
				case 12:
					color = R.color.colorRadekZakladni;
					break;
					
				case 4:
				case 5:
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
					color = R.color.colorRadekZvyrazneny;
					break;
					
				// Row 34 shows the counter reset date and is also the row whose click offers the
				// SMS counter reset; it shares the basic colour with the editable rows.
				case 34:
					color = R.color.colorRadekZakladni;
					break;
					
				// The remaining rows, including the section headers 13, 14, 20 and 33, take the
				// informational colour.
				default:
					color = R.color.colorRadekInformacni;
					break;
           	}

			// nastaveni pozadi
            rowView.setBackgroundColor(resources.getColor(color));

			// zjisti, zda se hodnota lisi od nactene konfigurace stanoviste
            switch (position)
            {
				// Only rows 1 to 12 are compared, each against the a_2 field settings was copied
				// from; e.g. flags 0x08 against W1 0x28 differ in bit 0x20, so row 1 is marked
				// changed while row 4 is not.
				case 1:
					refresh = ((settings.flags & 0x20) != (a_2.W1 & 0x20));
					break;
					
				case 2:
					refresh = (settings.measureTime != a_2.y1);
					break;
					
				case 3:
					refresh = (settings.measureInterval != a_2.z1);
					break;
					
				case 4:
					refresh = ((settings.flags & 0x08) != (a_2.W1 & 0x08));
					break;
					
				case 5:
					refresh = (settings.transferTime != a_2.A1);
					break;
					
				case 6:
					refresh = (settings.transferInterval != a_2.B1);
					break;
					
				case 7:
					refresh = (settings.maxSmsCount != a_2.H1);
					break;
					
				case 8:
					// Rows 8 to 11 compare strings by content; rows 9 and 11 can show as changed
					// right after loading, because onItemSelected fills an empty appPhone or
					// reportPhone from other sources.
					refresh = !settings.password.equals(a_2.x1);
					break;
					
				case 9:
					refresh = !settings.appPhone.equals(a_2.M1);
					break;
					
				case 10:
					refresh = !settings.stationPhone.equals(a_2.L1);
					break;
					
				case 11:
					refresh = !settings.reportPhone.equals(a_2.N1);
					break;
					
				case 12:
					refresh = (settings.reportInterval != a_2.C1);
					break;
            }

			// zmeneny radek zvyrazni
			if (refresh) {
				// The changed colour replaces the group colour set above, so the group switch has
				// to run first.
				rowView.setBackgroundColor(resources.getColor(R.color.colorRadekZmeneny));
			}

        	return rowView;
        }
	}


	// ***********************************************************************************************
	
	/*
	 * Je volano pri spusteni aktivity
	 */
	
	@Override
	public final void onCreate(Bundle v)
	{
		super.onCreate(v);
		
		// vytvor si aktivitu ze zadaneho xml
		setContentView(R.layout.activity_nastaveni_na_dalku);

		activity = this;
		resources = getResources();
		// The station directory is read once here; initStationSpinner, station deletion, the
		// counter reset and the SMS_SENT receiver all use this copy.
		stationDir = a_2.shownFolder;
		// The fresh snapshot is filled by onItemSelected before refreshView draws the table from
		// it.
		settings = new SettingsSnapshot();
		
		// tabulkove zobrazeni stanovist
		stationSpinner = (Spinner)findViewById(R.id.spinner_stanovist);
		stationSpinner.setOnItemSelectedListener(this);
		
		// The station list is built before commandSpinner is looked up, and initStationSpinner
		// does not use commandSpinner.
		initStationSpinner();

		// tabulkove zobrazeni povelu
		commandSpinner = (Spinner)findViewById(R.id.spinner_povelu);
		commandSpinner .setOnItemSelectedListener(this);

		// pokud neni zadne stanoviste, nabidne se pridani noveho stanoviste
		int lastPosition = 0;
		// With no stations the command list opens on position 7, adding a new station; otherwise
		// it opens on lastCommandPosition, which is still 0 at this point.
		if (stationSpinner.getCount() == 0) {
			lastPosition = 7;
		} else {
			lastPosition = lastCommandPosition;
		}
		initCommandSpinner(lastPosition);

		// zobrazovaci tabulkove okno naklikavani
		parameterList = (ListView)findViewById(R.id.list_view_nastaveni_na_dalku);
		parameterList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			// --------------------------------------------------------------

			/*
			 * Po kliknuti na radek nabidne zmenu prislusneho parametru
			 */

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id)
			{
				// Row positions follow the order in which refreshView adds rows; rows without a
				// case, such as headers and read-only service rows, ignore clicks.
				switch (position)
				{
					case 1 :
						showConfirmDialog(parameterList, "povoleni_mereni", "Chcete povolit automatické měření?");
						break;
				
					case 2 :
						// The message bounds the hour by measureInterval - 1 while the dialog
						// accepts 0 to 23; applyNumberSetting then takes the remainder by the
						// interval, e.g. 14 with interval 6 gives 2.
						showNumberInputDialog("cas_mereni", "Zadejte prvni čas měření v rámci dne,\naktuálně může být v rozmezí 0 až "
							+ Integer.toString(settings.measureInterval - 1)
							+ " (podle nastaveného intervalu měření) [hod]", a_2.y1, 0, 23);
						break;
				
					case 3 :
						// All offered values divide 24; the key interval_mereni matches a branch
						// in applyNumberSetting, which also resets measureTime when it no longer
						// fits.
						showChoiceDialog("interval_mereni", "Zvolte časový interval měření [hod]",
							new int[]{1, 2, 3, 4, 6, 8, 12, 24});
						break;
				
					case 4 :
						showConfirmDialog(parameterList, "povoleni_prenosu", "Chcete povolit dálkový přenos měření?");
						break;
					
					case 5:
						showNumberInputDialog("cas_prenosu", "Zadejte čas probuzení pro dálkový přenos měření [hod]", a_2.A1, 0, 23);
						break;
				
					case 6:
						showChoiceDialog("interval_prenosu", "Zvolte časový interval přenosu [den]",
							new int[]{1, 2, 3, 4, 5, 6, 7});
						break;
				
					case 7 :
						// The current a_2.H1 becomes the hint after showNumberInputDialog clamps
						// it into 1 to 99.
						showNumberInputDialog("max_pocet_sms", "Zadejte maximální počet zpráv pro 1 přenos,\nmůže být v rozmezí 1 až 99", a_2.H1, 1, 99);
						break;
				
					case 8 :
						AlertDialog.Builder passwordDialog = new AlertDialog.Builder(ActivityNastaveniNaDalku.this);
						passwordDialog.setMessage("Zadejte ochranné heslo stanoviště,\nmůže být prázdné nebo musí mít 4 znaky (pouze číslice nebo písmena)\n\n"
							+ "Pokud pro zadání hesla nemáte nějaký zvláštní bezpečnostní důvod, např. pro znemožnění použití váhy při jejím odcizení, nechte je prázdné.");
						View layoutPassword = getLayoutInflater().inflate(R.layout.dialog_heslo, null);
						passwordDialog.setView(layoutPassword);
						EditText edPassword = (EditText)layoutPassword.findViewById(R.id.editText_heslo);
						edPassword.setHint("");
						// The password answer goes to StationPasswordListener with the edit field
						// and the list; the empty hint shows no current value.
						passwordDialog.setPositiveButton(R.string.odpoved_potvrdit, new StationPasswordListener(ActivityNastaveniNaDalku.this, edPassword, parameterList));
						passwordDialog.setNegativeButton(R.string.odpoved_zrusit, new IgnoreDialogListener());
						passwordDialog.create().show();
						break;
				
					case 9 :
						// The three phone rows share showPhoneNumberDialog, each passing its
						// loaded a_2 value, which is dropped from the hint if isValidPhoneNumber
						// rejects it.
						showPhoneNumberDialog(parameterList, "telcislo_aplikace",
							"Zadejte telefonní číslo aplikace, tj. tohoto telefonu,\nvčetně mezinárodní předvolby", a_2.M1);
						break;
				
					case 10 :
						showPhoneNumberDialog(parameterList, "telcislo_stanoviste",
							"Zadejte telefonní číslo stanoviště,\nvčetně mezinárodní předvolby", a_2.L1);
						break;
				
					case 11 :
						showPhoneNumberDialog(parameterList, "telcislo_hlaseni",
							"Zadejte telefonní číslo pro příjem textových zpráv s hlášením o stavu stanoviště,\nvčetně mezinárodní předvolby,\nobvykle je shodné s telefonním číslem aplikace", a_2.N1);
						break;
				
					case 12 :
						// 0 days is accepted here and described in the message as no reports.
						showNumberInputDialog("interval_hlaseni", "Zadejte časový interval odesílání textových zpráv s hlášením o stavu stanoviště,\nmůže být v rozmezí 0 až 90 [den], 0 znamená žádné hlášení", a_2.C1, 0, 90);
						break;
				
					case 34 :
						// First of two confirmations; applyConfirmedAction opens the second one
						// only on a yes.
						showConfirmDialog(parameterList, "nulovani_pocitadla_sms", "Chcete vynulovat počítadlo SMS zpráv tohoto stanoviště?");
						break;
				}
			}
		});
		
		btnSmsCommand = (Button)findViewById(R.id.button_povel_pres_sms);
		btnCableCommand = (Button)findViewById(R.id.button_povel_pres_kabel);
		btnExecute = (Button)findViewById(R.id.button_provest);
		
		// po odeslani sms
		
		registerReceiver(
			sentReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context ctx, Intent rcv_intent)
				{
		        	String msg;
					// Only RESULT_OK changes stored data and closes the screen; the three listed
					// SmsManager errors just show a toast, and any other code is ignored, so the
					// screen stays open for another attempt.
					switch (getResultCode())
					{
						case Activity.RESULT_OK :
							Toast.makeText(ctx, "SMS byla odeslána...", Toast.LENGTH_LONG).show();	
			                // When a_2.s1 is 0 the password a_2.x1 is written under key gs_pin_kom
			                // to a file named after the station phone with suffix .000; otherwise
			                // the setting date and count are updated and the configuration is
			                // saved for s1.
			                if (a_2.s1 == 0)
			                {
				                FileStorage.writeConfig(stationDir, "gs_pin_kom", a_2.x1, stationDir+"/" + a_2.L1 + ".000");
			                }
			                else
			                {
			                	// Seconds since the epoch cast to int, the same unit as
			                	// responseDate, which refreshView multiplies by 1000 before
			                	// formatting.
			                	a_2.f2 = (int) (new GregorianCalendar().getTimeInMillis() / 1000);
			                	a_2.e2++;
			               	 	PrijimacZprav.saveConfig(stationDir,a_2.s1);
			                }		                
			                // Finishing the activity leads to onDestroy, which unregisters both
			                // receivers.
			                activity.finish();
							break;

						case SmsManager.RESULT_ERROR_GENERIC_FAILURE :
							msg = "Blíže neurčená chyba...";
							Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();	
							break;

						case SmsManager.RESULT_ERROR_NO_SERVICE :
							msg = "Služba odesílání SMS není dostupná...";
							Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();	
							break;

						case SmsManager.RESULT_ERROR_RADIO_OFF :
							msg = "Vysílání je vypnuté...";
							Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();	
							break;
					}
				}
			},
			new IntentFilter("SMS_SENT")
		);

		// po doruceni sms
		
		registerReceiver(
			deliveryReceiver = new SmsDeliveryReceiver(),
			new IntentFilter("SMS_DELIVERED")
		);
	}
	
	// the receivers end with this screen, so a later one alone handles its SMS
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(sentReceiver);
		unregisterReceiver(deliveryReceiver);
		super.onDestroy();
	}

	/*
	 * Naplni rozbalovaci seznam povelu
	 */
	
	public final void initCommandSpinner(int position)
	{
		String[] textArray;
		
		int lastPos = position;
		// commandNames is not cleared here, so a second call would append another set of ten names
		// and shift nothing but duplicate the list.
		commandNames.add(resources.getString(R.string.menu1_podrobne_nastaveni));
		commandNames.add(resources.getString(R.string.menu1_pouze_zjisteni_stavu));
		commandNames.add(resources.getString(R.string.menu1_zmena_nazvu_stanoviste));
		commandNames.add(resources.getString(R.string.menu1_zmena_hmotnosti_vahy));
		commandNames.add(resources.getString(R.string.menu1_zmena_cisla_vahy));
		commandNames.add(resources.getString(R.string.menu1_vyprazdneni_pameti));
		commandNames.add(resources.getString(R.string.menu1_zruseni_hesla_stanoviste));
		commandNames.add(resources.getString(R.string.menu1_pridani_noveho_stanoviste));
		commandNames.add(resources.getString(R.string.menu1_opakovana_inicializace_stanoviste));
		commandNames.add(resources.getString(R.string.menu1_odebrani_stanoviste_z_aplikace));
		
		textArray = commandNames.toArray(new String[0]);
		// A negative position falls back to the first command.
		if (lastPos < 0) {
			lastPos = 0;
		}
		if (lastPos > textArray.length) {
			lastPos = textArray.length;
		}
        // The adapter gets a new array from toArray, so later changes to commandNames do not reach
        // the spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, textArray);
        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        commandSpinner.setAdapter(adapter);
        commandSpinner.setSelection(lastPos);
		commandSpinner.setBackgroundColor(getResources().getColor(R.color.colorSpinerPovelu));
	}
	
	/*
	 * Nacte seznam stanovist a naplni jejich rozbalovaci seznam
	 */
	
	public final void initStationSpinner()
	{
		// uloz si objekt se seznamem konfiguraci
		
		stationList = new ConfigScanner(stationDir,resources.getString(R.string.nazev_noveho_stanoviste));
		// ConfigScanner also receives the default name for a new station from the string
		// resources.
		stationNames = stationList.cfgDescriptions;
		stationIds = stationList.cfgNumbers;

		// najdi drive zvolene stanoviste, jinak zvol prvni
		
		int selectedPos = -1;
		// Linear search restores the station chosen earlier by matching a_2.remoteStationId; the
		// first match wins.
		for (int i=0; i<stationIds.length; i++)
		{
			if (stationIds[i] == a_2.remoteStationId)
			{
				selectedPos = i;
				break;
			}
		}
		// When no match is found, remoteStationId becomes the first station number, or 0 for an
		// empty list, and position 0 is selected.
		if (selectedPos == -1) 
		{
			if (stationIds.length == 0) {
				a_2.remoteStationId = 0;
			} else {
				a_2.remoteStationId = stationIds[0];
			}
			selectedPos = 0;
		}
		
		// naplni rozbalovaci seznam stanovist
		
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, stationNames);
        adapter2.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        stationSpinner.setAdapter(adapter2);
        // Changing the selection here can trigger onItemSelected, which reloads the selected
        // station's configuration.
        stationSpinner.setSelection(selectedPos);
		stationSpinner.setBackgroundColor(getResources().getColor(R.color.colorSpinerStanovist));
	}

	// -----------------------------------------------------------------------------------------------

	/*
	 * Vola se po vybrani polozky ze seznamu stanovist nebo povelu,
	 * nacte konfiguraci zvoleneho stanoviste a prekresli zobrazeni
	 */

	@Override
	public final void onItemSelected(AdapterView<?> spinner, View view, int pos, long id)
	{
		// urci se vybrana pozice v menu povelu
		
		lastCommandPosition = commandSpinner.getSelectedItemPosition();
		
		// podle urcene pozice v menu povelu se urci volba stanoviste
		
		switch (lastCommandPosition)
		{
			// Both commands hide the station spinner and work without a stored station: the
			// configuration is reset and W1 gets bits 0x20 and 0x08 (0x28), which the table shows
			// as measurement and transfer enabled.
			case 6:		// zruseni hesla stanoviste
			case 7:		// pridani noveho stanoviste
				stationSpinner.setVisibility(View.INVISIBLE);
				PrijimacZprav.resetConfig();
				a_2.W1 |= 0x28;
				break;
				
			default:
				// Other commands need a station; with none, the configuration is reset and an info
				// dialog explains why, but the table is still redrawn below.
				if (stationSpinner.getCount() == 0)
				{
					stationSpinner.setVisibility(View.INVISIBLE);
					PrijimacZprav.resetConfig();
					showInfoDialog(stationSpinner,"Pro tuto volbu musí být do aplikace předem přidáno alespoň 1 stanoviště...");
				}
				else
				{
					stationSpinner.setVisibility(View.VISIBLE);
					// The station number is the text before the first space of the label, e.g. a
					// label 12 Garden gives 12; a label not starting with digits makes parseInt
					// throw NumberFormatException.
					String[] SplittedName = stationNames[ stationSpinner.getSelectedItemPosition()].split(" ");
					a_2.remoteStationId = Integer.parseInt(SplittedName[0]);
					PrijimacZprav.loadConfig(stationDir,a_2.remoteStationId);
				}
				break;
		}

		// prevezmi nactenou konfiguraci stanoviste
		
		settings.stationNumber = a_2.s1;
		settings.deviceNumber = a_2.t1;
		settings.signalLevel = a_2.u1;
		settings.batteryVoltage = a_2.v1;
		settings.stationStatus = a_2.w1;
		settings.password = a_2.x1;
		settings.measureTime = a_2.y1;
		settings.measureInterval = a_2.z1;
		settings.transferTime = a_2.A1;
		settings.transferInterval = a_2.B1;
		settings.reportInterval = a_2.C1;
		settings.clockMinute = a_2.D1;
		settings.clockHourLow = a_2.E1;
		settings.clockHourMid = a_2.F1;
		settings.clockHourHigh = a_2.G1;
		settings.maxSmsCount = a_2.H1;
		settings.measureMode = a_2.I1;
		settings.transferMode = a_2.J1;
		settings.reportMode = a_2.K1;
		settings.stationPhone = a_2.L1;
		settings.appPhone = a_2.M1;
		settings.reportPhone = a_2.N1;
		settings.savedAppPhone = a_2.O1;
		settings.programVersion = a_2.P1;
		settings.hardwareVersion = a_2.Q1;
		settings.deviceType = a_2.R1;
		settings.circularBuffer = a_2.S1;
		settings.lastActionError = a_2.T1;
		settings.lastActionCode = a_2.U1;
		settings.measurementCount = a_2.V1;
		settings.flags = a_2.W1;
		settings.extraFlags = a_2.X1;
		settings.reportCounter = a_2.Y1;
		settings.reportState = a_2.Z1;
		settings.autotestState = a_2.a2;
		settings.autotestResult = a_2.b2;
		settings.receiveWaitTime = a_2.c2;
		settings.counterResetDate = a_2.d2;
		settings.settingCount = a_2.e2;
		settings.settingDate = a_2.f2;
		settings.responseCount = a_2.g2;
		settings.responseDate = a_2.h2_2;
		settings.transferCount = a_2.i2;
		settings.transferDate = a_2.j2;
		settings.downloadTime = a_2.k2;
		settings.responsePhone = a_2.l2;
		settings.recordsPhone = a_2.m2;
		settings.scaleCount = a_2.n2;
		settings.transferMeasurementCount = a_2.o2;
		settings.productionYear = a_2.p2;
		settings.typeNumber = a_2.q2;
		settings.scaleTemperature = a_2.r2;
		settings.recordCount = a_2.s2;
		settings.lastRecordTime = a_2.t2;

		// kontrola platnosti zadanych hodnot
		
		if ((settings.receiveWaitTime < 2) || (settings.receiveWaitTime > 10))
		{
			// E.g. a loaded value of 0 or 12 is shown as 5 and passed on in settings.
			settings.receiveWaitTime = 5;		// zmen jen v pameti
		}
		
		// chybejici telefonni cisla doplni z konfigurace aplikace
		
		if (settings.appPhone.length() == 0)
		{
			// The application phone falls back to the telcis key from FileStorage.readConfig;
			// reportPhone and savedAppPhone then fall back to the resulting appPhone, so this
			// order matters.
			settings.appPhone = FileStorage.readConfig(stationDir,"telcis",null,null);
		}        
		if (settings.reportPhone.length() == 0)
		{
			settings.reportPhone = settings.appPhone;
		}        
		if (settings.savedAppPhone.length() == 0)
		{
			settings.savedAppPhone = settings.appPhone;
		}        

		// nakresli GUI podle nastavene konfigurace
		
		refreshView();
	}


	// -----------------------------------------------------------------------------------------------

	/*
	 * Vola se, kdyz neni vybrana zadna polozka
	 */

	@Override
	public final void onNothingSelected(AdapterView<?> arg0)
	{
	}


	
	// -----------------------------------------------------------------------------------------------

	/*
	 * Obsluha tlacitka povelu pres kabel
	 */

	public void provedeniPomociKabelu(View view)
	{

	}
	
	
	/*
	 * Obsluha tlacitka Provest (zmena nazvu nebo odebrani stanoviste)
	 */
	
	public void provedeniPomociProvest(View view)
	{
		// Only positions 2 and 9 act here, the two commands for which refreshView shows
		// btnExecute.
		switch (commandSpinner.getSelectedItemPosition()) {
			case 2: // zmena nazvu stanoviste
				ConfigScanner actualStations = stationList;
				int spinnerState = stationSpinner.getSelectedItemPosition();
				// cfgIds and cfgValues are indexed by the station spinner position; a null current
				// name becomes an empty hint.
				String newName = "Zadejte nový název stanoviště " + actualStations.cfgIds[spinnerState];
				actualStations = stationList;
				spinnerState = stationSpinner.getSelectedItemPosition();
				String oldValue = actualStations.cfgValues[spinnerState];
				if (oldValue == null) {
					oldValue = "";
				}
				AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
				aDialog.setMessage(newName);
            
				View layout = getLayoutInflater().inflate(R.layout.dialog_radek,null);
				aDialog.setView(layout);
				EditText edTxt = (EditText)layout.findViewById(R.id.editText_radek);
				edTxt.setHint(oldValue);
              
				aDialog.setPositiveButton(R.string.odpoved_potvrdit,new RenameStationListener(this,edTxt,58));
				aDialog.setNegativeButton(R.string.odpoved_zrusit,new NullDialogListener());
				aDialog.create().show();
				break;

			case 9: // odebrani stanoviste z aplikace
				String confirmMsg = "Opravdu chcete odebrat zvolené stanoviště z aplikace?";
				// A yes reaches the odebrani_stanoviste branch of applyConfirmedAction, which
				// deletes the station's file.
				showConfirmDialog(view,"odebrani_stanoviste",confirmMsg);
				break;
		}
	}

	
	/*
	 * Obsluha tlacitka odeslani povelu pres SMS
	 */
	
	public void provedeniPomociSms(View view)
	{
		// kontrola telefonnich cisel potrebnych pro zvoleny povel
		
		switch (commandSpinner.getSelectedItemPosition())
		{
			// isValidPhoneNumber accepts an empty string, so the extra length test is what rejects
			// empty numbers; e.g. a 6-digit appPhone fails the first test and an empty one fails
			// the second.
			case 0: // podrobne nastaveni
			case 3: // zmena hmotnosti vahy
			case 4: // zmena cisla vahy
			case 5: // vyprazdneni pameti
			case 8: // opakovana inicializace
			{
				if (!isValidPhoneNumber(settings.appPhone) || (settings.appPhone.length() == 0))
				{
					showInfoDialog(view,"Telefonní číslo aplikace musí být zadáno...");
					return;
				}
				if (!isValidPhoneNumber(settings.stationPhone) || (settings.stationPhone.length() == 0))
				{
					showInfoDialog(view,"Telefonní číslo stanoviště musí být zadáno...");
					return;
				}
				if (!isValidPhoneNumber(settings.reportPhone) || (settings.reportPhone.length() == 0))
				{
					showInfoDialog(view,"Telefonní číslo pro hlášení o stavu stanoviště musí být zadáno...");
					return;
				}
				break;
			}
				
			// The status query and password removal need only the station phone, the row 10 that
			// refreshView shows for password removal.
			case 1: // pouze zjisteni stavu
			case 6: // zruseni hesla stanoviste
				if (!isValidPhoneNumber(settings.stationPhone) || (settings.stationPhone.length() == 0))
				{
					showInfoDialog(view,"Telefonní číslo stanoviště musí být zadáno...");
					return;
				}
				break;
				
			// Adding a station needs the application and station phones, rows 9 and 10 in the
			// table for this command.
			case 7:	// pridani noveho stanoviste a jeho inicializace
				if (!isValidPhoneNumber(settings.appPhone) || (settings.appPhone.length() == 0))
				{
					showInfoDialog(view,"Telefonní číslo aplikace musí být zadáno...");
					return;
				}
				if (!isValidPhoneNumber(settings.stationPhone) || (settings.stationPhone.length() == 0))
				{
					showInfoDialog(view,"Telefonní číslo stanoviště musí být zadáno...");
					return;
				}
				break;
		}
		
		// vyber SMS povel podle zvolene pozice v seznamu povelu
		
		String p;
		String ip;
		// Positions 3, 4 and 6 open input dialogs and return; positions 2, 9 and any other value
		// reach default and return without sending.
		switch (commandSpinner.getSelectedItemPosition())
		{
			case 0:
				p = "pov_podrobne_nastaveni";
				ip = "Opravdu chcete odeslat sms pro nastavení stanoviště?\n\n"
					+ resources.getString(R.string.info_cas_provedeni_sms_povelu);
				break;
					
			case 1:
				p = "pov_pouze_zjisteni_stavu";
				ip = "Opravdu chcete odeslat sms pro zjištění aktuálních parametrů stanoviště?\n"
					+ "Zjištěné parametry budou pouze odeslány v odpovědi zpět, "
					+ "žádné parametry stanoviště se nezmění.\n\n"
					+ resources.getString(R.string.info_cas_provedeni_sms_povelu);
				break;

			case 3 : // zmena hmotnosti na vaze
				AlertDialog.Builder weightDialog  = new AlertDialog.Builder(this);
				weightDialog.setMessage("Zadejte číslo váhy na stanovišti a požadovanou změnu její hmotnosti.");
            
				View layoutWeight = getLayoutInflater().inflate(R.layout.dialog_zmena_hmotnosti,null);
				weightDialog.setView(layoutWeight);
				EditText edWeight1 = (EditText)layoutWeight.findViewById(R.id.editText_cislo_vahy);
				edWeight1.setHint("1");
				EditText edWeight2 = (EditText)layoutWeight.findViewById(R.id.editText_zmena_hmotnosti);
				edWeight2.setHint("0.0");

				// The matching pov_zmena_hmotnosti branch of applyConfirmedAction sends weightId
				// and weightChangeValue.
				weightDialog.setPositiveButton(R.string.odpoved_potvrdit,new WeightChangeListener(this, edWeight1, view, edWeight2));
				weightDialog.setNegativeButton(R.string.odpoved_zrusit,new NoOpDialogClickListener());
				weightDialog.create().show();
				return;

			case 4: // zmena cisla na vaze
				AlertDialog.Builder weightDialog2  = new AlertDialog.Builder(this);
				weightDialog2.setMessage("Zadejte aktuální číslo váhy na stanovišti a její nové číslo, které nesmí být obsazeno  jinou váhou na stanovišti.");
            
				View layoutWeight2 = getLayoutInflater().inflate(R.layout.dialog_zmena_cisla,null);
				weightDialog2.setView(layoutWeight2);
				EditText edWeight3 = (EditText)layoutWeight2.findViewById(R.id.editText_aktualni_cislo);
				edWeight3.setHint("1");
				EditText edWeight4 = (EditText)layoutWeight2.findViewById(R.id.editText_nove_cislo);
				edWeight4.setHint("1");
              
				// The matching pov_zmena_cisla_vahy branch sends weightId and newWeightNumber.
				weightDialog2.setPositiveButton(R.string.odpoved_potvrdit,new ScaleNumberChangeListener(this, edWeight3, view, edWeight4));
				weightDialog2.setNegativeButton(R.string.odpoved_zrusit,new DismissClickListener());
				weightDialog2.create().show();
				return;
					
			case 5:
				p = "pov_vyprazdneni_pameti";
				ip = "Opravdu chcete odeslat sms pro vyprázdnění paměti "
					+ "měření a současně nastavení stanoviště?\n\n"
					+ resources.getString(R.string.info_cas_provedeni_sms_povelu);
				break;
					
			case 6: // zruseni hesla stanoviste
				AlertDialog.Builder passPalaDialog  = new AlertDialog.Builder(this);
				passPalaDialog.setMessage("Zadejte číslo (identifikátor) stanoviště a hlavní heslo stanoviště. Najdete je zapsané v "
						+ "uživatelské příručce, kterou jste obdrželi při zakoupení váhy.");
            
				View layoutPalaPass = getLayoutInflater().inflate(R.layout.dialog_zruseni_hesla,null);
				passPalaDialog.setView(layoutPalaPass);
				EditText edPalaPass1 = (EditText)layoutPalaPass.findViewById(R.id.editText_cislo_stanoviste);
				edPalaPass1.setHint("00000");
				EditText edPalaPass2 = (EditText)layoutPalaPass.findViewById(R.id.editText_heslo_hlavni);
				edPalaPass2.setHint("xxxx");
              
				// The matching pov_zruseni_hesla_stanoviste branch sends stationNumber and
				// mainPassword.
				passPalaDialog.setPositiveButton(R.string.odpoved_potvrdit, new PasswordRemoveListener(this, edPalaPass1, view, edPalaPass2));
				passPalaDialog.setNegativeButton(R.string.odpoved_zrusit, new IgnoreClickListener());
				passPalaDialog.create().show();
				return;
					
			case 7:
				p = "pov_pridani_noveho_stanoviste";
				ip = "Opravdu chcete odeslat sms pro přidání nového stanoviště a jeho inicializaci?\n\n"
					+ resources.getString(R.string.info_cas_inicializace_sms_povelu);
				break;
					
			case 8:
				p = "pov_opakovane_zprovozneni";
				ip = "Opravdu chcete odeslat sms pro opakovanou inicializaci a nastavení elektroniky stanoviště?\n\n"
					+ resources.getString(R.string.info_cas_inicializace_sms_povelu);
				break;

			default:
				return;
		}
		
		// Only positions 0, 1, 5, 7 and 8 get here, each with p and ip assigned.
		showConfirmDialog(view,p,ip);
	}

	/*
	 * Zobrazi dotaz s odpovedi ano/ne, odpoved preda do applyConfirmedAction
	 */
	
	public final void showConfirmDialog(View v,final String command,String text)
	{
		// Both buttons call applyConfirmedAction, so a No is not a plain cancel: for the enable
		// questions it clears flag bits.
		AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
        adb.setMessage(text);
       
        adb.setPositiveButton(R.string.odpoved_ano, new DialogInterface.OnClickListener()
        {
	        // --------------------------------------------------------------------------------------------------
	        
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                applyConfirmedAction(command, true);
            }
        });
        adb.setNegativeButton(R.string.odpoved_ne, new DialogInterface.OnClickListener()
        {
	        // --------------------------------------------------------------------------------------------------
	        
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                applyConfirmedAction(command,false);
            }
        });
        adb.create().show();
	}
	
	// --------------------------------------------------------------------------------------------------
	
	/*
	 * Zobrazi informacni zpravu
	 */
	
	public final void showInfoDialog(View v,String text)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(v.getContext());
        adb.setMessage(text);
       
        // EmptyClickListener does nothing, so the single button only closes the dialog.
        adb.setPositiveButton(R.string.odpoved_pokracovat, new EmptyClickListener());
        adb.create().show();
	}
	
	// --------------------------------------------------------------------------------------------------
	
	/*
	 * Zobrazi dialog pro zadani cisla v povolenem rozsahu
	 */
	
	public final void showNumberInputDialog(final String command,String info,int value,int minValue,int maxValue)
	{
		// osetreni rozsahu hodnot
		
		if (value < 0) value = 0;
		// Range repair, e.g. value -3, min 5, max 3: value becomes 0, min becomes 2 as it is not
		// below max, then value rises to 2; a negative max becomes 1 and max is capped at
		// 999999999.
		if (minValue < 0) minValue = 0;
		if (maxValue < 0) maxValue = 1;
		if (maxValue > 999999999) maxValue = 999999999;
		if (minValue >= maxValue) minValue = maxValue - 1;
		if (value < minValue) value = minValue;
		if (value > maxValue) value = maxValue;
		if (info == null) info = "";
        
		// zobraz dialogove okno
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(info);
            
        // pridat do dialogoveho okna editacni okno s aktualni hodnotou
        
		final int min_value = minValue;
		final int max_value = maxValue;
        View layout = getLayoutInflater().inflate(R.layout.dialog_cislo,null);
        adb.setView(layout);
        EditText edTxt = (EditText)layout.findViewById(R.id.editText_cislo);
        // The current value is shown as a hint, not as text, so the field starts empty; the
        // repaired bounds and the command key go to RangeInputClickListener.
        edTxt.setEms(2);
        edTxt.setHint(Integer.toString(value));
        
        adb.setPositiveButton(R.string.odpoved_potvrdit, new RangeInputClickListener(this, edTxt, min_value, max_value, command));
        adb.setNegativeButton(R.string.odpoved_zrusit, new DialogDismissListener());
        adb.create().show();
    }

	// --------------------------------------------------------------------------------------------------
	
	/*
	 * Zobrazi vyber z nabizenych hodnot
	 */
	
	public final void showChoiceDialog(String id,String title,final int[] values)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// title
        builder.setTitle(title);

        // polozky vyberu
        ArrayList<String> menu  = new ArrayList<String>();
        // Labels are the decimal forms of values in the same order, so a tapped index matches the
        // same entry of the values array that ItemSelectListener gets with the key.
        for (int i = 0; i < values.length; i++) menu .add(Integer.toString(values[i]));
        
        // build menu
		String[] A = menu.toArray(new String[0]);
        DialogInterface.OnClickListener dialog_listener = new ItemSelectListener(this, values, id);
        
        builder.setItems(A, dialog_listener);
        builder.create().show();
    }

	// --------------------------------------------------------------------------------------------------
	
	/*
	 * Zobrazi dialog pro zadani telefonniho cisla
	 */
	
	public final void showPhoneNumberDialog(ListView owner, final String command,String text, String defaultValue)
	{
		final ListView list = owner;
		
		// neplatne cislo se nenabizi
		
		if (!isValidPhoneNumber(defaultValue)) { 
			// An invalid default, e.g. one containing a plus sign, is replaced by an empty hint.
			defaultValue = "";
		}
		
		// zobraz dialogove okno
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage(text);

        View layout = getLayoutInflater().inflate(R.layout.dialog_telcislo,null);
        adb.setView(layout);
        EditText edTxt = (EditText)layout.findViewById(R.id.editText_telcislo);
        edTxt.setHint(defaultValue);
        
        adb.setPositiveButton(R.string.odpoved_potvrdit, new RemotePhoneNumberListener(this, edTxt, list, command));
        adb.setNegativeButton(R.string.odpoved_zrusit, new EmptyDialogListener());
        adb.create().show();
    }
	
	// --------------------------------------------------------------------------------------------------

	/*
	 * Provede akci potvrzenou nebo odmitnutou v dotazu
	 */
	
	public final void applyConfirmedAction(final String command, boolean apply)
	{
		if (command.equals("povoleni_mereni"))
		{
			// Enabling measurement sets both 0x20 and 0x08 and disabling clears both, so flags
			// 0x28 becomes 0x00 on a No; the transfer question below clears only 0x08, giving
			// 0x20.
			if (apply) 
				settings.flags |= 0x20 | 0x08;
			else 
				settings.flags &= ~ (0x20 | 0x08);
		}
		else if (command.equals("povoleni_prenosu"))
		{
			if (apply) {    // povoleni prenosu povoli i mereni
				settings.flags |= 0x20 | 0x08;
			} else { 			// zakazani prenosu ponecha mereni
				settings.flags &= ~(0x08);
			}
		}
		else if (command.equals("odebrani_stanoviste"))
		{
			// A No ends here without redrawing; a yes deletes the selected station's file,
			// rebuilds the station list and goes on to refreshView.
			if (!apply) 
				return;
			
			// v DEMO rezimu se stanoviste neodebira
			
			if (a_2.appMode.equals("Demo"))
			{
				showInfoDialog(stationSpinner,"Je zapnutý DEMO režim, tato akce proto nebude provedena...");
				return;
			}

			// smaz konfiguraci zvoleneho stanoviste a obnov seznam stanovist

			FileStorage.deleteFile(stationDir+"/"+stationList.cfgFileNames[stationSpinner.getSelectedItemPosition()]);
			initStationSpinner();
		}
		else if (command.equals("pov_zmena_hmotnosti"))
		{
			if (apply)
			{
				// The sending branches return directly; sendCommand redraws by itself after a real
				// send, and in Demo mode only an info dialog appears.
				sendCommand(this,settings,180, weightId, weightChangeValue);
			}
			return;
		}
		else if (command.equals("pov_podrobne_nastaveni"))
		{
			if (apply)
			{
				sendCommand(this, settings, 130);
			}
			return;
		}
		else if (command.equals("pov_pridani_noveho_stanoviste")
	          || command.equals("pov_opakovane_zprovozneni"))
		{
			if (apply)
			{
            	sendCommand(this,settings,150);
	    	}
			return;
        }
		else if (command.equals("pov_zmena_cisla_vahy"))
		{
			if (apply)
			{
				sendCommand(this, settings, 190, weightId, newWeightNumber);
			}
			return;
		}
		else if (command.equals("pov_vyprazdneni_pameti"))
		{
			if (apply)
			{
				sendCommand(this,settings,70);
			}
			return;
		}
		else if (command.equals("pov_zruseni_hesla_stanoviste"))
		{
			if (apply)
			{
				sendCommand(this, settings,170, stationNumber, mainPassword);
			}
			return;
		}
		else if (command.equals("pov_pouze_zjisteni_stavu"))
		{
			if (apply)
			{
				sendCommand(this,settings,120);
			}
			return;
		}		
		else if (command.equals("nulovani_pocitadla_sms"))
		{
			if (apply)
			{
				// A yes only opens a second question with the confirmation key; nothing is reset
				// until that one is answered yes.
				showConfirmDialog(parameterList,"nulovani_pocitadla_sms_potvrzeni","Opravdu chcete vynulovat počítadlo SMS tohoto stanoviště?");
			}
			return;
		}		
		else if (command.equals("nulovani_pocitadla_sms_potvrzeni"))
		{
			if (!apply)
			{
				return;
			}

			// vem si aktualni datum
			
			a_2.d2 = (int) (new GregorianCalendar().getTimeInMillis() / 1000);
			// The reset time is stored in epoch seconds and the setting, response and transfer
			// counters go to 0, in a_2 and settings alike, before saving for remoteStationId.
			a_2.e2 = 0;
			a_2.g2 = 0;
			a_2.i2 = 0;
			
			// a aktualizuj pocitadla
			
			settings.counterResetDate = a_2.d2;
			settings.settingCount = a_2.e2;
			settings.responseCount = a_2.g2;
			settings.transferCount = a_2.i2;
			
			// uloz konfiguraci stanoviste
			
			PrijimacZprav.saveConfig(stationDir,a_2.remoteStationId);
		}		
		else
		{
			// Unknown keys do nothing and skip the redraw.
			return;
		}
		
		// zobraz upraveny dokument
		
		refreshView();
	}


	// -----------------------------------------------------------------------------------------------

	/*
	 * Ulozi zadanou ciselnou hodnotu parametru
	 */
	
	public final void applyNumberSetting(String command,int value)
	{
		if (command.equals("cas_mereni"))
		{
			// The stored hour is the remainder by the measurement interval, e.g. 14 with interval
			// 6 gives 2.
			settings.measureTime = value % settings.measureInterval;
		}
		else if (command.equals("interval_mereni"))
		{
			settings.measureInterval = value;
			// measureTime survives only while it stays below the new interval, e.g. time 5 with a
			// new interval of 4 resets to 0.
			if (settings.measureTime >= settings.measureInterval)
			{
				settings.measureTime = 0;
			}
		}
		else if (command.equals("cas_prenosu"))
		{
			settings.transferTime = value;
		}
		else if (command.equals("interval_prenosu"))
		{
			settings.transferInterval = value;
		}
		else if (command.equals("max_pocet_sms"))
		{
			settings.maxSmsCount = value;
		}
		else if (command.equals("interval_hlaseni"))
		{
			settings.reportInterval = value;
		}
		else
		{
			return;
		}

		// zobraz upraveny dokument
		
		refreshView();
	}


	// -----------------------------------------------------------------------------------------------

	/*
	 * Overi telefonni cislo: platne je prazdne cislo nebo 7 az 16 cislic
	 */
	
	public final boolean isValidPhoneNumber(String s)
	{
		// Null counts as empty and is accepted; otherwise every character must be a digit and the
		// length 7 to 16, e.g. 420123456 passes while +420123456 fails on the plus sign.
		// Character.isDigit also accepts non-ASCII decimal digits.
		if (s ==null) s = "";
		boolean valid = true;
		for (int i=0; i<s.length(); i++)
			if (!Character.isDigit(s.charAt(i)))
			{
				valid = false;
				break;
			}
		
		// vrat vysledek
		
		if (valid == false)
			return false;
		else if (s.length() == 0)
			return true;
		else if ((s.length() > 16) || (s.length() < 7))
        	return false;
		else
			return true;
	}
	
	// -----------------------------------------------------------------------------------------------

	/*
	 * Overi heslo stanoviste: prazdne nebo 4 ascii pismena ci cislice
	 */
	
	public final boolean isValidPassword(String s)
	{
		if (s ==null) s = "";
		// Surrounding spaces are ignored; then an empty password passes and any other needs
		// exactly 4 characters.
		s = s.trim();
		
		// je-li heslo zadano, musi mit 4 znaky
		
		if (s.length() == 0) return true;
		if (s.length() != 4) return false;
		
		// povoleny jsou jen ascii pismena a cislice
		
		for (int i=0; i<s.length(); i++)
		{
			char ch = s.charAt(i);
			// Each character must be a letter or digit below 128 and above '/', which leaves ASCII
			// 0-9, A-Z and a-z; e.g. ab1Z passes, ab-1 and ábcd fail.
			if (!(Character.isLetterOrDigit(ch) && (ch < 128) && (ch > '/'))) return false;
		}

		// vrat vysledek
		
		return true;
	}

	// -----------------------------------------------------------------------------------------------

	/*
	 * Odesle povel stanovisti pres SMS, v DEMO rezimu jen upozorni
	 */
	
	public final void sendCommand(Context context, SettingsSnapshot settings, int command, String... params)
	{
		// In Demo mode nothing is sent and only the info dialog shows.
		if (a_2.appMode.equals("Demo"))
		{
			showInfoDialog(stationSpinner,"Je zapnutý DEMO režim, tato akce proto nebude provedena...");
		}
		else
		{
			// The context is cast to AppCompatActivity, so callers must pass an activity; each
			// call here passes this. The table is redrawn after handing off the send.
			new SmsCommandSender((AppCompatActivity) context, settings).send(command, params);
			refreshView();
		}
	}

	// -----------------------------------------------------------------------------------------------

	/*
	 * Prekresli tlacitka a tabulku parametru podle zvoleneho povelu
	 */
	
	public final void refreshView()
	{
		// implicitne jsou vsechna tlacitka povelu skryta a neaktivni
		
		smsButtonVisible = false;
		cableButtonVisible = false;
		smsButtonEnabled = false;
		cableButtonEnabled = false;
		// Starts from every row hidden and every button off, so each case below only switches on
		// what it uses.
		for (int i=0; i<highlighted.length; i++)
		{
			highlighted[i] = false;
		}
		
		// zviditelni radky a tlacitka podle zvoleneho povelu
		
		switch (commandSpinner.getSelectedItemPosition())
		{
			case 0: // podrobne nastaveni
			case 3: // zmena hmotnosti vahy
			case 4: // zmena cisla vahy
			case 5: // vyprazdneni pameti
			case 8: // opakovana inicializace
				// These commands show all rows only when at least one station exists; with none,
				// rows and buttons stay off.
				if (stationSpinner.getCount() > 0)
		        {
					for (int i=0; i<highlighted.length; i++)
					{ 
						highlighted[i] = true;
					}
					// a_2.smsGranted alone decides whether the SMS button is offered.
					if (a_2.smsGranted)
					{
						smsButtonVisible = true;
						smsButtonEnabled = true;
					}
			    }
				break;
				
			// The status query offers the SMS button but leaves all rows hidden.
			case 1: // pouze zjisteni stavu
				if (stationSpinner.getCount() > 0)
				{
					if (a_2.smsGranted)
					{
					smsButtonVisible = true;
					smsButtonEnabled = true;
					}
				}
				break;

			case 2: // zmena nazvu stanoviste                             
				if (stationSpinner.getCount() > 0) 
				{
					// Rename (2) and removal (9) run locally: the cable flags set here make
					// btnExecute visible and enabled, not the cable button.
					smsButtonVisible = false;
					cableButtonVisible = true;
					cableButtonEnabled = true;
		        }
				break;

			// Password removal shows only row 10, the station phone, and needs no stored station.
			case 6: // zruseni hesla stanoviste
				highlighted[10] = true;                              
				if (a_2.smsGranted)
				{
					smsButtonVisible = true;
					smsButtonEnabled = true;
				}
				break;
				
			// Adding a station shows rows 9 and 10, the application and station phones checked
			// before sending.
			case 7: // pridani noveho stanoviste
				highlighted[9] = true;                              
				highlighted[10] = true;                              
				if (a_2.smsGranted)
				{
					smsButtonVisible = true;
					smsButtonEnabled = true;
				}
				break;

			case 9: // odebrani stanoviste z aplikace
				if (stationSpinner.getCount() > 0) 
		        {
					smsButtonVisible = false;
					cableButtonVisible = true;
					cableButtonEnabled = true;
				}
				break;

		}
		
		if (smsButtonVisible)
		{
			btnSmsCommand.setVisibility(View.VISIBLE);
		}
		else
		{
			btnSmsCommand.setVisibility(View.INVISIBLE);
		}
		
		// btnCableCommand stays hidden and disabled for every command.
		btnCableCommand.setVisibility(View.INVISIBLE);
		if (cableButtonVisible)
		{
			btnExecute.setVisibility(View.VISIBLE);
		}
		else
		{
			btnExecute.setVisibility(View.INVISIBLE);
		}
		
		btnSmsCommand.setEnabled(smsButtonEnabled);
		btnCableCommand.setEnabled(false);
		btnExecute.setEnabled(cableButtonEnabled);

		// naplnuj data do tabulky nastaveni
        
		parameterRows.clear();
		
		String datumAtualizace;
		// responseDate is in seconds, so it is multiplied by 1000 for Calendar; 0 means no
		// response yet and shows an empty date.
		long responseDate = settings.responseDate;
		if (responseDate == 0L)
		{
			datumAtualizace = "";
		}
		else
		{
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(responseDate * 1000L);
			datumAtualizace = new SimpleDateFormat("d.M.yyyy HH:mm").format(calendar.getTime());
		}
		// Row 0; the add order below defines indexes 1 to 37 that getView and the click handler
		// rely on.
		parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_datum_aktualizace_parametru),datumAtualizace));
        
		// Bit 0x20 shows as measurement enabled in row 1, and bit 0x08 below as transfer enabled
		// in row 4.
		if ((settings.flags & 0x20) != 0)
        {
			parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_povolit_mereni),resources.getString(R.string.odpoved_ano).toUpperCase()));
        }
        else
        { 
        	parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_povolit_mereni),resources.getString(R.string.odpoved_ne).toUpperCase()));
       }
        
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_posun_mereni),Integer.toString(settings.measureTime)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_interval_mereni),Integer.toString(settings.measureInterval)));
        
        if ((settings.flags & 0x08) != 0)
        {
        	parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_povolit_prenos),resources.getString(R.string.odpoved_ano).toUpperCase()));
        }
        else
        { 
        	parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_povolit_prenos),resources.getString(R.string.odpoved_ne).toUpperCase()));
       }
        
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_cas_prenosu),Integer.toString(settings.transferTime)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_interval_prenosu),Integer.toString(settings.transferInterval)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_max_pocet_sms),Integer.toString(settings.maxSmsCount)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_heslo_stanoviste),settings.password));
        // Phone numbers are kept as digits only, so a plus sign is prefixed just for display.
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_telcislo_aplikace),"+" + settings.appPhone));
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_telcislo_stanoviste),"+" + settings.stationPhone));
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_telcislo_hlaseni),"+" + settings.reportPhone));
        parameterRows.add(new ParameterRow(resources.getString(R.string.param_stan_interval_hlaseni),Integer.toString(settings.reportInterval)));

        // Rows 13 onward are headers and read-only service information.
        parameterRows.add(new ParameterRow("SERVISNÍ INFORMACE:",""));
        parameterRows.add(new ParameterRow("     Z POSLEDNÍHO PŘENOSU DAT",""));
        parameterRows.add(new ParameterRow("--> Datum přenosu",
            	FileStorage.formatDateTime(settings.transferDate)));
        // The battery value is in tenths of a volt, e.g. 37 gives 3.7; String.format uses the
        // default locale, so the decimal separator may be a comma.
        parameterRows.add(new ParameterRow("Baterie [V]",String.format("%2.1f",settings.batteryVoltage/10.0F)));
        // A signal above 31 shows 999; otherwise it is scaled to percent by integer division, e.g.
        // 20 gives 2000 / 31 = 64.
        parameterRows.add(new ParameterRow( "Signál [0..100%]",Integer.toString(settings.signalLevel > 31 ? 999 : settings.signalLevel * 100 / 31)));
        parameterRows.add(new ParameterRow("Počet měření v přenosu",Integer.toString(settings.transferMeasurementCount)));
        parameterRows.add(new ParameterRow("Počet připojených vah",Integer.toString(settings.scaleCount)));
        
        parameterRows.add(new ParameterRow("     Z POSLEDNÍ ODPOVĚDI",""));
        parameterRows.add(new ParameterRow("--> Datum odpověďi",
        	FileStorage.formatDateTime(settings.responseDate)));
        parameterRows.add(new ParameterRow("Datum nastavení",
            	FileStorage.formatDateTime(settings.settingDate)));

        // cas stanoviste je v hodinach a minutach od zacatku roku 2000
        int stationTime = a_2.toTimestamp((settings.clockHourHigh * 65536 + (settings.clockHourMid * 256 + settings.clockHourLow)) * 3600
        		+ settings.clockMinute * 60 + 946681200, true);
        // The three clock bytes form an hour count high * 65536 + mid * 256 + low, e.g. 0, 1, 0
        // gives 256 hours; this is turned into seconds and added to clockMinute * 60 and the fixed
        // offset before a_2.toTimestamp, and a result of 0 shows an empty time.
        String stationTimeText;
        if (stationTime == 0)
        {
        	stationTimeText = "";
        }
        else
        {
        	Calendar calendar = new GregorianCalendar();
        	calendar.setTimeInMillis(stationTime * 1000L);
        	stationTimeText = new SimpleDateFormat("d.M.yyyy HH:mm").format(calendar.getTime());
        }
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_cas_stanoviste),stationTimeText));
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_pocet_mereni),Integer.toString(settings.measurementCount)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_priznak_kruhoveho_zasobniku),
        	(settings.circularBuffer == 0) ? "NE" : "ANO"));
        
        String confirmations = "";
        // Known autotest codes map to messages; any other value reads as an unspecified error.
        switch (settings.autotestResult)
        {
        	case 0:
        		confirmations = "OK";
        		break;
        		
        	case 13 :
        		confirmations = "NÍZKÉ NAPÁJENÍ VÁHY";
        		break;
        		
        	case 22 :
        		confirmations = "NENÍ PŘIPOJENA ŽÁDNÁ VÁHA";
        		break;
        		
        	case 61 :
        		confirmations = "BATERIE NENÍ PŘIPOJENA";
        		break;
        		
        	case 65 :
        		confirmations = "CHYBA PŘIPOJENÍ MODEMU";
        		break;
        		
        	case 73 :
        		confirmations = "CHYBNÉ TELEFONNÍ ČÍSLO";
        		break;
        		
        	case 83 :
        		confirmations = "NÍZKÉ NAPĚTÍ BATERIE";
        		break;
        		
        	default :
        		confirmations = "BLÍŽE NEURČENÁ CHYBA";
        		break;        		        		        		
        }
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_autotest),confirmations));
        
        // Reused for the last action error: OK for 0, otherwise CHYBA followed by the number.
        confirmations = "OK";
        if (settings.lastActionError != 0)
        {
        	confirmations = "CHYBA: " + Integer.toString(settings.lastActionError);
        }
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_chyba_posledni_akce),confirmations));
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_doba_cekani_na_prijem),Integer.toString(settings.receiveWaitTime)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_citac_hlaseni),Integer.toString(settings.reportCounter)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_cislo_zarizeni),Integer.toString(settings.deviceNumber)));
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_druh_zarizeni),
        	FileStorage.typeLabel(settings.deviceType)));
        // The program version is stored in hundredths, e.g. 123 is shown as 1.23 padded to width
        // 5.
        parameterRows.add(new ParameterRow(resources.getString(R.string.servis_verze_programu),
        	String.format("%5.2f",(float)settings.programVersion/100.0)));
        
        parameterRows.add(new ParameterRow("     Z POČÍTADLA SMS",""));
        parameterRows.add(new ParameterRow("--> Datum nulování počítadla",
        		FileStorage.formatDateTime(settings.counterResetDate)));
        parameterRows.add(new ParameterRow("Počet přenosů dat",Integer.toString(settings.transferCount)));
        parameterRows.add(new ParameterRow("Počet nastavení",Integer.toString(settings.settingCount)));
        parameterRows.add(new ParameterRow("Počet odpovědí",Integer.toString(settings.responseCount)));
        
        // A new adapter is set on each refresh, so the whole table is redrawn from parameterRows
        // and the current highlighted and settings values.
        ParameterAdapter adapter = new ParameterAdapter(this, parameterRows);
        parameterList.setAdapter(adapter);
	}
}
