package com.torravik.ly;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torravik.ly.analytics.Analytics;
import com.torravik.ly.data.EmailAccHolder;
import com.torravik.ly.data.SessionHandler;
import com.torravik.ly.speakService.Driving;
import com.torravik.ly.toolkit.AppStarter;
import com.torravik.ly.toolkit.ContextHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * What every job test needs: the app's process-wide state cleared (Robolectric keeps static fields
 * between tests), a phone with a device id and playable speech, and the host's part in starting
 * the reader.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static Context reset() throws Exception {
		clear(SessionHandler.class, "instance", null);
		clear(EmailAccHolder.class, "instance", null);
		clear(Analytics.class, "instance", null);
		clear(AppStarter.class, "appStarted", false);
		clear(Driving.class, "instance", null);
		clear(Driving.class, "uiUpdater", null);
		clear(Driving.class, "changingState", false);
		((Collection<?>) field(Driving.class, "queue").get(null)).clear();
		Context app = RuntimeEnvironment.getApplication();
		// the app's context, not one left by an earlier test
		ContextHolder.setContext(app);
		// an installed app is always signed; this is a debug certificate
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("30820122300d06092a864886f70d01010105")};
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		ReaderProbe.listen();
		return app;
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void clear(Class<?> c, String name, Object value) throws Exception {
		field(c, name).set(null, value);
	}

	/**
	 * Does what Android does with the reader's start request, if the app made one.
	 */
	public static ServiceController<Driving> runStartedReader() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// bound services (billing) are recorded too, by an intent without a component
		while (started != null && !new ComponentName(RuntimeEnvironment.getApplication(), Driving.class).equals(started.getComponent())) {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		if (started == null) {
			return null;
		}
		return Robolectric.buildService(Driving.class, started).create().startCommand(0, 1);
	}

	/**
	 * Real POP3, IMAP and SMTP servers on loopback, on free ports.
	 */
	public static GreenMail startMailServers() {
		GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
		mail.start();
		return mail;
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Lets the main looper and background threads run until the condition holds, 20 s at most.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
