/*
 * Delivers one serial event to SerialService: kind 0 is a disconnect error, kind 1 an I/O error,
 * and any other kind is received bytes. With a listener attached, the matching callback runs;
 * without one, the event is queued in pendingOps.
 */
package app.dialog;

import cz.selravex.apidi.SerialService;

import java.io.Serializable;

public final class SerialServiceNotifier implements Runnable {

  public final int kind;

  public final SerialService service;

  public final Serializable payload;

  @Override
  public final void run() {
    switch (this.kind) {
      case 0:
        // payload must match kind, because the casts throw ClassCastException otherwise.
        Exception parError3 = (Exception)this.payload;
        // Without a listener, errors also call stopForeground(true) and reset on the service,
        // while received data is only queued.
        if (this.service.listener != null) {
          this.service.listener.onDisconnectError(parError3);
        } else {
          this.service.pendingOps.add(new SerialService.PendingOp(4, null, parError3));
          this.service.stopForeground(true);
          this.service.reset();
        }
        break;
      case 1:
        Exception parError2 = (Exception)this.payload;
        if (this.service.listener != null) {
          this.service.listener.onIoError(parError2);
        } else {
          this.service.pendingOps.add(new SerialService.PendingOp(2, null, parError2));
          this.service.stopForeground(true);
          this.service.reset();
        }
        break;
      default:
        byte[] received = (byte[])this.payload;
        if (this.service.listener == null) {
          this.service.pendingOps.add(new SerialService.PendingOp(3, received, null));
        } else {
          this.service.listener.onDataReceived(received);
        }
    }
  }

  public SerialServiceNotifier(SerialService service, Serializable payload, int kind) {
    this.kind = kind;
    this.service = service;
    this.payload = payload;
  }
}
