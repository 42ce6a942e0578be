// Stand-in for the SIP library: one call (address, direction, state, remote media params, DTMF digits sent on it).
package org.linphone.core;

public class LinphoneCall {
	public enum State { Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, CallEnd, Released, Error }

	public enum CallDirection { Incoming, Outgoing }

	private final LinphoneAddress mRemoteAddress;
	private final CallDirection mDirection;
	private final LinphoneCallParams mRemoteParams = new LinphoneCallParams(false);
	private final StringBuilder mSentDtmfs = new StringBuilder();
	private State mState = State.Idle;

	LinphoneCall(LinphoneAddress remoteAddress, CallDirection direction) {
		mRemoteAddress = remoteAddress;
		mDirection = direction;
	}

	public LinphoneAddress getRemoteAddress() {
		return mRemoteAddress;
	}

	public CallDirection getDirection() {
		return mDirection;
	}

	/**
	 * Starts with video off and changes only through its setters, unlike the library, where it
	 * follows the far end's offer.
	 */
	public LinphoneCallParams getRemoteParams() {
		return mRemoteParams;
	}

	public synchronized State getState() {
		return mState;
	}

	synchronized void setState(State state) {
		mState = state;
	}

	public synchronized String getSentDtmfs() {
		return mSentDtmfs.toString();
	}

	synchronized void addDtmf(char digit) {
		mSentDtmfs.append(digit);
	}
}
