/*
 * Processes a received int buffer and updates the stored data files. Frames of 148 ints go through
 * PrijimacZprav.processFrame, and the collected rows are merged with entries read by
 * FileStorage.readMeasurements. The result is exported, rewritten with '.' replaced by ',' and
 * turned into graphs. A failed step ends the run early, and a_2.x2.stop() is called on every exit
 * path, including the exception handler.
 */
package app.dialog;

import cz.selravex.apidi.a_2;

import cz.selravex.apidi.PrijimacZprav;

public final class ReceiveDataTask implements Runnable {

  public final int[] data;

  public ReceiveDataTask(int[] data) {
    this.data = data;
  }

  @Override
  public final void run() {
    try {
      // wait until no other task holds the shared data files
      while (a_2.x2.isRunning()) {
        // The wait spins without sleeping.
        ;
      }

      a_2.x2.start();
      FileStorage.initWorkDir(PrijimacZprav.dataDir);
      int[][] aiRules = new int[1450][5];
      int[][] aiConfigEntries = new int[120000][5];
      int[] aiRow = new int[2];
      int[] aiIndex = new int[2];

      for (int j = 0; j < aiRules.length; j++) {
        aiRules[j][0] = Integer.MAX_VALUE;
        aiRules[j][1] = Integer.MAX_VALUE;
      }

      int[] aiLine = new int[148];
      int i = 0;

      // For example, 296 ints give two processFrame calls that reuse aiLine. A length that is not
      // a multiple of 148 overruns data and lands in the catch below.
      while (i < data.length) {
        for (int j = 0; j < aiLine.length; j++) {
          aiLine[j] = data[i];
          i++;
        }

        PrijimacZprav.processFrame(aiLine, aiRules);
      }

      // If column 1 of row 0 still holds its Integer.MAX_VALUE sentinel, the frames produced
      // nothing, so nothing is merged or exported.
      if (aiRules[0][1] == Integer.MAX_VALUE) {
        a_2.x2.stop();
        return;
      }

      if (!FileStorage.readMeasurements(a_2.p1, aiRow, aiConfigEntries)) {
        a_2.x2.stop();
        return;
      }

      PrijimacZprav.appendRecords(aiRules, aiConfigEntries);
      PrijimacZprav.removeDuplicates(aiConfigEntries);
      if (!PrijimacZprav.exportRecords(a_2.q1, aiIndex, aiConfigEntries)) {
        a_2.x2.stop();
        return;
      }

      if (!FileStorage.replaceCharInFile(a_2.q1, a_2.p1, '.', ',')) {
        a_2.x2.stop();
        return;
      }

      GraphExporter exporter3 = new GraphExporter(PrijimacZprav.dataDir);
      if (exporter3.generateGraphs(0, false)) {
        exporter3.exportLastYear(a_2.n1, FileStorage.currentUnixTime());
        exporter3.rotateSnapshots(a_2.k1);
      }

      a_2.x2.stop();
    } catch (Exception exception1) {
      exception1.printStackTrace();
      a_2.x2.stop();
    }
  }
}
