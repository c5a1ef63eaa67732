/*
 * Copies the settings values held in a_2 static fields into instance fields, one per static, so a
 * set of values can be captured, edited, compared and written back. Field initializers read the
 * statics when an instance is created. sameSettings compares two instances over most fields, and
 * saveToGlobals copies every field back into the static it came from. Nothing links an instance to
 * the statics between creation and saveToGlobals, so edits in either place stay separate until
 * then.
 */
package app.dialog;

import cz.selravex.apidi.a_2;

public final class SettingsSnapshot {
  /**
   * Initializers run in declaration order at construction, each reading its static once. A
   * snapshot therefore holds the values current at new SettingsSnapshot(), and later changes to
   * the statics don't reach it.
   */
  public int stationNumber = a_2.s1;

  public int deviceNumber = a_2.t1;

  public int signalLevel = a_2.u1;

  public int batteryVoltage = a_2.v1;

  public int stationStatus = a_2.w1;

  /**
   * String fields copy the reference. sameSettings calls equals on this side, so a null here
   * throws NullPointerException, while a null only in other just compares unequal.
   */
  public String password = a_2.x1;

  public int measureTime = a_2.y1;

  public int measureInterval = a_2.z1;

  public int transferTime = a_2.A1;

  public int transferInterval = a_2.B1;

  public int reportInterval = a_2.C1;

  public int clockMinute = a_2.D1;

  public int clockHourLow = a_2.E1;

  public int clockHourMid = a_2.F1;

  public int clockHourHigh = a_2.G1;

  public int maxSmsCount = a_2.H1;

  public int measureMode = a_2.I1;

  public int transferMode = a_2.J1;

  public int reportMode = a_2.K1;

  /**
   * The same null rule applies in sameSettings to the other phone fields, hardwareVersion,
   * responsePhone and recordsPhone.
   */
  public String stationPhone = a_2.L1;

  public String appPhone = a_2.M1;

  public String reportPhone = a_2.N1;

  public String savedAppPhone = a_2.O1;

  public int programVersion = a_2.P1;

  public String hardwareVersion = a_2.Q1;

  public int deviceType = a_2.R1;

  public int circularBuffer = a_2.S1;

  public int lastActionError = a_2.T1;

  public int lastActionCode = a_2.U1;

  public int measurementCount = a_2.V1;

  /**
   * For example, flags 41 and 40 compare equal because they differ only in bit 1, while 40 and 56
   * differ in bit 16 and make sameSettings return false.
   */
  public int flags = a_2.W1;

  public int extraFlags = a_2.X1;

  public int reportCounter = a_2.Y1;

  public int reportState = a_2.Z1;

  public int autotestState = a_2.a2;

  public int autotestResult = a_2.b2;

  public int receiveWaitTime = a_2.c2;

  public int counterResetDate = a_2.d2;

  public int settingCount = a_2.e2;

  public int settingDate = a_2.f2;

  public int responseCount = a_2.g2;

  public int responseDate = a_2.h2_2;

  public int transferCount = a_2.i2;

  public int transferDate = a_2.j2;

  public int downloadTime = a_2.k2;

  public String responsePhone = a_2.l2;

  public String recordsPhone = a_2.m2;

  public int scaleCount = a_2.n2;

  public int transferMeasurementCount = a_2.o2;

  public int productionYear = a_2.p2;

  public int typeNumber = a_2.q2;

  public int scaleTemperature = a_2.r2;

  public int recordCount = a_2.s2;

  public int lastRecordTime = a_2.t2;

