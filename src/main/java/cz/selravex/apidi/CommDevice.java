package cz.selravex.apidi;

import android.os.SystemClock;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import android.support.v4.media.session.a_2;

import app.dialog.PressHoldTimer;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

/*
	Synchronous command exchange with the decoder over the USB serial port.
*/
public final class CommDevice 
{
	/**
	 * Static slots shared by every instance; each command call below replaces currentFrame or
	 * buffer with a fresh object.
	 */
	public static Parameters primaryParams;	
	public static Parameters secondaryParams;	
	public static ChannelTable channelTable;	
	public static Mode mode;	
	public static Buffer buffer;
	public static  Index index;
	public static Counters counters;	
	public static Frame currentFrame;	
	public static DeviceState state;	
	public static Header header;
	public int status;
	/**
	 * Holds 20 slots, so transmit accepts a data block of at most 13 bytes (20 minus the 7-byte
	 * header).
	 */
	public final int[] frameBuffer = new int[20];
    public int readIndex = 0;
    public int writeIndex = 0;
    public int frameLength = 0;
    public int dataOffset = 0;
	public int reserved0, reserved1, reserved2, reserved3, reserved4, reserved5;
	
	public int command; 
	public int lastMode;
    /**
     * Key of the most recently built frame; transmit XORs with it.
     */
    public int xorKey = 0;	
    public final int[] scratch = new int[1];	
	public final int[] table = new int[64];

	public PressHoldTimer writer;
	
	public final class Parameters
	{
		public int id;
		public int threshold;
		public int timeout;
		public int offset;
		public int limit;
		public int count;
		public int priority;
		public int extra;
		public int retries;
		public int interval;
		public int flags;
	}
	
	public final class Header
	{
		public int type;
		public int length;
		public int checksum;
		public int flags;
	}
	
	public final class Mode
	{
		public int value;		
	}
	
	public final class Frame
	{
		public int value;		
	}
	
	public final class Buffer
	{
		public final int[] data;		
		public int count;
		public Buffer(int count) 
		{
			this.data = new int[count];
		}
	}
	
	public final class Index
	{
		public int position;		
	}
	
	public final class ChannelTable
	{
		public final int[] values;
		public int row;
		public ChannelTable(int addrMin) 
		{   
			row = 0;
			values = new int[((511 - addrMin + 1)*64)];
			for (int  i = 0; i < values.length; i++)          
				values[i] = 255;            
		} 
	}	
	
	public final class DeviceState
	{
		public int speed;
		public int dataBits;
		public int parity;
		public int stopBits;
		public int flowControl;
		public int timeout;
		public float scale;
		public float gain;
		public int offset;		
		public int threshold;
		public int maxValue;
		public int minValue;
	}
	
	public final class Counters
	{
		public int received;		
		public int retries;
		public int errors;
		public int sent;		
	}
	
	/**
	 * Sets the DTR line. Returns false when no port is open or the call throws.
	 */
	public static boolean setDtr(boolean onOff)
	{	
		try 
		{
			UsbSerialPort port = UsbSerialFragment.decodeHeader.port;
			if (port == null)
				throw new IOException("not connected");
			port.setDTR(onOff);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		} 
		return true;		
	}
	
	/**
	 * Expects each value in 0..255. Values above 127 become their signed byte form (200 becomes
	 * -56). Values below -128 or above 255 make Byte.parseByte throw, and the method returns
	 * false.
	 */
	public static boolean writeBytes(int[] values)
	{			
		int val;
		try 
		{
			byte[] bytes = new byte[values.length];
			for (int i = 0; i < values.length; i++) 
			{
				val = (values[i] > 127 ? values[i] - 256 : values[i]);
				bytes[i] = Byte.parseByte(String.valueOf(val));
			}		
			UsbSerialPort port = UsbSerialFragment.decodeHeader.port;
			if (port == null)
				throw new IOException("not connected");
			port.write(bytes, 2000);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		} 
		return true;		
	}
	
	// command 5: switches the device to mode 0, 1 or 2
	public final boolean sendModeCommand(int id, int mode)
	{
	
		boolean result = false;
		
		currentFrame = new Frame();
		PressHoldTimer timer = a_2.y2;	
		a_2.M2 = 0;
		
		// Accepted ids are 0x20..0xf9 and 0xfb, and modes 0..2. Bad input sets M2 to 6 and sends
		// nothing.
		if (((id >= 0x20 && id <= 0xf9) || id == 0xfb) == false)    
		{
			a_2.M2 = 6;
			return result;   
		}    
		else if (mode != 1 && mode != 0 && mode != 2) 
		{
			a_2.M2 = 6;
			return result;   
		}   
		
		int[] frame = new int[20];
		// Command 5 with a one-byte data block that holds the mode.
		buildFrame(frame, id, 5, 1);
		frame[7] = mode;		
		lastMode = mode;
		status = 0;
		
		if (transmit(frame, timer)== false) // ODVYSÍLÁ PŘÍKAZ
		{
			SystemClock.sleep(150);
			return false;
		}
		
		while (timer.isRunning())  ;

		// After the wait, a nonzero tick count fails only mode 2. For modes 0 and 1 the result
		// still comes from M2 or the frame value.
		if (timer.ticks != 0) 
		{
			if (mode == 2) 
			{
				a_2.M2 = timer.ticks;
				return false;
			} 
		}
		
		// Unless M2 was set during the wait, currentFrame.value becomes the result.
		if (a_2.M2 == 0)
			a_2.M2 = currentFrame.value;   
		
		// Pause after the exchange: 200 ms after mode 0, 150 ms after modes 1 and 2.
		switch (mode) 
		{
			case 0:
				SystemClock.sleep(200);
				break;
			case 1:
				SystemClock.sleep(150);
				break;
			case 2:
				SystemClock.sleep(150);
				break;
			default:
				;
			break;
		}
		// Success only when M2 ends at 0.
		if (a_2.M2 == 0)
			result = true;

		return result;
	}

	
	
