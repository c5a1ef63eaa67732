/*
 * Shows one list row for each attached USB device that a serial driver is found for, and opens
 * UsbSerialFragment for the row tapped. onResume rebuilds the public drivers list and the row
 * texts in the same loop, so a row's position is also its driver's index, which onListItemClick
 * relies on. probeDevice is static and keeps no state, and the tap passes only numbers to the new
 * fragment.
 */
package app.dialog;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.util.ArrayList;

import cz.selravex.apidi.R;
import cz.selravex.apidi.UsbSerialFragment;

/**
 * Lists the USB devices the prober accepts (the default prober, then the station's own product
 * ids); a pick opens UsbSerialFragment for the device's first port on the back stack.
 */
public final class DevicesFragment extends ListFragment {

    public static final int BAUD_RATE = 19200;

    /**
     * Runs parallel to the adapter's rows: index n holds the driver of row n.
     */
    public final ArrayList<UsbSerialDriver> drivers = new ArrayList<>();

    @Override
    public final void onResume() {
        super.onResume();
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        ArrayList<String> rows = new ArrayList<>();
        // Emptied before the refill so devices unplugged since the last resume drop out and the
        // indexes match the new rows.
        drivers.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = probeDevice(device);
            if (driver != null) {
                drivers.add(driver);
                // The row text is the product name and both ids as four upper-case hex digits,
                // e.g. vendor 0x1A2B and product 0x00C3 give " (1A2B:00C3)"; a null product name
                // prints as "null".
                rows.add(device.getProductName() + String.format(" (%04X:%04X)", device.getVendorId(),
                        device.getProductId()));
            }
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    /** The driver for the device: the default prober's, else the station's own product ids'. */
    public static UsbSerialDriver probeDevice(UsbDevice device) {
        UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
        if (driver == null) {
            ProbeTable table = new ProbeTable();
            // addProduct takes the vendor id, then the product id, here in decimal; this table is
            // tried only when the default prober returns null.
            table.addProduct(5840, 2174, CdcAcmSerialDriver.class);
            driver = new UsbSerialProber(table).probeDevice(device);
        }
        return driver;
    }

    @Override
    public final void onListItemClick(ListView listView, View view, int position, long id) {
        Bundle args = new Bundle();
        args.putInt("device", drivers.get(position).getDevice().getDeviceId());
        // Port 0 is the driver's first port; BAUD_RATE, 19200, goes in as "baud".
        args.putInt("port", 0);
        args.putInt("baud", BAUD_RATE);
        UsbSerialFragment fragment = new UsbSerialFragment();
        fragment.setArguments(args);
        // Added to the back stack, so Back returns to this list, whose onResume then probes the
        // devices again.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_activity, fragment, "terminal")
                .addToBackStack(null)
                .commit();
    }
}
