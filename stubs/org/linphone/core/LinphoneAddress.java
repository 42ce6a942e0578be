// Stand-in for the SIP library: a parsed "sip:user@host[:port]" address (LinphoneCore.interpretUrl builds it).
package org.linphone.core;

public class LinphoneAddress {
	private final String mUserName;
	private final String mDomain;
	private final int mPort;

	LinphoneAddress(String userName, String domain, int port) {
		mUserName = userName;
		mDomain = domain;
		mPort = port;
	}

	public String getDomain() {
		return mDomain;
	}

	public String asStringUriOnly() {
		return "sip:" + mUserName + "@" + mDomain + (mPort > 0 ? ":" + mPort : "");
	}

	@Override
	public String toString() {
		return asStringUriOnly();
	}
}
