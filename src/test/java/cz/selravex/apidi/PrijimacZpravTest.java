/*
 * Feeds station frames to the app as SMS user data through PhoneNetwork.deliver, then checks what
 * the receiver writes into the files folder: zaznam.txt rows, the station's 12345.cfg and
 * apidi.cfg. frame and records build scrambled 132-byte frames. receive waits for the main looper
 * and for the worker threads the delivery starts, so file reads after it see finished work. setUp
 * pins the default zone to Europe/Prague and resets the a_2 paths; tearDown restores the host
 * zone.
 */
package cz.selravex.apidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import app.dialog.FileStorage;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import network.PhoneNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Station reports arrive as SMS through the phone-network stand-in and the manifest-registered PrijimacZprav. */
@RunWith(RobolectricTestRunner.class)
public class PrijimacZpravTest {
	/**
	 * The sender number; it comes back without its + in the cfg files.
	 */
	static final String SENDER = "+420777123456";
	static final long SMSC = 1709643600000L;		// 5.3.2024 14:00 CET
	/**
	 * The station id's low and high bytes go into frame bytes 4 and 5. The id also names 12345.cfg
	 * and begins each row id, as in 1234501.
	 */
	static final int ID = 12345;
	// yesterday 13:00 and 14:00 on the station's clock (hours since 1.1.2000), drawn in the recent graphs
	static final LocalDate DAY = LocalDate.now(ZoneId.of("Europe/Prague")).minusDays(1);
	/**
	 * Counts the hours from 1.1.2000 00:00 to yesterday 13:00, the form in which the records carry
	 * their hour.
	 */
	static final int TS = (int) ChronoUnit.HOURS.between(LocalDateTime.of(2000, 1, 1, 0, 0), DAY.atTime(13, 0));
	// two hourly records of scales 1 and 2: {key, hour, scale, weight 0.1 kg, temp raw, scale, weight, temp}
	static final int[][] RECORDS = { {5, TS, 1, 253, 150, 2, -12, 162}, {9, TS + 1, 1, 255, 150, 2, -10, 162} };
	static final String D = DAY.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	/**
	 * The expected zaznam.txt has one tab-separated line per record and scale: the id plus a
	 * two-digit scale, date and hour, weight with a decimal comma (253 becomes 25,3 and -12
	 * becomes -1,2), temperature, then 0.
	 */
	static final String ROWS = "1234501\t" + D + " 13:00:00\t  25,3\t 12,0\t0\n1234502\t" + D + " 13:00:00\t  -1,2\t 12,9\t0\n"
			+ "1234501\t" + D + " 14:00:00\t  25,5\t 12,0\t0\n1234502\t" + D + " 14:00:00\t  -1,0\t 12,9\t0\n";
	/**
	 * Kept so tearDown can put back the host zone after setUp forces Europe/Prague.
	 */
	static final TimeZone HOST_ZONE = TimeZone.getDefault();
	Application app;
	String dir;

