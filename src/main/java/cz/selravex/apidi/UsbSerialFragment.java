/*
 * Opens a USB serial link to an attached device and finds the stations and scales on its bus by
 * probing addresses. Each user action runs as an AsyncTask that sends request frames through the
 * CommDevice held in connect. A request helper sets a_2.M2 to 0, builds a 20-int frame, busy-waits
 * on a PressHoldTimer and then reads the outcome from a static result object on CommDevice.
 * onDataReceived fills those objects as bytes arrive from SerialService. Every task waits until
 * a_2.x2.isRunning() turns false, calls start() and calls stop() in onPostExecute. onResume picks
 * the task to launch from a_2.exitAction, and onStart replays events that SerialService queued
 * while no listener was set.
 */
package cz.selravex.apidi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;


import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.ArrayList;

import app.dialog.DevicesFragment;
import app.dialog.FileStorage;
import app.dialog.SettingsSnapshot;
import app.dialog.GraphExporter;
import app.dialog.SerialCallback;
import app.dialog.SerialIoManager;
import app.dialog.PressHoldTimer;

/**
 * Also acts as the ServiceConnection for SerialService and as its SerialCallback, so the binder
 * and all serial data, stop and error events reach this one object.
 */
public class UsbSerialFragment extends Fragment implements ServiceConnection, SerialCallback {
    /**
     * Static; connectUsb creates a new one on each connect and disconnect sets it back to null.
     * disconnect calls ioManager.disconnect() on it without a check, so it has to be set before
     * disconnect runs.
     */
    public static SerialIoManager ioManager;
    /**
     * Cache of the path that last worked in ensureChannel: 0 means nothing is cached, 32..249 or
     * 251 is a bus address used with setChannel, and 257 marks the CommDevice.switchDirect path.
     */
    public static int selectedChannel;
    /**
     * Address from the reply to the last successful probeStation; the probe loops in ensureChannel
     * and LoadDevicesTask resume from this value plus one.
     */
    public static int lastDeviceAddress;
    /**
     * Set by DownloadTask from the memory header: the index of the last written entry (0..8159)
     * and the record count, where a count of 9999 or more is handled as a ring that has wrapped.
     */
    public static int lastRecordIndex;
    public static int recordCount;
    /**
     * Walking cursor and end marker over the downloaded buffer; findNextRecord moves currentIndex
     * in place, and endPosition holds the header position while its measurements are decoded.
     */
    public static int currentIndex;
    public static int endPosition;
    /**
     * Counts headers with a nonzero rowStep decoded in DownloadTask; the final dialog reports this
     * number, and the unwrapped walk stops once it reaches recordCount.
     */
    public static int measuredCount;
    /**
     * Outputs of decodeHeader: rowStep is the number of entries before the header that belong to
     * it, sequenceNumber the XOR key for those entries, and timestamp a count of hours until
     * DownloadTask converts it.
     */
    public static int rowStep;
    public static int sequenceNumber;
    public static int timestamp;
    /**
     * Outputs of decodeMeasurement for the entry it was last called on; DownloadTask copies them
     * into a recordTable row right after each call.
     */
    public static int sampleStatus;
    public static int measuredValue;
    public static int measuredOffset;
    public static int flagCode;
    /**
     * Static so that onDataReceived can call reportProgress while a block transfer runs; it is
     * assigned only in onResume, right before execute.
     */
    public static DownloadTask downloadTask;
    /**
     * Result of a download: one row per measurement holding stationId*100 + sampleStatus,
     * timestamp, offset, value and flag. Before filling, every row gets Integer.MAX_VALUE in its
     * first two columns, so rows left in that state mark the end.
     */
    public static final int[][] recordTable = new int[8160][5];
    /**
     * Scratch array reused by reportProgress; the array is cloned before publishProgress, so later
     * calls do not change values still waiting for the UI thread.
     */
    public static final String[] progressArgs = new String[6];
    /**
     * Read from the fragment arguments in onCreate; connectUsb uses them to pick the UsbDevice,
     * the driver port and the line speed.
     */
    public int deviceId;
    public int portIndex;
    public int baudRate;
    public SerialService serialService;
    public ListView deviceList;
    /**
     * Created in onCreateView only when absent, so the retained fragment keeps its CommDevice
     * across view rebuilds; the request helpers and onDataReceived all work on this instance.
     */
    public CommDevice connect;
    public ProgressBar progressBar;
    public ProgressBar detailProgressBar;
    public TextView progressText;
    public Context appContext;
    /**
     * True until the first automatic connect is scheduled. onResume and onServiceConnected both
     * check it; whichever sees the service bound and the fragment resumed clears it, so
     * connectUsb(null) is scheduled once.
     */
    public boolean initialized = true;
    // 1 = odpojeno, 2 = pripojovani, 3 = pripojeno
    public int connectionState = 1;
    /**
     * LoadDevicesTask replaces the whole list; item clicks look up entries by list position, so
     * the adapter has to be rebuilt whenever the list object changes.
     */
    public ArrayList<DeviceItem> devices = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause. It passes the grant flag to connectUsb,
     * and that non-null argument keeps connectUsb from asking for permission a second time.
     */
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cz.selravex.apidi.GRANT_USB")) {
                Boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                connectUsb(granted);
            }
        }
    };

    // Cteni rozsahu bloku pameti zaznamu
    public static boolean readBlocks(UsbSerialFragment fragment, int address, int first, int last, int blockOffset) {
        // Asks the station to send blocks first..last (header built with 10 and 5, byte 7 set to
        // 2) and then drives the block transfer that onDataReceived handles in mode 1. Each
        // accepted 64-int block goes into CommDevice.blockResult.data starting at blockOffset*64.
        // Example: first 3, last 5 and blockOffset 3 give totalCount 3, and the data fills indices
        // 192..383. Returns true when a_2.M2 ends at 0.
        CommDevice device = fragment.connect;
        PressHoldTimer timer = a_2.D2;
        // A fresh BlockResult replaces the shared static one, so data from an earlier transfer is
        // gone once this call starts; DownloadTask copies out anything it still needs before
        // calling again.
        CommDevice.BlockResult result = CommDevice.blockResult = new CommDevice.BlockResult(0);
        a_2.M2 = 0;
        // Addresses 32..249 and block numbers 0..511 with first <= last are accepted; anything
        // else sets 6 and sends nothing.
        if (address >= 32 && address <= 249 && first >= 0 && last <= 511 && first <= last && last >= first) {
            int[] frame = new int[20];
            device.buildHeader(frame, address, 10, 5);
            frame[7] = 2;
            // Block numbers go out little-endian in two bytes each; for example last = 300 is sent
            // as 44 and 1.
            frame[8] = first % 256;
            frame[9] = first / 256 % 256;
            frame[10] = last % 256;
            frame[11] = last / 256 % 256;
            // When sendRequest returns false, no transfer state is set up and only the pause runs.
            if (device.sendRequest(frame, timer)) {
                // Switches onDataReceived into block mode. sentCount counts accepted blocks toward
                // totalCount, retryCount counts checksum failures of the current block, offset is
                // the byte position inside a block, and txPos is the next write index in
                // blockResult.data.
                device.mode = 1;
                device.retryCount = 0;
                device.sentCount = 0;
                device.totalCount = last - first + 1;
                device.offset = 0;
                device.txPos = blockOffset * 64;
                int[] tx = device.txBuffer;
                // The same value 68 is sent again by onDataReceived when a block fails its
                // checksum.
                tx[0] = 68;
                SystemClock.sleep(100L);
                if (CommDevice.sendFrame(tx)) {
                    // Busy-waits on this thread until the timer no longer reports running, then
                    // reads timer.ticks. A nonzero tick value becomes a_2.M2; otherwise any value
                    // already set by onDataReceived stays, and only a 0 is replaced by the reply
                    // status.
                    while (timer.isRunning()) {
                    }
                    int error = timer.ticks;
                    if (error != 0) {
                        a_2.M2 = error;
                    } else {
                        // A code set during reception, such as 1 for a bad frame checksum, takes
                        // priority over the status byte of the reply.
                        if (a_2.M2 == 0) {
                            a_2.M2 = result.status;
                        }
                        SystemClock.sleep(150L);
                    }
                } else {
                    SystemClock.sleep(150L);
                }
            } else {
                SystemClock.sleep(150L);
            }
        } else {
            a_2.M2 = 6;
        }
        return a_2.M2 == 0;
    }

    /**
     * Asks the station at address 32..249 for its state (header 8, 0) and waits on a_2.A2. The
     * fresh CommDevice.readResult is filled by the reply branch for 136 in onDataReceived, which
     * stores address, setting, flags, minute, three hour bytes and two words. Returns true when
     * a_2.M2 ends at 0.
     */
    public static boolean readStation(UsbSerialFragment fragment, int address) {
        CommDevice device = fragment.connect;
        PressHoldTimer timer = a_2.A2;
        CommDevice.StationInfo result = CommDevice.readResult = new CommDevice.StationInfo();
        a_2.M2 = 0;
        if (address >= 32 && address <= 249) {
            int[] frame = new int[20];
            device.buildHeader(frame, address, 8, 0);
            // Mode 0 makes onDataReceived assemble one reply frame instead of data blocks.
            device.mode = 0;
            if (device.sendRequest(frame, timer)) {
                while (timer.isRunning()) {
                }
                int error = timer.ticks;
                if (error != 0) {
                    a_2.M2 = error;
                } else {
                    if (a_2.M2 == 0) {
                        a_2.M2 = result.status;
                    }
                    SystemClock.sleep(150L);
                }
            } else {
                SystemClock.sleep(150L);
            }
        } else {
            a_2.M2 = 6;
        }
        return a_2.M2 == 0;
    }

    public static boolean writeClock(UsbSerialFragment fragment, int address, int setting, int flags, int first,
            int second, int stage) {
        // Sends setting, flags, two caller values in bytes 13 and 14, and a stage byte in byte 19,
        // together with the current time as whole hours and minute within the hour. The reply
        // status is stored in the fresh CommDevice.clockResult. Callers use stages 1, 2 and 3.
        CommDevice device = fragment.connect;
        PressHoldTimer timer = a_2.A2;
        CommDevice.ClockResult result = CommDevice.clockResult = new CommDevice.ClockResult();
        a_2.M2 = 0;
        if (address >= 32 && address <= 249) {
            int[] frame = new int[20];
            device.buildHeader(frame, address, 9, 13);
            // The constant 946681200 is subtracted here and added back wherever station hours are
            // decoded (onDataReceived, DownloadTask), so both directions use the same base.
            int seconds = a_2.toTimestamp(FileStorage.currentUnixTime(), false) - 946681200;
            // Example: seconds = 90061 gives minutes 1501, sent as 1501 % 60 = 1, and hours 25,
            // spread little-endian over bytes 10..12 as 25, 0, 0.
            int minutes = seconds / 60;
            int hours = seconds / 3600;
            frame[7] = setting;
            frame[8] = flags;
            frame[9] = minutes % 60;
            frame[10] = hours % 256;
            frame[11] = hours / 256 % 256;
            frame[12] = hours / 65536 % 256;
            frame[13] = first;
            frame[14] = second;
            frame[19] = stage;
            device.mode = 0;
            if (device.sendRequest(frame, timer)) {
                while (timer.isRunning()) {
                }
                int error = timer.ticks;
                if (error != 0) {
                    a_2.M2 = error;
                } else {
                    if (a_2.M2 == 0) {
                        a_2.M2 = result.status;
                    }
                    SystemClock.sleep(150L);
                }
            } else {
                SystemClock.sleep(150L);
            }
        } else {
            a_2.M2 = 6;
        }
        return a_2.M2 == 0;
    }

    /**
     * Reads a register block starting at register through connect.request with 12, after which
     * callers read CommDevice.paramsResult.data. Addresses 0..31 are reached only after
     * ensureChannel(1) succeeds and are switched back with ensureChannel(0) afterwards. Returns
     * false without any request if switching on fails.
     */
    public static boolean readStationRegisters(UsbSerialFragment fragment, int address, int register) {
        boolean ok = false;
        a_2.M2 = 0;
        if (address >= 0 && address <= 249) {
            // Short-circuit order: addresses above 31 never touch the channel.
            if (address > 31 || fragment.ensureChannel(1)) {
                fragment.connect.request(address, register, 12);
                // Saved because ensureChannel(0) starts by setting a_2.M2 to 0, which would
                // otherwise hide the outcome of the request.
                int error = a_2.M2;
                if (address <= 31) {
                    fragment.ensureChannel(0);
                }
                a_2.M2 = error;
                if (error == 0) {
                    ok = true;
                }
            }
        } else {
            a_2.M2 = 6;
        }
        return ok;
    }

    /**
     * Writes up to 12 values starting at register 0..129: byte 7 carries the register, bytes 8 on
     * carry the values, and the header length is values.length + 1. Example: register 12 with
     * three values fills bytes 7..10 with length 4. Channel handling and result saving work as in
     * readStationRegisters.
     */
    public static boolean writeParams(UsbSerialFragment fragment, int address, int register, int[] values) {
        boolean ok = false;
        a_2.M2 = 0;
        // Starts at 6, so an out-of-range register or more than 12 values reports 6 through the
        // else branch below.
        int error = 6;
        if (address >= 0 && address <= 249) {
            if (address > 31 || fragment.ensureChannel(1)) {
                CommDevice device = fragment.connect;
                PressHoldTimer timer = a_2.A2;
                CommDevice.WriteResult result = CommDevice.writeResult = new CommDevice.WriteResult();
                a_2.M2 = 0;
                // A 20-int frame ends at index 19, so after the register at 7 there is room for
                // exactly 12 values in 8..19.
                if (address >= 0 && address <= 249 && register >= 0 && register <= 129 && values.length <= 12) {
                    int[] frame = new int[20];
                    device.buildHeader(frame, address, 1, values.length + 1);
                    frame[7] = register;
                    for (int i = 0; i < values.length; i++) {
                        frame[i + 8] = values[i];
                    }
                    device.mode = 0;
                    if (device.sendRequest(frame, timer)) {
                        while (timer.isRunning()) {
                        }
                        error = timer.ticks;
                        if (error != 0) {
                            a_2.M2 = error;
                        } else {
                            if (a_2.M2 == 0) {
                                a_2.M2 = result.status;
                            }
                            SystemClock.sleep(150L);
                        }
                    } else {
                        SystemClock.sleep(150L);
                    }
                } else {
                    a_2.M2 = error;
                }
                int res = a_2.M2;
                if (address <= 31) {
                    fragment.ensureChannel(0);
                }
                a_2.M2 = res;
                if (res == 0) {
                    ok = true;
                }
            }
        } else {
            a_2.M2 = 6;
        }
        return ok;
    }

    /**
     * Sends memory command mode 1 or 2 for the range start..511 (header 10, 5). Mode 1 receives in
     * frame mode and waits only for the status. Mode 2 also runs the block transfer of blocks
     * start..511 into CommDevice.blockResult.data from index 0. Returns true when a_2.M2 ends at
     * 0.
     */
    public static boolean memoryCommand(UsbSerialFragment fragment, int address, int mode, int start) {
        CommDevice device = fragment.connect;
        PressHoldTimer timer = a_2.D2;
        CommDevice.BlockResult result = CommDevice.blockResult = new CommDevice.BlockResult(start);
        a_2.M2 = 0;
        if (address >= 32 && address <= 249 && (mode == 1 || mode == 2) && start >= 0 && start <= 511 && 511 >= start) {
            int[] frame = new int[20];
            device.buildHeader(frame, address, 10, 5);
            frame[7] = mode;
            frame[8] = start % 256;
            frame[9] = start / 256 % 256;
            // Bytes 10 and 11 carry 255 and 1, the little-endian form of 511, so the range here
            // always ends at block 511.
            frame[10] = 255;
            frame[11] = 1;
            if (device.sendRequest(frame, timer)) {
                if (mode == 2) {
                    device.mode = 1;
                    device.retryCount = 0;
                    device.sentCount = 0;
                    // Example: DownloadTask passes start = 510, giving totalCount 2, so blocks 510
                    // and 511 arrive into data[0..127].
                    device.totalCount = 511 - start + 1;
                    device.offset = 0;
                    device.txPos = 0;
                    int[] tx = device.txBuffer;
                    tx[0] = 68;
                    SystemClock.sleep(100L);
                    // If the first block request cannot be sent, the method returns straight after
                    // the pause, with a_2.M2 as earlier steps left it.
                    if (!CommDevice.sendFrame(tx)) {
                        SystemClock.sleep(150L);
                        return a_2.M2 == 0;
                    }
                } else {
                    device.mode = 0;
                }
                while (timer.isRunning()) {
                }
                int error = timer.ticks;
                if (error != 0) {
                    a_2.M2 = error;
                } else {
                    if (a_2.M2 == 0) {
                        a_2.M2 = result.status;
                    }
                    SystemClock.sleep(150L);
                }
            } else {
                SystemClock.sleep(150L);
            }
        } else {
            a_2.M2 = 6;
        }
        return a_2.M2 == 0;
    }

    @Override
    public final void onPause() {
        // Undoes the registration made in onResume; each pause must follow a resume that
        // registered the receiver.
        getActivity().unregisterReceiver(permissionReceiver);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context activity = getActivity();
        IntentFilter filter = new IntentFilter("cz.selravex.apidi.GRANT_USB");
        activity.registerReceiver(permissionReceiver, filter);
        // Connects here only when the service bound before the fragment resumed; in the opposite
        // order onServiceConnected starts the connect.
        if (initialized && serialService != null) {
            initialized = false;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    connectUsb(null);
                }
            });
        }
        // a_2.exitAction names the task to start when this screen comes back; most cases reset it
        // to 0 first, while for 5 and 6 SaveStationTask reads the value itself and clears it.
        switch (a_2.exitAction) {
            case 1:
                a_2.exitAction = 0;
                downloadTask = new DownloadTask();
                downloadTask.execute();
                break;
            case 2:
                a_2.exitAction = 0;
                (new SingleRecordTask()).execute();
                break;
            case 3:
                a_2.exitAction = 0;
                (new ClearMemoryTask()).execute();
                break;
            case 4:
                a_2.exitAction = 0;
                (new ResetTask()).execute();
                break;
            case 5:
            case 6:
                (new SaveStationTask()).execute();
                break;
            case 7:
                a_2.exitAction = 0;
                (new SaveWeightTask()).execute();
                break;
            default:
                break;
        }
        // The adapter is rebuilt from the current devices list on every resume.
        DeviceAdapter adapter = new DeviceAdapter(getContext(), devices);
        deviceList.setAdapter(adapter);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // With the service bound: leaves foreground, makes this fragment the listener if the
        // service is active, and replays queued events, pendingOps first and then pendingEvents.
        // Type 1 goes to onStopped, 2 to onIoError, 3 to onDataReceived and 4 to
        // onDisconnectError. Without a bound service the service is started instead.
        SerialService service = serialService;
        if (service != null) {
            // Replay has to run on the main thread; any other thread gets an
            // IllegalArgumentException.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                throw new IllegalArgumentException("not in main thread");
            }
            service.stopForeground(true);
            if (service.active) {
                // The listener is set while holding the service's monitor.
                synchronized (service) {
                    service.listener = this;
                }
            }
            for (SerialService.PendingOp op : service.pendingOps) {
                switch (op.type) {
                    case 1: onStopped(); break;
                    case 4: onDisconnectError(op.error); break;
                    case 3: onDataReceived(op.data); break;
                    case 2: onIoError(op.error); break;
                }
            }
            for (SerialService.PendingOp op : service.pendingEvents) {
                switch (op.type) {
                    case 1: onStopped(); break;
                    case 4: onDisconnectError(op.error); break;
                    case 3: onDataReceived(op.data); break;
                    case 2: onIoError(op.error); break;
                }
            }
            // Both queues are cleared after the replay, so the same events are not delivered again
            // on the next start.
            service.pendingOps.clear();
            service.pendingEvents.clear();
        } else {
            // startService keeps the service running on its own, independent of the binding made
            // in onAttach.
            getActivity().startService(new Intent(getActivity(), SerialService.class));
        }
    }

    @Override
    public final void onStop() {
        // Skipped during configuration changes, because the retained fragment keeps its service
        // and connection across them.
        if (serialService != null && !getActivity().isChangingConfigurations()) {
            serialService.detach();
        }
        super.onStop();
    }

    // Hledani stanice v rozsahu adres, nalezena adresa v lastDeviceAddress
    public final boolean probeStation(int address, int maxAddress) {
        // Sends a probe frame to address 255 (header 6, 1) with the start address in byte 7, and
        // waits on a_2.z2. A reply fills CommDevice.timeResult, whose address becomes
        // lastDeviceAddress. Outcomes: 16 when nothing valid answered, 15 when the answering
        // address is above maxAddress, 6 for bad arguments. Start addresses 0..31 need
        // ensureChannel(1) first and are switched back after.
        a_2.M2 = 0;
        int error = 6;
        if (address >= 0 && maxAddress <= 249) {
            // When switching on fails, returns false with a_2.M2 as ensureChannel left it.
            if (address <= 31 && !ensureChannel(1)) {
                return false;
            }
            CommDevice device = this.connect;
            PressHoldTimer timer = a_2.z2;
            CommDevice.ProbeResult result = CommDevice.timeResult = new CommDevice.ProbeResult();
            a_2.M2 = 0;
            boolean found;
            if (address >= 0 && address <= 249) {
                int[] frame = new int[20];
                device.buildHeader(frame, 255, 6, 1);
                frame[7] = address;
                device.mode = 0;
                if (!device.sendRequest(frame, timer)) {
                    SystemClock.sleep(150L);
                    found = false;
                } else {
                    while (timer.isRunning()) {
                    }
                    error = timer.ticks;
                    if (error == 0) {
                        if (a_2.M2 == 0) {
                            a_2.M2 = result.status;
                        }
                        SystemClock.sleep(150L);
                        found = a_2.M2 == 0;
                    } else {
                        a_2.M2 = error;
                        found = false;
                    }
                }
            } else {
                a_2.M2 = error;
                found = false;
            }
            if (found) {
                // Example: maxAddress 31 with a reply from address 40 sets lastDeviceAddress to 40
                // and a_2.M2 to 15, so the caller's loop over 0..31 stops.
                if ((lastDeviceAddress = CommDevice.timeResult.address) > maxAddress) {
                    a_2.M2 = 15;
                }
            } else {
                // Any failure, including a bad frame checksum or a timer code, is reported as 16.
                a_2.M2 = 16;
            }
            // Saved around ensureChannel(0), which resets a_2.M2.
            int res = a_2.M2;
            if (address <= 31) {
                ensureChannel(0);
            }
            a_2.M2 = res;
            return res == 0;
        }
        a_2.M2 = 6;
        return false;
    }

    public final void connectUsb(Boolean granted) {
        // Finds the UsbDevice whose id equals deviceId, probes it for a serial driver and takes
        // port portIndex; a missing device, driver or port ends the call with no message. The last
        // matching device in the list is used.
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        for (UsbDevice v : usbManager.getDeviceList().values()) {
            if (v.getDeviceId() == deviceId) {
                device = v;
            }
        }
        if (device == null) {
            return;
        }
        UsbSerialDriver driver = DevicesFragment.probeDevice(device);
        if (driver == null) {
            return;
        }
        if (driver.getPorts().size() <= portIndex) {
            return;
        }
        UsbSerialPort usbSerialPort = driver.getPorts().get(portIndex);
        UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
        // With no open connection and no permission, permission is requested only when granted is
        // null. permissionReceiver then calls back with a non-null value, so a denial ends at the
        // next check and is not requested again.
        if (usbConnection == null && granted == null && !usbManager.hasPermission(driver.getDevice())) {
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0,
                    new Intent("cz.selravex.apidi.GRANT_USB"), 0);
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        }
        if (usbConnection == null) {
            return;
        }
        try {
            // State 2 is set before connecting. onStopped, called right after, sets 3 and starts
            // the bus scan. An exception from any step goes through disconnect, which sets state
            // 1.
            connectionState = 2;
            SerialIoManager manager = ioManager = new SerialIoManager();
            SerialService service = serialService;
            service.listener = this;
            service.active = true;
            service.contentText = "Connected";
            manager.connect(getContext(), serialService, usbConnection, usbSerialPort, baudRate);
            onStopped();
        } catch (Exception e) {
            disconnect();
        }
    }

    @Override
    public final void onDataReceived(byte[] data) {
        // Parses incoming bytes by device.mode. Mode 0 assembles one reply frame, mode 1 assembles
        // data blocks with a trailing checksum, and mode 2 only switches back to 0 on the next
        // byte. Results go into the static result objects on CommDevice and into a_2.M2, and
        // device.serial.stop() is called when a frame ends or fails.
        CommDevice device = this.connect;
        // Bytes arriving while device.serial is not running are dropped.
        if (device.serial.isRunning()) {
            for (int i = 0; i < data.length; i++) {
                // Bytes are ignored until the running count device.rxCount passes device.limit.
                if (++device.rxCount > device.limit) {
                    int mode = device.mode;
                    if (mode == 0) {
                        // prijem odpovedi na prikaz
                        int index = device.frameIndex + 1;
                        device.frameIndex = index;
                        if (index > device.frameLength) {
                            continue;
                        }
                        int frameByte = index - 1;
                        // Every byte except the first is XORed with device.xorKey in the caller's
                        // array before it is stored.
                        if (frameByte != 0) {
                            data[i] ^= device.xorKey;
                        }
                        int value = data[i];
                        // Java bytes are signed, so values 0x80..0xFF arrive negative and are
                        // moved into 0..255.
                        if (value < 0) {
                            value += 256;
                        }
                        int[] frame = device.rxFrame;
                        frame[frameByte] = value;
                        // Byte 5 gives the payload length and the whole frame is that plus 7
                        // bytes; for example 13 means a 20-byte frame.
                        if (frameByte == 5) {
                            // vypocet delky ramce
                            value += 7;
                            device.frameLength = value;
                        }
                        if (index != device.frameLength) {
                            continue;
                        }
                        // kontrolni soucet, bajt 4 se nepocita
                        int sum = 0;
                        for (int x = 0; x < device.frameLength; x++) {
                            if (x != 4) {
                                sum += frame[x];
                            }
                        }
                        // The sum of all bytes except byte 4, modulo 256, must equal byte 4; for
                        // example bytes summing to 0x1A5 need 0xA5. A mismatch sets 1 and stops.
                        if (sum % 256 != frame[4]) {
                            a_2.M2 = 1;
                            device.serial.stop();
                            continue;
                        }
                        // A value other than 253 in byte 1 skips the switch and sets 13, followed
                        // by the stop after the mode branches.
                        if (frame[1] == 253) {
                            CommDevice.StationInfo info;
                            // Byte 3 must equal device.deviceType plus 128 (129 with type 1, 136
                            // with type 8, 140 with type 12); a mismatch sets 14. Cases ending in
                            // break reach the stop after the switch, while the others stop or
                            // continue on their own.
                            switch (frame[3]) {
                                case 129: {
                                    if (device.deviceType != 1) {
                                        a_2.M2 = 14;
                                        break;
                                    }
                                    CommDevice.writeResult.status = frame[6];
                                    break;
                                }
                                case 130: {
                                    if (device.deviceType != 2) {
                                        a_2.M2 = 14;
                                        break;
                                    }
                                    CommDevice.paramsResult.status = frame[6];
                                    int[] params = CommDevice.paramsResult.data;
                                    for (int k = 0; k < params.length; k++) {
                                        // For each entry k the payload is taken from frame[k + 8],
                                        // so a 12-entry read uses bytes 8..19.
                                        params[k] = frame[k + 7 + 1];
                                    }
                                    break;
                                }
                                case 131: {
                                    if (device.deviceType != 3) {
                                        a_2.M2 = 14;
                                        break;
                                    }
                                    CommDevice.WeightResult weight = CommDevice.weightResult;
                                    weight.status = frame[6];
                                    // Each reading is three little-endian bytes; for example bytes
                                    // 0x10, 0x27, 0x00 give 10000.
                                    weight.reading1 = frame[9] * 65536 + (frame[8] * 256 + frame[7]);
                                    weight.reading2 = frame[12] * 65536 + (frame[11] * 256 + frame[10]);
                                    weight.reading3 = frame[15] * 65536 + (frame[14] * 256 + frame[13]);
                                    weight.reading4 = frame[18] * 65536 + (frame[17] * 256 + frame[16]);
                                    weight.fault = frame[19];
                                    // Derived fields are zeroed here; LoadWeightTask computes them
                                    // from the raw readings and stores them only on success.
                                    weight.weight = 0.0F;
                                    weight.temperature = 0.0F;
                                    weight.identifier = 0;
                                    weight.type = 0;
                                    weight.productionYear = 0;
                                    weight.firmwareVersion = 0;
                                    break;
                                }
                                case 133:
                                    if (device.deviceType != 5) {
                                        a_2.M2 = 14;
                                    } else {
                                        CommDevice.ackResult.status = frame[6];
                                    }
                                    // Whether this reply stops reception depends on
                                    // device.replyMode; with any value other than 2, reception
                                    // keeps running after the frame.
                                    if (device.replyMode == 2) {
                                        device.serial.stop();
                                    }
                                    continue;
                                case 134: {
                                    if (device.deviceType != 6) {
                                        a_2.M2 = 14;
                                        device.serial.stop();
                                        continue;
                                    }
                                    CommDevice.ProbeResult probe = CommDevice.timeResult;
                                    // The device number is 16-bit with the low byte in 18 and the
                                    // high byte in 19.
                                    probe.address = frame[2];
                                    probe.status = frame[6];
                                    probe.type = frame[7];
                                    probe.number = frame[19] * 256 + frame[18];
                                    device.serial.stop();
                                    continue;
                                }
                                case 135: {
                                    if (device.deviceType != 7) {
                                        a_2.M2 = 14;
                                        device.serial.stop();
                                        continue;
                                    }
                                    CommDevice.RecordsResult records = CommDevice.recordResult;
                                    records.status = frame[6];
                                    records.count = frame[9] * 256 + frame[8];
                                    // Three hour bytes are turned into seconds, moved by the same
                                    // base constant used in writeClock and then passed to
                                    // a_2.toTimestamp with true; for example 1 hour becomes 3600 +
                                    // 946681200 before conversion.
                                    records.time = a_2.toTimestamp((frame[12] * 65536 + (frame[11] * 256 + frame[10])) * 3600
                                            + 946681200, true);
                                    records.flag = frame[18];
                                    device.serial.stop();
                                    continue;
                                }
                                case 136: {
                                    if (device.deviceType != 8) {
                                        a_2.M2 = 14;
                                        device.serial.stop();
                                        continue;
                                    }
                                    info = CommDevice.readResult;
                                    // The fields follow the layout writeClock sends: 7 setting, 8
                                    // flags, 9 minute, 10..12 hours low to high, with byte 15 and
                                    // two little-endian words at 16 and 18.
                                    info.address = frame[2];
                                    info.status = frame[6];
                                    info.setting = frame[7];
                                    info.flags = frame[8];
                                    info.minutes = frame[9];
                                    info.hoursLow = frame[10];
                                    info.hoursMid = frame[11];
                                    info.hoursHigh = frame[12];
                                    info.byte15 = frame[15];
                                    info.word16 = frame[17] * 256 + frame[16];
                                    info.word18 = frame[19] * 256 + frame[18];
                                    device.serial.stop();
                                    continue;
                                }
                                case 137: {
                                    if (device.deviceType != 9) {
                                        a_2.M2 = 14;
                                        device.serial.stop();
                                        continue;
                                    }
                                    CommDevice.clockResult.status = frame[6];
                                    device.serial.stop();
                                    continue;
                                }
                                case 138: {
                                    if (device.deviceType != 10) {
                                        a_2.M2 = 14;
                                        device.serial.stop();
                                        continue;
                                    }
                                    CommDevice.blockResult.status = frame[6];
                                    device.serial.stop();
                                    continue;
                                }
                                case 140: {
                                    if (device.deviceType != 12) {
                                        a_2.M2 = 14;
                                        device.serial.stop();
                                        continue;
                                    }
                                    // Same layout as the 136 branch, but stored in
                                    // CommDevice.resetResult, which ResetTask creates before
                                    // sending.
                                    info = CommDevice.resetResult;
                                    info.address = frame[2];
                                    info.status = frame[6];
                                    info.setting = frame[7];
                                    info.flags = frame[8];
                                    info.minutes = frame[9];
                                    info.hoursLow = frame[10];
                                    info.hoursMid = frame[11];
                                    info.hoursHigh = frame[12];
                                    info.byte15 = frame[15];
                                    info.word16 = frame[17] * 256 + frame[16];
                                    info.word18 = frame[19] * 256 + frame[18];
                                    device.serial.stop();
                                    continue;
                                }
                                // Other reply codes are ignored without stopping reception.
                                default:
                                    continue;
                            }
                            device.serial.stop();
                            continue;
                        }
                        a_2.M2 = 13;
                    } else {
                        // Mode 2 is set after the last block is acknowledged; the next byte only
                        // returns the parser to mode 0 and is otherwise discarded.
                        if (mode != 1) {
                            if (mode != 2) {
                                continue;
                            }
                            device.mode = 0;
                            continue;
                        }
                        // prijem bloku dat: 64 bajtu a kontrolni soucet
                        int rdb = data[i];
                        if (rdb < 0) {
                            rdb += 256;
                        }
                        int offset = device.offset;
                        int[] temp = device.txTemp;
                        int blockState;
                        // A block on the wire is 66 bytes. Offset 0 takes a leading byte that is
                        // not stored and clears the checksum, offsets 1..64 store data and add to
                        // the sum, and offset 65 compares the byte with the sum modulo 256.
                        if (offset == 0) {
                            device.checksum = 0;
                            offset++;
                            device.offset = offset;
                            blockState = 0;
                        } else if (offset <= 0 || offset >= 65) {
                            if (offset >= 65) {
                                if (rdb == device.checksum % 256) {
                                    blockState = 2;
                                } else {
                                    blockState = 1;
                                }
                                device.checksum = 0;
                                device.offset = 0;
                            } else {
                                blockState = 0;
                            }
                        } else {
                            device.checksum += rdb;
                            temp[offset - 1] = rdb;
                            offset++;
                            device.offset = offset;
                            blockState = 0;
                        }
                        int[] tx = device.txBuffer;
                        // blockState 0 means more bytes are needed, 2 means the block passed its
                        // checksum, and 1 means it failed.
                        if (blockState != 1) {
                            if (blockState != 2) {
                                continue;
                            }
                            // An accepted block is appended at txPos, so blocks follow each other;
                            // with txPos starting at 192, the third block fills 320..383.
                            device.sentCount++;
                            for (int k = 0; k < temp.length; k++) {
                                int[] block = CommDevice.blockResult.data;
                                int pos = device.txPos;
                                block[pos] = temp[k];
                                device.txPos = pos + 1;
                            }
                            // Reception is restarted before asking for the next block or sending
                            // the closing value.
                            device.serial.start();
                            // If more blocks are due, 34 is sent and the retry count cleared;
                            // after the last block the parser moves to mode 2 and 136 is sent.
                            if (device.sentCount < device.totalCount) {
                                device.retryCount = 0;
                                tx[0] = 34;
                            } else {
                                device.mode = 2;
                                tx[0] = 136;
                            }
                            SystemClock.sleep(10L);
                            if (!CommDevice.sendFrame(tx)) {
                                a_2.M2 = 19;
                                device.serial.stop();
                            }
                            // Progress goes through the static downloadTask, so block mode needs a
                            // DownloadTask to have been created in onResume.
                            downloadTask.reportProgress(device.sentCount, device.totalCount, "Stahování dat...", true,
                                    false);
                            continue;
                        }
                        // chybny kontrolni soucet bloku, zadost o opakovani
                        if (++device.retryCount > 3) {
                            a_2.M2 = 20;
                        } else {
                            tx[0] = 68;
                            SystemClock.sleep(10L);
                            if (CommDevice.sendFrame(tx)) {
                                continue;
                            }
                            a_2.M2 = 19;
                        }
                    }
                    device.serial.stop();
                }
            }
        }
    }

    public final void showMessage(View view, String message) {
        // The dialog is built from the given view's context and has one positive button handled by
        // ContinueClickListener.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.odpoved_pokracovat, new ContinueClickListener());
        alertDialogBuilder.create().show();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Keeps the service taken from the local binder and, when the fragment is already resumed,
        // schedules the connect once; otherwise onResume does it.
        serialService = ((SerialService.LocalBinder) binder).service;
        if (initialized && isResumed()) {
            initialized = false;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    connectUsb(null);
                }
            });
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected follows later and
        // sets serialService.
        getActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        // Retaining the instance keeps connect, the service reference and the state fields across
        // configuration changes, which onStop relies on when it skips detach.
        setRetainInstance(true);
        // The arguments must carry "device", "port" and "baud"; getArguments() is used without a
        // null check.
        deviceId = getArguments().getInt("device");
        portIndex = getArguments().getInt("port");
        baudRate = getArguments().getInt("baud");
        appContext = getContext();
        // Starts with the channel marked off and no cached channel or probe address, so the first
        // ensureChannel does a full search.
        a_2.scaleChannelOn = false;
        selectedChannel = 0;
        lastDeviceAddress = 0;
        // Timers are created only when missing and shared through a_2. The shown code uses z2 for
        // probes, A2 for status and write requests, B2 for record info, C2 for the weight reading
        // and D2 for block transfers.
        if (a_2.y2 == null) {
            a_2.y2 = new PressHoldTimer(550, 10);
        }
        if (a_2.z2 == null) {
            a_2.z2 = new PressHoldTimer(450, 10);
        }
        if (a_2.A2 == null) {
            a_2.A2 = new PressHoldTimer(450, 10);
        }
        if (a_2.B2 == null) {
            a_2.B2 = new PressHoldTimer(2000, 10);
        }
        if (a_2.C2 == null) {
            a_2.C2 = new PressHoldTimer(5000, 10);
        }
        if (a_2.D2 == null) {
            a_2.D2 = new PressHoldTimer(15000, 10);
        }
        FileStorage.initPaths(appContext);
    }

    @Override
    public final void onDestroy() {
        // Disconnects unless already in state 1, stops the service, and then finishes the hosting
        // activity, so destroying this fragment closes its screen.
        if (connectionState != 1) {
            disconnect();
        }
        getActivity().stopService(new Intent(getActivity(), SerialService.class));
        super.onDestroy();
        getActivity().finish();
    }

    @Override
    public final void onDetach() {
        // unbindService throws when nothing is bound; that exception is ignored here.
        try {
            getActivity().unbindService(this);
        } catch (Exception ignored) {
        }
        super.onDetach();
    }

    // Posun currentIndex na dalsi hlavicku zaznamu
    public static boolean findNextRecord(int[] buffer) {
        // Looks for an entry whose first int has its top two bits equal to 10 (value & 0xC0 ==
        // 0x80), reading buffer[index*4]. Both indices must be below 8160. With a wrapped ring
        // (recordCount 9999 or more) it steps modulo 8160 and, on reaching lastRecordIndex,
        // returns whether that entry matches. Otherwise it scans upward and returns false past
        // lastRecordIndex, leaving currentIndex at lastRecordIndex + 1.
        if (currentIndex < 8160 && lastRecordIndex < 8160) {
            if (recordCount >= 9999) {
                int index;
                while (true) {
                    index = currentIndex;
                    if (index == lastRecordIndex) {
                        break;
                    }
                    if ((buffer[index * 4] & 0xc0) == 128) {
                        return true;
                    }
                    index++;
                    currentIndex = index % 8160;
                }
                return (buffer[index * 4] & 0xc0) == 128;
            }
            while (true) {
                int index = currentIndex;
                if (index > lastRecordIndex) {
                    return false;
                }
                if ((buffer[index * 4] & 0xc0) == 128) {
                    return true;
                }
                index++;
                currentIndex = index;
            }
        }
        return false;
    }

    public static void decodeMeasurement(int index, int key, int[] buffer) {
        // Decodes the four ints of one entry, each XORed with key. The value is a signed 11-bit
        // number built from the low 7 bits of the first int and the high nibble of the second. The
        // offset is a signed 12-bit number built from the low nibble of the second and all of the
        // third. The fourth gives flagCode from its top 3 bits and sampleStatus from its low 5
        // bits.
        int pos = index * 4;
        int value = measuredValue = ((buffer[pos] ^ key) & 0x7f) * 16;
        int second = buffer[pos + 1] ^ key;
        int combined = (second & 0xf0) / 16 + value;
        measuredValue = combined;
        // Bit 0x400 is the sign; for example 0x7FF becomes -1 after the OR.
        if ((combined & 0x400) != 0) {
            measuredValue = combined | 0xfffff800;
        }
        // Scaled by 8/10 with integer truncation and then cut to a multiple of 10. Example: 18
        // gives 144/10 = 14, then 140; -1 gives -8/10 = 0.
        measuredValue = measuredValue * 8 / 10 * 10;
        int offset = (second & 0xf) * 256 + ((buffer[pos + 2] ^ key) & 0xff);
        measuredOffset = offset;
        // Bit 0x800 is the sign of the 12-bit offset, so for example 0xFFF becomes -1.
        if ((offset & 0x800) != 0) {
            measuredOffset = offset | 0xfffff000;
        }
        pos += 3;
        int last = buffer[pos] ^ key;
        flagCode = (last & 0xe0) / 32;
        sampleStatus = last & 0x1f;
    }

    public static void decodeHeader(int[] buffer, int index) {
        // The XOR key comes from bits 1..5 of the first int, which is itself not XORed. Zero bits
        // give key 0; otherwise half = bits/2 and key = ((half & 3) + 1) * 32 + half. Example:
        // first 0x0A gives half 5 and key 2*32 + 5 = 69. The key is kept in sequenceNumber and
        // later passed to decodeMeasurement.
        int pos = index * 4;
        int first = buffer[pos];
        int bits = first & 0x3e;
        int key;
        if (bits == 0) {
            key = 0;
        } else {
            int half = bits / 2;
            key = (((half & 3) + 1) * 32 + half) & 0xff;
        }
        sequenceNumber = key;
        int second = buffer[pos + 1] ^ key;
        // rowStep is 0..31: bit 0 of the first int is the top bit and the high nibble of the
        // second int gives the rest.
        rowStep = (first & 1) * 16 + (second & 0xf0) / 16;
        // Hours are 20 bits: the low nibble of the second int is the top part, followed by the
        // third and fourth ints.
        int hours = ((buffer[pos + 2] ^ key) & 0xff) * 256 + (second & 0xf) * 65536;
        pos += 3;
        timestamp = hours + ((buffer[pos] ^ key) & 0xff);
    }

    // Prepnuti kanalu: 0 = vypnout, 1 = zapnout, 2 = overit
    public final boolean ensureChannel(int mode) {
        // Every mode returns with a_2.M2 first reset to 0, which is why callers save their own
        // result before calling this.
        a_2.M2 = 0;
        if (mode != 0 && mode != 1 && mode != 2) {
            a_2.M2 = 6;
            return false;
        }
        // Already in the wanted state, so nothing is sent; mode 2 never takes this exit.
        if (mode == 1 && a_2.scaleChannelOn || mode == 0 && !a_2.scaleChannelOn) {
            return true;
        }
        // Value 257 means the direct switch worked last time, so it is tried first. On success the
        // code pauses 150 ms after switching on and 200 ms after switching off; on failure the
        // cache drops to 0 and the search below runs.
        if (selectedChannel == 257) {
            if (mode != 0) {
                if (mode != 1) {
                    if (mode == 2) {
                        SystemClock.sleep(150L);
                        return true;
                    }
                } else {
                    if (CommDevice.switchDirect(true)) {
                        SystemClock.sleep(150L);
                        a_2.scaleChannelOn = true;
                        return true;
                    }
                }
            } else {
                if (CommDevice.switchDirect(false)) {
                    SystemClock.sleep(200L);
                    a_2.scaleChannelOn = false;
                    return true;
                }
            }
            selectedChannel = 0;
        }
        int address = 32;
        // A cached bus address is clamped into 32..249, with 251 left as it is; for example 10
        // becomes 32 and 300 becomes 249.
        if (selectedChannel != 0) {
            if (selectedChannel < 32) {
                selectedChannel = 32;
            }
            if (selectedChannel > 249 && selectedChannel != 251) {
                selectedChannel = 249;
            }
        }
        // The cached address is tried first; if setChannel fails, the cache is cleared and a full
        // search follows.
        if (selectedChannel != 0) {
            if (connect.setChannel(selectedChannel, mode)) {
                if (mode == 0) {
                    a_2.scaleChannelOn = false;
                } else if (mode == 1) {
                    a_2.scaleChannelOn = true;
                }
                return true;
            }
            selectedChannel = 0;
        }
        // Probes upward from 32, continuing one past each station that answers, until setChannel
        // works with one of them. Starting at 32 matters, because probeStation calls ensureChannel
        // itself for start addresses 0..31.
        for (; address <= 249 && probeStation(address, 249); address = lastDeviceAddress + 1) {
            int found = lastDeviceAddress;
            if (connect.setChannel(found, mode)) {
                selectedChannel = found;
                if (mode == 0) {
                    a_2.scaleChannelOn = false;
                } else if (mode == 1) {
                    a_2.scaleChannelOn = true;
                }
                return true;
            }
        }
        selectedChannel = 0;
        // Next, address 251 is tried, first with mode 2 and then with the requested mode; both
        // calls have to succeed.
        if (connect.setChannel(251, 2) && connect.setChannel(251, mode)) {
            selectedChannel = 251;
            if (mode == 0) {
                a_2.scaleChannelOn = false;
            } else if (mode == 1) {
                a_2.scaleChannelOn = true;
            }
            return true;
        }
        // The last option is the direct switch, cached as 257. If that fails as well, the cache
        // and channel flag are reset and false is returned.
        selectedChannel = 257;
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    SystemClock.sleep(150L);
                    return true;
                }
            } else {
                if (CommDevice.switchDirect(true)) {
                    SystemClock.sleep(150L);
                    a_2.scaleChannelOn = true;
                    return true;
                }
            }
        } else {
            if (CommDevice.switchDirect(false)) {
                SystemClock.sleep(200L);
                a_2.scaleChannelOn = false;
                return true;
            }
        }
        selectedChannel = 0;
        a_2.scaleChannelOn = false;
        return false;
    }

    @Override
    public final void onDisconnectError(Exception e) {
        // Any disconnect or IO error from the service tears down the link in the same way.
        disconnect();
    }

    @Override
    public final void onIoError(Exception e) {
        disconnect();
    }

    public final void disconnect() {
        // State 1 is set first, so onDestroy does not call disconnect a second time for this link.
        connectionState = 1;
        serialService.reset();
        ioManager.disconnect();
        ioManager = null;
    }

    @Override
    public final void onStopped() {
        // Reached from connectUsb after a successful connect and from replayed stop events; sets
        // the connected state and starts a fresh bus scan.
        connectionState = 3;
        new LoadDevicesTask().execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the reference cleared, onStart starts the service again instead of replaying
        // events.
        serialService = null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kabel, container, false);

        // Kept when the view is rebuilt, because the retained fragment already holds its
        // CommDevice.
        if (connect == null)
            connect = new CommDevice();

        progressBar = view.findViewById(R.id.progressBar_fragment_kabel);
        // Progress widgets start hidden; the tasks show them from onProgressUpdate.
        progressBar.setVisibility(View.INVISIBLE);
        detailProgressBar = view.findViewById(R.id.progressBar_fragment_kabel_pamet);
        detailProgressBar.setVisibility(View.INVISIBLE);

        progressText = view.findViewById(R.id.textView_progress_bar_fragment_kabel);
        progressText.setVisibility(View.INVISIBLE);
        deviceList = view.findViewById(R.id.list_view_seznam_zarizeni);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                DeviceItem device = devices.get(position);
                int address = device.address;
                // A kind 0 entry opens the scale. station[] gets 1 for each address 0..31 not used
                // by a listed scale; for example scales at 2 and 5 leave zeros at those two
                // positions. The array goes to a_2.freePositions before LoadWeightTask starts.
                if (device.kind == 0) {
                    a_2.scaleAddress = address;
                    int[] station = new int[32];
                    for (int i = 0; i < 32; i++)
                        station[i] = 1;
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).kind == 0) {
                            station[devices.get(i).address] = 0;
                        }
                    }
                    a_2.freePositions = station;
                    a_2.scaleCaption = address + " " + device.typeText;
                    (new LoadWeightTask()).execute();
                }

                // Kinds 128 and 129 come from the probe over 32..249. The number of listed scales
                // is stored in a_2.scalesFound, which SingleRecordTask uses to size its wait.
                if (device.kind == 129 || device.kind == 128) {
                    a_2.stationId = device.channel;
                    a_2.stationAddress = address;
                    a_2.stationDir = a_2.c1;
                    a_2.scalesFound = 0;
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).kind == 0) {
                            a_2.scalesFound++;
                        }
                    }
                    (new LoadSettingsTask()).execute();
                }
            }
        });

        return view;
    }

    public final class ResetTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // Sends header 12 to station a_2.t1 and waits on a_2.A2, so the reply lands in the
            // fresh CommDevice.resetResult. On success it pauses one second before onPostExecute
            // runs the bus rescan.
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            // publishProgress makes onProgressUpdate show the spinner on the UI thread.
            publishProgress();
            int address = a_2.t1;
            CommDevice device = connect;
            PressHoldTimer timer = a_2.A2;
            CommDevice.StationInfo result = CommDevice.resetResult = new CommDevice.StationInfo();
            a_2.M2 = 0;
            if (address >= 32 && address <= 249) {
                int[] frame = new int[20];
                device.buildHeader(frame, address, 12, 0);
                device.mode = 0;
                if (device.sendRequest(frame, timer)) {
                    while (timer.isRunning()) {
                    }
                    int error = timer.ticks;
                    if (error != 0) {
                        a_2.M2 = error;
                    } else {
                        if (a_2.M2 == 0) {
                            a_2.M2 = result.status;
                        }
                        SystemClock.sleep(150L);
                    }
                } else {
                    SystemClock.sleep(150L);
                }
            } else {
                a_2.M2 = 6;
            }
            if (a_2.M2 == 0) {
                SystemClock.sleep(1000L);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            // The rescan starts whatever the outcome, so the list reflects the bus after the
            // request.
            new LoadDevicesTask().execute();
            if (a_2.M2 != 0) {
                showMessage(progressBar, "Chyba " + a_2.M2 + " ...");
            } else {
                showMessage(progressBar, "Restart stanoviště byl proveden...OK");
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final class ClearMemoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            publishProgress();
            int station = a_2.t1;
            // Mode 1 from block 0; a_2.n2 and a_2.o2 are zeroed and the station config is saved
            // only when the command returns true.
            if (memoryCommand(UsbSerialFragment.this, station, 1, 0)) {
                a_2.n2 = 0;
                a_2.o2 = 0;
                PrijimacZprav.saveConfig(a_2.stationDir, a_2.stationId);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            if (a_2.M2 != 0) {
                showMessage(progressBar, "Chyba " + a_2.M2 + " ...");
            } else {
                showMessage(progressBar, "Paměť měření na stanovišti byla vyprázdněna...OK");
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final class SingleRecordTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            publishProgress();
            // Stage 3 with bit 0x04 added to the flags. On success it waits 4 s plus 4 s per
            // listed scale, for example 8000 ms with one scale, before reporting.
            if (writeClock(UsbSerialFragment.this, a_2.t1, a_2.R1, a_2.W1 | 4, a_2.y1, a_2.z1, 3)) {
                SystemClock.sleep(a_2.scalesFound * 4000 + 4000);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            if (a_2.M2 != 0) {
                showMessage(progressBar, "Chyba " + a_2.M2 + " ...");
            } else {
                showMessage(progressBar, "Jednorázový záznam byl proveden...OK");
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final class DownloadTask extends AsyncTask<Void, String, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // Reads blocks 510 and 511 to find the record pointers, downloads the needed blocks
            // and walks the ring into recordTable rows. The rows are then merged with the
            // station's zaznam.txt file and the graphs are regenerated. Each failed step returns
            // early with a_2.M2 as that step set it.
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            int station = a_2.t1;
            UsbSerialFragment fragment = UsbSerialFragment.this;
            if (memoryCommand(fragment, station, 2, 510)) {
                // ukazatele na pocet zaznamu a posledni zaznam jsou ulozeny negovane
                int[] header = CommDevice.blockResult.data;
                // header[126] chooses where the pointers are kept: its top three bits pick the
                // high-byte pair at 64 + 2n and its low five bits pick the low-byte pair at 2m.
                // Example: an inverted value of 0x45 gives n = 2 (pair at 68) and m = 5 (pair at
                // 10).
                int colImps = ~header[126];
                int nextFreeSegment = (colImps & 0xe0) / 32;
                int posImpsA = (colImps & 0x1f) * 2 + 0;
                int recordCountLow = ~header[posImpsA] & 0xff;
                boolean keepGoing = true;
                int lastRecordIndexLow = ~header[posImpsA + 1] & 0xff;
                int posImpsB = nextFreeSegment * 2 + 64;
                int recordCountHigh = ~header[posImpsB] & 0xff;
                int lastRecordIndexHigh = ~header[posImpsB + 1] & 0xff;
                // Example: inverted bytes with low parts 0x10 and 0x20 and high parts 0x01 and
                // 0x02 give recordCount 272 and lastRecordIndex 544.
                int count = recordCount = recordCountHigh * 256 + recordCountLow;
                int last = lastRecordIndex = lastRecordIndexHigh * 256 + lastRecordIndexLow;
                if (count <= 9999 && last <= 8159) {
                    if (recordCount == 0) {
                        measuredCount = 0;
                    } else {
                        if (a_2.downloadAllData) {
                            // Each index covers four ints, so index/16 is the 64-int block that
                            // holds it; 544 lies in block 34. A full read covers blocks 0..34, or
                            // 0..509 once the ring has wrapped.
                            int lastRecPos = recordCount < 9999 ? lastRecordIndex / 16 : 509;
                            if (!readBlocks(fragment, a_2.t1, 0, lastRecPos, 0)) {
                                return null;
                            }
                        } else {
                            // Otherwise only the block of the last header is read, stored at its
                            // own offset (lastRecPos*64), which is why decodeHeader can index it
                            // by lastRecordIndex directly.
                            int lastRecPos = lastRecordIndex / 16;
                            if (!readBlocks(fragment, a_2.t1, lastRecPos, lastRecPos, lastRecPos)) {
                                return null;
                            }
                            decodeHeader(CommDevice.blockResult.data, lastRecordIndex);
                            timestamp = timestamp * 3600 + 946681200;
                            timestamp = a_2.toTimestamp(timestamp, true);
                            // Rows = (timestamp − a_2.k2)/3600/a_2.z1 + 1, kept within 1..4080,
                            // times rowStep + 1 entries, capped at 8159. Example: 50 hours with
                            // a_2.z1 = 1 gives 51 rows, and rowStep 3 makes 204 entries back from
                            // lastRecordIndex.
                            int rows = (timestamp - a_2.k2) / 3600 / a_2.z1 + 1;
                            if (rows < 1) {
                                rows = 1;
                            }
                            int limitedRows = rows > 4080 ? 4080 : rows;
                            int span = (rowStep + 1) * limitedRows;
                            int records = span <= 8159 ? span : 8159;
                            int stIndex = lastRecordIndex - records;
                            if (recordCount < 9999) {
                                // kruhova pamet se netrhne
                                int firstPos = (stIndex < 0 ? 0 : stIndex) / 16;
                                if (!readBlocks(fragment, a_2.t1, firstPos, lastRecPos, firstPos)) {
                                    return null;
                                }
                            } else if (stIndex < 0) {
                                // kruhova pamet se trhne, cte se ve dvou castech
                                stIndex += 8160;
                                // Example: lastRecordIndex 100 and 300 entries give stIndex -200,
                                // then 7960 and block 497, so blocks 0..6 and 497..509 are read. A
                                // start block at or before the last block is moved just past it
                                // modulo 510. The front is saved in readBuffer because the second
                                // readBlocks replaces CommDevice.blockResult, and it is copied
                                // back afterwards.
                                int firstPos = stIndex / 16;
                                if (firstPos <= lastRecPos) {
                                    firstPos = (lastRecPos + 1) % 510;
                                }
                                if (!readBlocks(fragment, a_2.t1, 0, lastRecPos, 0)) {
                                    return null;
                                }
                                int[] readBuffer = new int[32768];
                                int length = (lastRecPos + 1) * 64;
                                for (int n = 0; n < length; n++) {
                                    readBuffer[n] = CommDevice.blockResult.data[n];
                                }
                                if (!readBlocks(fragment, a_2.t1, firstPos, 509, firstPos)) {
                                    return null;
                                }
                                for (int n = 0; n < length; n++) {
                                    CommDevice.blockResult.data[n] = readBuffer[n];
                                }
                            } else {
                                // No wrap is needed, so one read from the block of stIndex to the
                                // last block covers the range.
                                int firstPos = stIndex / 16;
                                if (!readBlocks(fragment, a_2.t1, firstPos, lastRecPos, firstPos)) {
                                    return null;
                                }
                            }
                        }
                        int[] buffer = CommDevice.blockResult.data;
                        int[][] temp = recordTable;
                        measuredCount = 0;
                        a_2.M2 = 0;
                        // Every row is first marked unused with Integer.MAX_VALUE in its first two
                        // columns.
                        for (int i = 0; i < temp.length; i++) {
                            int[] row = temp[i];
                            row[0] = Integer.MAX_VALUE;
                            row[1] = Integer.MAX_VALUE;
                        }
                        if (recordCount > 0) {
                            if (recordCount >= 9999) {
                                // Wrapped walk: start after lastRecordIndex, move to the first
                                // header and one past it, and then decode headers in order around
                                // the ring back to lastRecordIndex.
                                currentIndex = (lastRecordIndex + 1) % 8160;
                                findNextRecord(buffer);
                                currentIndex = (currentIndex + 1) % 8160;
                                endPosition = lastRecordIndex;
                                int m = 0;
                                while (currentIndex != lastRecordIndex) {
                                    if (!findNextRecord(buffer)) {
                                        continue;
                                    }
                                    decodeHeader(buffer, currentIndex);
                                    int next;
                                    if (rowStep != 0) {
                                        timestamp = timestamp * 3600 + 946681200;
                                        timestamp = a_2.toTimestamp(timestamp, true);
                                        // The measurements of a header are the rowStep entries
                                        // just before it, wrapping at 8160; a header at 5 with
                                        // rowStep 8 uses 8157..8159 and 0..4, all with the
                                        // header's timestamp.
                                        int pos = (endPosition = currentIndex) - rowStep;
                                        currentIndex = pos < 0 ? pos + 8160 : pos;
                                        while (currentIndex != endPosition) {
                                            decodeMeasurement(currentIndex, sequenceNumber, buffer);
                                            int[] row = temp[m];
                                            // Column 0 joins station and status; for example
                                            // station 7 with status 3 gives 703.
                                            row[0] = a_2.stationId * 100 + sampleStatus;
                                            row[1] = timestamp;
                                            row[2] = measuredOffset;
                                            row[3] = measuredValue;
                                            row[4] = flagCode;
                                            m++;
                                            currentIndex = (currentIndex + 1) % 8160;
                                        }
                                        measuredCount++;
                                        // After the inner loop, currentIndex equals endPosition,
                                        // so when that header was the last record the outer
                                        // condition ends the walk.
                                        if (endPosition == lastRecordIndex) {
                                            continue;
                                        }
                                        next = endPosition + 1;
                                    } else {
                                        next = currentIndex + 1;
                                    }
                                    currentIndex = next % 8160;
                                }
                            } else {
                                // Unwrapped walk from 0, which stops after lastRecordIndex or once
                                // recordCount headers have been decoded.
                                endPosition = 0;
                                currentIndex = 0;
                                int m = 0;
                                while (currentIndex <= lastRecordIndex && measuredCount < recordCount) {
                                    if (!findNextRecord(buffer)) {
                                        continue;
                                    }
                                    decodeHeader(buffer, currentIndex);
                                    int next;
                                    if (rowStep != 0) {
                                        timestamp = timestamp * 3600 + 946681200;
                                        timestamp = a_2.toTimestamp(timestamp, true);
                                        next = (endPosition = currentIndex) - rowStep;
                                        while (true) {
                                            currentIndex = next;
                                            if (next >= endPosition) {
                                                break;
                                            }
                                            decodeMeasurement(next, sequenceNumber, buffer);
                                            int[] row = temp[m];
                                            row[0] = a_2.stationId * 100 + sampleStatus;
                                            row[1] = timestamp;
                                            row[2] = measuredOffset;
                                            row[3] = measuredValue;
                                            row[4] = flagCode;
                                            m++;
                                            next = currentIndex + 1;
                                        }
                                        measuredCount++;
                                        // After the inner loop next equals endPosition, so next++
                                        // continues one past the header.
                                        next++;
                                    } else {
                                        next = currentIndex + 1;
                                    }
                                    currentIndex = next;
                                }
                            }
                        }
                        // Reports 2 when there are no records or no decoded headers, and 4 when
                        // downloadAllData is set on an unwrapped ring and the decoded count
                        // differs from recordCount; in those cases nothing is saved.
                        if (recordCount > 0) {
                            if (measuredCount != 0) {
                                if (recordCount < 9999 && measuredCount != recordCount && a_2.downloadAllData) {
                                    a_2.M2 = 4;
                                    keepGoing = false;
                                }
                            } else {
                                a_2.M2 = 2;
                                keepGoing = false;
                            }
                        } else {
                            a_2.M2 = 2;
                            keepGoing = false;
                        }
                        if (keepGoing) {
                            // The existing zaznam.txt is read into temp2 (room for 120000 rows)
                            // and passed with recordTable to appendRecords and removeDuplicates.
                            // The result is written to pomocny.txt and then copied to zaznam.txt
                            // by replaceCharInFile with '.' and ','. If the read fails, nothing is
                            // written.
                            FileStorage.initWorkDir(a_2.stationDir);
                            int[][] temp2 = new int[120000][5];
                            int[] readInfo = new int[2];
                            int[] exportInfo = new int[2];
                            if (FileStorage.readMeasurements(a_2.stationDir + "/zaznam.txt", readInfo, temp2)) {
                                PrijimacZprav.appendRecords(recordTable, temp2);
                                PrijimacZprav.removeDuplicates(temp2);
                                if (PrijimacZprav.exportRecords(a_2.stationDir + "/pomocny.txt", exportInfo, temp2)
                                        && FileStorage.replaceCharInFile(a_2.stationDir + "/pomocny.txt",
                                        a_2.stationDir + "/zaznam.txt", '.', ',')) {
                                    // Only the main spinner and the text are shown while graphs
                                    // are rebuilt.
                                    reportProgress(1, 100, "Překreslení grafů...", false, true);
                                    GraphExporter generator = new GraphExporter(a_2.stationDir);
                                    if (generator.generateGraphs(0, false)) {
                                        generator.exportLastYear(a_2.n1, FileStorage.currentUnixTime());
                                        generator.rotateSnapshots(a_2.k1);
                                    }
                                    // a_2.k2 is set to the current time and saved, so the next
                                    // partial download counts its rows from this moment.
                                    a_2.k2 = FileStorage.currentUnixTime();
                                    PrijimacZprav.saveConfig(a_2.stationDir, a_2.stationId);
                                }
                            }
                        }
                    }
                } else {
                    // ukazatele mimo pamet: nic nestazeno
                    a_2.M2 = 2;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            detailProgressBar.setVisibility(View.INVISIBLE);
            progressText.setVisibility(View.INVISIBLE);
            if (a_2.M2 != 0) {
                // Value 10 gets a longer message; any other nonzero value shows its number.
                if (a_2.M2 == 10) {
                    showMessage(progressBar, "Odpověď z váhy nepřišla včas, zkuste akci zopakovat...\n\nPřípadně aplikaci ukončete, odpojte kabel od telefonu a znovu ho připojte a následně, po automatickém spuštění aplikace, zkuste akci zopakovat.");
                } else {
                    showMessage(progressBar, "Chyba " + a_2.M2 + " ...");
                }
            } else {
                showMessage(progressBar, "Bylo staženo " + measuredCount + " měření...OK");
            }
        }

        @Override
        public void onProgressUpdate(String... values) {
            // values holds progress, max, text and then three "true"/"false" strings for the
            // detail bar, the main spinner and the text.
            detailProgressBar.setProgress(Integer.parseInt(values[0]));
            detailProgressBar.setMax(Integer.parseInt(values[1]));
            progressText.setText(values[2]);
            if (values[3].equals("true")) {
                detailProgressBar.setVisibility(View.VISIBLE);
            } else {
                detailProgressBar.setVisibility(View.INVISIBLE);
            }
            if (values[4].equals("true")) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
            }
            if (values[5].equals("true")) {
                progressText.setVisibility(View.VISIBLE);
            } else {
                progressText.setVisibility(View.INVISIBLE);
            }
        }

        public final void reportProgress(int progress, int max, String text, boolean showDetail, boolean showMain) {
            // Called from doInBackground and from onDataReceived during block transfers; the text
            // visibility flag is always "true".
            String[] strArr = progressArgs;
            strArr[0] = String.valueOf(progress);
            strArr[1] = String.valueOf(max);
            strArr[2] = text;
            strArr[3] = showDetail ? "true" : "false";
            strArr[4] = showMain ? "true" : "false";
            strArr[5] = "true";
            publishProgress(strArr.clone());
        }
    }

    public final class SaveWeightTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // Scale addresses must be 0..31 and both weights within ±200, or 6 is reported. The
            // task reads the current correction (request with 1, 2) and moves the scale to the new
            // address through register 0 when it differs. When the weights differ at one decimal,
            // it writes the new correction to register 1 at the new address.
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            publishProgress();
            int source = a_2.scaleAddress;
            if (source >= 0 && source <= 31) {
                int target = a_2.newScaleAddress;
                if (target >= 0 && target <= 31) {
                    float oldWeight = a_2.readWeight;
                    if (!(oldWeight < -200.0F) && !(oldWeight > 200.0F)) {
                        float newWeight = a_2.newWeight;
                        if (!(newWeight < -200.0F) && !(newWeight > 200.0F)) {
                            UsbSerialFragment fragment = UsbSerialFragment.this;
                            if (!fragment.ensureChannel(1)) {
                                return null;
                            }
                            if (fragment.connect.request(a_2.scaleAddress, 1, 2)) {
                                int[] data = CommDevice.paramsResult.data;
                                // Sign-extended 16-bit value: data[1] << 24 >> 16 keeps the sign
                                // of the high byte; data {0x2C, 0xFF} gives -212.
                                int oldWeightCorrection = data[1] << 24 >> 16 | data[0];
                                int from = a_2.scaleAddress;
                                int to = a_2.newScaleAddress;
                                // The %7.1f comparison treats weights equal to one decimal as
                                // unchanged, so no correction is written then.
                                if ((from == to || writeParams(fragment, from, 0, new int[]{to}))
                                        && !String.format("%7.1f", Float.valueOf(a_2.readWeight))
                                        .equals(String.format("%7.1f", Float.valueOf(a_2.newWeight)))) {
                                    // The difference in tenths is added; readWeight 12.3 and
                                    // newWeight 12.8 add 5, written back low byte first.
                                    int newWeightCorrection = oldWeightCorrection
                                            + Math.round((a_2.newWeight - a_2.readWeight) * 10.0F);
                                    int[] weightCorrection = {newWeightCorrection & 0xff,
                                            newWeightCorrection >> 8 & 0xff};
                                    writeParams(fragment, a_2.newScaleAddress, 1, weightCorrection);
                                }
                            }
                            // Saved around ensureChannel(0), which resets a_2.M2.
                            int res = a_2.M2;
                            fragment.ensureChannel(0);
                            a_2.M2 = res;
                            return null;
                        }
                    }
                }
            }
            a_2.M2 = 6;
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            // When the address changed, a rescan runs so the list shows the new address.
            if (a_2.scaleAddress != a_2.newScaleAddress) {
                new LoadDevicesTask().execute();
            }
            if (a_2.M2 != 0) {
                showMessage(progressBar, "Chyba " + a_2.M2 + " ...");
            } else {
                showMessage(progressBar, "Nastavení váhy bylo uloženo...OK");
            }
            if (a_2.M2 != 0)
                Toast.makeText(appContext, "Chyba uložení stavu váhy...", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final class LoadWeightTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            publishProgress();
            int station = a_2.scaleAddress;
            UsbSerialFragment fragment = UsbSerialFragment.this;
            a_2.M2 = 0;
            int error;
            if (station >= 0 && station <= 31) {
                if (!fragment.ensureChannel(1)) {
                    return null;
                }
                float temperature;
                int counter;
                int year;
                int word2;
                int word1;
                float weight;
                // A failed request drops to the end of the failed block, which zeroes every
                // output. break failed skips that step and only sets weight to 0, while break done
                // keeps all computed values.
                done: {
                    failed: {
                        if (fragment.connect.request(station, 1, 2)) {
                            int[] data = CommDevice.paramsResult.data;
                            // Same sign extension as in SaveWeightTask.
                            int correction = data[1] << 24 >> 16 | data[0];
                            if (fragment.connect.request(station, 12, 12)) {
                                data = CommDevice.paramsResult.data;
                                int refLow = data[0] | data[1] << 24 >> 16;
                                int refHigh = data[2] | data[3] << 24 >> 16;
                                // 24-bit signed values: data[6] << 24 >> 8 puts the top byte in
                                // bits 16..23 with its sign.
                                int rawLow = data[4] | data[5] << 8 | data[6] << 24 >> 8;
                                int rawHigh = data[7] | data[8] << 8 | data[9] << 24 >> 8;
                                int reference = data[10] | data[11] << 24 >> 16;
                                if (fragment.connect.request(station, 24, 12)) {
                                    data = CommDevice.paramsResult.data;
                                    int gain1 = data[0] | data[1] << 24 >> 16;
                                    int gain2 = data[2] | data[3] << 24 >> 16;
                                    // prevod ulozeneho formatu float na IEEE 754
                                    int[] bytes = new int[4];
                                    int byte0 = bytes[0] = data[4];
                                    int byte1 = bytes[1] = data[5];
                                    int byte2 = data[6];
                                    bytes[2] = byte2;
                                    int byte3 = data[7];
                                    bytes[3] = byte3;
                                    // Byte 3 is shifted right and takes byte 2's top bit, while
                                    // byte 2 takes byte 3's low bit as its top bit. Example:
                                    // stored 00 00 00 7F becomes 3F800000, which is 1.0f, and 00
                                    // 00 80 7F becomes BF800000, which is -1.0f.
                                    int shifted = bytes[3] = byte3 >> 1;
                                    if ((byte2 & 0x80) != 0) {
                                        bytes[3] = shifted | 0x80;
                                    }
                                    int masked = bytes[2] = byte2 & 0x7f;
                                    if ((byte3 & 1) != 0) {
                                        bytes[2] = masked | 0x80;
                                    }
                                    float coefficient1 = Float.intBitsToFloat(byte0 | byte1 << 8 | bytes[2] << 16
                                            | bytes[3] << 24);
                                    data = CommDevice.paramsResult.data;
                                    byte0 = bytes[0] = data[8];
                                    byte1 = bytes[1] = data[9];
                                    byte2 = data[10];
                                    bytes[2] = byte2;
                                    byte3 = data[11];
                                    bytes[3] = byte3;
                                    shifted = bytes[3] = byte3 >> 1;
                                    if ((byte2 & 0x80) != 0) {
                                        bytes[3] = shifted | 0x80;
                                    }
                                    masked = bytes[2] = byte2 & 0x7f;
                                    if ((byte3 & 1) != 0) {
                                        bytes[2] = masked | 0x80;
                                    }
                                    float coefficient2 = Float.intBitsToFloat(byte1 << 8 | byte0 | bytes[2] << 16
                                            | bytes[3] << 24);
                                    if (fragment.connect.request(station, 36, 10)) {
                                        CommDevice device = fragment.connect;
                                        data = CommDevice.paramsResult.data;
                                        // Two little-endian words from bytes 5..8, and data[9] +
                                        // 2000 as the year.
                                        word1 = data[5] + data[6] * 256;
                                        word2 = data[7] + data[8] * 256;
                                        year = data[9] + 2000;
                                        // If the request at 128 fails, counter is 0 and the
                                        // reading step is skipped.
                                        if (!device.request(station, 128, 2)) {
                                            counter = 0;
                                        } else {
                                            CommDevice device2 = fragment.connect;
                                            data = CommDevice.paramsResult.data;
                                            counter = data[1] * 256 + data[0];
                                            PressHoldTimer timer = a_2.C2;
                                            CommDevice.WeightResult result = CommDevice.weightResult = new CommDevice.WeightResult();
                                            a_2.M2 = 0;
                                            boolean measured;
                                            if (station >= 0 && station <= 31) {
                                                int[] frame = new int[20];
                                                device2.buildHeader(frame, station, 3, 0);
                                                device2.mode = 0;
                                                if (!device2.sendRequest(frame, timer)) {
                                                    SystemClock.sleep(150L);
                                                    measured = false;
                                                } else {
                                                    while (timer.isRunning()) {
                                                    }
                                                    int timerError = timer.ticks;
                                                    if (timerError == 0) {
                                                        if (a_2.M2 == 0) {
                                                            a_2.M2 = result.status;
                                                        }
                                                        SystemClock.sleep(150L);
                                                        measured = a_2.M2 == 0;
                                                    } else {
                                                        a_2.M2 = timerError;
                                                        measured = false;
                                                    }
                                                }
                                            } else {
                                                a_2.M2 = 6;
                                                measured = false;
                                            }
                                            if (measured) {
                                                CommDevice.WeightResult values = CommDevice.weightResult;
                                                int weightD = values.reading1;
                                                int weightE = values.reading2;
                                                int weightF = values.reading3;
                                                int weightG = values.reading4;
                                                int code;
                                                // A nonzero fault byte reports 18 and nothing is
                                                // computed.
                                                if (values.fault != 0) {
                                                    code = 18;
                                                } else {
                                                    // Linear interpolation of reading4 between (rawLow,
                                                    // refLow) and (rawHigh, refHigh); equal raw points
                                                    // report 17. Example: 1000→0 and 2000→5000 with a
                                                    // reading of 1500 give 2500, later divided by 100 to
                                                    // 25.0.
                                                    if (rawHigh != rawLow) {
                                                        temperature = (float) (weightG - rawLow) * (refHigh - refLow)
                                                                / (rawHigh - rawLow) + refLow;
                                                        if (weightD == weightF) {
                                                            a_2.M2 = 17;
                                                            break failed;
                                                        }
                                                        // ratio is 0 when reading2 equals reading3 and 1
                                                        // when it equals reading1; equal reading1 and
                                                        // reading3 report 17.
                                                        float ratio = (float) (weightE - weightF) / (weightD - weightF);
                                                        float delta = temperature - reference;
                                                        // weight = (gain2/(1 + coefficient2·delta) +
                                                        // gain1·ratio/(1 + coefficient1·delta) +
                                                        // correction)/10, and either divisor at zero reports
                                                        // 17. Example: zero coefficients, gain1 1000, gain2
                                                        // 50, ratio 0.5 and correction 5 give (50 + 500 +
                                                        // 5)/10 = 55.5.
                                                        float korekce = coefficient1 * delta + 1.0F;
                                                        if (korekce != 0.0F) {
                                                            float koeficient = delta * coefficient2 + 1.0F;
                                                            if (koeficient != 0.0F) {
                                                                weight = (float) ((gain2 / koeficient
                                                                        + gain1 * ratio / korekce + correction) / 10.0);
                                                                temperature = (float) (temperature / 100.0);
                                                                break done;
                                                            }
                                                        }
                                                        a_2.M2 = 17;
                                                        break failed;
                                                    }
                                                    code = 17;
                                                }
                                                a_2.M2 = code;
                                            }
                                        }
                                        temperature = 0.0F;
                                        break failed;
                                    }
                                }
                            }
                        }
                        temperature = 0.0F;
                        counter = 0;
                        year = 0;
                        word2 = 0;
                        word1 = 0;
                    }
                    weight = 0.0F;
                }
                // Saved around ensureChannel(0) and written back below, so the dialog sees the
                // outcome of the reading.
                error = a_2.M2;
                if (error == 0) {
                    // predani vypoctenych aktualnich dat
                    CommDevice.WeightResult weightResult = CommDevice.weightResult;
                    weightResult.weight = weight;
                    weightResult.temperature = temperature;
                    weightResult.identifier = word1;
                    weightResult.type = word2;
                    weightResult.productionYear = year;
                    weightResult.firmwareVersion = counter;
                }
                fragment.ensureChannel(0);
            } else {
                error = 6;
            }
            a_2.M2 = error;
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            DeviceAdapter adapter = new DeviceAdapter(appContext, devices);
            deviceList.setAdapter(adapter);
            // Success opens ActivityVahaPresKabel; otherwise only a toast appears.
            if (a_2.M2 == 0) {
                startActivity(new Intent(appContext, ActivityVahaPresKabel.class));
            } else
                Toast.makeText(appContext, "Chyba nacteni vahy...", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final class SaveStationTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            // Acts only when a_2.exitAction is 5 or 6 and clears it; any other value reports 6.
            // Value 5 sends just the two writeClock stages, while 6 first writes register blocks
            // 0, 12, 16, 24, 32, 40 and 48. The first failed write ends the sequence with its
            // a_2.M2. After success the time goes into a_2.h2_2 and the config is saved.
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            int pending = a_2.exitAction;
            if (pending != 5) {
                if (pending != 6) {
                    a_2.M2 = 6;
                    return null;
                }
                a_2.exitAction = 0;
                publishProgress();
                int[] buffer = new int[12];
                buffer[0] = a_2.t1;
                buffer[1] = 250;
                // a_2.x1 is sent as four character codes, or as four zeros when empty; a non-empty
                // value must have at least four characters for charAt(3).
                if (a_2.x1.length() == 0) {
                    buffer[2] = 0;
                    buffer[3] = 0;
                    buffer[4] = 0;
                    buffer[5] = 0;
                } else {
                    buffer[2] = a_2.x1.charAt(0);
                    buffer[3] = a_2.x1.charAt(1);
                    buffer[4] = a_2.x1.charAt(2);
                    buffer[5] = a_2.x1.charAt(3);
                }
                buffer[6] = a_2.y1;
                buffer[7] = a_2.z1;
                buffer[8] = a_2.A1;
                buffer[9] = a_2.B1;
                buffer[10] = a_2.C1;
                buffer[11] = a_2.H1;
                UsbSerialFragment fragment = UsbSerialFragment.this;
                if (!writeParams(fragment, a_2.t1, 0, buffer)) {
                    return null;
                }
                int[] sensors = new int[3];
                sensors[0] = a_2.I1;
                sensors[1] = a_2.J1;
                sensors[2] = a_2.K1;
                if (!writeParams(fragment, a_2.t1, 12, sensors)) {
                    return null;
                }
                // parseHexBytes turns each stored string into the byte array for one of the
                // registers 16, 24, 32 and 40.
                int[] limits = FileStorage.parseHexBytes(a_2.L1);
                if (!writeParams(fragment, a_2.t1, 16, limits)) {
                    return null;
                }
                limits = FileStorage.parseHexBytes(a_2.M1);
                if (!writeParams(fragment, a_2.t1, 24, limits)) {
                    return null;
                }
                limits = FileStorage.parseHexBytes(a_2.N1);
                if (!writeParams(fragment, a_2.t1, 32, limits)) {
                    return null;
                }
                limits = FileStorage.parseHexBytes(a_2.O1);
                if (!writeParams(fragment, a_2.t1, 40, limits)) {
                    return null;
                }
                int[] poll = {a_2.c2};
                // The clock is sent twice: stage 2 with bit 0x10 added to the flags, then stage 1
                // with the flags as they are.
                if (!writeParams(fragment, a_2.t1, 48, poll)
                        || !writeClock(UsbSerialFragment.this, a_2.t1, a_2.R1, a_2.W1 | 0x10, a_2.y1, a_2.z1, 2)
                        || !writeClock(UsbSerialFragment.this, a_2.t1, a_2.R1, a_2.W1, a_2.y1, a_2.z1, 1)) {
                    return null;
                }
            } else {
                a_2.exitAction = 0;
                publishProgress();
                if (!writeClock(UsbSerialFragment.this, a_2.t1, a_2.R1, a_2.W1 | 0x10, a_2.y1, a_2.z1, 2)
                        || !writeClock(UsbSerialFragment.this, a_2.t1, a_2.R1, a_2.W1, a_2.y1, a_2.z1, 1)) {
                    return null;
                }
            }
            a_2.h2_2 = FileStorage.currentUnixTime();
            PrijimacZprav.saveConfig(a_2.stationDir, a_2.stationId);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            if (a_2.M2 != 0) {
                showMessage(progressBar, "Chyba " + a_2.M2 + " ...");
            } else {
                showMessage(progressBar, "Nastavení stanoviště bylo uloženo...OK");
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final class LoadSettingsTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // Loads the saved config and reads the station state. If flag bit 0x10 is clear it
            // sends two writeClock stages, and it corrects the station clock when it is off by
            // more than 120 s. It then reads register blocks 0, 12, 24, 36 and 48 into a_2 and
            // requests record info (header 7, 1) on a_2.B2. The config is saved only when a new
            // SettingsSnapshot differs from the one taken at the start.
            int lastRecordTime = 0;
            a_2.M2 = 0;
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            publishProgress();
            if (PrijimacZprav.loadConfig(a_2.stationDir, a_2.stationId)) {
                // Taken before any value is read, so the final comparison sees only what this task
                // changed.
                SettingsSnapshot oldSettings = new SettingsSnapshot();
                int address = a_2.stationAddress;
                UsbSerialFragment fragment = UsbSerialFragment.this;
                if (readStation(fragment, address)) {
                    CommDevice.StationInfo info = CommDevice.readResult;
                    // The address the station reports replaces a_2.t1, and all later requests use
                    // it.
                    int station = a_2.t1 = info.address;
                    a_2.s1 = info.word18;
                    a_2.v1 = info.byte15;
                    a_2.D1 = info.minutes;
                    a_2.E1 = info.hoursLow;
                    a_2.F1 = info.hoursMid;
                    a_2.G1 = info.hoursHigh;
                    a_2.P1 = info.word16;
                    int setting = a_2.R1 = info.setting;
                    int flags = info.flags;
                    a_2.W1 = flags;
                    if ((flags & 0x10) == 0) {
                        // Stage 2 sets bit 0x10, stage 1 sends the original flags with bit 0x20
                        // cleared, and a fresh read then refreshes every cached field.
                        if (!writeClock(fragment, station, setting, flags | 0x10, a_2.y1, a_2.z1, 2)
                                || !writeClock(UsbSerialFragment.this, a_2.t1, a_2.R1, a_2.W1 & ~0x20, a_2.y1, a_2.z1, 1)
                                || !readStation(fragment, a_2.t1)) {
                            return null;
                        }
                        info = CommDevice.readResult;
                        a_2.s1 = info.word18;
                        a_2.v1 = info.byte15;
                        a_2.D1 = info.minutes;
                        a_2.E1 = info.hoursLow;
                        a_2.F1 = info.hoursMid;
                        a_2.G1 = info.hoursHigh;
                        a_2.P1 = info.word16;
                        a_2.R1 = info.setting;
                        a_2.W1 = info.flags;
                    }
                    // synchronizace casu stanice, pokud se lisi o vice nez 2 minuty
                    int currentUnixTime = FileStorage.currentUnixTime() - 946681200;
                    // Station time in seconds; for example hours 100 and minute 5 give 360300 s,
                    // compared against the current time on the same base.
                    int stationTime = (a_2.G1 * 65536 + (a_2.F1 * 256 + a_2.E1)) * 3600 + a_2.D1 * 60;
                    if ((a_2.W1 & 0x10) != 0 && Math.abs(currentUnixTime - stationTime) > 120) {
                        if (!writeClock(UsbSerialFragment.this, a_2.t1, a_2.R1, a_2.W1 | 0x10, a_2.y1, a_2.z1, 2)
                                || !readStation(fragment, a_2.t1)) {
                            return null;
                        }
                        info = CommDevice.readResult;
                        a_2.s1 = info.word18;
                        a_2.v1 = info.byte15;
                        a_2.D1 = info.minutes;
                        a_2.E1 = info.hoursLow;
                        a_2.F1 = info.hoursMid;
                        a_2.G1 = info.hoursHigh;
                        a_2.P1 = info.word16;
                        a_2.R1 = info.setting;
                        a_2.W1 = info.flags;
                    }
                    if (readStationRegisters(fragment, a_2.t1, 0)) {
                        int[] data = CommDevice.paramsResult.data;
                        a_2.w1 = a_2.t1 = data[0];
                        // Bytes 2..5 become a four-character string, or an empty one when all four
                        // are 0.
                        a_2.x1 = data[2] == 0 && data[3] == 0 && data[4] == 0 && data[5] == 0
                                ? ""
                                : new StringBuffer(4).append((char) CommDevice.paramsResult.data[2])
                                .append((char) CommDevice.paramsResult.data[3])
                                .append((char) CommDevice.paramsResult.data[4])
                                .append((char) CommDevice.paramsResult.data[5]).toString();
                        data = CommDevice.paramsResult.data;
                        int error = 6;
                        a_2.y1 = data[6];
                        a_2.z1 = data[7];
                        a_2.A1 = data[8];
                        a_2.B1 = data[9];
                        a_2.C1 = data[10];
                        a_2.H1 = data[11];
                        if (readStationRegisters(fragment, a_2.t1, 12)) {
                            data = CommDevice.paramsResult.data;
                            a_2.I1 = data[0];
                            a_2.J1 = data[1];
                            a_2.K1 = data[2];
                            a_2.S1 = data[3];
                            // unpackDigits reads from the given start index. The value for 36 is
                            // built from the last four bytes of block 24 and the first four of
                            // block 36, joined in buffer.
                            a_2.L1 = FileStorage.unpackDigits(data, 4);
                            if (readStationRegisters(fragment, a_2.t1, 24)) {
                                a_2.M1 = FileStorage.unpackDigits(CommDevice.paramsResult.data, 0);
                                int[] buffer = new int[8];
                                data = CommDevice.paramsResult.data;
                                buffer[0] = data[8];
                                buffer[1] = data[9];
                                buffer[2] = data[10];
                                buffer[3] = data[11];
                                if (readStationRegisters(fragment, a_2.t1, 36)) {
                                    data = CommDevice.paramsResult.data;
                                    buffer[4] = data[0];
                                    buffer[5] = data[1];
                                    buffer[6] = data[2];
                                    buffer[7] = data[3];
                                    a_2.N1 = FileStorage.unpackDigits(buffer, 0);
                                    a_2.O1 = FileStorage.unpackDigits(CommDevice.paramsResult.data, 4);
                                    if (readStationRegisters(fragment, a_2.t1, 48)) {
                                        CommDevice device = fragment.connect;
                                        data = CommDevice.paramsResult.data;
                                        a_2.c2 = data[0];
                                        a_2.X1 = data[1];
                                        // Three little-endian words from bytes 2..7.
                                        a_2.p2 = data[3] * 256 + data[2];
                                        a_2.q2 = data[5] * 256 + data[4];
                                        a_2.r2 = data[7] * 256 + data[6];
                                        int addr = a_2.t1;
                                        a_2.M2 = 0;
                                        PressHoldTimer timer = a_2.B2;
                                        CommDevice.RecordsResult result = CommDevice.recordResult = new CommDevice.RecordsResult();
                                        a_2.M2 = 0;
                                        if (addr >= 32 && addr <= 249) {
                                            int[] frame = new int[20];
                                            device.buildHeader(frame, addr, 7, 1);
                                            frame[7] = 0;
                                            device.mode = 0;
                                            if (device.sendRequest(frame, timer)) {
                                                while (timer.isRunning()) {
                                                }
                                                error = timer.ticks;
                                                if (error != 0) {
                                                    a_2.M2 = error;
                                                } else {
                                                    if (a_2.M2 == 0) {
                                                        a_2.M2 = result.status;
                                                    }
                                                    SystemClock.sleep(150L);
                                                }
                                            } else {
                                                SystemClock.sleep(150L);
                                            }
                                        } else {
                                            // error is still 6 at this point, so an address
                                            // outside 32..249 reports 6.
                                            a_2.M2 = error;
                                        }
                                        if (a_2.M2 == 0) {
                                            CommDevice.RecordsResult records = CommDevice.recordResult;
                                            // With a zero flag the count and time come from the
                                            // reply; otherwise a_2.s2 gets 0 and a_2.t2 gets 0.
                                            if (records.flag == 0) {
                                                a_2.s2 = records.count;
                                                lastRecordTime = records.time;
                                            } else {
                                                a_2.s2 = 0;
                                            }
                                            a_2.t2 = lastRecordTime;
                                            if (!new SettingsSnapshot().sameSettings(oldSettings)) {
                                                PrijimacZprav.saveConfig(a_2.stationDir, a_2.stationId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            DeviceAdapter adapter = new DeviceAdapter(appContext, devices);
            deviceList.setAdapter(adapter);
            if (a_2.M2 == 0) {
                startActivity(new Intent(appContext, ActivityNastaveniPresKabel.class));
            } else
                Toast.makeText(appContext, "Chyba nacteni stavu komunikatoru...", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final class LoadDevicesTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            // After a 2 s pause it probes 32..249 once and adds that one answering station, with a
            // name read from apidi.cfg keyed by its number. It then walks 0..31, adding each
            // device that answers and continuing one above it, and finally replaces the fragment's
            // list.
            while (a_2.x2.isRunning()) {
            }
            a_2.x2.start();
            int address = 0;
            publishProgress();
            SystemClock.sleep(2000L);
            ArrayList<DeviceItem> newDevices = new ArrayList<>();
            UsbSerialFragment fragment = UsbSerialFragment.this;
            if (fragment.probeStation(32, 249)) {
                CommDevice.ProbeResult timeResult = CommDevice.timeResult;
                int type = timeResult.type;
                // Types 128 and 129 get short labels and any other type gets an empty one.
                String locality = type != 128 ? type != 129 ? "" : "kom." : "zazn.";
                String sDevName = FileStorage.readConfig(a_2.c1, Integer.toString(timeResult.number), "",
                        a_2.c1 + "/apidi.cfg");
                CommDevice.ProbeResult probe = CommDevice.timeResult;
                int number = probe.number;
                newDevices.add(new DeviceItem(probe.address, probe.type, number, sDevName, locality,
                        String.valueOf(number), String.valueOf(CommDevice.timeResult.address)));
            }
            // The loop ends when a probe fails or answers above 31, since probeStation returns
            // false for both.
            for (; address <= 31 && fragment.probeStation(address, 31); address = lastDeviceAddress + 1) {
                CommDevice.ProbeResult timeResult = CommDevice.timeResult;
                int type = timeResult.type;
                String locality = type != 0 ? "" : "váha";
                int number = timeResult.number;
                newDevices.add(new DeviceItem(timeResult.address, type, number, "", locality, String.valueOf(number),
                        String.valueOf(CommDevice.timeResult.address)));
            }
            // The list is swapped on the worker thread, and onPostExecute then builds a new
            // adapter over it.
            fragment.devices = newDevices;
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            a_2.x2.stop();
            progressBar.setVisibility(View.INVISIBLE);
            DeviceAdapter adapter = new DeviceAdapter(appContext, devices);
            deviceList.setAdapter(adapter);
        }

        @Override
        public void onProgressUpdate(Void... values) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row of the device list: the probe's address, its type as kind, its device number as channel,
     * and display strings.
     */
    public final class DeviceItem {
        public final int address;
        public final int kind;
        public final int channel;
        public final String name;
        public final String typeText;
        public final String valueText;
        public final String addressText;

        public DeviceItem(int address, int kind, int channel, String name, String typeText, String valueText,
                String addressText) {
            this.address = address;
            this.kind = kind;
            this.channel = channel;
            this.name = name;
            this.typeText = typeText;
            this.valueText = valueText;
            this.addressText = addressText;
        }
    }

    public final class DeviceAdapter extends ArrayAdapter<DeviceItem> {
        public ArrayList<DeviceItem> items = new ArrayList<>();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.radka_seznam_zarizeni, null);

            TextView cisloZar = (TextView) v.findViewById(R.id.textView_cislo_zar);
            TextView druhZar = (TextView) v.findViewById(R.id.textView_druh_zar);
            TextView nazevZar = (TextView) v.findViewById(R.id.textView_nazev_stan);

            // Addresses below 32 show the address text and others show the device number.
            cisloZar.setText(items.get(position).address < 32 ? items.get(position).addressText
                    : items.get(position).valueText);
            druhZar.setText(items.get(position).typeText);
            nazevZar.setText(items.get(position).name);
            return v;
        }

        public DeviceAdapter(Context context, ArrayList<DeviceItem> data) {
            super(context, R.layout.radka_seznam_zarizeni, data);
            // items is the same list object given to the superclass, so getView and getCount read
            // the same data.
            this.items = data;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }
    }
}
