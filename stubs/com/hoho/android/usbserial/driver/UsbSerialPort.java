// Stand-in for the usb-serial-for-android library (not served by Maven Central): only the members
// the app calls, written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB serial device.
 */
public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Writes all bytes; throws when the device takes fewer within timeout ms. */
    void write(byte[] src, int timeout) throws IOException;

    /** Blocks until the device sends a packet; returns how many bytes were put into dest. */
    int read(byte[] dest) throws IOException;
}
