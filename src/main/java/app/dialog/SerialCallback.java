/*
 * Events a serial connection reports: two kinds of error, received bytes, and stop.
 */
package app.dialog;

public interface SerialCallback {
  void onIoError(Exception error);

  void onDisconnectError(Exception error);

  void onDataReceived(byte[] data);

  void onStopped();
}
