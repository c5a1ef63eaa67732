/*
 * Shows a screen whose whole content comes from the activity_kabel_seznam layout, with no logic of
 * its own.
 */
package cz.selravex.apidi;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityKabelSeznam extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kabel_seznam);
    }
}
