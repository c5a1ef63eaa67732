// Stand-in for the usb-serial-for-android library (not served by Maven Central): only the members
// the app calls, written from its callers. A CDC-ACM port over Android's UsbDeviceConnection:
// the communication interface takes SET_LINE_CODING / SET_CONTROL_LINE_STATE, the data interface's
// bulk endpoints carry the bytes.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    public final UsbDevice device;
    public final List<UsbSerialPort> ports;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.ports = Collections.<UsbSerialPort>singletonList(new CdcAcmSerialPort());
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    public class CdcAcmSerialPort implements UsbSerialPort {
        private static final int REQUEST_TYPE_CLASS_INTERFACE = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;

        public UsbDeviceConnection connection;
        public UsbInterface controlInterface;
        public UsbInterface dataInterface;
        public UsbEndpoint readEndpoint;
        public UsbEndpoint writeEndpoint;
        public UsbRequest readRequest;
        public boolean dtr;
        public boolean rts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    controlInterface = usbInterface;
                } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    dataInterface = usbInterface;
                }
            }
            if (controlInterface == null || dataInterface == null) {
                throw new IOException("No CDC-ACM interfaces");
            }
            if (!connection.claimInterface(controlInterface, true) || !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim the interfaces");
            }
            for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = dataInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
            }
            readRequest = new UsbRequest();
            if (readEndpoint == null || writeEndpoint == null || !readRequest.initialize(connection, readEndpoint)) {
                throw new IOException("No bulk endpoints");
            }
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            readRequest.close();
            connection.releaseInterface(dataInterface);
            connection.releaseInterface(controlInterface);
            connection.close();
            connection = null;
        }

        private void sendControl(int request, int value, byte[] data) throws IOException {
            int length = data == null ? 0 : data.length;
            if (connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE, request, value, controlInterface.getId(),
                    data, length, 5000) < 0) {
                throw new IOException("Control transfer failed");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // line coding: dwDTERate, bCharFormat (0 = 1 stop bit, 2 = 2 stop bits), bParityType, bDataBits
            byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == 2 ? 2 : 0), (byte) parity, (byte) dataBits};
            // This stub checks no argument and sends every stop-bit value other than 2 as one stop
            // bit. The library throws IllegalArgumentException for a baud rate of zero or less or
            // an unknown stop-bit or parity value, and sends 1.5 stop bits as code 1.
            sendControl(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            sendControl(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            sendControl(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            if (connection == null) {
                throw new IOException("Not open");
            }
            if (connection.bulkTransfer(writeEndpoint, src, src.length, timeout) != src.length) {
                throw new IOException("Write failed");
            }
        }

        @Override
        public int read(byte[] dest) throws IOException {
            UsbDeviceConnection current = connection;
            if (current == null) {
                throw new IOException("Not open");
            }
            // one transfer of at most a packet, so a short packet ends it
            ByteBuffer buffer = ByteBuffer.wrap(dest);
            if (!readRequest.queue(buffer, Math.min(dest.length, readEndpoint.getMaxPacketSize()))
                    || current.requestWait() != readRequest) {
                throw new IOException("Read failed");
            }
            return buffer.position();
        }
    }
}
