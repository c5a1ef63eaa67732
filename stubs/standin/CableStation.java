// Stand-in for the hardware that can't be had: a station (recorder or communicator) and its scales
// at the end of the USB cable (a CDC-ACM adapter, 0x16D0:0x087E). It answers the bus protocol that
// CommDevice and UsbSerialFragment speak, from its own state: bus addresses, station number and
// kind, registers, clock, flags, the record memory ring with its pointers and the block download,
// and the scales' registers and raw readings. A test attaches it where Robolectric's USB shadows
// let it see the app's bulk transfers (receive) and answer them.
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class CableStation {
    public static final int VENDOR_ID = 0x16D0;
    public static final int PRODUCT_ID = 0x087E;
    public static final int RECORDS = 8160;

    /** A scale on the scale bus, reachable while the station's channel is on. */
    public static class Scale {
        /** 0 bus address, 1-2 weight correction (0.1 kg), 12-35 calibration, 41-45 service data, 128-129 firmware. */
        public final int[] registers = new int[130];
        /** Raw 24-bit readings the scale measures (cmd 3), and its fault byte. */
        public final int[] readings = new int[4];
        public int fault;
        /** What the station records for this scale in a measurement round: 11-bit value, 12-bit offset. */
        public int value;
        public int offset;

        public Scale(int address, int identifier) {
            registers[0] = address;
            registers[41] = identifier & 0xFF;
            registers[42] = identifier >> 8 & 0xFF;
        }

        public int address() {
            return registers[0];
        }

        public int register16(int register) {
            return (short) (registers[register] | registers[register + 1] << 8);
        }

        public void setRegister16(int register, int value) {
            registers[register] = value & 0xFF;
            registers[register + 1] = value >> 8 & 0xFF;
        }
    }

    /** 0 bus address, 2-5 PIN, 6-14 timing and SMS settings, 16-47 phone numbers (BCD), 48-55 the rest. */
    public final int[] registers = new int[130];
    public int number;
    public int kind;
    /** 0x08 transfer on, 0x10 clock set, 0x20 measuring on. */
    public int flags;
    public int battery = 125;
    public int firmware = 215;
    /** Station time (seconds since 2000-01-01 00:00 station time) when it was set, and when that was. */
    public int clockSeconds;
    public long clockSetAt = now();
    public boolean channelOn;
    /** False: the station and scales are off the bus and nothing answers. */
    public boolean answering = true;
    public int restarts;
    /** 512 blocks of 64 bytes: the 8160 four-byte records, then (blocks 510-511) the inverted pointers. */
    public final int[] memory = new int[32768];
    public final ArrayList<Scale> scales = new ArrayList<>();

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean streaming;
    private int streamBlock;
    private int streamLast;
    private int key;

    public CableStation(int address, int number, int kind) {
        registers[0] = address;
        this.number = number;
        this.kind = kind;
        eraseMemory();
    }

    public int address() {
        return registers[0];
    }

    private static long now() {
        return new GregorianCalendar().getTimeInMillis();
    }

    /** The station clock now, in seconds since 2000-01-01 00:00 station time. */
    public int clock() {
        return clockSeconds + (int) ((now() - clockSetAt) / 1000);
    }

    // ------------------------------------------------------------------ record memory

    public void eraseMemory() {
        java.util.Arrays.fill(memory, 0xFF);
    }

    /** Number of measurement rounds stored (9999 once the ring has wrapped). */
    public int recordCount() {
        return (~memory[32640 + 64] & 0xFF) << 8 | ~memory[32640] & 0xFF;
    }

    /** Index of the newest round's header record. */
    public int lastRecord() {
        return (~memory[32640 + 65] & 0xFF) << 8 | ~memory[32640 + 1] & 0xFF;
    }

    private void setPointers(int count, int last) {
        memory[32640 + 126] = 0xFF;
        memory[32640] = ~count & 0xFF;
        memory[32640 + 1] = ~last & 0xFF;
        memory[32640 + 64] = ~(count >> 8) & 0xFF;
        memory[32640 + 65] = ~(last >> 8) & 0xFF;
    }

    private void putRecord(int index, int b0, int b1, int b2, int b3) {
        int pos = index % RECORDS * 4;
        memory[pos] = b0;
        memory[pos + 1] = b1;
        memory[pos + 2] = b2;
        memory[pos + 3] = b3;
    }

    /**
     * Stores one measurement round taken at the given hour (hours since 2000-01-01 00:00 station time):
     * rows of {scale number, value, offset, flag}, then the round's header. Records are stored with
     * key 0, so they need no scrambling.
     */
    public void addRound(int hours, int[][] rows) {
        int count = recordCount();
        int index = count == 0 ? 0 : lastRecord() + 1;
        for (int[] row : rows) {
            putRecord(index++, row[1] >> 4 & 0x7F, (row[1] & 0x0F) << 4 | row[2] >> 8 & 0x0F, row[2] & 0xFF,
                    (row[3] & 7) << 5 | row[0] & 0x1F);
        }
        putRecord(index, 0x80 | rows.length >> 4 & 1, (rows.length & 0x0F) << 4 | hours >> 16 & 0x0F,
                hours >> 8 & 0xFF, hours & 0xFF);
        setPointers(count >= 9999 || index >= RECORDS ? 9999 : count + 1, index % RECORDS);
    }

    /** One round now from the scales' current values (the one-off record, cmd 9 stage 3). */
    public void measureNow() {
        int[][] rows = new int[scales.size()][];
        for (int i = 0; i < rows.length; i++) {
            Scale scale = scales.get(i);
            rows[i] = new int[]{scale.address(), scale.value, scale.offset, 0};
        }
        addRound(clock() / 3600, rows);
    }

    // ------------------------------------------------------------------ bus

    /** The cable's USB device: a CDC-ACM adapter whose bulk IN endpoint sends one byte per packet. */
    public UsbDevice usbDevice() {
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_COMM, 0, 0,
                null, "Kabel", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false,
                false).build(new IUsbSerialReader.Default());
    }

    /** Takes the bytes the app wrote to the cable and returns the bytes the bus sends back. */
    public synchronized byte[] receive(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b : data) {
            int value = b & 0xFF;
            if (streaming) {
                stream(value, out);
            } else if (frame.size() > 0 || value == 0x55) {
                frame.write(value);
                byte[] raw = frame.toByteArray();
                if (raw.length >= 7 && raw.length == 7 + ((raw[5] ^ raw[6]) & 0xFF)) {
                    frame.reset();
                    request(raw, out);
                } else if (raw.length >= 7 && ((raw[5] ^ raw[6]) & 0xFF) > 13) {
                    frame.reset();
                }
            }
        }
        return out.toByteArray();
    }

    // block download: 0x44 sends (again) the current block, 0x22 the next one, 0x88 ends it
    private void stream(int control, ByteArrayOutputStream out) {
        if (control == 0x22) {
            streamBlock++;
        }
        if (control == 0x88) {
            streaming = false;
            out.write(0);
            reply(out, address(), 10, 0, new int[0]);
        } else if ((control == 0x22 || control == 0x44) && streamBlock <= streamLast) {
            int sum = 0;
            out.write(0x55);
            for (int i = streamBlock * 64; i < streamBlock * 64 + 64; i++) {
                out.write(memory[i]);
                sum += memory[i];
            }
            out.write(sum & 0xFF);
        }
    }

    private void request(byte[] raw, ByteArrayOutputStream out) {
        key = raw[6] & 0xFF;
        int[] f = new int[raw.length];
        int sum = 0;
        for (int i = 0; i < raw.length; i++) {
            f[i] = (i == 0 || i == 6 ? raw[i] : raw[i] ^ key) & 0xFF;
            sum += i == 4 ? 0 : f[i];
        }
        if (!answering || f[2] != 0xFD || (sum & 0xFF) != f[4]) {
            return;
        }
        int[] d = java.util.Arrays.copyOfRange(f, 7, f.length);
        int destination = f[1];
        int command = f[3];
        if (destination == 0xFF && command == 6) {
            probe(d[0], out);
        } else if (destination == address()) {
            station(command, d, out);
        } else if (destination < 32 && channelOn) {
            for (Scale scale : scales) {
                if (scale.address() == destination) {
                    scale(scale, command, d, out);
                    break;
                }
            }
        }
    }

    // the lowest address at or above start answers
    private void probe(int start, ByteArrayOutputStream out) {
        Scale found = null;
        for (Scale scale : scales) {
            if (channelOn && scale.address() >= start && (found == null || scale.address() < found.address())) {
                found = scale;
            }
        }
        int[] data = new int[13];
        if (found != null) {
            data[11] = found.registers[41];
            data[12] = found.registers[42];
            reply(out, found.address(), 6, 0, data);
        } else if (address() >= start) {
            stationState(data);
            reply(out, address(), 6, 0, data);
        }
    }

    // reply data [7..19]: kind, flags, minute, hours (3 bytes), 2 unused, battery, firmware, number
    private void stationState(int[] data) {
        int time = clock();
        data[0] = kind;
        data[1] = flags;
        data[2] = time / 60 % 60;
        data[3] = time / 3600 & 0xFF;
        data[4] = time / 3600 >> 8 & 0xFF;
        data[5] = time / 3600 >> 16 & 0xFF;
        data[8] = battery;
        data[9] = firmware & 0xFF;
        data[10] = firmware >> 8 & 0xFF;
        data[11] = number & 0xFF;
        data[12] = number >> 8 & 0xFF;
    }

    private void station(int command, int[] d, ByteArrayOutputStream out) {
        int[] data = new int[13];
        switch (command) {
            case 1:
                System.arraycopy(d, 1, registers, d[0], d.length - 1);
                reply(out, address(), 1, 0, new int[0]);
                break;
            case 2:
                reply(out, address(), 2, 0, read(registers, d[0], d[1]));
                break;
            case 5:
                if (d[0] != 2) {
                    channelOn = d[0] == 1;
                }
                reply(out, address(), 5, 0, new int[0]);
                break;
            case 7: {
                int count = recordCount();
                int last = lastRecord() * 4;
                data[1] = count & 0xFF;
                data[2] = count >> 8 & 0xFF;
                data[3] = memory[last + 3];
                data[4] = memory[last + 2];
                data[5] = memory[last + 1] & 0x0F;
                data[11] = count == 0 ? 1 : 0;
                reply(out, address(), 7, 0, data);
                break;
            }
            case 8:
                stationState(data);
                reply(out, address(), 8, 0, data);
                break;
            case 9:
                // d: kind, flags, minute, hours (3 bytes), first hour, interval, 4 unused, stage
                if (d[12] == 1) {
                    // the clock-set flag is the station's own: only setting the clock sets it
                    flags = d[1] & ~0x10 | flags & 0x10;
                    registers[6] = d[6];
                    registers[7] = d[7];
                } else if (d[12] == 2) {
                    flags = d[1];
                    clockSeconds = (d[3] | d[4] << 8 | d[5] << 16) * 3600 + d[2] * 60;
                    clockSetAt = now();
                } else if (d[12] == 3) {
                    measureNow();
                }
                reply(out, address(), 9, 0, new int[0]);
                break;
            case 10:
                if (d[0] == 1) {
                    eraseMemory();
                    reply(out, address(), 10, 0, new int[0]);
                } else if (d[0] == 2) {
                    streaming = true;
                    streamBlock = d[1] | d[2] << 8;
                    streamLast = d[3] | d[4] << 8;
                }
                break;
            case 12:
                restarts++;
                stationState(data);
                reply(out, address(), 12, 0, data);
                break;
            default:
                break;
        }
    }

    private void scale(Scale scale, int command, int[] d, ByteArrayOutputStream out) {
        int address = scale.address();
        if (command == 1) {
            System.arraycopy(d, 1, scale.registers, d[0], d.length - 1);
            reply(out, address, 1, 0, new int[0]);
        } else if (command == 2) {
            reply(out, address, 2, 0, read(scale.registers, d[0], d[1]));
        } else if (command == 3) {
            int[] data = new int[13];
            for (int i = 0; i < 4; i++) {
                data[i * 3] = scale.readings[i] & 0xFF;
                data[i * 3 + 1] = scale.readings[i] >> 8 & 0xFF;
                data[i * 3 + 2] = scale.readings[i] >> 16 & 0xFF;
            }
            data[12] = scale.fault;
            reply(out, address, 3, 0, data);
        }
    }

    // register read reply: the first register, then the values
    private static int[] read(int[] registers, int first, int count) {
        int[] data = new int[count + 1];
        data[0] = first;
        System.arraycopy(registers, first, data, 1, count);
        return data;
    }

    // reply frame: 0x55, 0xFD, source, 0x80 | command, checksum, length, status, data; all but the
    // first byte scrambled with the request's key
    private void reply(ByteArrayOutputStream out, int source, int command, int status, int[] data) {
        int[] f = new int[7 + data.length];
        f[0] = 0x55;
        f[1] = 0xFD;
        f[2] = source;
        f[3] = 0x80 | command;
        f[5] = data.length;
        f[6] = status;
        System.arraycopy(data, 0, f, 7, data.length);
        int sum = 0;
        for (int value : f) {
            sum += value;
        }
        f[4] = sum & 0xFF;
        for (int i = 0; i < f.length; i++) {
            out.write(i == 0 ? f[i] : f[i] ^ key);
        }
    }
}
