/*
 * Keeps at most one open USB serial port. connect checks that none is set, registers
 * disconnectReceiver, opens the port and sets 8 data bits, 1 stop bit and no parity at the given
 * rate. It then raises DTR and RTS and starts a thread on run(). The reader loops while the
 * volatile port field still refers to the port it started with. disconnect nulls both port and
 * listener, so the loop ends and a read error caused by the close is not reported.
 */
package app.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/**
 * Owns the open USB serial port: sets it up, reads it on its own thread and hands the bytes and
 * errors to the SerialCallback. The "cz.selravex.apidi.Disconnect" broadcast (the notification's
 * action) disconnects it.
 */
public final class SerialIoManager implements Runnable {

    public volatile UsbSerialPort port;
    public volatile SerialCallback listener;
    public Context context;

    public final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reported before disconnect, because disconnect clears the listener.
            if (listener != null) {
                listener.onIoError(new IOException("background disconnect"));
            }
            disconnect();
        }
    };

    public final void connect(Context context, SerialCallback listener, UsbDeviceConnection connection,
            UsbSerialPort port, int baudRate) throws IOException {
        if (this.port != null) {
            throw new IOException("already connected");
        }
        this.context = context;
        this.listener = listener;
        context.registerReceiver(disconnectReceiver, new IntentFilter("cz.selravex.apidi.Disconnect"));
        port.open(connection);
        // Set only after open succeeds and before the thread starts, because run takes this field
        // as the port to read.
        this.port = port;
        port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        port.setDTR(true);
        port.setRTS(true);
        new Thread(this).start();
    }

    public final void disconnect() {
        listener = null;
        UsbSerialPort closing = port;
        // Nulling the field first ends the reader loop and makes run drop the exception that
        // closing the port under it raises.
        port = null;
        if (closing != null) {
            try {
                closing.setDTR(false);
                closing.setRTS(false);
            } catch (Exception ignored) {
            }
            try {
                closing.close();
            } catch (Exception ignored) {
            }
        }
        try {
            // This throws when the receiver is not registered, as on a second disconnect; the
            // exception is swallowed.
            context.unregisterReceiver(disconnectReceiver);
        } catch (Exception ignored) {
        }
    }

    // cte port, dokud neni odpojen
    @Override
    public final void run() {
        UsbSerialPort reading = port;
        byte[] buffer = new byte[64];
        try {
            while (port == reading) {
                int length = reading.read(buffer);
                // Read once into a local so the null check and the call use the same listener
                // while disconnect may clear the field.
                SerialCallback callback = listener;
                if (length > 0 && callback != null) {
                    // The bytes are copied because the next read reuses the buffer; each delivery
                    // holds at most 64 bytes.
                    callback.onDataReceived(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            SerialCallback callback = listener;
            if (port == reading && callback != null) {
                callback.onIoError(e);
            }
        }
    }
}
