/*
 * Robolectric checks that options changed on the settings screen reach the speech, and that the
 * e-mail account list follows the database and the account holder. Results are checked after
 * TestSupport.reset, which drops the SessionHandler and EmailAccHolder singletons, so only what
 * was saved survives.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.torravik.ly.data.DBAdapter;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.email.EmailAccount;
import com.torravik.ly.speakService.UrlCreator;
import com.torravik.ly.speakService.speakables.SmsSpeakable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.reset();
	}

	@Test
	public void readingOptionsChangedOnScreenAreUsedForTheSpeech() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((Spinner) settings.findViewById(R.id.wordsSpinner)).setSelection(0);
		// This click stops the sender from being read, so the speech holds the message alone,
		// without the "Text from" lead.
		settings.findViewById(R.id.playSenderTxts).performClick();
		TestSupport.idle(10);

		// Dropping the singletons forces the settings to be read back from storage, which shows
		// they were saved.
		TestSupport.reset();
		String speech = new SmsSpeakable("alpha bravo charlie delta echo foxtrot golf hotel india juliet kilo lima", "5550100123").getSpeechText();
		assertEquals("alpha bravo charlie delta echo foxtrot golf hotel india juliet",
				ReaderProbe.text(UrlCreator.createUrl(speech)));

		settings.findViewById(R.id.playTxts).performClick();
		TestSupport.reset();
		// With reading texts turned off, getSpeechText returns null and nothing is spoken.
		assertNull(new SmsSpeakable("alpha", "5550100123").getSpeechText());
	}

	@Test
	public void anAccountIsListedAndRemoved() throws Exception {
		EmailAccount account = new EmailAccount();
		account.setEmailId("driver@mail.example");
		// The account goes straight into the database before the screen is built, so the list must
		// be filled from stored accounts.
		DBAdapter db = new DBAdapter(app).open();
		db.insertEmailAccount(account);
		db.close();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ViewGroup list = settings.findViewById(R.id.emailList);
		// Each row holds the address at child 0 and the remove control at child 1.
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		assertEquals("driver@mail.example", ((TextView) row.getChildAt(0)).getText().toString());

		row.getChildAt(1).performClick();
		// Removal finishes off the main thread, so the test polls until the row is gone.
		TestSupport.await(() -> list.getChildCount() == 0);
		assertEquals(0, list.getChildCount());
		// Removal clears both the in-memory holder and the database table.
		assertFalse(EmailAccHolder.Singleton().hasEmails());
		db.open();
		assertTrue(db.fetchData().isEmpty());
		db.close();
	}

	@Test
	public void anAccountSetUpByHandIsListedOnReturn() throws Exception {
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings.get().findViewById(R.id.addEmailButton).performClick();
		// The neutral button leaves the dialog; the account is then added to the holder directly.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.idle(0);
		// as the setup screen saves it
		EmailAccount account = new EmailAccount();
		account.setEmailId("new@mail.test");
		EmailAccHolder.Singleton().addEmailAccount(account);
		// The list is rebuilt from the holder on resume.
		settings.pause().resume();
		assertEquals(1, ((ViewGroup) settings.get().findViewById(R.id.emailList)).getChildCount());
	}
}
