/*
 * Reads the text file napoveda.txt from the folder held in a_2.f1 and shows its whole content in a
 * single text view. If the file is missing or cannot be read, the view shows only what was read
 * before that point, which may be nothing.
 */
package cz.selravex.apidi;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ActivityNapoveda extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_napoveda);

        TextView textViewNapoveda = (TextView) findViewById(R.id.textViewNapoveda);

        final String fullName = a_2.f1 + "/napoveda.txt";
        StringBuilder builder = new StringBuilder();
        try {
            File readFile = new File(fullName);
            // A missing file leaves the builder empty, so the view is blank and no error is shown.
            if (readFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(readFile));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so '\n' is added back after each line,
                    // which leaves the text ending in a newline.
                    builder.append(line).append('\n');
                }
                reader.close();
            }
        } catch (Exception e) {
            // Any read failure is only printed, and the text read so far is still shown below.
            e.printStackTrace();
        }

        textViewNapoveda.setText(builder);
    }
}
