// Stand-in for the SIP library's core: calls, accounts and call logs kept in memory, no network; state changes
// are queued and reach the listeners in iterate(); receiveIncomingCall/remoteAnswer/remoteHangUp play the far end.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneCore {
	public enum MediaDirection { Inactive, SendOnly, RecvOnly, SendRecv }

	private static class Event {
		final LinphoneCall call;
		final LinphoneCall.State state;

		Event(LinphoneCall call, LinphoneCall.State state) {
			this.call = call;
			this.state = state;
		}
	}

	private final List<LinphoneCall> mCalls = new ArrayList<LinphoneCall>();
	private final List<LinphoneCallLog> mCallLogs = new ArrayList<LinphoneCallLog>();
	private final List<LinphoneCoreListenerBase> mListeners = new ArrayList<LinphoneCoreListenerBase>();
	private final List<Event> mEvents = new ArrayList<Event>();
	private final List<LinphoneProxyConfig> mProxyConfigs = new ArrayList<LinphoneProxyConfig>();
	private final List<LinphoneAuthInfo> mAuthInfos = new ArrayList<LinphoneAuthInfo>();
	private boolean mMicMuted;
	private boolean mSpeakerEnabled;
	private boolean mVideoEnabled;
	private Object mVideoWindow;

	/**
	 * Only full "sip:user@host[:port]" strings parse here, so "door@host" throws; the library's
	 * interpretUrl also completes a bare username or user@host with the default proxy's domain.
	 */
	public LinphoneAddress interpretUrl(String url) throws LinphoneCoreException {
		if (url == null || !url.startsWith("sip:") || url.indexOf('@') < 5) {
			throw new LinphoneCoreException("Not a SIP address: " + url);
		}
		String user = url.substring(4, url.indexOf('@'));
		String host = url.substring(url.indexOf('@') + 1);
		int port = 0;
		if (host.contains(":")) {
			try {
				port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
			} catch (NumberFormatException e) {
				throw new LinphoneCoreException("Bad port in " + url);
			}
			host = host.substring(0, host.indexOf(':'));
		}
		if (host.length() == 0 || port < 0 || user.contains(":") || host.contains("@")) {
			throw new LinphoneCoreException("Not a SIP address: " + url);
		}
		return new LinphoneAddress(user, host, port);
	}

	/**
	 * The call argument is ignored; the library starts from that call's current params when one is
	 * passed.
	 */
	public synchronized LinphoneCallParams createCallParams(LinphoneCall call) {
		return new LinphoneCallParams(mVideoEnabled);
	}

	/**
	 * The params are ignored and no network is used, so the call stays in OutgoingProgress until
	 * remoteAnswer or an end; the library invites with those params.
	 */
	public synchronized LinphoneCall inviteAddressWithParams(LinphoneAddress address, LinphoneCallParams params) throws LinphoneCoreException {
		LinphoneCall call = new LinphoneCall(address, LinphoneCall.CallDirection.Outgoing);
		mCalls.add(call);
		change(call, LinphoneCall.State.OutgoingInit);
		change(call, LinphoneCall.State.OutgoingProgress);
		return call;
	}

	public synchronized boolean isInComingInvitePending() {
		return findIncoming() != null;
	}

	public synchronized LinphoneCall getCurrentCall() {
		LinphoneCall incoming = findIncoming();
		if (incoming != null) {
			return incoming;
		}
		return mCalls.isEmpty() ? null : mCalls.get(mCalls.size() - 1);
	}

	public synchronized LinphoneCall[] getCalls() {
		return mCalls.toArray(new LinphoneCall[0]);
	}

	public synchronized int getCallsNb() {
		return mCalls.size();
	}

	public synchronized void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (call == null || !mCalls.contains(call) || call.getState() != LinphoneCall.State.IncomingReceived) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		change(call, LinphoneCall.State.Connected);
		change(call, LinphoneCall.State.StreamsRunning);
	}

	/**
	 * The params are ignored, unlike the library, which accepts the call with them.
	 */
	public synchronized void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) throws LinphoneCoreException {
		acceptCall(call);
	}

	public synchronized void declineCall(LinphoneCall call) {
		end(call);
	}

	public synchronized void terminateAllCalls() {
		for (LinphoneCall call : getCalls()) {
			end(call);
		}
	}

	public synchronized void sendDtmf(char digit) {
		LinphoneCall call = getCurrentCall();
		if (call != null) {
			call.addDtmf(digit);
		}
	}

	public synchronized LinphoneCallLog[] getCallLogs() {
		return mCallLogs.toArray(new LinphoneCallLog[0]);
	}

	public synchronized void muteMic(boolean mute) {
		mMicMuted = mute;
	}

	public synchronized boolean isMicMuted() {
		return mMicMuted;
	}

	public synchronized void enableSpeaker(boolean enable) {
		mSpeakerEnabled = enable;
	}

	public synchronized boolean isSpeakerEnabled() {
		return mSpeakerEnabled;
	}

	public synchronized boolean isVideoEnabled() {
		return mVideoEnabled;
	}

	public synchronized void enableVideo(boolean enable) {
		mVideoEnabled = enable;
	}

	public synchronized void setVideoWindow(Object window) {
		mVideoWindow = window;
	}

	public synchronized void addListener(LinphoneCoreListenerBase listener) {
		mListeners.add(listener);
	}

	public synchronized void removeListener(LinphoneCoreListenerBase listener) {
		mListeners.remove(listener);
	}

	/** Delivers the queued state changes to the listeners, on the calling thread. */
	public void iterate() {
		List<Event> events;
		List<LinphoneCoreListenerBase> listeners;
		synchronized (this) {
			events = new ArrayList<Event>(mEvents);
			mEvents.clear();
		}
		for (Event event : events) {
			synchronized (this) {
				listeners = new ArrayList<LinphoneCoreListenerBase>(mListeners);
			}
			for (LinphoneCoreListenerBase listener : listeners) {
				// a listener removed by an earlier one (a screen that closed) is skipped
				if (isListening(listener)) {
					listener.callState(this, event.call, event.state, event.state.name());
				}
			}
		}
	}

	private synchronized boolean isListening(LinphoneCoreListenerBase listener) {
		return mListeners.contains(listener);
	}

	public synchronized void addProxyConfig(LinphoneProxyConfig config) {
		mProxyConfigs.add(config);
	}

	public synchronized void removeProxyConfig(LinphoneProxyConfig config) {
		mProxyConfigs.remove(config);
	}

	public synchronized LinphoneProxyConfig[] getProxyConfigList() {
		return mProxyConfigs.toArray(new LinphoneProxyConfig[0]);
	}

	public synchronized void addAuthInfo(LinphoneAuthInfo info) {
		mAuthInfos.add(info);
	}

	public synchronized void removeAuthInfo(LinphoneAuthInfo info) {
		mAuthInfos.remove(info);
	}

	public synchronized LinphoneAuthInfo[] getAuthInfosList() {
		return mAuthInfos.toArray(new LinphoneAuthInfo[0]);
	}

	// The far end, played by a run or a test in the host's place.

	public synchronized LinphoneCall receiveIncomingCall(String sipUri) throws LinphoneCoreException {
		LinphoneCall call = new LinphoneCall(interpretUrl(sipUri), LinphoneCall.CallDirection.Incoming);
		mCalls.add(call);
		change(call, LinphoneCall.State.IncomingReceived);
		return call;
	}

	public synchronized void remoteAnswer(LinphoneCall call) {
		if (mCalls.contains(call)) {
			change(call, LinphoneCall.State.Connected);
			change(call, LinphoneCall.State.StreamsRunning);
		}
	}

	public synchronized void remoteHangUp(LinphoneCall call) {
		end(call);
	}

	private LinphoneCall findIncoming() {
		for (LinphoneCall call : mCalls) {
			if (call.getState() == LinphoneCall.State.IncomingReceived) {
				return call;
			}
		}
		return null;
	}

	private void change(LinphoneCall call, LinphoneCall.State state) {
		call.setState(state);
		mEvents.add(new Event(call, state));
	}

	private void end(LinphoneCall call) {
		if (!mCalls.remove(call)) {
			return;
		}
		if (mCalls.isEmpty()) {
			mMicMuted = false;
		}
		change(call, LinphoneCall.State.CallEnd);
		LinphoneAddress local = localAddress();
		if (call.getDirection() == LinphoneCall.CallDirection.Outgoing) {
			mCallLogs.add(0, new LinphoneCallLog(local, call.getRemoteAddress(), call.getDirection(), call.getSentDtmfs()));
		} else {
			mCallLogs.add(0, new LinphoneCallLog(call.getRemoteAddress(), local, call.getDirection(), call.getSentDtmfs()));
		}
	}

	private LinphoneAddress localAddress() {
		if (!mProxyConfigs.isEmpty()) {
			try {
				return interpretUrl(mProxyConfigs.get(0).getIdentity());
			} catch (LinphoneCoreException e) {
				// an identity that is no SIP address falls back to the anonymous one
			}
		}
		return new LinphoneAddress("anonymous", "localhost", 0);
	}
}
