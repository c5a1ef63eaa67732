/*
 * Handles the confirm click of a password dialog. The activity's isValidPassword checks the
 * trimmed input; rejected input only brings up an info dialog, and accepted input is stored in
 * currentParams.password before refreshView redraws.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cz.selravex.apidi.ActivityNastaveniPresKabel;

public final class PasswordEntryClickListener implements DialogInterface.OnClickListener {

  public final ActivityNastaveniPresKabel activity;

  public final String passwordKey;

  public final EditText inputField;

  public final View listView;

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Trimming happens first, so surrounding spaces are neither validated nor stored.
    String trimmed1 = this.inputField.getText().toString().trim();
    if (!this.activity.isValidPassword(trimmed1)) {
      this.activity.showInfoDialog(this.listView, "Zadání hesla obsahovalo nepovolené znaky nebo mělo "
          + "nesprávnou délku...");
    } else if (this.passwordKey.equals("ochranne_heslo_stanoviste")) {
      this.activity.currentParams.password = trimmed1;
      this.activity.refreshView();
    }
  }

  public PasswordEntryClickListener(
      ActivityNastaveniPresKabel activity, EditText inputField, ListView listView
  ) {
    this.activity = activity;
    this.inputField = inputField;
    this.listView = listView;
    this.passwordKey = "ochranne_heslo_stanoviste";
  }
}
