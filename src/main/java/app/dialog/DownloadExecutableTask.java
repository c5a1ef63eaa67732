/*
 * Background task that downloads fileName from a base URL into dirPath and sets the file's mode to
 * 0777 with the chmod command. It reports to ActivityMain through sendProgressMessage when done. A
 * file already at the target path is neither fetched nor changed, and the run goes straight to
 * message 102. A failed download sends 103 instead. A failed chmod is only printed and still ends
 * with 102.
 */
package app.dialog;

import cz.selravex.apidi.a_2;

import cz.selravex.apidi.ActivityMain;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public final class DownloadExecutableTask implements Runnable {
    public final ActivityMain activity;
    public final String baseUrl;
    public final String dirPath;
    public final String fileName;

    public DownloadExecutableTask(ActivityMain activity, String dirPath, String fileName) {
        this.activity = activity;
        this.dirPath = dirPath;
        this.fileName = fileName;
        // a_2.updateServer is used when set, otherwise a fixed host. "/img/cms/software" is then
        // appended, and run adds "/" plus the file name.
        this.baseUrl = (a_2.updateServer != null ? a_2.updateServer : "https://www.vendor.example") + "/img/cms/software";
    }

    @Override
    public void run() {
        String dirPath = this.dirPath;
        String fileName = this.fileName;
        String destPath = dirPath + "/" + fileName;
        // This existence check makes the task download a given name at most once per target
        // directory.
        if (!FileStorage.fileExists(destPath)) {
            String sourceUrl = this.baseUrl + "/" + fileName;
            String destinationPath = dirPath + "/" + fileName;
            try {
                InputStream inputStream = new URL(sourceUrl).openStream();
                DataInputStream dataStream = new DataInputStream(inputStream);
                byte[] buffer = new byte[1024];
                FileOutputStream outputStream = new FileOutputStream(new File(destinationPath));
                while (true) {
                    int read = dataStream.read(buffer);
                    // With a non-empty buffer, read returns -1 only at end of stream, so this
                    // stops the copy of up to 1024 bytes per pass.
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                dataStream.close();
                inputStream.close();
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // no new version: nothing is left to install, and the loading ends
                new File(destinationPath).delete();
                // Returning here skips both the chmod step and the 102 message, so the activity
                // gets exactly one of 102 or 103.
                this.activity.sendProgressMessage(103);
                return;
            }
            String filePath = destPath;
            try {
                Process process = Runtime.getRuntime().exec(new String[]{"chmod", "0777", filePath});
                try {
                    // waitFor blocks until chmod exits, so the mode is set before 102 is sent. An
                    // interrupt is printed and the run carries on.
                    process.waitFor();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.activity.sendProgressMessage(102);
    }
}
