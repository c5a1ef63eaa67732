/*
 * Sends numbered commands to a device over the USB serial port held by
 * UsbSerialFragment.ioManager. Each command method validates its arguments and sets a_2.M2 to 6 on
 * rejection. It then fills a 20-slot frame through buildHeader and passes it to sendRequest.
 * sendRequest adds the checksum, XORs the frame with the key that buildHeader just chose, starts
 * the given PressHoldTimer and writes the bytes. The caller spins until the timer stops, then
 * turns the timer's ticks or the status of the static result object into a_2.M2, where 0 means
 * success. buildHeader must therefore run immediately before sendRequest on the same instance,
 * because xorKey is shared state.
 */
package cz.selravex.apidi;

import android.os.SystemClock;

import com.hoho.android.usbserial.driver.UsbSerialPort;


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
	 * Static slots shared by every instance; each command call below replaces ackResult or
	 * paramsResult with a fresh object.
	 */
	public static StationInfo readResult;	
	public static StationInfo resetResult;	
	public static BlockResult blockResult;	
	public static WriteResult writeResult;	
	public static Buffer paramsResult;
	public static  ClockResult clockResult;
	public static ProbeResult timeResult;	
	public static Frame ackResult;	
	public static WeightResult weightResult;	
	public static RecordsResult recordResult;
	/**
	 * Both command methods reset this to 0 before sending.
	 */
	public int mode;
	/**
	 * Holds 20 slots, so sendRequest accepts a data block of at most 13 bytes (20 minus the 7-byte
	 * header).
	 */
	public final int[] rxFrame = new int[20];
    public int frameIndex = 0;
    public int limit = 0;
    /**
     * Set by sendRequest to the data length plus 8: the 7-byte header, the data block and one
     * leading zero byte. For example, request's 2-byte block gives 10.
     */
    public int frameLength = 0;
    public int rxCount = 0;
	public int retryCount, sentCount, totalCount, offset, txPos, checksum;
	
	public int deviceType; 
	public int replyMode;
    /**
     * Key of the most recently built frame; sendRequest XORs with it.
     */
    public int xorKey = 0;	
    public final int[] txBuffer = new int[1];	
	public final int[] txTemp = new int[64];

	/**
	 * The timer of the request in flight; sendRequest stores it here and starts it before writing.
	 */
	public PressHoldTimer serial;
	
	public static final class StationInfo
	{
		public int address;
		public int status;
		public int setting;
		public int flags;
		public int minutes;
		public int hoursLow;
		public int hoursMid;
		public int hoursHigh;
		public int byte15;
		public int word16;
		public int word18;
	}
	
	public static final class RecordsResult
	{
		public int status;
		public int count;
		public int time;
		public int flag;
	}
	
	public static final class WriteResult
	{
		public int status;		
	}
	
	public static final class Frame
	{
		public int status;		
	}
	
	public static final class Buffer
	{
		public final int[] data;		
		public int status;
		public Buffer(int count) 
		{
			this.data = new int[count];
		}
	}
	
	public static final class ClockResult
	{
		public int status;		
	}
	
	public static final class BlockResult
	{
		public final int[] data;
		public int status;
		public BlockResult(int firstBlock) 
		{   
			status = 0;
			// One 64-entry block for each number from firstBlock to 511, every entry preset to
			// 255. For example, firstBlock 500 gives 12 * 64 = 768 entries. A firstBlock above 512
			// makes the size negative and throws.
			data = new int[((511 - firstBlock + 1)*64)];
			for (int  i = 0; i < data.length; i++)          
				data[i] = 255;            
		} 
	}	
	
	public static final class WeightResult
	{
		public int status;
		public int reading1;
		public int reading2;
		public int reading3;
		public int reading4;
		public int fault;
		public float weight;
		public float temperature;
		public int identifier;		
		public int type;
		public int productionYear;
		public int firmwareVersion;
	}
	
	public static final class ProbeResult
	{
		public int address;		
		public int status;
		public int type;
		public int number;		
	}
	
	/**
	 * Sets the DTR line. Any exception, including having no open port, is printed and reported as
	 * false.
	 */
	public static boolean switchDirect(boolean onOff)
	{	
		try 
		{
			UsbSerialPort port = UsbSerialFragment.ioManager.port;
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
	
	public static boolean sendFrame(int[] values)
	{			
		int val;
		try 
		{
			byte[] bytes = new byte[values.length];
			for (int i = 0; i < values.length; i++) 
			{
				// Values above 127 are shifted into the signed byte range, for example 200 becomes
				// -56. A value that still falls outside -128..127 makes parseByte throw, which
				// ends in false with M2 set to 19.
				val = (values[i] > 127 ? values[i] - 256 : values[i]);
				bytes[i] = Byte.parseByte(String.valueOf(val));
			}		
			UsbSerialPort port = UsbSerialFragment.ioManager.port;
			if (port == null)
				throw new IOException("not connected");
			port.write(bytes, 2000);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			a_2.M2 = 19;
			return false;
		} 
		return true;		
	}
	
	// command 5: switches the device to mode 0, 1 or 2
	public final boolean setChannel(int id, int mode)
	{
	
		boolean result = false;
		
		ackResult = new Frame();
		PressHoldTimer timer = a_2.y2;	
		a_2.M2 = 0;
		
		// Only ids 0x20..0xf9 and 0xfb are accepted here, a narrower range than request allows.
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
		buildHeader(frame, id, 5, 1);
		frame[7] = mode;		
		replyMode = mode;
		this.mode = 0;
		
		if (sendRequest(frame, timer)== false) // ODVYSÍLÁ PŘÍKAZ
		{
			SystemClock.sleep(150);
			return false;
		}
		
		while (timer.isRunning())  ;

		// Nonzero ticks are turned into the error code only for mode 2; modes 0 and 1 fall through
		// to the ackResult status.
		if (timer.ticks != 0) 
		{
			if (mode == 2) 
			{
				a_2.M2 = timer.ticks;
				return false;
			} 
		}
		
		// Unless M2 was set during the wait, ackResult.status becomes the result.
		if (a_2.M2 == 0)
			a_2.M2 = ackResult.status;   
		
		// Pause after the exchange: 200 ms for mode 0 and 150 ms for modes 1 and 2.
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
		if (a_2.M2 == 0)
			result = true;

		return result;
	}

	
	
	// command 2: sends an address and a count
	public final boolean request(int id, int address, int count)
	{
		boolean result = false;		
		PressHoldTimer timer = a_2.A2;	
		// paramsResult is replaced before validation, so a rejected call still leaves a fresh
		// Buffer. Math.max keeps a negative count from throwing on allocation.
		paramsResult = new Buffer(Math.max(count, 0));
		a_2.M2 = 0;
				
		// Accepted ranges are id 0..0xf9, address 0..129 and count 0..12.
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
			buildHeader(frame, id, 2, 2);
			frame[7] = address;
			frame[8] = count;
			mode = 0;
			if (sendRequest(frame, timer)== false) // ODVYSÍLÁ PŘÍKAZ
			{
				SystemClock.sleep(150);
				return false;
			}
			
			while (timer.isRunning())  ;

			// Here any nonzero tick count becomes the error code, whatever the command arguments
			// were.
			if (timer.ticks != 0) 
			{
				a_2.M2 = timer.ticks;
				return false;
            }	        
			// Otherwise paramsResult.status becomes the result, unless M2 was already set.
			if (a_2.M2 == 0)
				a_2.M2 = paramsResult.status;   
			SystemClock.sleep(150);
			if (a_2.M2 == 0)
				result = true;
		}
		return result;
	}

	public final void buildHeader(int[] frame, int id, int command, int length)
	{
		frame[0] = 0x55;
		frame[1] = id;
		frame[2] = 0xfd;
		frame[3] = command;
		frame[4] = 0;				// checksum, filled in by sendRequest
		frame[5] = length;			// number of bytes of data block
		Calendar cal = new GregorianCalendar();
		long time = cal.getTimeInMillis();			
		Random r = new Random(time);
		// nextInt(255) yields 0..254 and 0 is replaced by 0xcb, so the key lies in 1..254. The
		// seed is the current millisecond, so two headers built in the same millisecond share a
		// key.
		int i = r.nextInt(255);			
		if (i == 0 || i == 255) i = 0xcb;
		frame[6] = i; // pseudo random key	
		xorKey = i;	
		
		deviceType = command;  
	}

	public final boolean sendRequest(int[] frame, PressHoldTimer timer)      
	{
        // Data length must fit rxFrame: 0..13 with 20 slots.
        if (frame[5] < 0 || frame[5] > (rxFrame.length - 7   )) 
		{
            a_2.M2 = 6;
            return false;   
        }	        
		serial = timer;        
        frameIndex = 0;
        limit = 0;
		
		// The 7 header slots plus the data block; the leading zero byte is added separately in
		// frameLength.
		int length = frame[5] + 7;
        frameLength = length + 1;
        rxCount = 7;
        		
		for (int i = 0;i < rxFrame.length; i++)
			rxFrame[i] = 0;
		
		byte[] bytes = new byte[frameLength];	// leading zero byte followed by the frame
		
		int checksum = 0;
        try 
		{
			// The sum includes index 4, so frame[4] must still be 0 here, as buildHeader leaves it.
			for (int i = 0; i < length; i++)
				checksum += frame[i];
			// Example: id 0x30, command 5, length 1, key 0x10 and data 1 sum to
			// 85+48+253+5+0+1+16+1 = 409, and 409 % 256 gives 153.
			frame[4] = checksum % 256;
            bytes[0] = 0;
			// Everything is shifted by one, so bytes[i] carries frame[i-1] after the leading zero.
			for (int i = 1; i < frameLength; i++) 
			{
				int val = (frame[i - 1] > 127 ? frame[i - 1] - 256 : frame[i - 1]);		
				bytes[i] = Byte.parseByte(String.valueOf(val));
			}
			// XOR starts at index 2, leaving the zero byte and the 0x55 start byte clear. Index 7
			// is frame[6], the key itself, which the receiver needs in the clear.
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
            // The timer starts before the write; if the write throws, the catch block stops it
            // again.
            serial.start();   
			
			UsbSerialPort port = UsbSerialFragment.ioManager.port;
			if (port == null)
				throw new IOException("not connected");
			
			port.write(bytes, 2000);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			timer.stop();			
			a_2.M2 = 19;
            return false;   
        } 

        return true;    
    }   

}
