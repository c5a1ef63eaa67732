/*
 * Dialog button listener whose onClick does nothing, so pressing the button only closes the
 * dialog.
 */
package cz.selravex.apidi;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener
{
	// ---------------------------------------------------------------------------------------------------

	@Override
	public final void onClick(DialogInterface arg0, int arg1)
	{
	}
}
