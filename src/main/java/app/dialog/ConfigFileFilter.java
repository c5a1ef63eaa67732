/*
 * For each candidate name, derives an id from the name and checks the extension and id rules, and
 * only if they pass opens the file through FileStorage.readConfig to compare its stored value with
 * expectedValue.
 */
package app.dialog;

import cz.selravex.apidi.ActivityNastaveniPresKabel;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts config files named as five digits plus ".cfg", other than excludedId, whose station phone
 * (key gs_telcis1) equals expectedValue.
 */
public final class ConfigFileFilter implements FilenameFilter {
  public final String dir;

  public final String sectionName;

  public final String excludedId;

  public final String expectedValue;

  public ConfigFileFilter(ActivityNastaveniPresKabel settingsActivity, String excludedId, String expectedValue) {
    this(settingsActivity.basePath, excludedId, expectedValue);
  }

  public ConfigFileFilter(String dir, String excludedId, String expectedValue) {
    this.dir = dir;
    this.excludedId = excludedId;
    this.sectionName = "gs_telcis1";
    this.expectedValue = expectedValue;
  }

  /**
   * Each accept call overwrites this with the text before the first dot of that name, so it holds
   * the id of the last name checked.
   */
  public String configId;

  @Override
  public final boolean accept(File dir, String name) {
    // A null name becomes empty and is then rejected.
    if (name == null) {
      name = "";
    }

    if (name.length() == 0) {
      return false;
    }

    this.configId = name.split("\\.")[0];
    if (name.toLowerCase().endsWith(".cfg")
        && this.configId.matches("\\d{5}")
        && !this.configId.equals(this.excludedId)) {
      return FileStorage.readConfig(
        this.dir,
        this.sectionName,
        "",
        this.dir + "/" + name
      ).equals(this.expectedValue);
    }

    return false;
  }
}
