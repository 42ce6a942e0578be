/*
 * Turns the typed address into a SIP URI, invites it with default call parameters and opens
 * CallActivity, which reads the core's current call itself. An address the core rejects shows a
 * toast instead.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * An address field and a call button; the call goes on in the in-call screen.
 */
public class DialerFragment extends Fragment {
	private EditText mAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer, container, false);
		mAddress = (EditText) view.findViewById(R.id.dialer_address);
		view.findViewById(R.id.dialer_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so spaces typed around the address do not become part of the URI.
				call(mAddress.getText().toString().trim());
			}
		});
		return view;
	}

	private void call(String address) {
		// "door@host" becomes "sip:door@host", and an address that already starts with "sip:" is
		// kept; an empty field gives just "sip:".
		if (!address.startsWith("sip:")) {
			address = "sip:" + address;
		}
		LinphoneCore lc = LinphoneManager.getLc();
		try {
			LinphoneCall call = lc.inviteAddressWithParams(lc.interpretUrl(address), lc.createCallParams(null));
			LinphoneActivity.instance().startIncallActivity(call, null);
		} catch (LinphoneCoreException e) {
			// Reached when interpretUrl or the invite throws LinphoneCoreException; no screen is
			// opened then.
			Toast.makeText(getActivity(), R.string.dialer_bad_address, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.DIALER);
	}
}
