/*
 * Lets the user pick one of the files named data*.txt in the folder a_2.shownFolder from a spinner
 * and shows its text. FileList scans and sorts the names and finds the index of the file chosen
 * last time. Choosing a file stores its name in a_2.chosenDataFile, replaces dataText with an
 * empty builder, starts a ReadFileIntoTextTask on a new thread and shows a progress bar. When the
 * handler gets a message, it hides the bar and shows whatever dataText holds.
 */
package cz.selravex.apidi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.dialog.FileStorage;
import app.dialog.FinishActivityListener;
import app.dialog.ReadFileIntoTextTask;

public class ActivityText extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener {
    /**
     * This holds this same activity and is passed to the dialog listener when no files exist.
     */
    public ActivityText activity;
    public String folderPath;
    public ActivityText.FileList fileList;
    public Spinner fileSpinner;
    public String[] fileNames;
    public StringBuilder dataText;
    public TextView dataTextView;
    public ProgressBar progressBar;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        activity = this;

        // The folder is taken once, at creation, and every read in this activity uses it.
        folderPath = a_2.shownFolder;

        // nastaveni spineru
        fileSpinner = (Spinner) findViewById(R.id.spinner_text_soubory);
        fileSpinner.setOnItemSelectedListener(this);

        fileList = new ActivityText.FileList(folderPath, a_2.chosenDataFile);
        fileNames = fileList.names;
        ArrayAdapter<?> spinnerTextDataAdapter = new ArrayAdapter<>(this,
                R.layout.support_simple_spinner_dropdown_item, fileNames);
        spinnerTextDataAdapter
                .setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        fileSpinner.setAdapter(spinnerTextDataAdapter);
        // selectedIndex is 0 when the previous file is absent or the list is empty.
        fileSpinner.setSelection(fileList.selectedIndex);
        fileSpinner.setBackgroundColor(getResources().getColor(
                R.color.colorSpinerSouboru));

        // With no matching files, a dialog opens whose button listener is given this activity.
        if (fileList.count <= 0) {
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(fileSpinner.getContext());
            builder.setMessage("Pro zobrazení nejsou k dispozici žádná textová data...");
            builder.setPositiveButton(R.string.odpoved_pokracovat, new FinishActivityListener(activity));
            builder.create().show();
        }

        dataTextView = (TextView) findViewById(R.id.textViewDataText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar_activityText);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int pos,
                               long id) {
        // When there are no files, the spinner is hidden and no read starts.
        if (fileSpinner.getCount() != 0) {
            fileSpinner.setVisibility(View.VISIBLE);

            // The chosen name is stored in a_2.chosenDataFile, so the next opening preselects it.
            a_2.chosenDataFile = fileNames[fileSpinner.getSelectedItemPosition()];
            // For example, folder "/x" and name "data1.txt" give "/x/data1.txt".
            String filePath = folderPath + "/" + a_2.chosenDataFile;

            // A new builder before each read keeps one file's text from being appended to the
            // previous one.
            dataText = new StringBuilder();
            // nacteni hodnot ze souboru
            Thread readFile = new Thread(new ReadFileIntoTextTask(this, filePath));
            // The file is read off the UI thread, and the task is given this activity.
            readFile.start();

            // The bar stays visible until the handler runs.
            progressBar.setVisibility(View.VISIBLE);
        } else {
            fileSpinner.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> arg0) {

    }

    // handleru pro komunikaci s vláknem
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created during construction, so messages are handled on that thread's
            // looper. Any message, whatever its content, hides the bar and shows dataText.
            progressBar.setVisibility(View.INVISIBLE);
            dataTextView.setText(dataText);
        }
    };


    /**
     * Scans one directory for regular files whose names start with "data" and end with ".txt", in
     * sorted order. It records the count of matches and the index of a given name among them.
     */
    public static final class FileList {
        public String[] names;
        public int count;
        public int selectedIndex;
        public final String selectedName;

        public FileList(String dir, String selectedFileName) {
            selectedName = selectedFileName;
            names = null;
            count = 0;
            // -1 marks the name as not yet found, and it is replaced by 0 at the end if it stays
            // unfound.
            selectedIndex = -1;
            ArrayList<String> matches = new ArrayList<>();

            if (FileStorage.fileExists(dir)) {
                File[] files = new File(dir).listFiles();
                // listFiles() returns null when dir is not a readable directory: no files then.
                if (files == null) {
                    files = new File[0];
                }
                // Files sort by path, and since they share a folder, that means by name as text.
                // For example, "data10.txt" comes before "data2.txt".
                Arrays.sort(files);

                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName();

                    if (!files[i].isFile())
                        continue;

                    if (!name.startsWith("data"))
                        continue;

                    if (!name.endsWith(".txt"))
                        continue;

                    // count always equals matches.size(), because both change together.
                    count++;
                    matches.add(name);

                    // count - 1 is this name's index in matches. For example, a name that is the
                    // third match gets index 2.
                    if (name.equals(selectedName))
                        selectedIndex = count - 1;
                }
            }

            // This covers a name that is not found or null, since equals(null) is false, and an
            // empty directory.
            if (selectedIndex < 0)
                selectedIndex = 0;

            // If the directory does not exist, names is an empty array and count is 0.
            names = matches.toArray(new String[]{});
        }
    }
}
