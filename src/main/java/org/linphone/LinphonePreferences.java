/*
 * Thin wrapper over the manager's core for video and account settings; every call goes through
 * LinphoneManager.getLc, so each one throws while the manager is not running. An account is a
 * proxy config with identity sip:user@domain plus an auth info for the same user and domain; both
 * are added together and removed together.
 */
package org.linphone;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Settings kept by the SIP core: video and the accounts (a proxy config with its auth info each).
 */
public class LinphonePreferences {
	private static LinphonePreferences instance;

	private LinphonePreferences() {
	}

	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	private LinphoneCore getLc() {
		return LinphoneManager.getLc();
	}

	public boolean isVideoEnabled() {
		return getLc().isVideoEnabled();
	}

	public int getAccountCount() {
		return getLc().getProxyConfigList().length;
	}

	public String getAccountIdentity(int n) {
		// n indexes the core's proxy config list in the order getAccountCount counts; an index out
		// of range throws ArrayIndexOutOfBoundsException.
		return getLc().getProxyConfigList()[n].getIdentity();
	}

	public void addAccount(String user, String domain, String password) {
		getLc().addProxyConfig(new LinphoneProxyConfig("sip:" + user + "@" + domain));
		getLc().addAuthInfo(new LinphoneAuthInfo(user, password, domain));
	}

	public void deleteAccount(int n) {
		LinphoneCore lc = getLc();
		LinphoneProxyConfig config = lc.getProxyConfigList()[n];
		String identity = config.getIdentity();
		for (LinphoneAuthInfo info : lc.getAuthInfosList()) {
			// Rebuilds the identity in the form addAccount used, e.g. user "a" and domain "b" give
			// "sip:a@b". Only the first match is removed; with no match, only the proxy config
			// goes.
			if (identity.equals("sip:" + info.getUsername() + "@" + info.getDomain())) {
				lc.removeAuthInfo(info);
				break;
			}
		}
		lc.removeProxyConfig(config);
	}
}
