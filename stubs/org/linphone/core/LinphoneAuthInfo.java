// Stand-in for the SIP library: an account's credentials as kept in the core's list.
package org.linphone.core;

public class LinphoneAuthInfo {
	private final String mUsername;
	private final String mPassword;
	private final String mDomain;

	public LinphoneAuthInfo(String username, String password, String domain) {
		mUsername = username;
		mPassword = password;
		mDomain = domain;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getDomain() {
		return mDomain;
	}
}
