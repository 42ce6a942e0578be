// Stand-in for the SIP library's media logger: joins its arguments and writes them to android.util.Log.
package org.linphone.mediastream;

public final class Log {
	private static final String TAG = "App";

	private Log() {
	}

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			if (!(o instanceof Throwable)) {
				sb.append(sb.length() > 0 ? " " : "").append(o);
			}
		}
		return sb.toString();
	}

	private static Throwable throwable(Object... objects) {
		for (Object o : objects) {
			if (o instanceof Throwable) {
				return (Throwable) o;
			}
		}
		return null;
	}

	public static void e(Object... objects) {
		android.util.Log.e(TAG, join(objects), throwable(objects));
	}

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects), throwable(objects));
	}
}
