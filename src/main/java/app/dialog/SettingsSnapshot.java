package app.dialog;

import android.support.v4.media.session.a_2;

/**
 * Copy of the shared a_2 setting fields, taken when the instance is created; edits stay local
 * until saveToGlobals writes them back.
 */
public final class SettingsSnapshot {
  public int setting1 = a_2.s1;

  public int setting2 = a_2.t1;

  public int setting3 = a_2.u1;

  public int setting4 = a_2.v1;

  public int setting5 = a_2.w1;

  public String setting6 = a_2.x1;

  public int setting7 = a_2.y1;

  public int setting8 = a_2.z1;

  public int setting9 = a_2.A1;

  public int setting10 = a_2.B1;

  public int setting11 = a_2.C1;

  public int setting12 = a_2.D1;

  public int setting13 = a_2.E1;

  public int setting14 = a_2.F1;

  public int setting15 = a_2.G1;

  public int setting16 = a_2.H1;

  public int setting17 = a_2.I1;

  public int setting18 = a_2.J1;

  public int setting19 = a_2.K1;

  public String setting20 = a_2.L1;

  public String setting21 = a_2.M1;

  public String setting22 = a_2.N1;

  public String setting23 = a_2.O1;

  public int setting24 = a_2.P1;

  public String setting25 = a_2.Q1;

  public int setting26 = a_2.R1;

  public int setting27 = a_2.S1;

  public int setting28 = a_2.T1;

  public int setting29 = a_2.U1;

  public int setting30 = a_2.V1;

  public int setting31 = a_2.W1;

  public int setting32 = a_2.X1;

  public int setting33 = a_2.Y1;

  public int setting34 = a_2.Z1;

  public int setting35 = a_2.a2;

  public int setting36 = a_2.b2;

  public int setting37 = a_2.c2;

  public int setting38 = a_2.d2;

  public int setting39 = a_2.e2;

  public int setting40 = a_2.f2;

  public int setting41 = a_2.g2;

  public int setting42 = a_2.h2_2;

  public int setting43 = a_2.i2;

  public int setting44 = a_2.j2;

  public int setting45 = a_2.k2;

  public String setting46 = a_2.l2;

  public String setting47 = a_2.m2;

  public int setting48 = a_2.n2;

  public int setting49 = a_2.o2;

  public int setting50 = a_2.p2;

  public int setting51 = a_2.q2;

  public int setting52 = a_2.r2;

  public int setting53 = a_2.s2;

  public int setting54 = a_2.t2;

  /**
   * Returns true when the compared settings match; String fields must be non-null or equals
   * throws.
   */
  public final boolean sameSettings(SettingsSnapshot settings2) {
    boolean parContent = false;
    int iCyklus = 0;

    // Runs at most once; it only lets a mismatch break out with false.
    while (iCyklus < 1) {
      // setting12 to setting15 and setting50 to setting54 are not compared, and of setting31 only
      // bits 8, 16 and 32 count, so changes elsewhere in those fields still compare as equal.
      if (this.setting1 == settings2.setting1
          && this.setting2 == settings2.setting2
          && this.setting3 == settings2.setting3
          && this.setting4 == settings2.setting4
          && this.setting5 == settings2.setting5
          && this.setting6.equals(settings2.setting6)
          && this.setting7 == settings2.setting7
          && this.setting8 == settings2.setting8
          && this.setting9 == settings2.setting9
          && this.setting10 == settings2.setting10
          && this.setting11 == settings2.setting11
          && this.setting16 == settings2.setting16
          && this.setting17 == settings2.setting17
          && this.setting18 == settings2.setting18
          && this.setting19 == settings2.setting19
          && this.setting20.equals(settings2.setting20)
          && this.setting21.equals(settings2.setting21)
          && this.setting22.equals(settings2.setting22)
          && this.setting23.equals(settings2.setting23)
          && this.setting24 == settings2.setting24
          && this.setting25.equals(settings2.setting25)
          && this.setting26 == settings2.setting26
          && this.setting27 == settings2.setting27
          && this.setting28 == settings2.setting28
          && this.setting29 == settings2.setting29
          && this.setting30 == settings2.setting30
          && (this.setting31 & 32) == (settings2.setting31 & 32)
          && (this.setting31 & 8) == (settings2.setting31 & 8)
          && (this.setting31 & 16) == (settings2.setting31 & 16)
          && this.setting32 == settings2.setting32
          && this.setting33 == settings2.setting33
          && this.setting34 == settings2.setting34
          && this.setting35 == settings2.setting35
          && this.setting36 == settings2.setting36
          && this.setting37 == settings2.setting37
          && this.setting38 == settings2.setting38
          && this.setting39 == settings2.setting39
          && this.setting40 == settings2.setting40
          && this.setting41 == settings2.setting41
          && this.setting42 == settings2.setting42
          && this.setting43 == settings2.setting43
          && this.setting44 == settings2.setting44
          && this.setting45 == settings2.setting45
          && this.setting46.equals(settings2.setting46)
          && this.setting47.equals(settings2.setting47)
          && this.setting48 == settings2.setting48
          && this.setting49 == settings2.setting49) {
        iCyklus++;
        parContent = true;
      } else {
        break;
      }
    }

    return parContent;
  }

  /**
   * Writes every field, including those ignored by sameSettings, back to a_2.
   */
  public final void saveToGlobals() {
    a_2.s1 = this.setting1;
    a_2.t1 = this.setting2;
    a_2.u1 = this.setting3;
    a_2.v1 = this.setting4;
    a_2.w1 = this.setting5;
    a_2.x1 = this.setting6;
    a_2.y1 = this.setting7;
    a_2.z1 = this.setting8;
    a_2.A1 = this.setting9;
    a_2.B1 = this.setting10;
    a_2.C1 = this.setting11;
    a_2.D1 = this.setting12;
    a_2.E1 = this.setting13;
    a_2.F1 = this.setting14;
    a_2.G1 = this.setting15;
    a_2.H1 = this.setting16;
    a_2.I1 = this.setting17;
    a_2.J1 = this.setting18;
    a_2.K1 = this.setting19;
    a_2.L1 = this.setting20;
    a_2.M1 = this.setting21;
    a_2.N1 = this.setting22;
    a_2.O1 = this.setting23;
    a_2.P1 = this.setting24;
    a_2.Q1 = this.setting25;
    a_2.R1 = this.setting26;
    a_2.S1 = this.setting27;
    a_2.T1 = this.setting28;
    a_2.U1 = this.setting29;
    a_2.V1 = this.setting30;
    a_2.W1 = this.setting31;
    a_2.X1 = this.setting32;
    a_2.Y1 = this.setting33;
    a_2.Z1 = this.setting34;
    a_2.a2 = this.setting35;
    a_2.b2 = this.setting36;
    a_2.c2 = this.setting37;
    a_2.d2 = this.setting38;
    a_2.e2 = this.setting39;
    a_2.f2 = this.setting40;
    a_2.g2 = this.setting41;
    a_2.h2_2 = this.setting42;
    a_2.i2 = this.setting43;
    a_2.j2 = this.setting44;
    a_2.k2 = this.setting45;
    a_2.l2 = this.setting46;
    a_2.m2 = this.setting47;
    a_2.n2 = this.setting48;
    a_2.o2 = this.setting49;
    a_2.p2 = this.setting50;
    a_2.q2 = this.setting51;
    a_2.r2 = this.setting52;
    a_2.s2 = this.setting53;
    a_2.t2 = this.setting54;
  }
}
