package com.torravik.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.torravik.ly.ui.StateImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void firstLaunchShowsTheTermsAndTheControls() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.terms_of_service_title), shadowOf(dialog).getTitle().toString());
		assertNotNull(dialog.findViewById(R.id.btnIAgree));

		assertTrue(activity.findViewById(R.id.serviceToggle) instanceof StateImageView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsButton).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.debugButton).getVisibility());
	}
}
