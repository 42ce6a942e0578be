// Stand-in for the SIP library's media version helper: compares Build.VERSION.SDK_INT with an API level.
package org.linphone.mediastream;

import android.os.Build;

public final class Version {
	private Version() {
	}

	public static boolean sdkAboveOrEqual(int value) {
		return Build.VERSION.SDK_INT >= value;
	}

	public static boolean sdkStrictlyBelow(int value) {
		return Build.VERSION.SDK_INT < value;
	}
}
