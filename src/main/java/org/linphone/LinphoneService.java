/*
 * An Android service whose lifetime bounds the SIP core's. onCreate starts LinphoneManager and
 * then publishes the instance; onDestroy clears the instance and destroys the manager.
 * START_STICKY has the system recreate the service after it is killed, which runs onCreate and
 * starts a new core.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP core alive: creates LinphoneManager on start and destroys it with the service.
 */
public class LinphoneService extends Service {
	private static LinphoneService instance;

	public static LinphoneService instance() {
		if (instance == null) {
			throw new RuntimeException("LinphoneService not instantiated yet");
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(this);
		// Set after the manager starts, so instance() throws until the core exists.
		instance = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}
}
