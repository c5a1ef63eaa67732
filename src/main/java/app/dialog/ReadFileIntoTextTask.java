/*
 * Background task that appends each line of the file at path, followed by '\n', to
 * ActivityText.dataText. It then sends empty message 0 to the activity's handler. A missing file
 * appends nothing, and a read error keeps whatever lines were already appended.
 */
package app.dialog;

import cz.selravex.apidi.ActivityText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class ReadFileIntoTextTask implements Runnable {
    public final ActivityText activity;
    public final String path;

    public ReadFileIntoTextTask(ActivityText activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {
        try {
            File file = new File(path);
            boolean exists = file.exists();
            ActivityText activity = this.activity;
            if (exists) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = reader.readLine();
                    if (line == null) break;
                    // readLine strips the line terminator, so '\n' is added back after every line,
                    // including a last line that had none.
                    activity.dataText.append(line);
                    activity.dataText.append('\n');
                }
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // read or not, the screen learns that loading ended
        this.activity.handler.sendEmptyMessage(0);
    }
}
