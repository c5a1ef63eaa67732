// Stand-in for the usb-serial-for-android library (not served by Maven Central): only the members
// the app calls, written from its callers.
package com.hoho.android.usbserial.driver;

import java.util.HashMap;

/**
 * Maps USB vendor/product ids to the driver class that serves them.
 */
public class ProbeTable {
    public final HashMap<Integer, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(vendorId << 16 | productId, driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(vendorId << 16 | productId);
    }
}
