/*
 * The settings screen. onCreateView wires the add-account button and the ignore-call checkbox, and
 * onResume rebuilds the account rows from LinphonePreferences each time the screen shows, so an
 * account added in AssistantActivity appears on return. refreshAccounts reuses the inflater kept
 * by onCreateView, so it must run after onCreateView. The deletion itself happens in
 * DiscardChangesDialog, which gets the row's position.
 */
package org.linphone;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldaria.utils.SPUtil;

import org.linphone.assistant.AssistantActivity;

/**
 * The core's accounts, each with a delete button, a button to the assistant that adds one, and the
 * door & access ignore-call option.
 */
public class SettingsFragment extends Fragment {
	private LinearLayout accounts;
	private LayoutInflater inflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.settings, container, false);
		accounts = (LinearLayout) view.findViewById(R.id.settings_accounts);

		view.findViewById(R.id.settings_add_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AssistantActivity.class));
			}
		});

		final SPUtil spUtil = new SPUtil(getActivity());
		CheckBox ignoreCall = (CheckBox) view.findViewById(R.id.settings_ignore_call);
		// The checkbox is read from SPUtil and written back on every toggle; there is no separate
		// save step.
		ignoreCall.setChecked(spUtil.getIgoreCallInDoorAndAccess());
		ignoreCall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				spUtil.setIgnoreCallInDoorAndAccess(isChecked);
			}
		});
		return view;
	}

	/**
	 * Rebuilds one row per account of the core. Delete asks first: DiscardChangesDialog with
	 * "account" and the account's "position" deletes it on OK.
	 */
	public void refreshAccounts() {
		// Old rows are cleared first, so repeated refreshes do not stack duplicates.
		accounts.removeAllViews();
		LinphonePreferences prefs = LinphonePreferences.instance();
		for (int i = 0; i < prefs.getAccountCount(); i++) {
			// The index into the core's proxy config list at build time; it stays valid only until
			// that list changes, which is why onResume rebuilds the rows.
			final int position = i;
			View row = inflater.inflate(R.layout.settings_account, accounts, false);
			((TextView) row.findViewById(R.id.settings_account_identity)).setText(prefs.getAccountIdentity(i));
			row.findViewById(R.id.settings_account_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle extra = new Bundle();
					extra.putSerializable("account", true);
					extra.putInt("position", position);
					DiscardChangesDialog dialog = new DiscardChangesDialog();
					dialog.setArguments(extra);
					dialog.show(getFragmentManager(), "Discard changes");
				}
			});
			accounts.addView(row);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshAccounts();
		// Only highlights the menu when LinphoneActivity exists; otherwise this step is skipped.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);
		}
	}
}
