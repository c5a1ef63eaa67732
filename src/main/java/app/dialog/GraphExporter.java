/*
 * Turns a file of measurement records into text listings for an external plotter, runs that
 * plotter to produce the graph images, and keeps a ring of fourteen dated snapshot folders of the
 * working files. loadConfigAndExport reads key=value settings into the instance fields, loads the
 * record table and hands it to writeReport, which writes one listing plus one data file per
 * station. generateGraphs calls loadConfigAndExport three times with labels filtr0, filtr1 and
 * filtr2 before it plots, so the fields those calls set carry over into the later exports.
 * exportLastYear writes similar per-station files without the year shift, and writeNewestFirst
 * then trims their columns and reverses their rows. rotateSnapshots and restoreSnapshot share a
 * numbered marker file that names the current snapshot slot.
 */
package app.dialog;

import cz.selravex.apidi.a_2;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class GraphExporter {
    /**
     * Graph year, first taken from the end date and then clamped to 1970..9999 when ROK_GRAF is
     * read; writeReport derives the January 1 boundary and the legend years from it.
     */
    public int year;
    /**
     * End of the graph window in Unix seconds, always set to 23:59:59 of the chosen day; records
     * later than this are left out of the listings.
     */
    public int endTime;
    /**
     * Directory for reading the record file and writing listings; it is replaced only when
     * loadConfigAndExport gets a non-empty data directory.
     */
    public String workDir;

    /**
     * How far back the export reaches: 0 = from January 1 of the graph year, 1 = the twelve months
     * before the end day, 2 = from January 1 of the year before; HISTORIE is clamped to 0..2.
     */
    public int historyYears = 2;
    /**
     * Width in days of the short window written as MIN_DAT/MAX_DAT, clamped to 2..31 when read
     * from KRATKY_GRAF_DNU.
     */
    public int shortGraphDays = 21;
    /**
     * Weight limit in whole units (90..200); MAX_HMOT is written only when the largest weight, in
     * tenths, exceeds ten times this.
     */
    public int maxMeasurements = 90;

    /**
     * Root folder of the live files; the snapshot, graph and yearly export methods read and
     * replace files here.
     */
    public final String baseDir;

    /**
     * Record file read from workDir or baseDir; NAZEV_DATA can replace it.
     */
    public String recordFileName = "zaznam.txt";

    public GraphExporter(String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * Sets endTime to the end of today, or of the day holding endTimeSeconds when that is
     * positive, then applies the settings file, loads the records and writes the report. If a
     * setting fails to parse, or the record load returns false, no listing is written.
     */
    public final void loadConfigAndExport(String dataDir, String valuesPath, String namesPath, int endTimeSeconds, String tempLabel) {
        // Fixed buffer of 120000 rows of five ints: station, time in seconds, weight in tenths, a
        // value in hundredths, and a flag; writeReport reads only as far as the first row whose
        // time is Integer.MAX_VALUE.
        int[][] records = new int[120000][5];
        int[] range = new int[2];
        String baseDir = dataDir != null ? dataDir : "";
        if (baseDir.length() > 0) {
            this.workDir = baseDir;
        }

        boolean success = false;
        try {
            a_2.M2 = 0;
            Calendar calendar = new GregorianCalendar();

            if (endTimeSeconds > 0) {
                calendar.setTimeInMillis((long) endTimeSeconds * 1000L);
            }

            this.year = calendar.get(Calendar.YEAR);
            int newDay = calendar.get(Calendar.DAY_OF_MONTH);
            int newMonth = calendar.get(Calendar.MONTH);
            // Moving the end to 23:59:59 keeps every record of the end day inside the window.
            calendar.set(this.year, newMonth, newDay, 23, 59, 59);
            this.endTime = (int) (calendar.getTimeInMillis() / 1000L);

            File zaznamCfg = new File(valuesPath);
            if (zaznamCfg.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(zaznamCfg));

                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // Blank lines, # comments and lines starting with = carry no setting.
                    if (line.length() == 0 || line.startsWith("#") || line.startsWith("=")) {
                        continue;
                    }

                    // Splitting on every '=' means only the text between the first and second '='
                    // becomes the value; "KEY=" gives an empty value and parseInt then throws.
                    String[] part = line.split("=");
                    String key = part[0];
                    String value = part.length > 1 ? part[1] : "";
                    if (key.equals("ROK_GRAF")) {
                        // A non-numeric year throws NumberFormatException, which ends parsing
                        // through the catch below and suppresses the export.
                        this.year = Integer.parseInt(value);
                        if (this.year < 1970) {
                            this.year = 1970;
                        }
                        if (this.year > 9999) {
                            this.year = 9999;
                        }

                        // A past year ends the graph on the last day of that year
                        if (this.year < calendar.get(Calendar.YEAR)) {
                            calendar.set(this.year, 11, 31, 23, 59, 59);
                            this.endTime = (int) (calendar.getTimeInMillis() / 1000L);
                        }
                    } else if (key.equals("DEN_GRAF")) {
                        // DEN_GRAF is "day/month", for example "15/3"; the date uses this.year as
                        // already set, so ROK_GRAF has to come earlier in the file to affect it.
                        String[] tokens = value.trim().split("/");
                        if (tokens.length > 1) {
                            int requestedDay = Integer.parseInt(tokens[0]);
                            int requestedMonth = Integer.parseInt(tokens[1]);
                            if (requestedDay >= 1 && requestedDay <= 31 && requestedMonth >= 1 && requestedMonth <= 12) {
                                // GregorianCalendar is lenient by default, so an impossible date
                                // such as 31/2 rolls into early March instead of failing.
                                calendar.set(this.year, requestedMonth - 1, requestedDay, 23, 59, 59);
                                this.endTime = (int) (calendar.getTimeInMillis() / 1000L);
                            }
                        }
                    } else if (key.equals("HISTORIE")) {
                        this.historyYears = Integer.parseInt(value);
                        if (this.historyYears < 0) {
                            this.historyYears = 0;
                        }
                        if (this.historyYears > 2) {
                            this.historyYears = 2;
                        }
                    } else if (key.equals("KRATKY_GRAF_DNU")) {
                        this.shortGraphDays = Integer.parseInt(value);
                        if (this.shortGraphDays < 2) {
                            this.shortGraphDays = 2;
                        }
                        if (this.shortGraphDays > 31) {
                            this.shortGraphDays = 31;
                        }
                    } else if (key.equals("MAX_HMOT_REG")) {
                        this.maxMeasurements = Integer.parseInt(value);
                        if (this.maxMeasurements < 90) {
                            this.maxMeasurements = 90;
                        }
                        if (this.maxMeasurements > 200) {
                            this.maxMeasurements = 200;
                        }
                    } else if (key.equals("NAZEV_DATA")) {
                        this.recordFileName = value;
                    }
                }
                reader.close();
            }
            // Reached when there is no settings file as well, so the defaults and today's end time
            // are then used.
            success = true;
        } catch (Exception fault) {
            fault.printStackTrace();
            a_2.M2 = 99;
        }

        // The record load also fills range, which this method does not read afterwards.
        if (success && FileStorage.readMeasurements(this.workDir + "/" + this.recordFileName, range, records)) {
            writeReport(records, namesPath, tempLabel);
        }
    }

    /**
     * Writes the listing tempLabel.txt, with year, short-window dates, file and name entries,
     * legend and weight ceiling, plus one data file per station holding that station's rows from
     * the computed start through endTime. Returns false only when an exception is caught.
     */
    public final boolean writeReport(int[][] records, String namePath, String tempLabel) {
        try {
            Calendar recordTime = new GregorianCalendar();
            int startTime;

            // Clears files left by an earlier run with the same prefix first, because a station
            // with no rows this time would otherwise leave a stale data file behind.
            FileStorage.deleteTextFilesWithPrefix(this.workDir, tempLabel);
            // Sorting makes each station's rows contiguous and time-ordered, which the per-station
            // file switching below relies on; rows with Integer.MAX_VALUE fields sort to the end.
            Arrays.sort(records, new FirstThenSecondComparator());
            // After sorting, a sentinel in the first row means no records at all, and the method
            // succeeds without writing a listing.
            if (records[0][0] == Integer.MAX_VALUE) {
                return true;
            }

            if (this.historyYears == 0) {
                recordTime.set(this.year, 0, 1, 0, 0, 0);
                startTime = (int) (recordTime.getTimeInMillis() / 1000L);
            } else if (this.historyYears == 1) {
                recordTime.setTimeInMillis((long) this.endTime * 1000L);
                // With one year of history, an end on December 30 or 31 starts the window at
                // January 1 of that same year instead of rolling back twelve months.
                if (recordTime.get(Calendar.MONTH) == 11 && recordTime.get(Calendar.DAY_OF_MONTH) >= 30) {
                    recordTime.set(this.year, 0, 1, 0, 0, 0);
                    startTime = (int) (recordTime.getTimeInMillis() / 1000L);
                } else {
                    // Otherwise the window begins the day after the end day, one year earlier: an
                    // end of 15 Mar 2024 23:59:59 plus one day is 16 Mar, and the year set to 2023
                    // gives a start of 16 Mar 2023 23:59:59.
                    recordTime.setTimeInMillis((long) (this.endTime + 86400) * 1000L);
                    recordTime.set(Calendar.YEAR, this.year - 1);
                    startTime = (int) (recordTime.getTimeInMillis() / 1000L);
                }
            } else {
                recordTime.set(this.year - 1, 0, 1, 0, 0, 0);
                startTime = (int) (recordTime.getTimeInMillis() / 1000L);
            }

            recordTime.setTimeInMillis((long) this.endTime * 1000L);
            // Round-tripping through the calendar leaves this equal to endTime; it is the upper
            // bound of the row filter.
            int endStamp = (int) (recordTime.getTimeInMillis() / 1000L);
            recordTime.set(this.year, 0, 1, 0, 0, 0);
            // yearStart splits rows into the previous year's and the graph year's, for the date
            // shift, the blank separator line and the legend.
            int yearStart = (int) (recordTime.getTimeInMillis() / 1000L);

            // Table of up to 31 station-number/name pairs, with empty strings marking unused slots
            // so the lookup can stop at the first empty number.
            String[][] nameMap = new String[31][2];
            for (int n = 0; n < 31; n++) {
                nameMap[n][0] = "";
                nameMap[n][1] = "";
            }

            File nameCfg = new File(namePath);
            if (nameCfg.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(nameCfg));
                int index = 0;

                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#") || line.startsWith("=")) {
                        continue;
                    }

                    String[] lineParts = line.split("=");
                    String station = lineParts[0].trim();
                    String label = lineParts.length > 1 ? lineParts[1].trim() : "";
                    // Numbers past the 31 places of the table get no name
                    if (!station.matches("[0123456789]*") || index >= nameMap.length) {
                        continue;
                    }

                    nameMap[index][0] = station;
                    if (label.length() >= 58) {
                        nameMap[index][1] = label.substring(0, 58);
                    } else {
                        // Names are fixed at 58 characters: longer ones are cut and shorter ones
                        // are left-padded by %58s, so "Garden" becomes 52 spaces followed by
                        // "Garden".
                        nameMap[index][1] = String.format("%58s", label);
                    }
                    index++;
                }
                reader.close();
            }

            File listing = new File(this.workDir + String.format("/%s.txt", tempLabel));
            if (!listing.exists()) {
                listing.createNewFile();
            }

            PrintWriter report = new PrintWriter(new BufferedWriter(new FileWriter(listing)));
            report.format("ROK = %4d\n", this.year);
            recordTime.setTimeInMillis((long) this.endTime * 1000L);
            // Short window: an end of 10 Jan with 21 days gives 1/1 to 22/1; an end of 31 Dec
            // gives 10/12 to 31/12 23:59:59.
            if (recordTime.get(Calendar.MONTH) == 0 && recordTime.get(Calendar.DAY_OF_MONTH) <= this.shortGraphDays) {
                report.format("MIN_DAT = \"1/1/%4d\"\n", this.year);
                report.format("MAX_DAT = \"%1d/1/%4d\"\n", this.shortGraphDays + 1, this.year);
            } else if (recordTime.get(Calendar.MONTH) == 11 && recordTime.get(Calendar.DAY_OF_MONTH) == 31) {
                report.format("MIN_DAT = \"%1d/12/%4d\"\n", 31 - this.shortGraphDays, this.year);
                report.format("MAX_DAT = \"31/12/%4d 23:59:59\"\n", this.year);
            } else {
                // Otherwise the window spans shortGraphDays days ending on the end day: an end of
                // 15 Mar 2023 with 21 days goes back 20 days to 23/2, and MAX_DAT is the following
                // day, 16/3. The year printed is always this.year.
                recordTime.setTimeInMillis((long) (this.endTime - (this.shortGraphDays * 86400 - 86400)) * 1000L);
                report.format("MIN_DAT = \"%1d/%1d/%4d\"\n", recordTime.get(Calendar.DAY_OF_MONTH), recordTime.get(Calendar.MONTH) + 1, this.year);
                recordTime.setTimeInMillis((long) (this.endTime + 86400) * 1000L);
                report.format("MAX_DAT = \"%1d/%1d/%4d\"\n", recordTime.get(Calendar.DAY_OF_MONTH), recordTime.get(Calendar.MONTH) + 1, this.year);
            }

            PrintWriter data = null;
            // Starts below any expected weight so that the first kept row sets the maximum.
            int maxHmot = -2000;
            int lastStation = -1;
            boolean hasOldData = false;
            boolean hasCurrentData = false;
            boolean hasRows = false;
            int fileIndex = -1;
            // Set to 1 while a station's rows are still in the previous year, so one blank line
            // can be written when they cross into the graph year.
            int history = 1;
            int prevHmot = 0;

            for (int idx = 0; idx < records.length; idx++) {
                int mereniTime = records[idx][1];
                if (mereniTime == Integer.MAX_VALUE) {
                    break;
                }

                // Keeps only rows within [startTime, endStamp] whose flag in column 4 is zero.
                if (mereniTime < startTime || mereniTime > endStamp || records[idx][4] != 0) {
                    continue;
                }

                int hmot = records[idx][2];
                // The maximum is taken before the negative-station test, so rows of negative
                // stations still count toward MAX_HMOT.
                if (hmot > maxHmot) {
                    maxHmot = hmot;
                }

                int stanice = records[idx][0];
                // Negative station numbers produce no output line, but their weight becomes the
                // base for the next row's difference.
                if (stanice < 0) {
                    prevHmot = hmot;
                    continue;
                }

                // Records are sorted by station; each new station gets its own data file
                if (stanice > lastStation) {
                    fileIndex++;
                    prevHmot = hmot;
                    // When a station's first row is in the graph year, history starts at 0 and no
                    // separator line is written for it.
                    history = mereniTime < yearStart ? 1 : 0;
                    lastStation = stanice;

                    if (data != null) {
                        data.flush();
                        data.close();
                    }

                    // One file per station, e.g. label filtr0 and station 1234567 give
                    // "filtr01234567.txt"; the SOUBORnn entry in the listing names it by
                    // fileIndex.
                    File rowFile = new File(this.workDir + String.format("/%s%07d.txt", tempLabel, lastStation));
                    if (!rowFile.exists()) {
                        rowFile.createNewFile();
                    }

                    data = new PrintWriter(new BufferedWriter(new FileWriter(rowFile)));
                    report.format("SOUBOR%02d = '%s%07d.txt'\n", fileIndex, tempLabel, lastStation);

                    String displayName = String.format("%58s", "");
                    // The table is keyed by the station number without its last two digits:
                    // 1234567 looks up "12345", and 67 is printed as the -67 suffix in the NAZEV
                    // line.
                    String lookupCode = String.format("%05d", stanice / 100);
                    for (int n = 0; n < nameMap.length; n++) {
                        if (nameMap[n][0].equals("")) {
                            break;
                        }
                        if (nameMap[n][0].equals(lookupCode)) {
                            displayName = nameMap[n][1];
                            break;
                        }
                    }

                    // Non-ASCII characters are replaced by '-'
                    StringBuffer sanitized = new StringBuffer(displayName);
                    for (int pos = 0; pos < displayName.length(); pos++) {
                        if (displayName.charAt(pos) > 127) {
                            sanitized.setCharAt(pos, '-');
                        }
                    }
                    displayName = sanitized.toString();
                    report.format("NAZEV%02d = '%s %05d-%02d'\n", fileIndex, displayName, stanice / 100, stanice % 100);
                }

                recordTime.setTimeInMillis((long) mereniTime * 1000L);
                if (mereniTime < yearStart) {
                    if (this.historyYears != 0) {
                        // When history is enabled, previous-year timestamps are moved onto the
                        // graph year so both years plot on the same date axis; the blank line
                        // below marks where the real graph year begins.
                        recordTime.set(Calendar.YEAR, this.year);
                    }
                    hasOldData = true;
                } else {
                    hasCurrentData = true;
                }

                // Blank line separates the previous year's rows from the current year's
                if (history != 0 && mereniTime >= yearStart) {
                    data.format("\n");
                    history = 0;
                }

                // Each row: zero-padded station, date and time, weight, change from the previous
                // kept weight (both scaled from tenths, 1234 gives 123.4), the column-3 value
                // scaled from hundredths, then the flag, all separated by tabs.
                data.format("%07d\t", stanice);
                data.format("%02d/%02d/%04d %02d:%02d:%02d\t",
                        recordTime.get(Calendar.DAY_OF_MONTH), recordTime.get(Calendar.MONTH) + 1, recordTime.get(Calendar.YEAR),
                        recordTime.get(Calendar.HOUR_OF_DAY), recordTime.get(Calendar.MINUTE), recordTime.get(Calendar.SECOND));
                // These floats use the default locale, which may print a decimal comma; the
                // replacement pass near the end turns commas into dots.
                data.format("%#6.1f\t", hmot / 10.0F);
                data.format("%#6.1f\t", (hmot - prevHmot) / 10.0F);
                data.format("%#5.1f\t", records[idx][3] / 100.0F);
                data.format("%01d\n", records[idx][4]);
                prevHmot = hmot;
                hasRows = true;
            }

            // Legend year: rows only in the graph year give "      2024 ", only in the year before
            // give " 2023      ", and any other mix gives " 2023-2024 ".
            if (!hasOldData && hasCurrentData) {
                report.format("ROK_LEGENDY = \"'      %4d '\"\n", this.year);
            } else if (hasOldData && !hasCurrentData) {
                report.format("ROK_LEGENDY = \"' %4d      '\"\n", this.year - 1);
            } else {
                report.format("ROK_LEGENDY = \"' %4d-%4d '\"\n", this.year - 1, this.year);
            }

            if (maxHmot > this.maxMeasurements * 10) {
                // Rounds the maximum weight up to the next whole 100 tenths and caps it at 2000:
                // with maxMeasurements 90 the threshold is 900, and a maximum of 1234 gives 1300,
                // written as 130.
                int cap = (maxHmot / 100 + 1) * 100;
                if (cap > 2000) {
                    cap = 2000;
                }
                report.format("MAX_HMOT = %d\n", cap / 10);
            }

            report.flush();
            report.close();

            if (data != null) {
                data.flush();
                data.close();
            }

            // With no rows kept, the listing and any opened data files are all removed, so the
            // caller finds no tempLabel.txt.
            if (!hasRows) {
                FileStorage.deleteTextFilesWithPrefix(this.workDir, tempLabel);
            } else {
                String[] tempFiles = new File(this.workDir).list();
                for (int n = 0; n < tempFiles.length; n++) {
                    // Only the per-station data files are rewritten; the listing is left as
                    // written.
                    if (tempFiles[n].startsWith(tempLabel) && tempFiles[n].endsWith(".txt") && !tempFiles[n].equals(tempLabel + ".txt")) {
                        FileStorage.replaceCharInFile(this.workDir + "/" + tempFiles[n], this.workDir + "/" + tempFiles[n], ',', '.');
                    }
                }
            }
            return true;
        } catch (Exception fault) {
            fault.printStackTrace();
            a_2.M2 = 99;
            return false;
        }
    }

    /**
     * Replaces the .txt, .cfg and .jpg files in baseDir with those of a slot that lies a given
     * number of rotations before the current one. Returns false when storage is unavailable, the
     * generation is negative, no marker exists or the slot is empty.
     */
    public final boolean restoreSnapshot(String snapshotRoot, int generation) {
        String snapshotName = "";

        if (!FileStorage.hasStorageAccess() || generation < 0) {
            return false;
        }

        // Only 14 slots exist, so a generation above 13 is treated as the oldest slot.
        if (generation >= 14) {
            generation = 13;
        }

        if (!FileStorage.fileExists(snapshotRoot)) {
            return false;
        }

        // The numbered marker file names the current slot; step back by the requested generation
        int index;
        for (index = 0; index < 14; index++) {
            if (FileStorage.fileExists(snapshotRoot + "/" + String.format("%d", index))) {
                // Wraps around the ring: with marker 5 and generation 7, 5 - 7 = -2, plus 14 gives
                // slot s12.
                index -= generation;
                if (index < 0) {
                    index += 14;
                }
                snapshotName = String.format("/s%d/", index);
                break;
            }
        }

        // The loop runs to 14 only when no marker file 0..13 exists.
        if (index >= 14) {
            return false;
        }

        String[] files = new File(snapshotRoot + snapshotName).list();
        if (files.length == 0) {
            return false;
        }

        // The existing files are deleted before the copy, so files missing from the slot do not
        // survive the restore.
        String rootQuoted = "'" + this.baseDir + "'";
        FileStorage.runSystemCommand("rm -f " + rootQuoted + "/*.txt");
        FileStorage.runSystemCommand("rm -f " + rootQuoted + "/*.cfg");
        FileStorage.runSystemCommand("rm -f " + rootQuoted + "/*.jpg");

        String sourceQuoted = "'" + snapshotRoot + snapshotName + "'";
        FileStorage.runSystemCommand("cp -fpr " + sourceQuoted + "/*.txt " + rootQuoted + "/");
        FileStorage.runSystemCommand("cp -fpr " + sourceQuoted + "/*.cfg " + rootQuoted + "/");
        FileStorage.runSystemCommand("cp -fpr " + sourceQuoted + "/*.jpg " + rootQuoted + "/");
        return true;
    }

    /**
     * Saves the working .txt, .cfg and .jpg files into one of 14 slots s0..s13 when the record
     * file or a config file differs from the current slot. The marker named by a slot number moves
     * forward one slot per day and wraps from 13 back to 0.
     */
    public final void rotateSnapshots(String snapshotRoot) {
        if (!FileStorage.hasStorageAccess()) {
            return;
        }

        // Ensures every slot folder exists before any copy targets one.
        for (int index = 0; index < 14; index++) {
            FileStorage.makeDirectory(new File(snapshotRoot + String.format("/s%d/", index)));
        }

        String currentDir = "";
        String currentSlot = "";
        String targetDir = "";
        String targetSlot = "";
        boolean needsBackup = false;

        int slot;
        for (slot = 0; slot < 14; slot++) {
            if (FileStorage.fileExists(snapshotRoot + "/" + String.format("%d", slot))) {
                currentDir = String.format("/s%d/", slot);
                currentSlot = String.format("/%d", slot);
                targetDir = String.format("/s%d/", (slot + 1) % 14);
                targetSlot = String.format("/%d", (slot + 1) % 14);
                break;
            }
        }

        // With no marker yet, slot 13 is made current by creating its marker, so the first backup
        // goes into s0.
        if (slot >= 14) {
            slot = 13;
            currentDir = String.format("/s%d/", slot);
            currentSlot = String.format("/%d", slot);
            targetDir = String.format("/s%d/", (slot + 1) % 14);
            targetSlot = String.format("/%d", (slot + 1) % 14);
            FileStorage.touchFile(snapshotRoot + currentSlot);
        }

        // Day numbers come from whole seconds divided by 86400, counting days since the epoch in
        // UTC.
        int todayDay = FileStorage.currentUnixTime() / 86400;
        String filePath = snapshotRoot + currentSlot;

        int fileModified = 0;
        try {
            if (FileStorage.fileExists(filePath)) {
                fileModified = (int) (new File(filePath).lastModified() / 1000L);
            }
        } catch (Exception fault) {
            fault.printStackTrace();
        }

        // Within the same day the current slot is refreshed instead of advancing
        if (todayDay <= fileModified / 86400) {
            targetDir = currentDir;
            targetSlot = currentSlot;
        }

        StringBuilder builder = new StringBuilder();
        String rootQuoted = this.baseDir;
        // The optional web config counts only when it exists in baseDir; the other three files are
        // always compared.
        if (!FileStorage.compareFiles(builder.append(rootQuoted).append("/zaznam.txt").toString(), snapshotRoot + currentDir + "zaznam.txt")
                || !FileStorage.compareFiles(rootQuoted + "/apidi.cfg", snapshotRoot + currentDir + "apidi.cfg")
                || !FileStorage.compareFiles(rootQuoted + "/apidi_plot.cfg", snapshotRoot + currentDir + "apidi_plot.cfg")
                || (new File(rootQuoted + "/apidi_web.cfg").exists()
                        && !FileStorage.compareFiles(rootQuoted + "/apidi_web.cfg", snapshotRoot + currentDir + "apidi_web.cfg"))) {
            needsBackup = true;
        }

        if (needsBackup) {
            // The target slot is emptied first so it holds only the current set of files.
            FileStorage.runSystemCommand("rm -f " + snapshotRoot + targetDir + "*.txt");
            FileStorage.runSystemCommand("rm -f " + snapshotRoot + targetDir + "*.cfg");
            FileStorage.runSystemCommand("rm -f " + snapshotRoot + targetDir + "*.jpg");

            FileStorage.runSystemCommand("cp -fpr " + rootQuoted + "/*.txt " + snapshotRoot + targetDir);
            FileStorage.runSystemCommand("cp -fpr " + rootQuoted + "/*.cfg " + snapshotRoot + targetDir);
            FileStorage.runSystemCommand("cp -fpr " + rootQuoted + "/*.jpg " + snapshotRoot + targetDir);
            // Moving the marker makes the target slot current. When refreshing in place, source
            // and target are the same. mv keeps the marker's time, so it is stamped with today.
            FileStorage.runSystemCommand("mv -f " + snapshotRoot + currentSlot + " " + snapshotRoot + targetSlot);
            // Example: marker 3 last stamped yesterday, changed files: the files are copied to s4,
            // marker 3 becomes 4 and is touched with today's time, so later backups today refresh
            // s4.
            FileStorage.runSystemCommand("touch " + snapshotRoot + targetSlot);
        }
    }

    /**
     * Rebuilds the six graph images unless forceRebuild is false and all of them exist and are at
     * least as new as zaznam.txt. Writes three filtered listings, runs the plot commands in
     * baseDir, and on failure restores the earlier images or cleans up. Returns true only when the
     * plot commands report success.
     */
    public final boolean generateGraphs(int referenceTime, boolean forceRebuild) {
        boolean rendered = false;
        String rootQuoted = this.baseDir;

        // Skip rebuilding when all graphs exist and are newer than the record file
        if (!forceRebuild && new File(rootQuoted + "/graf_0ct.jpg").exists() && new File(rootQuoted + "/graf_1ct.jpg").exists()
                && new File(rootQuoted + "/graf_2ct.jpg").exists() && new File(rootQuoted + "/graf_3ct.jpg").exists()
                && new File(rootQuoted + "/graf_4ct.jpg").exists() && new File(rootQuoted + "/graf_rok.jpg").exists()) {
            String zaznamPath = rootQuoted + "/zaznam.txt";
            String outFile = rootQuoted + "/graf_0ct.jpg";
            File zaznamFile = new File(zaznamPath);
            File outputFile = new File(outFile);
            // Only graf_0ct.jpg's time is compared, taken as the age of the whole set.
            if (zaznamFile.lastModified() <= outputFile.lastModified()) {
                return rendered;
            }
        }

        FileStorage.clearDirectory(a_2.h1);
        // The current images are moved to a_2.h1 so they can be moved back if plotting fails.
        FileStorage.runSystemCommand("mv -f " + rootQuoted + "/*.jpg " + a_2.h1);

        // Each call uses a different filter config as the settings file and apidi.cfg as the name
        // table; the fields it sets stay set for the next call.
        loadConfigAndExport(this.baseDir, a_2.f1 + "/apidi_flt_vlec.cfg", rootQuoted + "/apidi.cfg", referenceTime, "filtr0");
        loadConfigAndExport(this.baseDir, a_2.f1 + "/apidi_flt_ctvrt.cfg", rootQuoted + "/apidi.cfg", referenceTime, "filtr1");
        loadConfigAndExport(this.baseDir, a_2.f1 + "/apidi_flt_rok.cfg", rootQuoted + "/apidi.cfg", referenceTime, "filtr2");

        // Only filtr0.txt is checked; its absence means the first export found no rows and nothing
        // is plotted.
        if (!new File(rootQuoted + "/filtr0.txt").exists()) {
            rendered = false;
        } else {
            File dataDir = new File(rootQuoted);
            String vlecCfg = a_2.f1 + "/apidi_plt_pal.cfg";
            String grafVlec = a_2.f1 + "/apidi_plt_0ct.cfg";
            String grafCtvrt4 = a_2.f1 + "/apidi_plt_1ct.cfg";
            String grafCtvrt1 = a_2.f1 + "/apidi_plt_2ct.cfg";
            String grafCtvrt12 = a_2.f1 + "/apidi_plt_3ct.cfg";
            String grafCtvrt = a_2.f1 + "/apidi_plt_4ct.cfg";
            String grafRok = a_2.f1 + "/apidi_plt_rok.cfg";
            String graphRunCfg = a_2.f1 + "/apidi_plt.run";
            // Six plot commands share the palette, plot and run configs: filtr0 feeds the first
            // graph, filtr1 the four middle ones and filtr2 the yearly one.
            String command0 = a_2.g1 + "/apidiplot filtr0.txt " + vlecCfg + " apidi_plot.cfg " + grafVlec + " " + graphRunCfg;
            String command1 = a_2.g1 + "/apidiplot filtr1.txt " + vlecCfg + " apidi_plot.cfg " + grafCtvrt4 + " " + graphRunCfg;
            String command2 = a_2.g1 + "/apidiplot filtr1.txt " + vlecCfg + " apidi_plot.cfg " + grafCtvrt1 + " " + graphRunCfg;
            String command3 = a_2.g1 + "/apidiplot filtr1.txt " + vlecCfg + " apidi_plot.cfg " + grafCtvrt12 + " " + graphRunCfg;
            String command4 = a_2.g1 + "/apidiplot filtr1.txt " + vlecCfg + " apidi_plot.cfg " + grafCtvrt + " " + graphRunCfg;
            String command5 = a_2.g1 + "/apidiplot filtr2.txt " + vlecCfg + " apidi_plot.cfg " + grafRok + " " + graphRunCfg;

            boolean plotted;
            try {
                // Joining with ';' runs all six in one shell invocation from baseDir, so a later
                // command still runs after an earlier one fails and only the combined result is
                // returned.
                plotted = FileStorage.runCommand(command0 + ";" + command1 + ";" + command2 + ";" + command3 + ";" + command4 + ";" + command5, dataDir.getCanonicalPath());
            } catch (Exception fault) {
                fault.printStackTrace();
                plotted = false;
            }

            rendered = false;
            if (plotted) {
                rendered = true;
            }
        }

        if (!rendered) {
            // Plotting failed: put the previous graphs back, or clean up if there is no data
            if (!FileStorage.isEmptyFile(rootQuoted + "/zaznam.txt")) {
                FileStorage.runSystemCommand("rm -f " + rootQuoted + "/*.jpg");
                FileStorage.runSystemCommand("mv -f " + a_2.h1 + "/* " + rootQuoted);
            } else {
                FileStorage.runSystemCommand("rm -f " + rootQuoted + "/*.jpg");
                FileStorage.deleteTextFilesWithPrefix(rootQuoted, "data");
                FileStorage.clearDirectory(a_2.h1);
            }
        } else {
            FileStorage.clearDirectory(a_2.h1);
        }

        // The filtered listings and per-station files are needed only for plotting and are removed
        // either way.
        FileStorage.deleteTextFilesWithPrefix(rootQuoted, "filtr");
        return rendered;
    }

    /**
     * Writes data<station>.txt files with the rows from January 1 of the year before
     * referenceTime's year through referenceTime, without shifting dates, then reverses them with
     * a header and copies them with the images to exportRoot. The export root is recreated only
     * when it differs from baseDir.
     */
    public final void exportLastYear(String exportRoot, int referenceTime) {
        if (FileStorage.hasStorageAccess() && FileStorage.fileExists(this.baseDir)) {
            int additionalRowCount = 0;
            int[][] records = new int[120000][5];
            int[] range = new int[2];

            try {
                // The load's boolean result is not checked here; the sentinel check after sorting
                // decides whether anything is written.
                FileStorage.readMeasurements(this.baseDir + "/" + this.recordFileName, range, records);
                FileStorage.deleteTextFilesWithPrefix(this.baseDir, "data");
                Arrays.sort(records, new FirstThenSecondComparator());
                if (records[0][0] != Integer.MAX_VALUE) {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(referenceTime * 1000L);
                    // Example: a referenceTime in 2024 gives a start of 1 Jan 2023 00:00:00.
                    calendar.set(calendar.get(Calendar.YEAR) - 1, 0, 1, 0, 0, 0);
                    int yearStart = (int) (calendar.getTimeInMillis() / 1000L);

                    PrintWriter out = null;
                    int lastStation = -1;
                    int prevHmot = 0;

                    for (int m = 0; m < records.length; m++) {
                        int ts = records[m][1];
                        if (ts == Integer.MAX_VALUE) {
                            break;
                        }
                        // Uses the same filter as writeReport: inside the window and flag zero.
                        if (ts < yearStart || ts > referenceTime || records[m][4] != 0) {
                            continue;
                        }

                        int hmot = records[m][2];
                        int stanice = records[m][0];
                        // As in writeReport, negative-station rows set the base for the next
                        // weight difference and are not written.
                        if (stanice < 0) {
                            prevHmot = hmot;
                            continue;
                        }

                        // Rows are sorted, so a higher station number means that station's rows
                        // have begun; the previous file is closed first.
                        if (stanice > lastStation) {
                            if (out != null) {
                                out.flush();
                                out.close();
                            }

                            File rowFile = new File(this.baseDir + String.format("/%s%07d.txt", "data", stanice));
                            if (!rowFile.exists()) {
                                rowFile.createNewFile();
                            }

                            out = new PrintWriter(new BufferedWriter(new FileWriter(rowFile)));
                            lastStation = stanice;
                            prevHmot = hmot;
                        }

                        // Row format matches writeReport's, so writeNewestFirst can cut the same
                        // fixed columns from both.
                        calendar.setTimeInMillis(ts * 1000L);
                        out.format("%07d\t", stanice);
                        out.format("%02d/%02d/%04d %02d:%02d:%02d\t",
                                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                        out.format("%#6.1f\t", hmot / 10.0F);
                        out.format("%#6.1f\t", (hmot - prevHmot) / 10.0F);
                        out.format("%#5.1f\t", records[m][3] / 100.0F);
                        out.format("%01d\n", records[m][4]);
                        prevHmot = hmot;
                        additionalRowCount++;
                    }

                    if (out != null) {
                        out.flush();
                        out.close();
                    }

                    // No rows written means only empty files could have been created, so all data
                    // files are removed.
                    if (additionalRowCount == 0) {
                        FileStorage.deleteTextFilesWithPrefix(this.baseDir, "data");
                    } else {
                        String[] exportFiles = new File(this.baseDir).list();
                        for (int n = 0; n < exportFiles.length; n++) {
                            if (exportFiles[n].startsWith("data") && exportFiles[n].endsWith(".txt")) {
                                FileStorage.replaceCharInFile(this.baseDir + "/" + exportFiles[n], this.baseDir + "/" + exportFiles[n], ',', '.');
                            }
                        }

                        // Header text comes from the HLAV_TXT_SOUBORU setting in apidi.cfg,
                        // defaulting to empty, which writes no header line.
                        String headerLabel = FileStorage.readConfig(this.baseDir, "HLAV_TXT_SOUBORU", "", this.baseDir + "/apidi.cfg");
                        String[] finalFiles = new File(this.baseDir).list();
                        for (int n = 0; n < finalFiles.length; n++) {
                            if (finalFiles[n].startsWith("data") && finalFiles[n].endsWith(".txt")) {
                                // Decimal commas are replaced before this call because
                                // writeNewestFirst copies characters by position.
                                writeNewestFirst(this.baseDir + "/" + finalFiles[n], this.baseDir + "/" + finalFiles[n], headerLabel);
                            }
                        }
                    }
                }
            } catch (Exception fault) {
                fault.printStackTrace();
                a_2.M2 = 99;
            }

            // When the export root is baseDir itself, the files are already in place and nothing
            // is deleted or copied.
            if (!this.baseDir.equals(exportRoot)) {
                FileStorage.deleteRecursively(new File(exportRoot));
                FileStorage.makeDirectory(new File(exportRoot));
                FileStorage.runSystemCommand("cp -frp " + this.baseDir + "/data*.txt " + exportRoot);
                FileStorage.runSystemCommand("cp -frp " + this.baseDir + "/*.jpg " + exportRoot);
            }
        }
    }

    // Keeps 38 of the 49 columns of each row and writes the rows in reverse order
    public static void writeNewestFirst(String sourcePath, String targetPath, String headerText) {
        try {
            // Each row is stored as 38 character codes; at most 120000 rows are read.
            int[][] records = new int[120000][38];
            int row = 0;
            StringBuffer line = new StringBuffer(38);

            a_2.M2 = 0;
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) {
                sourceFile.createNewFile();
            }

            BufferedReader reader = new BufferedReader(new FileReader(sourceFile));
            String source;
            while ((source = reader.readLine()) != null) {
                // Only rows exactly 49 characters long are taken; the layout written by
                // writeReport and exportLastYear has that length when the numbers fit their
                // minimum widths, and any other row is dropped.
                if (source.length() != 49) {
                    continue;
                }

                int column = 0;
                for (int col = 0; col < 49; col++) {
                    // For such a row this drops the century digits of the year (14-15), the
                    // ":mm:ss" after the hour (21-26), the tab after the weight (34), and the last
                    // tab and flag (47-48): 49 - 11 leaves 38 characters.
                    if (col >= 47 || col == 34 || (col >= 21 && col <= 26) || (col >= 14 && col <= 15)) {
                        continue;
                    }
                    int ascii = source.charAt(col);
                    // The remaining tabs become spaces, so every output row is 38 plain
                    // characters.
                    if (ascii == '\t') {
                        ascii = ' ';
                    }
                    records[row][column++] = ascii;
                }

                row++;
                // Reading stops when the table is full; the rows after that are not copied.
                if (row >= records.length) {
                    break;
                }
            }
            reader.close();

            // With no usable rows the source is left unchanged and no target file is written.
            if (row == 0) {
                return;
            }

            File targetFile;
            // When source and target are the same path, output goes to a ".trans" file first, so
            // the source is not truncated before it has been read.
            if (sourcePath.equals(targetPath)) {
                targetFile = new File(targetPath + ".trans");
            } else {
                targetFile = new File(targetPath);
            }

            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }

            BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile));
            if (headerText != null && !headerText.equalsIgnoreCase("")) {
                writer.write(headerText);
                // Each line ends with character 13 followed by the platform line separator, giving
                // CRLF line ends on Unix systems.
                writer.write(13);
                writer.newLine();
            }

            // Rows are written from last to first, so the newest measurement comes first.
            for (int r = row - 1; r >= 0; r--) {
                line.delete(0, line.length());
                for (int col = 0; col < 38; col++) {
                    line.append((char) records[r][col]);
                }
                writer.write(line.toString());
                writer.write(13);
                writer.newLine();
            }

            writer.flush();
            writer.close();

            // The .trans file takes the source's name only after the original is deleted; if the
            // delete fails it stays under the .trans name.
            if (sourcePath.equals(targetPath) && FileStorage.deleteFile(targetPath)) {
                new File(targetPath + ".trans").renameTo(new File(targetPath));
            }
        } catch (Exception fault) {
            fault.printStackTrace();
            a_2.M2 = 99;
        }
    }
}
