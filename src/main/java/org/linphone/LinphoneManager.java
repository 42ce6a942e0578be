/*
 * Runs one SIP core as a process-wide singleton. createAndStart builds the core, registers the
 * call-state listener and starts a main-looper loop that calls iterate every 20 ms. destroy stops
 * that loop, unhooks the listener, silences the ringer and ends all calls. An incoming call rings
 * with the calling station's ringtone unless the caller is on ListOfCalls. The ringer stops when
 * the ringing call connects or ends, and any ended call is taken off that list. The ringer state
 * (mRingingCall, mRingerPlayer) is shared by the listener, declineCall, stopRinging and stop.
 */
package org.linphone;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zaldaria.utils.Consts;
import com.zaldaria.utils.SPUtil;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Log;

/**
 * Owns the SIP core for the life of LinphoneService: iterates it on the main thread every 20 ms,
 * rings for incoming calls and routes the call audio.
 */
public class LinphoneManager {
	private static final int ITERATE_PERIOD_MS = 20;
	private static LinphoneManager instance;

	private final Context mServiceContext;
	private final LinphoneCore mLc;
	private final AudioManager mAudioManager;
	/**
	 * Bound to the main looper, so mLc.iterate always runs on the main thread, whichever thread
	 * created the manager.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mIterate = new Runnable() {
		@Override
		public void run() {
			mLc.iterate();
			// Reposting from inside run keeps the loop alive, and removeCallbacks in stop is what
			// ends it.
			mHandler.postDelayed(this, ITERATE_PERIOD_MS);
		}
	};
	private MediaPlayer mRingerPlayer;
	/**
	 * The call the ringer belongs to, or null when nothing rings. The listener compares by
	 * identity, so another call's state changes leave the ringer alone.
	 */
	private LinphoneCall mRingingCall;

	private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			String address = call.getRemoteAddress().toString();
			if (state == LinphoneCall.State.IncomingReceived) {
				// A caller put on the list by "ignore" does not ring again.
				if (!ListOfCalls.isOnTheList(address)) {
					startRinging(call);
				}
			} else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.Released) {
				// With two calls, the end of the one that is not ringing does not silence the one
				// that is.
				if (call == mRingingCall) {
					stopRinging();
				}
				// Removal on every end state means an ignored caller rings again on its next call.
				ListOfCalls.removeFromList(address);
			} else if (state == LinphoneCall.State.Connected && call == mRingingCall) {
				stopRinging();
			}
		}
	};

	private LinphoneManager(Context context) {
		mServiceContext = context;
		mLc = new LinphoneCore();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * An existing instance is stopped first, so its loop is removed and its calls are ended before
	 * the new core starts.
	 */
	public static synchronized LinphoneManager createAndStart(Context context) {
		if (instance != null) {
			destroy();
		}
		instance = new LinphoneManager(context);
		instance.start();
		return instance;
	}

	public static synchronized void destroy() {
		if (instance == null) {
			return;
		}
		instance.stop();
		instance = null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null) {
			// Thrown before createAndStart and after destroy; getLcIfManagerNotDestroyedOrNull is
			// the variant that does not throw.
			throw new RuntimeException("LinphoneManager should be created before being accessed");
		}
		return instance;
	}

	public static synchronized LinphoneCore getLc() {
		return getInstance().mLc;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	private void start() {
		// Video is the paid "video" product.
		mLc.enableVideo(new SPUtil(mServiceContext).getPremiumUser());
		mLc.addListener(mListener);
		mHandler.postDelayed(mIterate, ITERATE_PERIOD_MS);
	}

	private void stop() {
		// The loop is removed first, so no further iterate is scheduled while listeners and calls
		// are being torn down.
		mHandler.removeCallbacks(mIterate);
		mLc.removeListener(mListener);
		stopRinging();
		mLc.terminateAllCalls();
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		// A refused accept is logged and reported as false; no exception reaches the caller.
		try {
			mLc.acceptCallWithParams(call, params);
			return true;
		} catch (LinphoneCoreException e) {
			Log.e(e, "Accept call failed");
			return false;
		}
	}

	public void declineCall() {
		// Read before stopRinging, which clears mRingingCall. The ringing call is preferred;
		// otherwise the core's current call is used; with neither, only the ringer stops.
		LinphoneCall call = mRingingCall != null ? mRingingCall : mLc.getCurrentCall();
		stopRinging();
		if (call != null) {
			mLc.declineCall(call);
		}
	}

	public void routeAudioToSpeaker() {
		mAudioManager.setSpeakerphoneOn(true);
	}

	public void routeAudioToReceiver() {
		mAudioManager.setSpeakerphoneOn(false);
	}

	private void startRinging(LinphoneCall call) {
		// Releases any earlier player so at most one is held. mRingingCall is set even when
		// nothing plays, so a silent ring still ends with its call.
		stopRinging();
		mRingingCall = call;
		String url = findRingtoneUrl(call.getRemoteAddress());
		if (url.length() == 0) {
			return; // the station's ringtone is "Silent"
		}
		try {
			// Any failure from here on is only logged. A player created before the failure stays
			// in mRingerPlayer and is released by the next stopRinging.
			mRingerPlayer = new MediaPlayer();
			mRingerPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
			mRingerPlayer.setDataSource(mServiceContext, Uri.parse(url));
			mRingerPlayer.setLooping(true);
			mRingerPlayer.prepare();
			mRingerPlayer.start();
		} catch (Exception e) {
			Log.e(e, "Cannot play ringtone", url);
		}
	}

	public void stopRinging() {
		// With nothing ringing, this only clears mRingingCall, so repeated calls do no harm.
		mRingingCall = null;
		if (mRingerPlayer != null) {
			mRingerPlayer.release();
			mRingerPlayer = null;
		}
	}

	/** The calling station's ringtone (empty for "Silent"), else the default one. */
	private String findRingtoneUrl(LinphoneAddress address) {
		Contact station = findStation(address);
		if (station != null) {
			String url = Compatibility.findInfoAboutOutsideStationContact(station.getID(), mServiceContext.getContentResolver(), "ringtoneUrl");
			if (url != null) {
				return url;
			}
		}
		// Used when the caller is no station or its station row has no ringtone url (null). An
		// empty url from the row is returned as is.
		return Consts.getDefaultRingtone(mServiceContext.getPackageName());
	}

	/**
	 * The station whose SIP address called, looked up with the port and then without it, as
	 * DoorAndAccessFragment.answer does; null when the caller is no station.
	 */
	public Contact findStation(LinphoneAddress address) {
		ContentResolver resolver = mServiceContext.getContentResolver();
		Contact contact = ContactsManager.getInstance().findContactWithAddress(resolver, address);
		if (contact == null) {
			// "sip:user@host:5060" -> "user@host"
			String withoutPort = address.asStringUriOnly().substring(4);
			if (withoutPort.contains(":")) {
				withoutPort = withoutPort.substring(0, withoutPort.indexOf(':'));
				contact = ContactsManager.getInstance().findContactWithAddressAsString(resolver, withoutPort);
			}
		}
		// A contact with no station SIP value is an ordinary contact, not a station.
		if (contact != null && Compatibility.findInfoAboutOutsideStationContact(contact.getID(), resolver, "sip") == null) {
			return null;
		}
		return contact;
	}
}