	// command 2: sends an address and a count
	public final boolean sendConfigCommand(int id, int address, int count)
	{
		boolean result = false;		
		PressHoldTimer timer = a_2.A2;	
		buffer = new Buffer(count);
		a_2.M2 = 0;
				
		// Ranges are id 0..0xf9, address 0..129 and count 0..12. A failed check leaves M2 at 6 and
		// returns false without sending.
		if (id < 0 || id > 0xf9)   
		{
			a_2.M2 = 6;
        }    
		else if (address < 0 || address > 129)    
		{
			a_2.M2 = 6;
        }    
		else if (count < 0 || count > 12)   
		{
			a_2.M2 = 6;
		}   
		else 
		{
			int[] frame = new int[20];
			// Command 2 with a two-byte data block: address, then count.
			buildFrame(frame, id, 2, 2);
			frame[7] = address;
			frame[8] = count;
			status = 0;
			if (transmit(frame, timer)== false) // ODVYSÍLÁ PŘÍKAZ
			{
				SystemClock.sleep(150);
				return false;
			}
			
			while (timer.isRunning())  ;

			// Any nonzero tick count after the wait fails the command and is reported in M2.
			if (timer.ticks != 0) 
			{
				a_2.M2 = timer.ticks;
				return false;
            }	        
			// Otherwise buffer.count becomes the result, unless M2 was already set.
			if (a_2.M2 == 0)
				a_2.M2 = buffer.count;   
			SystemClock.sleep(150);
			if (a_2.M2 == 0)
				result = true;
		}
		return result;
	}

	/**
	 * Fills the 7-byte header: start 0x55, id, 0xfd, command, checksum slot, data length, key. The
	 * caller writes the data block from index 7.
	 */
	public final void buildFrame(int[] frame, int id, int divider, int lenght)
	{
		frame[0] = 0x55;
		frame[1] = id;
		frame[2] = 0xfd;
		frame[3] = divider;
		frame[4] = 0;				// checksum, filled in by transmit
		frame[5] = lenght;			// number of bytes of data block
		Calendar cal = new GregorianCalendar();
		long time = cal.getTimeInMillis();			
		Random r = new Random(time);
		// nextInt(255) yields 0..254. A 0 is replaced, so the key always changes the bytes it is
		// XORed with.
		int i = r.nextInt(255);			
		if (i == 0 || i == 255) i = 0xcb;
		frame[6] = i; // pseudo random key	
		xorKey = i;	
		
		command = divider;  
	}

	public final boolean transmit(int[] frame, PressHoldTimer timer)      
	{
        // Data length must fit frameBuffer: 0..13 with 20 slots.
        if (frame[5] < 0 || frame[5] > (frameBuffer.length - 7   )) 
		{
            a_2.M2 = 6;
            return false;   
        }	        
		// Reset before sending so state from the previous exchange is not reused.
		writer = timer;        
        readIndex = 0;
        writeIndex = 0;
		
		// Example: one data byte gives 8 frame bytes, and 9 bytes on the wire with the leading
		// zero.
		int length = frame[5] + 7;
        frameLength = length + 1;
        dataOffset = 7;
        		
		for (int i = 0;i < frameBuffer.length; i++)
			frameBuffer[i] = 0;
		
		byte[] bytes = new byte[frameLength];	// leading zero byte followed by the frame
		
		int checksum = 0;
        try 
		{
			// The sum includes index 4, so frame[4] must still be 0 here, as buildFrame leaves it.
			for (int i = 0; i < length; i++)
				checksum += frame[i];
			frame[4] = checksum % 256;
            bytes[0] = 0;
			for (int i = 1; i < frameLength; i++) 
			{
				int val = (frame[i - 1] > 127 ? frame[i - 1] - 256 : frame[i - 1]);		
				bytes[i] = Byte.parseByte(String.valueOf(val));
			}
			// XOR starts at index 2, the id. The leading zero and 0x55 stay plain, and so does
			// index 7, which carries frame[6], the key.
			for (int i = 2; i < frameLength; i++)
			{
				if (i == 7) 
				{
					; // the key byte is sent unencrypted
				}
				else 
				{
					bytes[i] = (byte)(bytes[i] ^ xorKey);
				}		
			}        
            // The timer starts before the write, so the wait also covers the write. The failure
            // path below stops it.
            writer.start();   
			
			UsbSerialPort port = UsbSerialFragment.decodeHeader.port;
			if (port == null)
				throw new IOException("not connected");
			
			port.write(bytes, 2000);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			timer.stop();			
            return false;   
        } 

        return true;    
    }   

}
