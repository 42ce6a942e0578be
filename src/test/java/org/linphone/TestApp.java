/*
 * Shared helpers: start() brings up a fresh LinphoneActivity, and idle() and await() advance
 * Robolectric's main looper, so posted work and timers run only when a test calls them.
 */
package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.android.providers.contacts.ContactsProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the system would: contacts provider, LinphoneService, then LinphoneActivity. */
final class TestApp {
	/** The started LinphoneActivity's lifecycle, paused and stopped while CallActivity is in front. */
	static ActivityController<LinphoneActivity> controller;

	static LinphoneActivity start() {
		if (LinphoneManager.isInstanciated()) {
			LinphoneManager.destroy(); // the previous test's process is gone
		}
		// Registered before the service and activity are built, so contact queries they make while
		// starting reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.buildService(LinphoneService.class).create();
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
		LinphoneActivity activity = controller.get();
		idle();
		return activity;
	}

	/** Runs the main looper for 100 ms of its clock, so the core's iterate timer fires. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the looper clock 100 ms and also sleeps 50 ms of real time, so
		// background threads can progress between checks.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		// A last idle runs work posted after the condition turned true; a timeout just returns and
		// leaves the caller's assertion to fail.
		idle();
	}
}
