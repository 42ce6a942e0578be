// Stand-in for the SIP library: the record of an ended call, with the DTMF digits that were sent on it.
package org.linphone.core;

public class LinphoneCallLog {
	private final LinphoneAddress mFrom;
	private final LinphoneAddress mTo;
	private final LinphoneCall.CallDirection mDirection;
	private final String mSentDtmfs;

	LinphoneCallLog(LinphoneAddress from, LinphoneAddress to, LinphoneCall.CallDirection direction, String sentDtmfs) {
		mFrom = from;
		mTo = to;
		mDirection = direction;
		mSentDtmfs = sentDtmfs;
	}

	public LinphoneAddress getFrom() {
		return mFrom;
	}

	public LinphoneAddress getTo() {
		return mTo;
	}

	public LinphoneCall.CallDirection getDirection() {
		return mDirection;
	}

	public String getSentDtmfs() {
		return mSentDtmfs;
	}
}