	@Before
	public void setUp() {
		// DAY, TS and ROWS are computed for Prague, so the receiver must format dates in the same
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.BROADCAST_SMS);
		a_2.a1 = null;		// a fresh process: paths follow this test's files folder
		a_2.j1 = null;
		a_2.shownFolder = null;
		a_2.x2 = null;
		FileStorage.initPaths(app);
		// c1, as initPaths set it, is the folder that read looks in; it may not exist yet, hence
		// mkdirs.
		dir = a_2.c1;
		new File(dir).mkdirs();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(HOST_ZONE);
	}

	// the documented 132-byte frame: magic, type, length, id, counters, checksum, scramble key E, optional password XOR
	static byte[] frame(int type, int[] data, int e, String pw) {
		// The plain frame is built as ints; bytes past the data stay 0 and go out as 0.
		int[] b = new int[132];
		int[] head = { 0xBA, 0x1A, type, data.length, ID & 255, ID >> 8, 7, 20, 41 };
		System.arraycopy(head, 0, b, 0, 9);
		System.arraycopy(data, 0, b, 12, data.length);
		int sum = 0;
		// The checksum adds bytes 0-8 and the data from byte 12 on, skipping bytes 9-11, and is
		// stored low byte first.
		for (int i = 0; i < 12 + data.length; i++) if (i < 9 || i > 11) sum += b[i];
		b[9] = sum & 255;
		b[10] = sum >> 8;
		// ecc is e rotated left by five bits. For e = 0x5A, 0x5A*32 & 0xff = 0x40 and 0x5A/8 =
		// 0x0B, giving 0x4B. With e = 0 the frame stays as built.
		int ecc = (e * 32 & 0xff) | e / 8;
		int k = 0;
		// With a password, k XORs its four characters, each rotated left by the bit count of the
		// next one, the fourth using the first. Without a password k stays 0.
		for (int i = 0; pw != null && i < 4; i++) {
			int n = Integer.bitCount(pw.charAt((i + 1) % 4));
			k ^= ((pw.charAt(i) << n) | (pw.charAt(i) >> (8 - n))) & 0xff;
		}
		byte[] out = new byte[132];
		// Bytes 0-10 are XORed with ecc, byte 11 carries e itself, and the data bytes are XORed
		// with both ecc and k.
		for (int i = 0; i < 132; i++) out[i] = (byte) (i < 11 ? b[i] ^ ecc : i == 11 ? e : i < 12 + data.length ? b[i] ^ ecc ^ k : 0);
		return out;
	}

	// records area: per record its value words (temperature, weight, status/scale), then the header word
	static int[] records() {
		// Two records of two scales each give 2 × (2 × 4 + 4) = 24 bytes.
		int[] d = new int[24];
		int p = 0;
		for (int[] r : RECORDS) {
			// Per-record XOR key: for key 5 it is (1 + 1) * 32 + 5 = 69, and for key 9 it is 73.
			int x = ((r[0] & 3) + 1) * 32 + r[0];
			for (int v = 2; v < r.length; v += 3) {
				// The weight keeps its low 12 bits, so -12 is sent as 0xFF4. The temperature
				// shares the second byte with the weight's top nibble.
				int w = r[v + 1] & 0xfff, t = r[v + 2];
				int[] word = { (t >> 4) & 0x7f, (t & 15) << 4 | w >> 8, w & 255, r[v] };
				for (int q = 0; q < 4; q++) d[p++] = word[q] ^ x;
			}
			// The header's first byte is not XORed; the hour bytes are XORed with x.
			int[] hdr = { 0x80 | r[0] << 1, (2 << 4 | r[1] >> 16) ^ x, (r[1] >> 8 & 255) ^ x, (r[1] & 255) ^ x };
			for (int q = 0; q < 4; q++) d[p++] = hdr[q];
		}
		return d;
	}

	void receive(byte[] userData) throws Exception {
		// Threads alive before delivery are remembered, so only the ones it starts are joined.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		PhoneNetwork.deliver(app, SENDER, userData, SMSC);
		// Idling runs the delivered broadcast on the main looper before the loop below looks for
		// the threads it started.
		shadowOf(Looper.getMainLooper()).idle();
		// Joins only new threads with the default Thread- name, each for at most 60 s.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(60000);
	}

	String read(String name) throws Exception {
		File f = new File(dir, name);
		// A missing file reads as "", the same as an empty one.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	@Test
	public void recordsAreStoredOnceAndDrawn() throws Exception {
		// the app was opened once before: its start linked the plot program and unpacked the plot files
		app.getApplicationInfo().nativeLibraryDir = new File("stubs/nativelib").getAbsolutePath();
		FileStorage.linkNativeLibrary(app);
		ActivityMain.setupNativeLibraries();
		FileStorage.makeDirectory(new File(a_2.f1));
		ActivityMain.extractResourceArchive(app, a_2.f1, a_2.assetFiles);
		// With key 0 and no password, this first delivery writes both records, the sender into
		// 12345.cfg, and the graph image.
		receive(frame(10, records(), 0, null));
		assertEquals(ROWS, read("zaznam.txt"));
		assertTrue(read("12345.cfg").contains("gs_telcis_zaznam=420777123456\n"));
		assertTrue(new File(dir, "graf_0ct.jpg").length() > 0);
		// The same records again under scramble key 0x33 must add no rows.
		receive(frame(10, records(), 0x33, null));
		assertEquals(ROWS, read("zaznam.txt"));
	}

	@Test
	public void duplicatesAreDroppedFromAnEmptyOrAFullTable() {
		// A row whose first two fields are Integer.MAX_VALUE is free; an all-free table must come
		// through with row 0 still free.
		int[][] empty = new int[3][5];
		for (int[] row : empty) row[0] = row[1] = Integer.MAX_VALUE;
		PrijimacZprav.removeDuplicates(empty);
		assertEquals(Integer.MAX_VALUE, empty[0][1]);
		// no free row, and the last two rows are one measurement
		int[][] full = {{1234501, 100, 5, 6, 0}, {1234501, 200, 5, 6, 0}, {1234501, 200, 5, 6, 0}};
		// The duplicate third row is freed, with its second field set to Integer.MAX_VALUE, and
		// the second row is kept.
		PrijimacZprav.removeDuplicates(full);
		assertEquals(1234501, full[1][0]);
		assertEquals(Integer.MAX_VALUE, full[2][1]);
	}

	@Test
	public void parametersGoToStationCfgAndAppPhoneToApidiCfg() throws Exception {
		int[] d = new int[70];
		int[] at = { 0, 7, 5, 2, 6, 6, 7, 18, 14, 3, 50, 0x21, 56, 0x81, 63, 0x38, 69, 7 };	// data index = byte - 12
		// Each pair gives an index and a value. For example, 0x21 at index 50 (frame byte 62) is
		// expected back as gs_verze_prog=33.
		for (int i = 0; i < at.length; i += 2) d[at[i]] = at[i + 1];
		int[] phones = { 0x24, 0x70, 0x77, 0x21, 0x43, 0x65, 0xFF, 0xFF, 0x24, 0x60, 0x30, 0x89, 0x67, 0x45, 0xFF, 0xFF };
		// 16 bytes at data index 18 (frame byte 30) carry the two numbers expected back as
		// gs_telcis1 and gs_telcis2.
		System.arraycopy(phones, 0, d, 18, 16);
		receive(frame(122, d, 0x5A, null));
		String cfg = read("12345.cfg");
		// gs_cas_odpoved is SMSC in seconds: 1709643600000 / 1000 = 1709643600.
		for (String kv : new String[] { "gs_cis_zar=7", "gs_p_pos=2", "gs_p_int=6", "gs_cas_vys=18", "gs_max_sms=3",
				"gs_telcis1=420777123456", "gs_telcis2=420603987654", "gs_verze_prog=33", "gs_druh_zar=129",
				"gs_priznaky=56", "gs_cek_pri=7", "gs_pocet_odpoved=1", "gs_cas_odpoved=1709643600",
				"gs_telcis_odpoved=420777123456" })
			assertTrue(kv, cfg.contains(kv + "\n"));
		// The second number is also written into apidi.cfg as the app's telcis.
		assertEquals("420603987654", FileStorage.readConfig(dir, "telcis", "", dir + "/apidi.cfg"));
		// A type-122 frame adds no rows.
		assertEquals("", read("zaznam.txt").trim());
	}

	@Test
	public void passwordFromStationCfgAndFromOneOffPhoneFile() throws Exception {
		// resetConfig, then saveConfig with a_2.x1 set to AB12, writes 12345.cfg before a frame
		// scrambled with AB12 arrives.
		PrijimacZprav.resetConfig();
		a_2.x1 = "AB12";
		PrijimacZprav.saveConfig(dir, ID);
		receive(frame(10, records(), 0x5A, "AB12"));
		assertEquals(ROWS, read("zaznam.txt"));

		// With 12345.cfg gone, the password must come from a file named after the sender's digits
		// with the suffix .000.
		new File(dir, "zaznam.txt").delete();
		new File(dir, "12345.cfg").delete();
		Files.write(new File(dir, "420777123456.000").toPath(), "gs_pin_kom=AB12\n".getBytes());
		File stale = new File(dir, "420111222333.000");
		Files.write(stale.toPath(), "gs_pin_kom=ZZ99\n".getBytes());
		// A second such file for another number, dated five days back, is removed during the same
		// delivery.
		stale.setLastModified(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
		receive(frame(10, records(), 0x5A, "AB12"));
		assertEquals(ROWS, read("zaznam.txt"));
		// The used file is deleted and its gs_pin_kom is copied into the new 12345.cfg.
		assertFalse(new File(dir, "420777123456.000").exists());
		assertTrue(read("12345.cfg").contains("gs_pin_kom=AB12\n"));
		assertFalse(stale.exists());
	}

	@Test
	public void badFramesStoreNothing() throws Exception {
		byte[] magic = frame(10, records(), 0, null);
		// With e = 0, byte 1 goes out unscrambled, so flipping one bit changes the magic value,
		// and a_2.M2 ends at 3.
		magic[1] ^= 1;
		receive(magic);
		assertEquals(3, a_2.M2);
		byte[] sum = frame(10, records(), 0, null);
		// A flipped checksum bit leaves a_2.M2 at 1 instead.
		sum[9] ^= 1;
		receive(sum);
		assertEquals(1, a_2.M2);
		// The frame is one byte short of 132.
		byte[] shortData = new byte[131];
		System.arraycopy(frame(10, records(), 0, null), 0, shortData, 0, 131);
		receive(shortData);
		// None of the three bad frames may write records.
		assertEquals("", read("zaznam.txt").trim());
	}
}
