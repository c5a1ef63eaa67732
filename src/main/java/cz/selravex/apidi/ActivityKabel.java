/*
 * Hosts a single fragment container that starts with a devices fragment tagged "devices". It
 * listens to the fragment back stack so the action bar shows its up arrow only while at least one
 * entry is on the stack. Pressing that up arrow is handled as a back press, which pops the stack.
 */
package cz.selravex.apidi;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog.DevicesFragment;

public class ActivityKabel extends AppCompatActivity implements
        FragmentManager.OnBackStackChangedListener {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kabel);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

        // The devices fragment is added only on a fresh start. On recreation the fragment manager
        // restores its own fragments, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_activity, new DevicesFragment(), "devices")
                    .commit();
        } else {
            // This sets the up arrow to match a back stack that was restored with the activity.
            onBackStackChanged();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbSerialFragment fragment =
                    (UsbSerialFragment) getSupportFragmentManager().findFragmentByTag("terminal");
        }
        super.onNewIntent(intent);
    }

    @Override
    public final boolean onSupportNavigateUp() {
        // The up arrow behaves like the back key. Returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public final void onBackStackChanged() {
        ActionBar actionBar = getSupportActionBar();
        int backStackSize = getSupportFragmentManager().getBackStackEntryCount();
        // For example, one pushed fragment gives a count of 1 and shows the arrow, while a count
        // of 0 hides it.
        actionBar.setDisplayHomeAsUpEnabled(backStackSize > 0);
    }
}
