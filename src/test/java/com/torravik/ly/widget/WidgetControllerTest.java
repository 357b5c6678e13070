/*
 * Tests the home-screen widget. A shadow of AppWidgetManager passes provider-wide updates to each
 * widget of that provider, so the widget created in setUp receives the views WidgetController
 * pushes. Tests broadcast actions through ReaderProbe and check which of two images is visible,
 * the reader's run flag, and started or stopped services.
 */
package com.torravik.ly.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.torravik.ly.R;
import com.torravik.ly.ReaderProbe;
import com.torravik.ly.TestSupport;
import com.torravik.ly.data.SessionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetControllerTest.WidgetHost.class)
public class WidgetControllerTest {
	/**
	 * The host's part: an update for the provider goes to each of its widgets.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		/**
		 * Resolves the provider's widget ids and reuses the base shadow's per-id update, so
		 * getViewFor returns the new views.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private ShadowAppWidgetManager widgets;
	private int id;

	@Before
	public void setUp() throws Exception {
		app = (Application) TestSupport.reset();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// One widget, inflated from widget_layout and bound to WidgetController. Its id is what
		// assertShows reads.
		id = widgets.createWidget(WidgetController.class, R.layout.widget_layout);
	}

	/**
	 * Exactly one image is visible: the enabled one when on, the disabled one otherwise.
	 */
	private void assertShows(boolean on) {
		View widget = widgets.getViewFor(id);
		assertEquals(on ? View.VISIBLE : View.INVISIBLE, widget.findViewById(R.id.widget_image_enabled).getVisibility());
		assertEquals(on ? View.INVISIBLE : View.VISIBLE, widget.findViewById(R.id.widget_image_disabled).getVisibility());
	}

	private void send(String action) {
		ReaderProbe.send(new Intent(action));
	}

	@Test
	public void widgetShowsAndTogglesTheReaderOnceTheTermsAreRead() {
		SessionHandler.Singlton().setServiceShouldRun(false);
		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertShows(false);

		// Before the terms are read, the toggle changes neither the image nor the flag and starts
		// no service.
		send(WidgetController.WIDGET_TOGGLE_NOTIFICATION);
		assertShows(false);
		assertFalse(ReaderProbe.shouldRun());
		assertNull(shadowOf(app).getNextStartedService());

		SessionHandler.Singlton().setEulaRead(true);
		// Once the terms are read, a toggle turns the reader on and starts it, and the next toggle
		// turns it off and stops it.
		send(WidgetController.WIDGET_TOGGLE_NOTIFICATION);
		assertShows(true);
		assertTrue(ReaderProbe.shouldRun());
		ServiceController<?> reader = TestSupport.runStartedReader();
		assertNotNull(reader);

		send(WidgetController.WIDGET_TOGGLE_NOTIFICATION);
		assertShows(false);
		assertFalse(ReaderProbe.shouldRun());
		assertNotNull(shadowOf(app).getNextStoppedService());

		// With the run flag set, destroying the reader and idling the main looper must leave the
		// widget showing on.
		SessionHandler.Singlton().setServiceShouldRun(true);
		reader.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertShows(true);
	}
}
