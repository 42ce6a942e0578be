// Stand-in for the SIP library: the media parameters of a call (video on/off, its direction, low bandwidth).
package org.linphone.core;

public class LinphoneCallParams {
	private boolean mVideoEnabled;
	private LinphoneCore.MediaDirection mVideoDirection = LinphoneCore.MediaDirection.SendRecv;
	private boolean mLowBandwidth;

	LinphoneCallParams(boolean videoEnabled) {
		mVideoEnabled = videoEnabled;
	}

	public synchronized void setVideoEnabled(boolean enabled) {
		mVideoEnabled = enabled;
	}

	public synchronized boolean getVideoEnabled() {
		return mVideoEnabled;
	}

	/**
	 * Stored only; the library applies direction and low bandwidth to the call's media.
	 */
	public synchronized void setVideoDirection(LinphoneCore.MediaDirection direction) {
		mVideoDirection = direction;
	}

	public synchronized void enableLowBandwidth(boolean enable) {
		mLowBandwidth = enable;
	}
}
