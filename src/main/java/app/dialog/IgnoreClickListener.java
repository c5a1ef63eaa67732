/*
 * Dialog button handler with an empty body; a press performs no action of its own.
 */
package app.dialog;

import android.content.DialogInterface;

public final class IgnoreClickListener implements DialogInterface.OnClickListener
{
    @Override
    public final void onClick(DialogInterface dialog, int which) { }
}
