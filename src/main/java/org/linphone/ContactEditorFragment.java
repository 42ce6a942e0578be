/*
 * Edits or creates a SIP contact through a batch of provider operations. onCreateView loads the
 * start values and keeps them as initialName and initialSipAddress. getIsChanged compares the
 * fields against them; LinphoneActivity uses it before switching tabs, and leave uses it before
 * going back. save validates the fields, queues either an update of the existing name and
 * SipAddress rows or a whole new contact, applies the batch, reloads ContactsManager's lists and
 * returns to the contacts list on its SIP tab.
 */
package org.linphone;

import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.linphone.mediastream.Log;

/**
 * Editor of a SIP contact: its name and SIP address. Argument "Contact" edits it; otherwise a new
 * contact, prefilled from "NewName" and "NewSipAddress" when given.
 */
public class ContactEditorFragment extends Fragment {
	public enum ContactType {
		station, sip, camera
	}

	private Contact contact;
	private EditText name, sipAddress;
	/**
	 * Empty by default, so a new, untouched contact counts as unchanged.
	 */
	private String initialName = "", initialSipAddress = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_edit_sip, container, false);
		name = (EditText) view.findViewById(R.id.contact_edit_name);
		sipAddress = (EditText) view.findViewById(R.id.contact_edit_sip_address);

		Bundle args = getArguments();
		if (args != null && args.getSerializable("Contact") != null) {
			contact = (Contact) args.getSerializable("Contact");
			// Refreshed from the provider so the fields show what is stored now, not the
			// serialized copy.
			contact.refresh(getActivity().getContentResolver());
			initialName = contact.getName();
			if (contact.getNumbersOrAddresses().size() > 0) {
				// The first address in row-id order; a contact without any address keeps the empty
				// string.
				initialSipAddress = contact.getNumbersOrAddresses().get(0);
			}
		} else if (args != null) {
			if (args.getSerializable("NewName") != null) {
				initialName = (String) args.getSerializable("NewName");
			}
			if (args.getSerializable("NewSipAddress") != null) {
				initialSipAddress = (String) args.getSerializable("NewSipAddress");
			}
		}
		name.setText(initialName);
		sipAddress.setText(initialSipAddress);

		view.findViewById(R.id.contact_edit_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		view.findViewById(R.id.contact_edit_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leave();
			}
		});
		View.OnKeyListener back = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				// Both key-down and key-up are consumed, but only key-up leaves, so one press runs
				// leave once.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					leave();
				}
				return true;
			}
		};
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(back);
		name.setOnKeyListener(back);
		sipAddress.setOnKeyListener(back);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACT_EDITOR);
	}

	public boolean getIsChanged() {
		// The untrimmed text is compared, so adding a trailing space counts as a change even
		// though save would drop it.
		return !name.getText().toString().equals(initialName)
				|| !sipAddress.getText().toString().equals(initialSipAddress);
	}

	private void leave() {
		Bundle extra = new Bundle();
		// The "sip" key makes ContactsListFragment open on its SIP tab; the same Bundle is handed
		// to the dialog.
		extra.putSerializable("sip", "sip");
		if (getIsChanged()) {
			DiscardChangesDialog dialog = new DiscardChangesDialog();
			dialog.setArguments(extra);
			dialog.show(getFragmentManager(), "Discard changes");
		} else {
			LinphoneActivity.instance().listContactsGoSomeTab(extra);
		}
	}

	private void save() {
		String newName = name.getText().toString().trim();
		String sip = sipAddress.getText().toString().trim();
		// Both fields are checked after trimming, so a field of only spaces counts as empty and
		// nothing is written.
		if (newName.length() == 0) {
			Toast.makeText(getActivity(), R.string.contacts_fill_name, Toast.LENGTH_SHORT).show();
			return;
		}
		if (sip.length() == 0) {
			Toast.makeText(getActivity(), R.string.contacts_fill_sip, Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (contact == null) {
			// An empty last name makes the display name the first name alone; the null door key
			// leaves that column null.
			ContactsManager.getInstance().createNewContact(ops, newName, "", sip, null);
		} else {
			// Updates every StructuredName row of this contact, and clears the family name to ""
			// alongside the new given name.
			ops.add(updateRow(StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, newName)
					.withValue(StructuredName.GIVEN_NAME, newName)
					.withValue(StructuredName.FAMILY_NAME, "")
					.build());
			ops.add(updateRow(SipAddress.CONTENT_ITEM_TYPE).withValue(SipAddress.SIP_ADDRESS, sip).build());
		}
		try {
			getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Log.e(e, "Error saving SIP contact.");
		}
		// Reloads the cached lists before the list screen reads them.
		ContactsManager.getInstance().prepareContactsInBackground();
		Bundle extra = new Bundle();
		extra.putSerializable("sip", "sip");
		LinphoneActivity.instance().listContactsGoSomeTab(extra);
	}

	/**
	 * Matches rows by contact id and MIME type; it reads contact.getID(), so it is valid only for
	 * an existing contact.
	 */
	private ContentProviderOperation.Builder updateRow(String mimeType) {
		return ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
						new String[] { contact.getID(), mimeType });
	}
}
