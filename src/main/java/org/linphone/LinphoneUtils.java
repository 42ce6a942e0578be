/*
 * Static helpers: a mutable copy of the core's calls, and a connectivity check that counts any
 * connected network as fast except mobile links of the listed slow subtypes.
 */
package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public final class LinphoneUtils {
	private LinphoneUtils() {
	}

	public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
		// Copied into an ArrayList because Arrays.asList alone is fixed-size; callers may then add
		// or remove entries without touching the core's array.
		return new ArrayList<LinphoneCall>(Arrays.asList(lc.getCalls()));
	}

	/** Connected, and not over a slow (2G) mobile network. */
	public static boolean isHighBandwidthConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or a disconnected one, is never high bandwidth.
		return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
	}

	private static boolean isConnectionFast(int type, int subType) {
		// Wi-Fi and other non-mobile types return true, as does any mobile subtype not listed,
		// e.g. LTE.
		if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_IDEN:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					return false;
			}
		}
		return true;
	}
}
