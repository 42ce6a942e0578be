// Stand-in for the SIP library: the core listener with a no-op call-state callback, run from LinphoneCore.iterate().
package org.linphone.core;

public class LinphoneCoreListenerBase {
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
	}
}
