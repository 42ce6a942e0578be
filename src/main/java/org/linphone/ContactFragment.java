/*
 * Shows a contact read again from the provider: its name first, then one row per address. The
 * contact whose name equals ContactsManager.getNameCamerasContact() is treated as the cameras
 * list. There, each row shows a camera name and opens the camera editor, and the edit button is
 * hidden. Any other contact lists its raw addresses, and its edit button goes to editContact.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a contact's name and addresses. For the cameras list each camera is shown by name and
 * opens the camera editor; other contacts have an edit button.
 */
public class ContactFragment extends Fragment {
	private Contact contact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact, container, false);
		contact = (Contact) getArguments().getSerializable("Contact");
		// The caller's copy may predate its last save.
		contact.refresh(getActivity().getContentResolver());
		((TextView) view.findViewById(R.id.contact_name)).setText(contact.getName());

		// Compared after refresh, so a renamed contact is classified by its stored name.
		boolean camerasList = ContactsManager.getNameCamerasContact().equals(contact.getName());
		LinearLayout addresses = (LinearLayout) view.findViewById(R.id.contact_addresses);
		for (String address : contact.getNumbersOrAddresses()) {
			TextView row = new TextView(getActivity());
			if (camerasList) {
				// Drops the 4-character "url:" prefix that Contact.refresh puts before each camera
				// URL, so "url:X" becomes "X" before the name lookup.
				final String cameraName = ContactEditorCameraFragment.getNameFromUrl(address.substring(4));
				row.setText(cameraName);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LinphoneActivity.instance().editCamera(cameraName);
					}
				});
			} else {
				row.setText(address);
			}
			addresses.addView(row);
		}

		View edit = view.findViewById(R.id.contact_edit);
		if (camerasList) {
			edit.setVisibility(View.GONE);
		} else {
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LinphoneActivity.instance().editContact(contact);
				}
			});
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACT);
	}
}
