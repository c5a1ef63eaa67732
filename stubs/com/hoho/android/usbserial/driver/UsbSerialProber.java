// Stand-in for the usb-serial-for-android library (not served by Maven Central): only the members
// the app calls, written from its callers.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/**
 * Finds the driver for a USB device by its vendor/product ids. The default prober knows no
 * product; the app adds its own table.
 */
public class UsbSerialProber {
    public final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /**
     * This stub knows no product, unlike the library's prober, which lists common chips.
     */
    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber(new ProbeTable());
    }

    /** Returns a driver for the device, or null when no table entry matches. */
    public UsbSerialDriver probeDevice(UsbDevice device) {
        Class<? extends UsbSerialDriver> driverClass = table.findDriver(device.getVendorId(), device.getProductId());
        if (driverClass == null) {
            return null;
        }
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(device);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
