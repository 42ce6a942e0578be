/*
 * Shows the in-call screen for the core's current call and wires its buttons to the core. The call
 * is read once in onCreate, so the answer button works only if that call was still ringing in at
 * that moment. A core listener is added in onCreate and removed in onDestroy, and it closes the
 * screen once no call is left. The station button hands over to LinphoneActivity's door screen.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

/**
 * The in-call screen: the current call's remote address, an answer button while that call is
 * incoming, and a hang-up button; with the extra "station" (a station contact id) also a button
 * back to that station's door & access screen.
 * It closes when the call ends.
 */
public class CallActivity extends Activity {
	private LinphoneCoreListenerBase mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call);

		// May be null when no call is current; the address line then keeps its layout text.
		final LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call != null) {
			((TextView) findViewById(R.id.call_address)).setText(call.getRemoteAddress().asStringUriOnly());
		}

		final View answer = findViewById(R.id.call_answer);
		if (call != null && call.getState() == LinphoneCall.State.IncomingReceived) {
			answer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button hides only when the manager reports that the accept went through;
					// on false it stays, so the user can tap again.
					if (LinphoneManager.getInstance().acceptCallWithParams(call, LinphoneManager.getLc().createCallParams(call))) {
						answer.setVisibility(View.GONE);
					}
				}
			});
		} else {
			answer.setVisibility(View.GONE);
		}

		findViewById(R.id.call_hang_up).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends every call in the core, not only the one shown here.
				LinphoneManager.getLc().terminateAllCalls();
				finish();
			}
		});

		final String station = getIntent().getStringExtra("station");
		View backToStation = findViewById(R.id.call_back_to_station);
		if (station != null) {
			backToStation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinphoneActivity.instance().startDoorAndAccessDuringCall(null, station);
					finish();
				}
			});
		} else {
			backToStation.setVisibility(View.GONE);
		}

		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				// While a second call is still up, ending one call keeps the screen open; only the
				// last CallEnd closes it.
				if (state == LinphoneCall.State.CallEnd && lc.getCallsNb() == 0) {
					finish();
				}
			}
		};
		LinphoneManager.getLc().addListener(mListener);
	}

	@Override
	protected void onDestroy() {
		// The manager can already be gone when the activity dies; then there is no core to
		// unregister from.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mListener);
		}
		super.onDestroy();
	}
}
