/*
 * Stand-in for the phone network (there is no device, SIM or operator here). It wraps a station's 8-bit
 * report in an SMS-DELIVER PDU (3GPP TS 23.040: sender, 8-bit data, service-centre time stamp) and hands it
 * to the phone's apps the way Android does: an android.provider.Telephony.SMS_RECEIVED broadcast with the
 * extras "pdus" and "format", sent to receivers holding RECEIVE_SMS. What the app does with it is the app's.
 */
package network;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

public final class PhoneNetwork {

	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/** SMS-DELIVER without SMSC address; sender "+digits" (international) or "digits"; 8-bit user data; time in UTC. */
	public static byte[] deliverPdu(String sender, byte[] userData, long timeMillis) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		boolean international = sender.startsWith("+");
		String digits = international ? sender.substring(1) : sender;
		pdu.write(0x00);			// SMSC address length: none
		pdu.write(0x04);			// TP-MTI SMS-DELIVER, TP-MMS no more messages
		pdu.write(digits.length());
		pdu.write(international ? 0x91 : 0x81);
		writeSemiOctets(pdu, digits);
		pdu.write(0x00);			// TP-PID
		pdu.write(0x04);			// TP-DCS: 8-bit data
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(timeMillis);
		writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", c.get(Calendar.YEAR) % 100,
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
		pdu.write(userData.length);	// TP-UDL in octets
		pdu.write(userData, 0, userData.length);
		return pdu.toByteArray();
	}

	/** Delivers one SMS to the phone as an SMS_RECEIVED broadcast. */
	public static void deliver(Context context, String sender, byte[] userData, long timeMillis) {
		Intent intent = new Intent(SMS_RECEIVED);
		intent.putExtra("pdus", new byte[][] { deliverPdu(sender, userData, timeMillis) });
		intent.putExtra("format", "3gpp");
		// Only SMS_RECEIVED is sent here; Android also hands each incoming SMS to the default SMS
		// app as an SMS_DELIVER broadcast.
		context.sendBroadcast(intent, Manifest.permission.RECEIVE_SMS);
	}

	// digits two to an octet, the first in the low nibble, 0xF filling an odd count
	private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
		for (int i = 0; i < digits.length(); i += 2) {
			int hi = (i + 1 < digits.length()) ? Character.digit(digits.charAt(i + 1), 10) : 0x0f;
			out.write(hi << 4 | Character.digit(digits.charAt(i), 10));
		}
	}
}