  /**
   * Returns true only when every compared field matches. The && chain stops at the first mismatch,
   * so later fields, including their equals calls, are not evaluated.
   */
  public final boolean sameSettings(SettingsSnapshot other) {
    boolean parContent = false;
    // The loop body runs at most once. A full match sets iCyklus to 1 and parContent to true,
    // which ends the loop, while a mismatch breaks out with parContent still false.
    int iCyklus = 0;

    while (iCyklus < 1) {
      // clockMinute to clockHourHigh and productionYear to lastRecordTime are not compared, and of flags only
      // bits 8, 16 and 32 count, so changes elsewhere in those fields still compare as equal.
      if (this.stationNumber == other.stationNumber
          && this.deviceNumber == other.deviceNumber
          && this.signalLevel == other.signalLevel
          && this.batteryVoltage == other.batteryVoltage
          && this.stationStatus == other.stationStatus
          && this.password.equals(other.password)
          && this.measureTime == other.measureTime
          && this.measureInterval == other.measureInterval
          && this.transferTime == other.transferTime
          && this.transferInterval == other.transferInterval
          && this.reportInterval == other.reportInterval
          && this.maxSmsCount == other.maxSmsCount
          && this.measureMode == other.measureMode
          && this.transferMode == other.transferMode
          && this.reportMode == other.reportMode
          && this.stationPhone.equals(other.stationPhone)
          && this.appPhone.equals(other.appPhone)
          && this.reportPhone.equals(other.reportPhone)
          && this.savedAppPhone.equals(other.savedAppPhone)
          && this.programVersion == other.programVersion
          && this.hardwareVersion.equals(other.hardwareVersion)
          && this.deviceType == other.deviceType
          && this.circularBuffer == other.circularBuffer
          && this.lastActionError == other.lastActionError
          && this.lastActionCode == other.lastActionCode
          && this.measurementCount == other.measurementCount
          && (this.flags & 32) == (other.flags & 32)
          && (this.flags & 8) == (other.flags & 8)
          && (this.flags & 16) == (other.flags & 16)
          && this.extraFlags == other.extraFlags
          && this.reportCounter == other.reportCounter
          && this.reportState == other.reportState
          && this.autotestState == other.autotestState
          && this.autotestResult == other.autotestResult
          && this.receiveWaitTime == other.receiveWaitTime
          && this.counterResetDate == other.counterResetDate
          && this.settingCount == other.settingCount
          && this.settingDate == other.settingDate
          && this.responseCount == other.responseCount
          && this.responseDate == other.responseDate
          && this.transferCount == other.transferCount
          && this.transferDate == other.transferDate
          && this.downloadTime == other.downloadTime
          && this.responsePhone.equals(other.responsePhone)
          && this.recordsPhone.equals(other.recordsPhone)
          && this.scaleCount == other.scaleCount
          && this.transferMeasurementCount == other.transferMeasurementCount) {
        iCyklus++;
        parContent = true;
      } else {
        break;
      }
    }

    return parContent;
  }

  /**
   * Writes all fields back, including those sameSettings skips, so saving an unedited snapshot
   * restores the statics to their values at capture.
   */
  public final void saveToGlobals() {
    a_2.s1 = this.stationNumber;
    a_2.t1 = this.deviceNumber;
    a_2.u1 = this.signalLevel;
    a_2.v1 = this.batteryVoltage;
    a_2.w1 = this.stationStatus;
    // Strings are stored as references, so afterwards the statics hold the same objects this
    // snapshot holds.
    a_2.x1 = this.password;
    a_2.y1 = this.measureTime;
    a_2.z1 = this.measureInterval;
    a_2.A1 = this.transferTime;
    a_2.B1 = this.transferInterval;
    a_2.C1 = this.reportInterval;
    a_2.D1 = this.clockMinute;
    a_2.E1 = this.clockHourLow;
    a_2.F1 = this.clockHourMid;
    a_2.G1 = this.clockHourHigh;
    a_2.H1 = this.maxSmsCount;
    a_2.I1 = this.measureMode;
    a_2.J1 = this.transferMode;
    a_2.K1 = this.reportMode;
    a_2.L1 = this.stationPhone;
    a_2.M1 = this.appPhone;
    a_2.N1 = this.reportPhone;
    a_2.O1 = this.savedAppPhone;
    a_2.P1 = this.programVersion;
    a_2.Q1 = this.hardwareVersion;
    a_2.R1 = this.deviceType;
    a_2.S1 = this.circularBuffer;
    a_2.T1 = this.lastActionError;
    a_2.U1 = this.lastActionCode;
    a_2.V1 = this.measurementCount;
    a_2.W1 = this.flags;
    a_2.X1 = this.extraFlags;
    a_2.Y1 = this.reportCounter;
    a_2.Z1 = this.reportState;
    a_2.a2 = this.autotestState;
    a_2.b2 = this.autotestResult;
    a_2.c2 = this.receiveWaitTime;
    a_2.d2 = this.counterResetDate;
    a_2.e2 = this.settingCount;
    a_2.f2 = this.settingDate;
    a_2.g2 = this.responseCount;
    a_2.h2_2 = this.responseDate;
    a_2.i2 = this.transferCount;
    a_2.j2 = this.transferDate;
    a_2.k2 = this.downloadTime;
    a_2.l2 = this.responsePhone;
    a_2.m2 = this.recordsPhone;
    a_2.n2 = this.scaleCount;
    a_2.o2 = this.transferMeasurementCount;
    a_2.p2 = this.productionYear;
    a_2.q2 = this.typeNumber;
    a_2.r2 = this.scaleTemperature;
    a_2.s2 = this.recordCount;
    a_2.t2 = this.lastRecordTime;
  }
}
