/*
 * Shows a toast reporting whether a sent SMS reached its recipient, based on the broadcast's
 * result code; the activity registers it for the SMS_DELIVERED action and unregisters it in
 * onDestroy.
 */
package cz.selravex.apidi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/*
 * Vola se s vysledkem doruceni SMS zpravy koncovemu prijemci
 */

public final class SmsDeliveryReceiver extends BroadcastReceiver
{
	@Override
	// --------------------------------------------------------------------------------------------------
	
    public final void onReceive(Context ctx, Intent rcv_intent)
    {
        String msg;
        // Only RESULT_OK and RESULT_CANCELED produce a message; other codes are ignored.
        switch(getResultCode())
        {
            case Activity.RESULT_OK:
                msg = "SMS byla doručena...";
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                break;

            case Activity.RESULT_CANCELED:
                msg = "SMS nebyla doručena...";
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                break;
        }
    }

}
