/*
 * Receives text messages on Android and turns each 132-byte user-data payload into a fixed 148-int
 * unit: the payload, the sender's number packed as digit nibbles, and the message time. That
 * buffer goes to a ReceiveDataTask thread. processFrame unmasks a frame's 12-byte header and
 * payload, checks its marker bytes and checksum against a per-identifier .cfg file, then copies
 * either decoded measurement records into the cfgs table or parameter bytes into a_2 fields,
 * saving the config each time. seekRecordStart, decodeRecordHeader and processFrame share the
 * static cursor fields, and a_2.M2 carries the result code of the last step.
 */
package cz.selravex.apidi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import app.dialog.FileStorage;
import app.dialog.PressHoldTimer;
import app.dialog.ReceiveDataTask;
import app.dialog.SecondComparator;
import app.dialog.SecondThenFirstComparator;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PrijimacZprav extends BroadcastReceiver {
	/**
	 * Index of the current 4-byte word in frameBuffer; seekRecordStart advances it and
	 * processFrame reads it.
	 */
	public static int position;
	/**
	 * Index of the last word to scan, (dataLength-1)/4; for 120 payload bytes that is 29, so words
	 * 0..29 are scanned.
	 */
	public static int lastIndex;
	/**
	 * Mask set by decodeRecordHeader from the header's first byte; it unmasks the rest of the
	 * header and the value words that come before it.
	 */
	public static int xorKey;
	public static int tempValue;
	public static int reading;
	/**
	 * Word index of the header whose value words are being decoded.
	 */
	public static int blockEnd;
	/**
	 * First holds the 20-bit count read from a header; processFrame then converts it in place into
	 * the stored record time.
	 */
	public static int timestamp;
	/**
	 * Number of value words (0..31) that come before a header.
	 */
	public static int blockLength;
	/**
	 * Headers counted in the first pass over the payload; the second pass must decode as many, or
	 * M2 becomes 4.
	 */
	public static int recordCount;
	public static int decodedCount;
	/**
	 * Holds a copy of the payload; processFrame caps the payload at 120 bytes, so it fits in these
	 * 133 entries.
	 */
	public static final int []frameBuffer = new int[132+1];
	/**
	 * Directory of the .cfg and .000 files; onReceive sets it from a_2.c1.
	 */
	public static String dataDir;

	/**
	 * Sets defaults before a config is parsed, so any key missing from the file keeps the value
	 * given here. Q1 and p2..t2 are reset here but never loaded or saved.
	 */
	public static void resetConfig() {
		a_2.s1=0;			// 	gs_ident_kom
		a_2.t1=0xf0;			//		gs_cis_zazn
		a_2.u1=0;				//		gs_signal
		a_2.v1=0;			//		gs_nap_aku
		a_2.w1=0xf0;			//		gs_cis_zar
		a_2.x1="";			//		gs_pin_kom
		a_2.y1=0x00;			//		gs_p_pos
		a_2.z1=6;				//		gs_p_int
		a_2.A1=18;			//		gs_cas_vys
		a_2.B1=0x01;			//		gs_per_vys
		a_2.C1=30;				//		gs_per_udr
		a_2.D1=0;				//		gs_p_min
		a_2.E1=0;				//		gs_p_hod0
		a_2.F1=0;				//		gs_p_hod1
		a_2.G1=0;				//		gs_p_hod2
		a_2.H1=3;				//		gs_max_sms
		a_2.I1=1;				//		gs_min_sms
		a_2.J1=1;			//		gs_poc_opak
		a_2.K1=1;			//		gs_int_opak
		a_2.L1="";			//		gs_telcis1
		a_2.M1="";			//		gs_telcis2
		a_2.N1="";			//		gs_telcis3
		a_2.O1="";			//		gs_telcis4
		a_2.P1=0x00;		//		gs_verze_prog
		a_2.Q1="";
		a_2.R1=0x81;			//		gs_druh_zar
		a_2.S1=0;			//		gs_preteceni
		a_2.T1=0;				//		gs_chyba
		a_2.U1=0x00;			//		gs_adrposl
		a_2.V1=0;			//		gs_zaznposl
		a_2.W1=0;			//		gs_priznaky
		a_2.X1=0;			//		gs_koef_bat
		a_2.Y1=0;				//		gs_c_udr
		a_2.Z1=0;			//		gs_opakovani
		a_2.a2=0x00;			//		gs_pokus
		a_2.b2=0;			//		gs_test_chyba
		a_2.c2=5;				//		gs_cek_pri
		a_2.d2=0;			//		gs_cas_nulovani_pocitadla
		a_2.e2=0;		//		gs_pocet_nastaveni
		a_2.f2=0;		//		gs_cas_nastaveni
		a_2.g2=0;		//		gs_pocet_odpoved
		a_2.h2_2=0;			//		gs_cas_odpoved
		a_2.i2=0;		//		gs_pocet_zaznam
		a_2.j2=0;			//		gs_cas_zaznam
		a_2.k2=0;			//		gs_cas_stazeni
		a_2.l2="";		//		gs_telcis_odpoved
		a_2.m2="";		//		gs_telcis_zaznam
		a_2.n2=0;	//		gs_pocet_vah_posledni
		a_2.o2=0;	//		gs_pocet_zaznamu_posledni
		a_2.p2=0;
		a_2.q2=0;
		a_2.r2=0;
		a_2.s2=0;
		a_2.t2=0;
	}

	/**
	 * Builds the file name from the identifier padded to five digits, e.g. 42 gives "00042.cfg".
	 * If the file is missing, the defaults are written to a new file and saveConfig's result is
	 * returned. Unknown keys are ignored. A numeric key with an empty or non-numeric value throws,
	 * and the catch turns that into M2=99 and false.
	 */
	public static boolean loadConfig(String configDir, int ident_kom) {
		try {
			a_2.M2=0;
			File cfg = new File(configDir+"/"+String.format("%05d",ident_kom)+".cfg");
			if (!cfg.exists()) {
				resetConfig();
				return saveConfig(configDir, ident_kom);
			}
			resetConfig();
			BufferedReader input = new BufferedReader(new FileReader(cfg));
			String line;
			while ((line = input.readLine())!=null) {
				line = line.trim();
				// Blank lines, lines starting with '#' and lines starting with '=' are skipped.
				if (line.length()==0||line.startsWith("#")||line.startsWith("=")) continue;
				// Only the text up to a second '=' is kept as the value. Because split drops
				// trailing empty parts, "key=" gives one part and p1 becomes "".
				String []parts=line.split("=");
				String p0=parts[0];
				String p1=(parts.length>1)?parts[1]:"";
				if (p0.equals("gs_ident_kom")) {
					a_2.s1=Integer.parseInt(p1); }
				else if (p0.equals("gs_cis_zazn")) {
					a_2.t1=Integer.parseInt(p1); }
				else if (p0.equals("gs_signal")) {
					a_2.u1=Integer.parseInt(p1); }
				else if (p0.equals("gs_nap_aku")) {
					a_2.v1=Integer.parseInt(p1); }
				else if (p0.equals("gs_cis_zar")) {
					a_2.w1=Integer.parseInt(p1); }
				else if (p0.equals("gs_pin_kom")) {
					a_2.x1=(parts.length>1)?p1:""; }
				else if (p0.equals("gs_p_pos")) {
					a_2.y1=Integer.parseInt(p1); }
				else if (p0.equals("gs_p_int")) {
					a_2.z1=Integer.parseInt(p1); }
				else if (p0.equals("gs_cas_vys")) {
					a_2.A1=Integer.parseInt(p1); }
				else if (p0.equals("gs_per_vys")) {
					a_2.B1=Integer.parseInt(p1); }
				else if (p0.equals("gs_per_udr")) {
					a_2.C1=Integer.parseInt(p1); }
				else if (p0.equals("gs_p_min")) {
					a_2.D1=Integer.parseInt(p1); }
				else if (p0.equals("gs_p_hod0")) {
					a_2.E1=Integer.parseInt(p1); }
				else if (p0.equals("gs_p_hod1")) {
					a_2.F1=Integer.parseInt(p1); }
				else if (p0.equals("gs_p_hod2")) {
					a_2.G1=Integer.parseInt(p1); }
				else if (p0.equals("gs_max_sms")) {
					a_2.H1=Integer.parseInt(p1); }
				else if (p0.equals("gs_min_sms")) {
					a_2.I1=Integer.parseInt(p1); }
				else if (p0.equals("gs_poc_opak")) {
					a_2.J1=Integer.parseInt(p1); }
				else if (p0.equals("gs_int_opak")) {
					a_2.K1=Integer.parseInt(p1); }
				else if (p0.equals("gs_telcis1")) {
					a_2.L1=(parts.length>1)?p1:""; }
				else if (p0.equals("gs_telcis2")) {
					a_2.M1=(parts.length>1)?p1:""; }
				else if (p0.equals("gs_telcis3")) {
					a_2.N1=(parts.length>1)? p1:""; }
				else if (p0.equals("gs_telcis4")) {
					a_2.O1=(parts.length>1)?p1:""; }
				else if (p0.equals("gs_verze_prog")) {
					a_2.P1=Integer.parseInt(p1); }
				else if (p0.equals("gs_druh_zar")) {
					a_2.R1=Integer.parseInt(p1); }
				else if (p0.equals("gs_preteceni")) {
					a_2.S1=Integer.parseInt(p1); }
				else if (p0.equals("gs_chyba")) {
					a_2.T1=Integer.parseInt(p1); }
				else if (p0.equals("gs_adrposl")) {
					a_2.U1=Integer.parseInt(p1); }
				else if (p0.equals("gs_zaznposl")) {
					a_2.V1=Integer.parseInt(p1); }
				else if (p0.equals("gs_priznaky")) {
					a_2.W1=Integer.parseInt(p1); }
				else if (p0.equals("gs_koef_bat")) {
					a_2.X1=Integer.parseInt(p1); }
				else if (p0.equals("gs_c_udr")) {
					a_2.Y1=Integer.parseInt(p1); }
				else if (p0.equals("gs_opakovani")) {
					a_2.Z1=Integer.parseInt(p1); }
				else if (p0.equals("gs_pokus")) {
					a_2.a2=Integer.parseInt(p1); }
				else if (p0.equals("gs_test_chyba")) {
					a_2.b2=Integer.parseInt(p1); }
				else if (p0.equals("gs_cek_pri")) {
					a_2.c2=Integer.parseInt(p1); }
				else if (p0.equals("gs_cas_nulovani_pocitadla")) {
					a_2.d2=Integer.parseInt(p1); }
				else if (p0.equals("gs_pocet_nastaveni")) {
					a_2.e2=Integer.parseInt(p1); }
				else if (p0.equals("gs_cas_nastaveni")) {
					a_2.f2=Integer.parseInt(p1); }
				else if (p0.equals("gs_pocet_odpoved")) {
					a_2.g2=Integer.parseInt(p1); }
				else if (p0.equals("gs_cas_odpoved")) {
					a_2.h2_2=Integer.parseInt(p1); }
				else if (p0.equals("gs_pocet_zaznam")) {
					a_2.i2=Integer.parseInt(p1); }
				else if (p0.equals("gs_cas_zaznam")) {
					a_2.j2=Integer.parseInt(p1); }
				else if (p0.equals("gs_cas_stazeni")) {
					a_2.k2=Integer.parseInt(p1); }
				else if (p0.equals("gs_telcis_odpoved")) {
					a_2.l2=(parts.length>1)?p1:"";	}
				else if (p0.equals("gs_telcis_zaznam")) {
					a_2.m2=(parts.length>1)?p1:""; }
				else if (p0.equals("gs_pocet_vah_posledni")) {
					a_2.n2=Integer.parseInt(p1); }
				else if (p0.equals("gs_pocet_zaznamu_posledni")) {
					a_2.o2=Integer.parseInt(p1); }
			} // while
			input.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			a_2.M2=99;
			return false;
		}
	}

	/**
	 * Overwrites the whole file in the key order that loadConfig reads. gs_ident_kom is written
	 * from the argument, not from a_2.s1. Any exception sets M2=99 and returns false.
	 */
	public static boolean saveConfig(String configDir, int ident_kom) {
		try {
			a_2.M2=0;
			String cfgPath=configDir+"/"+String.format("%05d",ident_kom)+".cfg";
			FileStorage.touchFile(cfgPath);
			PrintStream output = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(cfgPath))));
			output.format("gs_ident_kom=%d\n",ident_kom);
			output.format("gs_cis_zazn=%d\n",a_2.t1);
			output.format("gs_signal=%d\n",a_2.u1);
			output.format("gs_nap_aku=%d\n",a_2.v1);
			output.format("gs_cis_zar=%d\n",a_2.w1);
			output.format("gs_pin_kom=%s\n",a_2.x1);
			output.format("gs_p_pos=%d\n",a_2.y1);
			output.format("gs_p_int=%d\n",a_2.z1);
			output.format("gs_cas_vys=%d\n",a_2.A1);
			output.format("gs_per_vys=%d\n",a_2.B1);
			output.format("gs_per_udr=%d\n",a_2.C1);
			output.format("gs_p_min=%d\n",a_2.D1);
			output.format("gs_p_hod0=%d\n",a_2.E1);
			output.format("gs_p_hod1=%d\n",a_2.F1);
			output.format("gs_p_hod2=%d\n",a_2.G1);
			output.format("gs_max_sms=%d\n",a_2.H1);
			output.format("gs_min_sms=%d\n",a_2.I1);
			output.format("gs_poc_opak=%d\n",a_2.J1);
			output.format("gs_int_opak=%d\n",a_2.K1);
			output.format("gs_telcis1=%s\n",a_2.L1);
			output.format("gs_telcis2=%s\n",a_2.M1);
			output.format("gs_telcis3=%s\n",a_2.N1);
			output.format("gs_telcis4=%s\n",a_2.O1);
			output.format("gs_verze_prog=%d\n",a_2.P1);
			output.format("gs_druh_zar=%d\n",a_2.R1);
			output.format("gs_preteceni=%d\n",a_2.S1);
			output.format("gs_chyba=%d\n",a_2.T1);
			output.format("gs_adrposl=%d\n",a_2.U1);
			output.format("gs_zaznposl=%d\n",a_2.V1);
			output.format("gs_priznaky=%d\n",a_2.W1);
			output.format("gs_koef_bat=%d\n",a_2.X1);
			output.format("gs_c_udr=%d\n",a_2.Y1);
			output.format("gs_opakovani=%d\n",a_2.Z1);
			output.format("gs_pokus=%d\n",a_2.a2);
			output.format("gs_test_chyba=%d\n",a_2.b2);
			output.format("gs_cek_pri=%d\n",a_2.c2);
			output.format("gs_cas_nulovani_pocitadla=%d\n",a_2.d2);
			output.format("gs_pocet_nastaveni=%d\n",a_2.e2);
			output.format("gs_cas_nastaveni=%d\n",a_2.f2);
			output.format("gs_pocet_odpoved=%d\n",a_2.g2);
			output.format("gs_cas_odpoved=%d\n",a_2.h2_2);
			output.format("gs_pocet_zaznam=%d\n",a_2.i2);
			output.format("gs_cas_zaznam=%d\n",a_2.j2);
			output.format("gs_cas_stazeni=%d\n",a_2.k2);
			output.format("gs_telcis_odpoved=%s\n",a_2.l2);
			output.format("gs_telcis_zaznam=%s\n",a_2.m2);
			output.format("gs_pocet_vah_posledni=%d\n",a_2.n2);
			output.format("gs_pocet_zaznamu_posledni=%d\n",a_2.o2);
			output.flush();
			output.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			a_2.M2=99;
			return false;
		}
	}

	/**
	 * Adds up header and payload bytes 0..buffer[3]+11, leaving out bytes 9, 10 and 11. For
	 * example, buffer[3]=2 sums bytes 0..8, 12 and 13. A length outside 0..120 sums nothing and
	 * gives 0.
	 */
	public static int checksum(int []buffer) {
		int endPr=buffer[3]+12;
		if (endPr<12||endPr>132) endPr=0;

		int ffS=0;
		for (int i=0;i<endPr;i++) {
			if (i==9||i==10||i==11) continue;
			ffS += buffer[i];
		}
		return ffS;
	}

	/**
	 * Each row of segments holds: [0] identifier*100 plus a 5-bit channel, [1] time, [2] reading,
	 * [3] scaled temperature, [4] 3-bit flags. MAX_VALUE in [1] marks an unused row, and
	 * appendRecords stops at the first one.
	 */
	public static void processFrame(int buffer[], int cfgs[][]) {
		boolean x=true;
		int [][] segments=new int[29][5];
		a_2.M2=0;
		decodedCount=0;

		StringBuffer s=new StringBuffer("");

		for (int i=0;i<segments.length;i++) {
			segments[i][0]=Integer.MAX_VALUE;
			segments[i][1]=Integer.MAX_VALUE;
		}

		char []keyIn=new char[4];
		char []key=new char[4];

		a_2.M2=0;

		// rot3 :: A * 32 + A / 8
		int ecc = buffer[11]&0xff;
		// For example, buffer[11]=0x41 gives (0x820&0xff)|8 = 0x28. Byte 11 is unmasked too,
		// together with header bytes 0..10.
		ecc=(ecc*32 & 0xff | ecc/8);
		for (int i=0;i<12;i++) buffer[i] ^= ecc;

		// The payload length comes from the unmasked byte 3. Outside 0..120 it is treated as 0, so
		// only the 12 header bytes count.
		int endPr=buffer[3];
		if (endPr<0 || endPr>120) endPr=0;
		endPr += 12;
		for (int i=12;i<endPr;i++) buffer[i] ^= ecc;

		// Marker bytes 0xba and 26 must lead the frame. Byte 2 must be 10 (records) or end in 2
		// (parameters), such as 2 or 12. Otherwise M2=3.
		if (buffer[0]!=0xba || buffer[1]!=26) {
			a_2.M2=3;
			x=false;
		}
		if ((buffer[2]!=10)&&(buffer[2]%10!=2)) {
			a_2.M2=3;
			x=false;
		}
		if (x) {
			int identKom=buffer[4]+256*buffer[5];
			if ((identKom<0)||(identKom>99999)) {
				a_2.M2=9;
				x=false;
			} else { // identKom ok
				if (!loadConfig(dataDir, identKom)) {
					x=false;
				} else { // config ok
					// delete old *.000 passwords
					int now = (int)(new GregorianCalendar().getTimeInMillis()/1000);
					File files = new File(dataDir+"/");
					for (File f: files.listFiles()) {
						String fn = f.getName();
						if (fn.endsWith(".000")) {
							int lastMod = (int)(f.lastModified()/1000);
							if ((now-lastMod)/(24*60*60)>4) FileStorage.deleteFile(f.getPath());
						}
					}
					// decode password
					boolean passwordChanged=false;
					// The password file is named after the sender digits that onReceive packed at
					// offset 132. If it exists, its gs_pin_kom value replaces the PIN, the file is
					// deleted, and the new PIN is stored in the .cfg only after the checksum
					// matches.
					String password = FileStorage.unpackDigits(buffer, 132);
					String passwordFilename = dataDir+"/"+password+".000";
					if (FileStorage.fileExists(passwordFilename)) {
						a_2.x1=FileStorage.readConfig(dataDir, "gs_pin_kom", "", passwordFilename);
						FileStorage.deleteFile(passwordFilename);
						passwordChanged=true;
					}
					int passwordLength = a_2.x1.length();
					// The payload is unmasked only when the PIN has exactly 4 characters;
					// otherwise it is left as received.
					if (passwordLength==4) {
						for (int i=0;i<4;i++) keyIn[i]=key[i]=a_2.x1.charAt(i);
						int keyIndex=1;
						for (int i=0;i<passwordLength;i++) {
							// rotate left by the number of set bits of the next key char
							int bit=0;
							char c=keyIn[keyIndex];
							for (int b=0;b<8;b++) if (((c>>b)&1)==1) bit++;
							c=key[i];
							// Rotates the low 8 bits left by the bit count of the next key
							// character. For the PIN "ABCD", 'A' (0x41) is rotated by the bits of
							// 'B' (2), giving 0x04|0x01 = 0x05. The last character uses the bit
							// count of the first.
							c=(char)((c<<bit&0xff)|((c&0xff)>>8-bit));
							key[i]=c;

							keyIndex++;
							keyIndex%=passwordLength;
						}
						// XORing every payload byte with all four key bytes in turn is the same as
						// one XOR with their combined XOR.
						for (int i=12;i<endPr;i++) {
							for (int k=0;k<passwordLength;k++) {
								// buffer :: xor ( key )
								buffer[i] = (buffer[i]^key[k])&0xff;
							}
						}
					}
					int ffS=checksum(buffer);
					// checksum test
					int ffSIn=buffer[9]+buffer[10]*256;
					if (ffS==ffSIn) {
						buffer[9]=buffer[10]=buffer[11]=0;
						if (passwordChanged) { x=saveConfig(dataDir, identKom); } // save changed password in config
					} //endif ffS == ffSIn
					else {
						a_2.M2=1;
						x=false;
					}
				} // endif config ok
			} // endif identKom
		} //endif x
		if (x) {
			if (buffer[2]==10) { // zaznamy
				a_2.s1=buffer[4]+buffer[5]*256;
				a_2.t1=buffer[6];
				a_2.u1=buffer[7];
				a_2.v1=buffer[8];
				a_2.m2=FileStorage.unpackDigits(buffer, 132);
				a_2.j2=0;
				// The eight bytes at offset 140 are the message time in seconds, which onReceive
				// appended in little-endian order.
				for (int i=0;i<8;i++) a_2.j2 |= (buffer[140+i] << (i*8));
				a_2.i2++;

				// First pass: find each header word and count it only if its value block starts
				// after the previous header. For example, if the previous header is at word 3 and
				// a new one is at word 5 with blockLength 4, then 5-4=1 is not greater than 3.
				// Words 4..5 are then set to 255, and since 255&0xc0 is 0xc0, they can never match
				// as a header again.
				recordCount=0;
				position=-1;
				int dataLength=endPr-12;
				for (int i=0;i<dataLength;i++) frameBuffer[i]=buffer[i+12];

				lastIndex=(dataLength-1)/4;
				// repeat records search in frame while possible
				while (true) {
					int position0=position;
					position++;
					int searchStart=position;
					if (!seekRecordStart(frameBuffer)) break;
					decodeRecordHeader(frameBuffer, position);
					if ((position-blockLength)>position0) { // found new record
						recordCount++;
					} else { // record overlaps the previous one, mark delete record in frame buffer
						for (int p=searchStart*4;p<(position+1)*4;p++)
							frameBuffer[p]=255;
					}
				} // endwhile

				int blockSize=0;
				if (recordCount!=0) {
					blockEnd=0;
					position=0;
					int recordIndex=0;
					// scan whole records block
					while (position<=lastIndex && decodedCount<recordCount) {
						if (!seekRecordStart(frameBuffer)) continue;
						decodeRecordHeader(frameBuffer, position);
						if (blockLength==0) { position++; continue; }
						// The hour count from the header is multiplied by 3600 and added to a
						// fixed base; a_2.toTimestamp then converts the result.
						timestamp = 946681200+timestamp*3600;
						timestamp = a_2.toTimestamp(timestamp, true);
						// the values of a record lie in the words before its header
						blockEnd=position;
						// The value words sit just before the header; the start index is clamped
						// to word 0.
						position=Math.max(blockEnd-blockLength, 0);
						blockSize=0;
						// Stops when the block ends or all 29 rows of segments are full.
						while (position<blockEnd && recordIndex<segments.length) {
							int val;
							// Builds an 11-bit value: the low 7 bits of byte 0 become the high
							// bits and the high nibble of byte 1 the low bits. 0x7ff sign-extends
							// to -1.
							val=(frameBuffer[position*4+0]^xorKey)&0x7f;
							tempValue=16*val;
							val=((frameBuffer[position*4+1]^xorKey)&0xf0)/16;
							tempValue+=val;
							// sign-extend the 11-bit value
							if ((tempValue&0x0400)!=0) {
								tempValue|=0xfffff800;
							}
							// Scales by 8/10 and truncates, then multiplies by 10. For example,
							// 125 gives 100 and then 1000; -1 gives 0.
							tempValue=tempValue*8/10;
							tempValue*=10;
							// Builds a 12-bit reading from the low nibble of byte 1 and all of
							// byte 2; 0xfff sign-extends to -1.
							val=((frameBuffer[position*4+1]^xorKey)&0xf)*256+((frameBuffer[position*4+2]^xorKey)&0xff);
							reading=val;
							// sign-extend the 12-bit value
							if ((reading&0x0800)!=0) {
								reading|=0xfffff000;
							}
							// enrich segments array with data from decoded segment
							segments[recordIndex][1]=timestamp;
							segments[recordIndex][2]=reading;
							segments[recordIndex][3]=tempValue;
							segments[recordIndex][4]=((frameBuffer[position*4+3]^xorKey)&0xe0)/32;
							// For example, identifier 42 with low bits 7 gives 4207.
							segments[recordIndex][0]=(buffer[4]+buffer[5]*256)*100
														+	((frameBuffer[position*4+3]^xorKey)&0x1f);
							recordIndex++;
							position++;
							blockSize++;
						}
						decodedCount++;
						// Steps past the header word so the search continues after it.
						position++;
					}
				}
				// blockSize is reset for every header, so n2 keeps only the word count of the last
				// block decoded.
				a_2.n2=blockSize;
				a_2.o2=decodedCount;
				x=saveConfig(dataDir, a_2.s1);
				if (x) {
					// M2=2 means the frame held no headers; M2=4 means fewer headers were decoded
					// than were counted.
					if (recordCount==0) { // no simple records
						a_2.M2=2;
						x=false;
					} else {
						if (decodedCount!=recordCount) { // something wrong data block
							a_2.M2=4;
							x=false;
						} else { // records count is equal to simple list count
						}
					} //endif
				} //endif x
			} // endif zaznamy
			// parametry
			if (buffer[2]%10==2) {
				a_2.s1=buffer[4]+buffer[5]*256;
				a_2.t1=buffer[6];
				a_2.u1=buffer[7];
				a_2.v1=buffer[8];
				a_2.w1=buffer[12];
				s.delete(0, s.length());
				// The PIN is read from bytes 13..16 up to the first zero byte.
				for (int i=0;i<4;i++) {
					if (buffer[i+13]<=0) break;
					s.append((char)buffer[i+13]);
				}
				a_2.x1=s.toString();
				a_2.y1=buffer[17];
				a_2.z1=buffer[18];
				a_2.A1=buffer[19];
				a_2.B1=buffer[20];
				a_2.C1=buffer[21];
				a_2.D1=buffer[22];
				a_2.E1=buffer[23];
				a_2.F1=buffer[24];
				a_2.G1=buffer[25];
				a_2.H1=buffer[26];
				a_2.I1=buffer[27];
				a_2.J1=buffer[28];
				a_2.K1=buffer[29];
				// The four phone numbers are read as packed digits at offsets 30, 38, 46 and 54,
				// eight bytes apart. The 16-bit values at 62, 71 and 73 are little-endian.
				a_2.L1=FileStorage.unpackDigits(buffer, 30);
				a_2.M1=FileStorage.unpackDigits(buffer, 38);
				a_2.N1=FileStorage.unpackDigits(buffer, 46);
				a_2.O1=FileStorage.unpackDigits(buffer, 54);
				a_2.P1 = buffer[62]+buffer[63]*256;
				a_2.R1=buffer[68];
				a_2.S1=buffer[69];
				a_2.T1=buffer[70];
				a_2.U1=buffer[71]+buffer[72]*256;
				a_2.V1=buffer[73]+buffer[74]*256;
				a_2.W1=buffer[75];
				a_2.X1=buffer[76];
				a_2.Y1=buffer[77];
				a_2.Z1=buffer[78];
				a_2.a2=buffer[79];
				a_2.b2=buffer[80];
				a_2.c2=buffer[81];
				a_2.l2=FileStorage.unpackDigits(buffer, 132);
				a_2.h2_2=0;
				for (int i=0;i<8;i++) a_2.h2_2 |= (buffer[140+i] << (i*8));
				a_2.g2++;
				x=saveConfig(dataDir, a_2.s1);
				if (x) {
					// The number from offset 38 is stored under the "telcis" key, but only when it
					// differs from the stored value.
					String telcis=FileStorage.readConfig(dataDir, "telcis", null, null);
					if (!a_2.M1.equals(telcis)) FileStorage.writeConfig(dataDir, "telcis", a_2.M1, null);
				}
			} // endif parametry
		} //endif x
		// Records are added only if every step succeeded. A parameter frame leaves segments empty,
		// so appendRecords returns at once.
		if (!x) return;
		appendRecords(segments, cfgs);
	} // endfunc processFrame

	public static void decodeRecordHeader(int []buffer, int position) {
		// simple xor encrypting
		xorKey=(buffer[position*4]&0x3e)/2;
		xorKey=(xorKey&0x03)+1;
		xorKey=(xorKey*32+(buffer[position*4]&0x3e)/2)&0xff;

		// Bit 0 of byte 0 supplies the top bit of the 5-bit length. The timestamp is 20 bits,
		// taken from the low nibble of byte 1 and from bytes 2 and 3.
		blockLength=((buffer[position*4]&1)*16)+((buffer[position*4+1]^xorKey)&0xf0)/16;
		timestamp=((buffer[position*4+1]^xorKey)&0xf)*65536;
		timestamp+=((buffer[position*4+2]^xorKey)&0xff)*256;
		timestamp+=(buffer[position*4+3]^xorKey)&0xff;
	}

	public static boolean seekRecordStart(int []buffer) {
		// A header is a word whose first byte has its top two bits set to 10, i.e. 0x80..0xbf. The
		// method returns true with position on that word. It returns false once the search would
		// pass lastIndex, or when either index points past the end of the buffer.
		if ((position*4)>=buffer.length||(lastIndex*4)>=buffer.length) return false;
		while (position<=lastIndex) {
			if ((buffer[position*4]&0xc0)==0x80) return true;
			position++;
		}
		return false;
	}

	/**
	 * The sort must run before the check on row 0, which returns M2=21 when that row is unused.
	 * Each used row is written as a tab-separated line until the first row whose [1] is MAX_VALUE.
	 * result[0] and result[1] receive the smallest and largest year written. The file is
	 * overwritten, and any exception gives M2=99.
	 */
	public static boolean exportRecords(String outputfile, int []result, final int [][]cfgs) {
		try {
			a_2.M2=0;
			Arrays.sort(cfgs, new SecondThenFirstComparator());
			if (cfgs[0][1]==Integer.MAX_VALUE) { a_2.M2=21; return false; }
			File f = new File(outputfile);
			if (!f.exists()) f.createNewFile();
			PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			Calendar c = new GregorianCalendar();
			int minYear=3000;
			int maxYear=0;
			for (int i=0;i<cfgs.length;i++) {
				if (cfgs[i][1]==Integer.MAX_VALUE) break;
				output.format("%07d\t",cfgs[i][0]);
				// The stored seconds are shown in the calendar's default time zone as
				// day/month/year hour:minute:second.
				c.setTimeInMillis((long)cfgs[i][1]*1000);
				output.format("%02d/%02d/%04d %02d:%02d:%02d\t",c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH)+1,c.get(Calendar.YEAR),
						c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));
				// Column 2 is divided by 10 and column 3 by 100. For example, 235 and 1000 are
				// written as "  23.5" and " 10.0".
				output.format("%#6.1f\t", (float)cfgs[i][2]/10f);
				output.format("%#5.1f\t", (float)cfgs[i][3]/100f);
				output.format("%01d\n",cfgs[i][4]);
				int year = c.get(Calendar.YEAR);
				if (year<minYear) minYear=year;
				if (year>maxYear) maxYear=year;
			}
			result[0]=minYear;
			result[1]=maxYear;
			output.flush();
			output.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			a_2.M2=99;
			return false;
		}
	}

	/**
	 * After sorting, leading rows whose [1] is not MAX_VALUE are counted, and new rows are written
	 * from that index on, wrapping to 0. For example, in a 10-row table with 7 used rows, the
	 * fourth segment lands in row 0. A table with no free row is overwritten from row 0.
	 */
	public static void appendRecords(int [][]segments, int [][]cfgs) {
		if (segments[0][1]==Integer.MAX_VALUE) return;
		Arrays.sort(cfgs, new SecondComparator());
		int i=0;
		while (i<cfgs.length&&cfgs[i][1]!=Integer.MAX_VALUE) i++;
		i=(i%cfgs.length);
		for (int j=0;j<segments.length;j++) {
			if (segments[j][1]==Integer.MAX_VALUE) break;
			cfgs[i][0]=segments[j][0];
			cfgs[i][1]=segments[j][1];
			cfgs[i][2]=segments[j][2];
			cfgs[i][3]=segments[j][3];
			cfgs[i][4]=segments[j][4];
			i=(i+1)%cfgs.length;
		}
	}

	/**
	 * Within the used rows, each unmarked row is compared with every later row that has the same
	 * time. A later row equal in all five columns gets [0]=MAX_VALUE. For example, with rows
	 * A,A,B,A at one time: A marks rows 1 and 3, row 1 is skipped, B matches nothing, and the walk
	 * ends.
	 */
	public static void removeDuplicates(int [][]cfgs) {
		Arrays.sort(cfgs, new SecondComparator());
		int i=0;
		while (i<cfgs.length&&cfgs[i][1]!=Integer.MAX_VALUE) i++;
		if (i==0) return;
		int startAt=0,step=0;
		int currentTime=cfgs[startAt][1];
		int currentId=cfgs[startAt][0];
		int currentData0=cfgs[startAt][2];
		int currentData1=cfgs[startAt][3];
		int currentData2=cfgs[startAt][4];
		while (true) {
			int constantTimeLoop=0;
			boolean x;
			while (startAt<i&&currentTime==cfgs[startAt][1]) {
				if (currentId==cfgs[startAt][0] && currentData0==cfgs[startAt][2] && currentData1==cfgs[startAt][3] && currentData2==cfgs[startAt][4]) {
					if (constantTimeLoop>0) cfgs[startAt][0]=Integer.MAX_VALUE;
				}
				// step points just past the group's reference row, so the next reference may lie
				// in the same time group. That is what makes the comparison cover every pair.
				if (constantTimeLoop==0) step=startAt+1;
				startAt++;
				constantTimeLoop++;
			}
			do {
				x=false;
				if (step<i&&cfgs[step][0]==Integer.MAX_VALUE) { step++; x=true; }
			} while (x);
			if (step>=i) break;
			currentTime=cfgs[step][1];
			currentId=cfgs[step][0];
			currentData0=cfgs[step][2];
			currentData1=cfgs[step][3];
			currentData2=cfgs[step][4];
			startAt=step;
		}
		// Marked rows also get [1]=MAX_VALUE, so they count as unused for appendRecords and
		// exportRecords.
		for (int j=0;j<i;j++) if (cfgs[j][0]==Integer.MAX_VALUE) cfgs[j][1]=Integer.MAX_VALUE;
	} // end of func

	@Override
	public final void onReceive(Context context, Intent intent) {
		boolean x;
		Bundle bundle = intent.getExtras();
		if (bundle==null) return;
		Object[] sms = (Object[])bundle.get("pdus");
		// The permission results are only stored in a_2; this method does not stop when a
		// permission is missing.
		x=ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECEIVE_SMS)==PackageManager.PERMISSION_GRANTED;
		a_2.smsGranted=x;
		x=ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED;
		a_2.storageGranted=x;
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) a_2.storageGranted=false;

		// set path to config directory
		FileStorage.initPaths(context);
		// Sets the directory that processFrame and the config methods use.
		dataDir=a_2.c1;
		if (FileStorage.linkNativeLibrary(context)) {
			x=FileStorage.fileExists(a_2.b1+"/mylib/libandroid-support.so");
		} else { // not linked
			if (FileStorage.linkNativeLibrary(context)) {
				x=FileStorage.fileExists(a_2.b1+"/mylib/libandroid-support.so");
				if (!x) ActivityMain.setupNativeLibraries();
			}
		}

		SmsMessage []SmsMessages = new SmsMessage[sms.length];
		ArrayList<Integer> arr=new ArrayList<Integer>();
		for (int i=0;i<sms.length;i++) {
			SmsMessages[i]=SmsMessage.createFromPdu((byte[])sms[i]);
			byte []buffer = SmsMessages[i].getUserData();
			// Only payloads of exactly 132 bytes are kept; each kept message adds 148 entries to
			// arr.
			if (buffer.length!=132) continue;
			for (int j=0;j<132;j++) arr.add((int)buffer[j]);
			String senderNumber = SmsMessages[i].getOriginatingAddress();
			// Drops a leading '+' so that only digits are packed.
			if (senderNumber.startsWith("+")) senderNumber=senderNumber.substring(1);
			// pack the sender number as BCD digits, 0xf fills missing digits
			for (int j=0;j<16;j++) {
				int v;
				if (j<senderNumber.length())
					v=Character.digit(senderNumber.charAt(j),10);
				else v=0x0f;
				// j is advanced twice per pass, so 16 digits fill 8 bytes: the first digit goes in
				// the low nibble, the second in the high nibble. For example, "42060" gives 0x24,
				// 0x60 and 0xf0, and the remaining bytes are 0xff.
				if ((++j)<senderNumber.length()) v|=Character.digit(senderNumber.charAt(j),10)<<4;
				else v|=0xf0;
				// Converted to the signed range that getUserData bytes use, so the single
				// correction at 721 maps every entry back to 0..255.
				if (v>=128) v=v-256;
				arr.add(v);
			}
			long l = SmsMessages[i].getTimestampMillis()/1000;
			// Message time in seconds, appended in little-endian order; processFrame reads it at
			// offset 140.
			for (int j=0;j<8;j++) arr.add((int)((l>>(j*8))&0xff));
		}
		if (arr.size()==0) return;
		int [] ibuffer=new int[arr.size()];
		for (int j=0;j<arr.size();j++)  {
			int v=arr.get(j);
			if (v<0) v+=256;
			ibuffer[j]=v;
		}
		// The timer is created only on the first message that carries a kept payload; later calls
		// reuse it.
		if (a_2.x2==null)
			a_2.x2=new PressHoldTimer(300000, 12);
		// The packed buffer goes to a ReceiveDataTask on a new thread, so onReceive returns
		// without waiting for it.
		Thread t = new Thread(new ReceiveDataTask(ibuffer));
		t.start();
	}

}
