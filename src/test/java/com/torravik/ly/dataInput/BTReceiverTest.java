/*
 * Checks how the app reacts to Bluetooth link and car-dock broadcasts. Each test sends an intent
 * through ReaderProbe, then checks the reader's should-run flag and whether the application shadow
 * recorded a started or stopped service.
 */
package com.torravik.ly.dataInput;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.torravik.ly.ReaderProbe;
import com.torravik.ly.TestSupport;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.Driving;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTReceiverTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The reset result is cast to Application so its shadow can report started and stopped
		// services.
		app = (Application) TestSupport.reset();
		// With the terms read and the run flag false, any change of the flag in a test comes from
		// the broadcast that test sends.
		SessionHandler.Singlton().setEulaRead(true);
		SessionHandler.Singlton().setServiceShouldRun(false);
	}

	@Test
	public void bluetoothLinkStartsAndStopsTheReader() {
		ReaderProbe.send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		assertTrue(ReaderProbe.shouldRun());
		assertNotNull(TestSupport.runStartedReader());

		// After the disconnect the flag is false again and a stopped service is recorded.
		ReaderProbe.send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertFalse(ReaderProbe.shouldRun());
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void linkDownInANewProcessLeavesTheReaderOff() {
		// The flag is true, but no reader service has been created here. The disconnect must still
		// clear the flag, and a reader started afterwards must not stay alive.
		SessionHandler.Singlton().setServiceShouldRun(true);
		ReaderProbe.send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertFalse(ReaderProbe.shouldRun());
		TestSupport.runStartedReader();
		assertFalse(Driving.serviceAlive());
	}

	@Test
	public void linkStartsOnlyWhenAllowedAndACarDockStarts() {
		// With launch-on-Bluetooth off, a connect leaves the flag false and starts no service. A
		// dock event in the car state still starts the reader, so that path does not depend on
		// this setting.
		SessionHandler.Singlton().setLaunchOnBluetooth(false);
		ReaderProbe.send(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		assertFalse(ReaderProbe.shouldRun());
		assertNull(shadowOf(app).getNextStartedService());

		ReaderProbe.send(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR));
		assertTrue(ReaderProbe.shouldRun());
		assertNotNull(TestSupport.runStartedReader());
	}
}
