/*
 * Runnable that performs one deferred action, chosen by kind, on the target object. Kinds 0 and 1
 * both start a USB connection on a UsbSerialFragment. Any other kind tells a SerialService
 * listener that the service stopped, or queues a pending operation when no listener is set.
 */
package app.dialog;

import cz.selravex.apidi.SerialService;
import cz.selravex.apidi.UsbSerialFragment;

public final class DelayedTask implements Runnable {

    /**
     * The target's type must match kind, or the cast in run throws.
     */
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (kind) {
            case 0: // volá connect(null) na UsbSerialFragment
                ((UsbSerialFragment) target).connectUsb(null);
                break;
            case 1: // volá connect(null) na UsbSerialFragment
                ((UsbSerialFragment) target).connectUsb(null);
                break;
            default: // předá zastavení listeneru SerialService, jinak ho uloží mezi čekající operace
                SerialService m = (SerialService) target;
                if (m.listener != null)
                    m.listener.onStopped();
                else
                    m.pendingOps.add(new SerialService.PendingOp(1, null, null));
                break;
        }
    }

    public DelayedTask(int i, Object o) {
        kind = i;
        target = o;
    }
}
