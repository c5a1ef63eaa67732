/*
 * Handles the confirm button of a dialog that changes the weight held by one scale. It reads a
 * scale number in 0 to 31 and a weight change in -99.9 to 99.9, each from its field or from its
 * hint when the field is empty. Valid values are stored in the activity, and a confirmation dialog
 * for the change command opens. An out-of-range value or a zero change shows an info dialog
 * instead.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import cz.selravex.apidi.ActivityNastaveniNaDalku;
import cz.selravex.apidi.R;

public final class WeightChangeListener implements DialogInterface.OnClickListener
{
    public final ActivityNastaveniNaDalku activity;
    public final EditText scaleNumberField;
    public final View     view;
    public final EditText weightChangeField;


    public WeightChangeListener(ActivityNastaveniNaDalku activity, EditText scaleNumberField, View v, EditText weightChangeField)
    {
        this.activity          = activity;
        this.scaleNumberField  = scaleNumberField;
        this.view              = v;
        this.weightChangeField = weightChangeField;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) 
    {
        //U váhy 0-31
        String weightNumberString = this.scaleNumberField.getText().toString();
        //Ošetření prázdného stringu
        if (weightNumberString.equals(""))
        {
            weightNumberString = this.scaleNumberField.getHint().toString();
        }
        // A non-numeric entry makes parseInt throw NumberFormatException.
        int weightNumber = Integer.parseInt(weightNumberString);


        if(weightNumber < 0 || weightNumber > 31){
            activity.showInfoDialog(this.view,"Zadané číslo váhy nebylo v povoleném rozsahu...");
            return;
        } else {
            // Stored before the change is checked, so a later rejection leaves weightId already
            // set.
            this.activity.weightId = weightNumberString;
        }

        //Změna hmotnosti mezi -99,9 až 99,9
        String weightChangeString = this.weightChangeField.getText().toString();
        //Ošetření prázdného stringu
        if (weightChangeString.equals(""))
        {
            weightChangeString = this.weightChangeField.getHint().toString();
        }
        // parseFloat needs a dot as the decimal separator; "1,5" throws NumberFormatException.
        float weightChange = Float.parseFloat(weightChangeString);

        if(weightChange < -99.9F || weightChange > 99.9F){
            activity.showInfoDialog(this.view,"Zadaná změna hmotnosti nebyla v povoleném rozsahu...");
            return;
        }

        // The cast truncates toward zero, so changes smaller than 0.1 in size are rejected: 0.05
        // gives 0.5, cast to 0; 0.1 gives 1 and passes; -0.09 gives 0.
        if ((int) (weightChange * 10.0) == 0){
            activity.showInfoDialog(this.view,"Nebyla zadána žádná změna hmotnosti...");
            return;
        } else {
            // The raw text is stored, not the parsed float.
            this.activity.weightChangeValue = weightChangeString;
        }


        activity.showConfirmDialog(this.view,"pov_zmena_hmotnosti",
                "Opravdu chcete odeslat sms pro změnu hmotnosti zadané váhy?\n\n"
                  +activity.resources.getString(R.string.info_cas_provedeni_sms_povelu));
    }
}
