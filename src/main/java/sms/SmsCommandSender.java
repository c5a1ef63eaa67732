package sms;

import android.app.PendingIntent;
import android.content.Intent;
import cz.selravex.apidi.a_2;
import android.telephony.SmsManager;

import java.util.Random;

import app.dialog.FileStorage;
import app.dialog.SettingsSnapshot;
import androidx.appcompat.app.AppCompatActivity;
import cz.selravex.apidi.PrijimacZprav;

/*
 * Sends a command to the station as one data SMS of 132 bytes, laid out as the frames that
 * PrijimacZprav decodes:
 *   0-1 magic 0xBA 0x1A, 2 command code, 3 data length L, 4-5 station id (LE),
 *   6-8 gs_cis_zazn, gs_signal, gs_nap_aku, 9-10 checksum (LE, PrijimacZprav.checksum of the plain frame),
 *   11 scramble byte E;
 *   12-81 the settings in the bytes of the parameter report (12 gs_cis_zar, 13-16 password, 17-29
 *   gs_p_pos..gs_int_opak, 30-61 the four phones packed by FileStorage.parseHexBytes, 62-63 gs_verze_prog,
 *   68-81 gs_druh_zar..gs_cek_pri);
 *   82.. the command's own values, each as ASCII text ended by a 0 byte.
 * The data bytes are XORed with the key of the password the station holds (when it has 4 characters),
 * then bytes 0-10 and the data with E rotated left by 5. The API needs a port: 0.
 */
public final class SmsCommandSender {
    public final AppCompatActivity activity;
    public final SettingsSnapshot settings;

    public SmsCommandSender(AppCompatActivity activity, SettingsSnapshot settings) {
        this.activity = activity;
        this.settings = settings;
    }

    public final void send(int command, String... params) {
        // The key uses the password from before saveToGlobals, while bytes 13-16 read a_2.x1 after
        // it.
        String password = a_2.x1;
        // the SMS_SENT handler saves the globals
        settings.saveToGlobals();

        int[] frame = new int[132];
        // Indexes 9-11 stay 0 until the checksum and scramble byte are known; index 12 is w1.
        int[] head = {0xba, 0x1a, command, 0, a_2.s1, a_2.s1 >> 8, a_2.t1, a_2.u1, a_2.v1, 0, 0, 0, a_2.w1};
        System.arraycopy(head, 0, frame, 0, head.length);
        // Characters past the fourth are dropped; a shorter password leaves zeros.
        for (int i = 0; i < 4 && i < a_2.x1.length(); i++) frame[13 + i] = a_2.x1.charAt(i);
        int[] times = {a_2.y1, a_2.z1, a_2.A1, a_2.B1, a_2.C1, a_2.D1, a_2.E1, a_2.F1, a_2.G1, a_2.H1, a_2.I1, a_2.J1, a_2.K1};
        System.arraycopy(times, 0, frame, 17, times.length);
        String[] phones = {a_2.L1, a_2.M1, a_2.N1, a_2.O1};
        // Each packed phone must have at least 8 bytes, or arraycopy throws.
        for (int i = 0; i < 4; i++) System.arraycopy(FileStorage.parseHexBytes(phones[i]), 0, frame, 30 + 8 * i, 8);
        frame[62] = a_2.P1;
        frame[63] = a_2.P1 >> 8;
        int[] service = {a_2.R1, a_2.S1, a_2.T1, a_2.U1, a_2.U1 >> 8, a_2.V1, a_2.V1 >> 8, a_2.W1, a_2.X1, a_2.Y1, a_2.Z1, a_2.a2, a_2.b2, a_2.c2};
        System.arraycopy(service, 0, frame, 68, service.length);
        int end = 82;
        for (String p : params) {
            String text = p == null ? "" : p;
            // Text stops at byte 130 so the ending 0 still fits at 131. Once end reaches 132,
            // later values are dropped whole.
            for (int i = 0; i < text.length() && end < 131; i++) frame[end++] = text.charAt(i);
            if (end < 132) frame[end++] = 0;
        }
        // L counts from byte 12 to end. Example: one value "5" gives end 84 and L 72.
        frame[3] = end - 12;
        // Keeps the low 8 bits of every entry (characters above 0xFF, high bytes of shifted ids)
        // before the checksum.
        for (int i = 0; i < 132; i++) frame[i] &= 0xff;

        // Taken over the plain frame while bytes 9-10 are still 0.
        int sum = PrijimacZprav.checksum(frame);
        frame[9] = sum & 0xff;
        frame[10] = sum >> 8 & 0xff;

        int key = 0;
        // With any other length the key stays 0 and the data are only scrambled.
        if (password.length() == 4) {
            for (int i = 0; i < 4; i++) {
                int c = password.charAt(i) & 0xff;
                int bits = Integer.bitCount(password.charAt((i + 1) % 4) & 0xff);
                // Each character is rotated left by the bit count of the next one (the fourth
                // wraps to the first); a count of 0 or 8 leaves it unchanged.
                key ^= (c << bits & 0xff) | (c >> (8 - bits));
            }
        }
        int salt = new Random().nextInt(256);
        // salt rotated left by 5: salt 0x01 gives 0x20, salt 0x08 gives 0x01.
        int saltMask = (salt * 32 & 0xff) | salt / 8;
        byte[] data = new byte[132];
        // Byte 11 is sent plain so the receiver can undo the scramble; bytes past end go out as 0,
        // unmasked.
        for (int i = 0; i < 132; i++) data[i] = (byte) (i == 11 ? salt : i < 12 ? frame[i] ^ saltMask : i < end ? frame[i] ^ key ^ saltMask : 0);

        PendingIntent sent = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
        // Both use request code 0, but their actions differ, so they are two separate
        // PendingIntents.
        PendingIntent delivered = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_DELIVERED"), PendingIntent.FLAG_IMMUTABLE);
        // stationPhone is held without the leading "+"; data messages are sent to port 0.
        SmsManager.getDefault().sendDataMessage("+" + settings.stationPhone, null, (short) 0, data, sent, delivered);
    }
}
