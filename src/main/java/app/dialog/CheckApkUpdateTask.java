/*
 * Background task that reads a version record from ActivityMain.fetchLatestVersionInfo and
 * compares its first line, as an integer, with the first line stored in "odmitnuta_apk.txt" under
 * a_2.i1. When the fetched number is not above the stored one, nothing changes. Otherwise a number
 * above 2 is written to both "posledni_apk.txt" and "odmitnuta_apk.txt", and any other number
 * deletes "posledni_apk.txt". With no stored file, the same two outcomes follow from the fetched
 * number alone.
 */
package app.dialog;

import cz.selravex.apidi.a_2;

import cz.selravex.apidi.ActivityMain;

public final class CheckApkUpdateTask implements Runnable {
    public final ActivityMain activity;

    public CheckApkUpdateTask(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        StringBuilder sb;
        try {
            String[] versionInfo = ActivityMain.fetchLatestVersionInfo();
            if (versionInfo != null) {
                String[] rejectedInfo = ActivityMain.readFileLines(a_2.i1 + "/odmitnuta_apk.txt");
                if (rejectedInfo != null) {
                    // Example: stored 5 and fetched 5 returns here, while fetched 7 goes on and
                    // writes 7 into both files.
                    if (Integer.parseInt(versionInfo[0]) <= Integer.parseInt(rejectedInfo[0])) {
                        return;
                    }
                    if (Integer.parseInt(versionInfo[0]) > 2) {
                        ActivityMain.writeFileLines(a_2.i1 + "/posledni_apk.txt", versionInfo);
                        sb = new StringBuilder();
                        sb.append(a_2.i1);
                        sb.append("/odmitnuta_apk.txt");
                        ActivityMain.writeFileLines(sb.toString(), versionInfo);
                        return;
                    }
                    sb = new StringBuilder();
                    sb.append(a_2.i1);
                    sb.append("/posledni_apk.txt");
                } else {
                    if (Integer.parseInt(versionInfo[0]) > 2) {
                        ActivityMain.writeFileLines(a_2.i1 + "/posledni_apk.txt", versionInfo);
                        sb = new StringBuilder();
                        sb.append(a_2.i1);
                        sb.append("/odmitnuta_apk.txt");
                        ActivityMain.writeFileLines(sb.toString(), versionInfo);
                        return;
                    }
                    sb = new StringBuilder();
                    sb.append(a_2.i1);
                    sb.append("/posledni_apk.txt");
                }
                // Only a fetched number of 2 or less reaches this line. Both branches leave the
                // file name of "posledni_apk.txt" in sb.
                FileStorage.deleteFile(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
