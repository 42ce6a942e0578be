/*
 * Lists stations, cameras or SIP contacts in one ListView, switched by three tab buttons. The
 * current tab is kept in tab and redrawn by showTab on every onResume, so returning to the screen
 * reloads the data. Station and SIP rows come from ContactsManager's cached lists, and camera rows
 * come from the cameras-list contact's "url:" addresses. A row tap opens the camera editor or the
 * contact screen, and the add button goes to LinphoneActivity.addContact.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.compatibility.Compatibility;

/**
 * Contacts list with three tabs: stations, cameras and SIP contacts. The argument "camera" or
 * "sip" picks the tab shown first.
 */
public class ContactsListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final int STATIONS = 0, CAMERAS = 1, SIP = 2;

	private Button tabStations, tabCameras, tabSip;
	private ListView list;
	/**
	 * Set from the arguments in onCreateView and from tab taps; it is kept across pause and
	 * resume.
	 */
	private int tab = STATIONS;
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<String> cameras = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts_list, container, false);
		tabStations = (Button) view.findViewById(R.id.contacts_tab_stations);
		tabStations.setOnClickListener(this);
		tabCameras = (Button) view.findViewById(R.id.contacts_tab_cameras);
		tabCameras.setOnClickListener(this);
		tabSip = (Button) view.findViewById(R.id.contacts_tab_sip);
		tabSip.setOnClickListener(this);
		view.findViewById(R.id.contacts_add).setOnClickListener(this);
		list = (ListView) view.findViewById(R.id.contacts_list);
		list.setOnItemClickListener(this);

		Bundle args = getArguments();
		if (args != null && args.getSerializable("camera") != null) {
			// When both keys are present, "camera" wins.
			tab = CAMERAS;
		} else if (args != null && args.getSerializable("sip") != null) {
			tab = SIP;
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACTS_LIST);
		showTab(tab);
	}

	private void showTab(int newTab) {
		tab = newTab;
		tabStations.setSelected(tab == STATIONS);
		tabCameras.setSelected(tab == CAMERAS);
		tabSip.setSelected(tab == SIP);
		List<String> names = new ArrayList<String>();
		if (tab == CAMERAS) {
			// A fresh list each time, so positions in cameras match the adapter rows built from it
			// below.
			cameras = new ArrayList<String>();
			Contact camerasList = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(),
					ContactsManager.getNameCamerasContact());
			if (camerasList != null) {
				for (String url : camerasList.getNumbersOrAddresses()) {
					// Each address is "url:" plus a URL; substring(4) drops that prefix before the
					// name lookup.
					cameras.add(ContactEditorCameraFragment.getNameFromUrl(url.substring(4)));
				}
			}
			names.addAll(cameras);
		} else {
			// The reference is kept so onItemClick can map a row position back to the same Contact
			// its name came from.
			contacts = tab == SIP ? ContactsManager.getInstance().getSipContacts()
					: ContactsManager.getInstance().getStationsContacts();
			for (Contact contact : contacts) {
				names.add(contact.getName());
			}
		}
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.contacts_tab_stations) {
			showTab(STATIONS);
		} else if (id == R.id.contacts_tab_cameras) {
			showTab(CAMERAS);
		} else if (id == R.id.contacts_tab_sip) {
			showTab(SIP);
		} else if (id == R.id.contacts_add) {
			LinphoneActivity.instance().addContact(null, null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index cameras or contacts as built by the last showTab, which filled the
		// adapter in the same order.
		if (tab == CAMERAS) {
			LinphoneActivity.instance().editCamera(cameras.get(position));
		} else {
			LinphoneActivity.instance().displayContact(contacts.get(position), false);
		}
	}
}
