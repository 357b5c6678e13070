/*
 * Robolectric checks of the text reader, from SMS arrival to popup and speech. Texts arrive as
 * SMS_RECEIVED broadcasts built from hand-made PDUs. The Driving service queues them, starts one
 * popup per item and requests speech, which ReaderProbe reads back. Timing rests on ReaderProbe's
 * 500 ms clips: idling 600 ms lets one item finish so the next popup starts.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.speakService.UrlCreator;
import com.torravik.ly.ui.StateImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * Ten and seven digits, so the PDU builder covers both an even-length and an odd-length sender
	 * number.
	 */
	private static final String A = "5550100123", B = "5550199";
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = (Application) TestSupport.reset();
		SessionHandler.Singlton().setEulaRead(true);
	}

	/**
	 * A GSM SMS-DELIVER PDU: no SMSC, national number, 7-bit text.
	 */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The address length byte is the digit count, not the byte count.
		out.writeBytes(new byte[] {0, 4, (byte) from.length(), (byte) 0x81});
		for (int i = 0; i < from.length(); i += 2) {
			// Digits go two per byte with the second digit in the high nibble, and an odd count
			// pads the last byte with 15. For example, "5550199" becomes 0x55 0x05 0x91 0xF9.
			out.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 15) << 4 | from.charAt(i) - '0');
		}
		out.writeBytes(new byte[] {0, 0, 0x21, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()});
		// Septets are packed from the low bits up into (n*7+7)/8 bytes; "Bye" needs 3 bytes.
		byte[] data = new byte[(text.length() * 7 + 7) / 8];
		for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
			data[bit / 8] |= text.charAt(i) << bit % 8;
			// A septet at bit offset 2 to 7 spills into the next byte, while offsets 0 and 1 fit
			// in one byte. For "Bye", 'y' at offset 7 puts its low bit into byte 0 and the rest
			// into byte 1, giving 0xC2 0x7C 0x19.
			if (bit % 8 > 1) {
				data[bit / 8 + 1] |= text.charAt(i) >> 8 - bit % 8;
			}
		}
		out.writeBytes(data);
		return out.toByteArray();
	}

	private void receiveTexts() {
		ReaderProbe.send(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu(A, "Hello "), pdu(A, "there"), pdu(B, "Bye"), pdu(A, "Again")}));
	}

	private void assertAllRead() throws Exception {
		// The consecutive A parts are read as one item, "Hello there", while the later A text
		// stays a separate item.
		ReaderProbe.assertRead(A, "Hello there");
		// No second popup appears until the first clip has played.
		assertNull(ReaderProbe.popup());
		TestSupport.idle(600);
		ReaderProbe.assertRead(B, "Bye");
		TestSupport.idle(600);
		ReaderProbe.assertRead(A, "Again");
	}

	@Test
	public void toggleSavesTheSettingAndStopsOrStartsTheReader() throws Exception {
		ServiceController<Driving> reader = Robolectric.buildService(Driving.class).create();
		StateImageView toggle = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.serviceToggle);
		assertTrue(toggle.getState());
		// Right after a change the toggle ignores clicks, as the click straight after destroy
		// shows. Waiting 600 ms lets the next click count.
		Thread.sleep(600);

		toggle.performClick();
		assertFalse(toggle.getState());
		assertFalse(ReaderProbe.shouldRun());
		// Switching off saves serviceShouldRun as false and stops the Driving service.
		assertEquals(Driving.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		reader.destroy();
		toggle.performClick();
		assertFalse(toggle.getState());
		Thread.sleep(600);
		toggle.performClick();
		assertTrue(toggle.getState());
		assertTrue(ReaderProbe.shouldRun());
		assertNotNull(TestSupport.runStartedReader());
	}

	@Test
	public void textsAreShownAndReadOneItemPerSender() throws Exception {
		Robolectric.buildService(Driving.class).create();
		receiveTexts();
		assertAllRead();
	}

	@Test
	public void textsWhileTheReaderIsOffAreAllReadOnceItStarts() throws Exception {
		receiveTexts();
		// Texts received while no reader runs are kept, and a start request for the reader is
		// made; running it reads them all.
		assertNotNull(TestSupport.runStartedReader());
		assertAllRead();
	}

	@Test
	public void speechIsCutToTheWordLimitAfterAcronymsAreExpanded() throws Exception {
		SessionHandler.Singlton().setMaxWordsRead(3);
		// The limit applies after expansion: "brb ok now then" becomes "be right back ok now then"
		// and is cut to three words.
		assertEquals("be right back", ReaderProbe.text(UrlCreator.createUrl("brb ok now then")));
		SessionHandler.Singlton().setPlayAcronyms(false);
		assertEquals("brb ok now", ReaderProbe.text(UrlCreator.createUrl("brb ok now then")));
	}

	@Test
	public void debugButtonQueuesATestTextThatIsRead() throws Exception {
		Robolectric.buildService(Driving.class).create();
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.debugButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ReaderProbe.assertRead("5550100123", "Text 1");
	}
}
