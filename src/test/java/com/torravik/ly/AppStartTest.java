/*
 * Checks start-up through the boot broadcast. Old string-keyed preferences must be migrated into
 * the session settings and the reader service started. A second start, after an old key is changed
 * and the reader is switched off, must leave the migrated value alone and start nothing.
 */
package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.toolkit.AppStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void bootMigratesTheOldSettingsOnceAndStartsTheReader() throws Exception {
		Context app = TestSupport.reset();
		// Values written under the old keys; the asserts below give what each must become after
		// migration.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("choiceWordsxml", "2")
				.putString("playSMSxml", "0").putString("eulaxml", "1").putString("choiceVoicexml", "2")
				.putString("choiceVoiceSpeedxml", "5").commit();
		// setPackage limits the broadcast to this app's own receivers.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		TestSupport.idle(10);

		SessionHandler s = SessionHandler.Singlton();
		assertEquals(50, s.getMaxWordsRead());
		assertFalse(s.playTxts());
		assertEquals("usenglishmale", s.getVoice());
		assertEquals(4, s.getVoiceSpeed());
		assertTrue(s.eulaRead());
		assertFalse(s.firstLaunch());
		assertNotNull(TestSupport.runStartedReader());

		// Changing an old key after migration must not change the setting, which shows the
		// migration does not run again.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("choiceWordsxml", "0").commit();
		TestSupport.reset();
		// With the reader switched off, startApp must not start it, although the terms are
		// accepted.
		SessionHandler.Singlton().setServiceShouldRun(false);
		AppStarter.startApp(app);
		assertEquals(50, SessionHandler.Singlton().getMaxWordsRead());
		assertNull(TestSupport.runStartedReader());
	}
}
