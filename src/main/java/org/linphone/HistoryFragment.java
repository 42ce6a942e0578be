/*
 * Builds one text row per call log of the core, in the order getCallLogs returns them, and shows
 * an empty-state view when there are none.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;

/**
 * The core's call logs, newest first: the other party's address and the call's direction.
 */
public class HistoryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history, container, false);
		LinearLayout list = (LinearLayout) view.findViewById(R.id.history_list);
		LinphoneCallLog[] logs = LinphoneManager.getLc().getCallLogs();
		// The placeholder is visible only when there are zero logs; otherwise the list alone
		// shows.
		view.findViewById(R.id.history_empty).setVisibility(logs.length == 0 ? View.VISIBLE : View.GONE);
		for (LinphoneCallLog log : logs) {
			boolean incoming = log.getDirection() == LinphoneCall.CallDirection.Incoming;
			TextView row = new TextView(getActivity());
			// Incoming calls show the caller (from) and outgoing calls the callee (to), followed
			// by two spaces and the direction label.
			row.setText((incoming ? log.getFrom() : log.getTo()).asStringUriOnly() + "  "
					+ getString(incoming ? R.string.history_incoming : R.string.history_outgoing));
			list.addView(row);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.HISTORY);
	}
}
