/*
 * Takes the trimmed password from the dialog and checks it with isValidPassword. When accepted, it
 * is stored in settings.password and the view is refreshed. A rejected entry shows an info dialog
 * and keeps the old password. Unlike the phone and name inputs, an empty field has no hint
 * fallback, so the empty string goes to validation as is.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cz.selravex.apidi.ActivityNastaveniNaDalku;

public final class StationPasswordListener implements android.content.DialogInterface.OnClickListener {
    public final ActivityNastaveniNaDalku activity;
    public final EditText input;
    public final View view;
    public final String key;

    public StationPasswordListener(ActivityNastaveniNaDalku activity, EditText input, ListView view) {
        this.activity = activity;
        this.input = input;
        this.view = view;
        this.key = "ochranne_heslo_stanoviste";
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        String newPassword = this.input.getText().toString().trim();
        ActivityNastaveniNaDalku activity = this.activity;
        boolean isValidPassword = activity.isValidPassword(newPassword);
        View anchorView = this.view;
        if (!isValidPassword) {
            String title = "Zadání hesla obsahovalo nepovolené znaky nebo mělo nesprávnou délku...";
            activity.showInfoDialog(anchorView, title);
            return;
        }

        String key = this.key;
        if (key.equals("ochranne_heslo_stanoviste")) {
            activity.settings.password = newPassword;

            activity.refreshView();
        }
    }
}
