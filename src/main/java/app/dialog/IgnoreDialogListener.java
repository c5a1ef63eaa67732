/*
 * No-op click listener: onClick ignores the dialog and the button index.
 */
package app.dialog;

import android.content.DialogInterface;

public final class IgnoreDialogListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
