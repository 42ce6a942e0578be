// Stand-in for the SIP library: an account's SIP identity ("sip:user@domain") as kept in the core's list.
package org.linphone.core;

public class LinphoneProxyConfig {
	private final String mIdentity;

	public LinphoneProxyConfig(String identity) {
		mIdentity = identity;
	}

	public String getIdentity() {
		return mIdentity;
	}

	public String getDomain() {
		return mIdentity.substring(mIdentity.indexOf('@') + 1);
	}
}
