/*
 * The assistant's login form. OK adds the account through LinphonePreferences, shows the settings
 * screen when LinphoneActivity is up, and finishes the assistant. Cancel and back both go through
 * leave, which asks for confirmation before discarding typed text.
 */
package org.linphone.assistant;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.linphone.DiscardChangesDialog;
import org.linphone.LinphoneActivity;
import org.linphone.LinphonePreferences;
import org.linphone.R;

/**
 * The assistant's login: user, domain and password become an account of the core.
 */
public class LoginFragment extends Fragment {
	private EditText user, domain, password;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.assistant_login, container, false);
		user = (EditText) view.findViewById(R.id.assistant_username);
		domain = (EditText) view.findViewById(R.id.assistant_domain);
		password = (EditText) view.findViewById(R.id.assistant_password);

		view.findViewById(R.id.assistant_login_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three fields go through as typed, empty ones included; nothing is checked
				// here.
				LinphonePreferences.instance().addAccount(user.getText().toString(),
						domain.getText().toString(), password.getText().toString());
				if (LinphoneActivity.isInstanciated()) {
					LinphoneActivity.instance().displaySettings();
				}
				// Finishes the whole AssistantActivity, not only this fragment.
				getActivity().finish();
			}
		});
		view.findViewById(R.id.assistant_login_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});
		return view;
	}

	/** Back to the menu; with something typed, DiscardChangesDialog asks first. */
	void leave() {
		// Any one non-empty field is enough to ask; with all three empty, it returns straight to
		// the menu.
		if (user.getText().length() > 0 || domain.getText().length() > 0 || password.getText().length() > 0) {
			Bundle extra = new Bundle();
			extra.putSerializable("assistant", "assistant");
			DiscardChangesDialog dialog = new DiscardChangesDialog();
			dialog.setArguments(extra);
			dialog.show(getFragmentManager(), "Discard changes");
		} else {
			// Needs AssistantActivity.instance to be set, which holds while this fragment is shown
			// in that activity.
			AssistantActivity.instance().displayMenu();
		}
	}
}
