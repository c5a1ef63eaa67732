package app.dialog;

import android.content.DialogInterface;

/**
 * Click handler that returns at once without touching the dialog.
 */
public final class NullDialogListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
