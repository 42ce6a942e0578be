/*
 * Drives LinphoneActivity's contact screens through Robolectric and checks both the fragment left
 * on screen and what lands in the contacts provider. Each test starts a fresh activity in start(),
 * opens an editor through an activity method or a click, fills its fields with type(), and saves
 * with click(). It then reads the result back through Compatibility and ContactsManager lookups.
 * Anything that opens or replaces a fragment goes through go() or click(), which idle the main
 * looper so posted transactions have run before the next view lookup. Cameras are read as the
 * entries of one contact by cams(); stations are contacts of their own.
 */
package org.linphone;

import static org.junit.Assert.*;
import static org.linphone.ContactEditorCameraFragment.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.*;
import android.widget.*;
import com.zaldaria.utils.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.linphone.compatibility.Compatibility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	LinphoneActivity a;

	@Before
	public void start() {
		a = TestApp.start();
	}

	/**
	 * The fragment now in the container, used to tell which screen a save or a refusal left open.
	 */
	Fragment shown() {
		return a.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Runs r and then idles, so fragment transactions it posted are committed before the test
	 * looks for views.
	 */
	void go(Runnable r) {
		r.run();
		TestApp.idle();
	}

	/**
	 * Sets text without idling; the value only matters once a following click() saves the form.
	 */
	void type(int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		TestApp.idle();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Every camera is an entry of the contact with this display name, so index 0 is the first
	 * camera the tests below added; each entry is cut by four characters before the editor's
	 * static URL parsers read it.
	 */
	List<String> cams() {
		return Compatibility.findContactWithDisplayName(a.getContentResolver(), "Commend Cameras List").getNumbersOrAddresses();
	}

	/**
	 * Fills the open camera editor with user "u" and saves; whether the editor closes depends on
	 * the input, so callers check shown() afterwards.
	 */
	void camera(String name, String url, String pwd, String fps) {
		type(R.id.camera_name, name);
		type(R.id.camera_address, url);
		type(R.id.camera_user, "u");
		type(R.id.camera_password, pwd);
		type(R.id.camera_fps, fps);
		click(R.id.ok);
	}

	void addCamera(String name) {
		go(a::addCamera);
		camera(name, "http://" + name, "pw", "10");
	}

	/** fills the open station editor; camera: spinner item to pick in a new camera row, or null */
	void station(String name, String sip, String camera) {
		type(R.id.outside_station_name, name);
		type(R.id.sip_address, sip);
		// Door and light codes are always 12 and 34 here, which addStationAndRefusals reads back
		// from the stored station.
		type(R.id.dtmf_code_door, "12");
		type(R.id.dtmf_code_light, "34");
		if (camera != null) {
			row(camera);
		}
		click(R.id.ok);
	}

	/** adds a camera row to the open station editor and picks the camera in it; returns the row */
	View row(String camera) {
		click(R.id.add_camera_field);
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.controls_cameras);
		View row = rows.getChildAt(rows.getChildCount() - 1);
		Spinner s = (Spinner) row.findViewById(R.id.spinnerCamerasNewContact);
		// Selects the item equal to camera; with no match the row keeps the spinner's default
		// item, and with several equal items the last one wins.
		for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(camera)) s.setSelection(i);
		// Idles so a selection callback the spinner posts has run before the row is returned.
		TestApp.idle();
		return row;
	}

	String info(Contact c, String what) {
		return Compatibility.findInfoAboutOutsideStationContact(c.getID(), a.getContentResolver(), what);
	}

	Contact station(String name) {
		return Compatibility.findOutsideStationWithDisplayName(name, a);
	}

	void pick(int list, int pos) {
		ListView l = (ListView) a.findViewById(list);
		// A null view is enough, since performItemClick hands the position on to the list's
		// item-click listener.
		l.performItemClick(null, pos, 0);
		TestApp.idle();
	}

	@Test
	public void addButtonsDisabledOnceStationAndCameraExist() {
		// With no station or camera stored yet, both add buttons start enabled.
		go(() -> a.addContact(null, null));
		assertTrue(a.findViewById(R.id.add_outdoor).isEnabled() && a.findViewById(R.id.add_camera).isEnabled());
		click(R.id.add_camera);
		camera("Gate", "http://g", "", "10");
		go(a::addOutsideStation);
		station("Front", "door@host", "Gate");
		// Once a station and a camera exist, reopening the add screen disables both buttons; the
		// premium extra-buttons flag set below turns them back on.
		go(() -> a.addContact(null, null));
		assertFalse(a.findViewById(R.id.add_outdoor).isEnabled());
		assertFalse(a.findViewById(R.id.add_camera).isEnabled());
		new SPUtil(a).setPremiumExtraButtons(true);
		go(() -> a.addContact(null, null));
		assertTrue(a.findViewById(R.id.add_outdoor).isEnabled() && a.findViewById(R.id.add_camera).isEnabled());
	}

	@Test
	public void addCameraEncryptsPasswordAndDefaultsFps() {
		go(a::addCamera);
		// "x" is no number, so the stored URL carries 35 fps instead; the negative value below
		// gets the same 35.
		camera("Gate", "http://cam/v.mjpg", "secret", "x");
		assertTrue(shown() instanceof ContactFragment);
		assertEquals("Gate", ((TextView) ((ViewGroup) a.findViewById(R.id.contact_addresses)).getChildAt(0)).getText().toString());
		// substring(4) drops the entry's four-character prefix so the fragment's parsers see the
		// bare camera URL.
		String url = cams().get(0).substring(4);
		assertEquals("Gate", getNameFromUrl(url));
		assertEquals("http://cam/v.mjpg", getAddressFromUrl(url));
		assertEquals("35", getFpsFromUrl(url));
		// The stored password differs from the typed one but decrypts back to it; an empty
		// password below still decrypts to an empty string.
		String pw = getPasswordFromUrl(url);
		assertNotEquals("secret", pw);
		assertEquals("secret", Encrypting.decrypt(pw, a));
		go(a::addCamera);
		camera("Yard", "http://yard", "", "-1");
		url = cams().get(1).substring(4);
		assertEquals("35", getFpsFromUrl(url));
		assertEquals("", Encrypting.decrypt(getPasswordFromUrl(url), a));
	}

	@Test
	public void refusedCamerasLeaveContactsUnchanged() {
		addCamera("Gate");
		List<String> before = cams();
		// Each row is a name, a URL and the name of the string resource whose text must start the
		// toast: a forbidden character, an empty name, an empty URL, and a name equal to Gate
		// apart from case.
		String[][] bad = { { "a[#/1sn]b", "http://x", "camera_forbidden_character" }, { "", "http://x", "contacts_fill_camera_name" },
				{ "Cam", "", "contacts_fill_url" }, { "gATE", "http://x", "camera_repeated_name" } };
		for (String[] b : bad) {
			go(a::addCamera);
			camera(b[0], b[1], "p", "10");
			// The resource is looked up by name at run time so the table can hold plain strings;
			// startsWith lets the toast add text after the message.
			assertTrue(toast().startsWith(a.getString(a.getResources().getIdentifier(b[2], "string", "org.linphone"))));
			assertTrue(shown() instanceof ContactEditorCameraFragment);
			// A refused save must keep the editor open and leave the camera list exactly as it
			// was.
			assertEquals(before, cams());
		}
	}

	@Test
	public void editRenameDeleteCamera() {
		addCamera("Gate");
		addCamera("Yard");
		// The bundle's "camera" value makes the list open on its camera tab, so picking position 0
		// opens the camera editor for Gate.
		Bundle b = new Bundle();
		b.putSerializable("camera", "camera");
		go(() -> a.listContactsGoSomeTab(b));
		pick(R.id.contacts_list, 0);
		assertEquals("Gate", ((EditText) a.findViewById(R.id.camera_name)).getText().toString());
		// The editor shows the password decrypted, as it was typed in addCamera.
		assertEquals("pw", ((EditText) a.findViewById(R.id.camera_password)).getText().toString());
		type(R.id.camera_address, "http://new");
		click(R.id.ok);
		// Changing only the address keeps Gate at index 0.
		assertEquals("http://new", getAddressFromUrl(cams().get(0).substring(4)));
		go(() -> a.editCamera("Gate"));
		type(R.id.camera_name, "Door");
		click(R.id.ok);
		// After the rename the entry is found at index 1, behind Yard, while the count stays 2, so
		// a rename replaces the old entry instead of adding one.
		assertEquals("Door", getNameFromUrl(cams().get(1).substring(4)));
		assertEquals(2, cams().size());
		go(a::addOutsideStation);
		// Linking Door to a station makes it undeletable: the delete below is refused with a toast
		// and both cameras remain.
		station("Front", "door@host", "Door");
		go(() -> a.editCamera("Door"));
		click(R.id.deleteContact);
		assertEquals(a.getString(R.string.camera_no_delete), toast());
		assertEquals(2, cams().size());
		go(() -> a.editCamera("Yard"));
		// Yard is linked to nothing, so it is removed and the editor closes to the list.
		click(R.id.deleteContact);
		assertEquals(1, cams().size());
		assertTrue(shown() instanceof ContactsListFragment);
	}

	@Test
	public void cameraFromStationEditorComesBackAsRow() {
		go(a::addOutsideStation);
		// With no camera stored, the add-row button toasts and opens the camera editor, which
		// camera() fills; saving returns to the station editor with one row already set to the new
		// camera.
		click(R.id.add_camera_field);
		assertEquals(a.getString(R.string.add_some_cameras_first), toast());
		camera("Gate", "http://g", "p", "10");
		assertTrue(shown() instanceof OutsideStationEditor);
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.controls_cameras);
		assertEquals(1, rows.getChildCount());
		assertEquals("Gate", ((Spinner) rows.getChildAt(0).findViewById(R.id.spinnerCamerasNewContact)).getSelectedItem());
		// Null adds no row, so the stored "camera:Gate" link comes from the row created on the way
		// back.
		station("Front", "door@host", null);
		assertTrue(station("Front").getNumbersOrAddresses().contains("camera:Gate"));
	}

	@Test
	public void addStationAndRefusals() {
		addCamera("Gate");
		go(a::addOutsideStation);
		station("Front", "door@host", "Gate");
		assertTrue(shown() instanceof ContactFragment);
		assertEquals("Front", text(R.id.contact_name));
		// The station contact holds its SIP address followed by one "camera:"-prefixed entry per
		// linked camera.
		Contact c = ContactsManager.getInstance().getStationsContacts().get(0);
		assertEquals(Arrays.asList("door@host", "camera:Gate"), c.getNumbersOrAddresses());
		// With no ringtone picked, the stored title is "Big Ben" and the URL is
		// Consts.getDefaultRingtone for this package.
		assertEquals("Front door@host 12 34 Big Ben " + Consts.getDefaultRingtone("org.linphone"), info(c, "name") + " " + info(c, "sip") + " "
				+ info(c, "door") + " " + info(c, "light") + " " + info(c, "ringtoneTitle") + " " + info(c, "ringtoneUrl"));
		// The station is also found by its bare SIP address.
		assertEquals(c.getID(), ContactsManager.getInstance().findContactWithAddressAsString(a.getContentResolver(), "door@host").getID());
		// msgs[i] is the toast expected for bad[i]: a name already used, a name of blanks only, an
		// empty SIP address, one without "@", and one that starts with "sip:".
		int[] msgs = { R.string.station_exist, R.string.contacts_fill_name, R.string.contacts_fill_sip, R.string.sip_incorrect, R.string.delete_sip_at_beg };
		String[][] bad = { { "Front", "x@h" }, { " ", "x@h" }, { "Back", "" }, { "Back", "xh" }, { "Back", "sip:x@h" } };
		for (int i = 0; i < bad.length; i++) {
			go(a::addOutsideStation);
			station(bad[i][0], bad[i][1], null);
			assertEquals(a.getString(msgs[i]), toast());
			assertTrue(shown() instanceof OutsideStationEditor);
			// Each refusal keeps the editor open, leaves only the station from above, and never
			// creates Back.
			assertEquals(1, ContactsManager.getInstance().getStationsContacts().size());
			assertNull(station("Back"));
		}
	}

	@Test
	public void editStationRenameAndCameraDifference() {
		addCamera("Gate");
		addCamera("Yard");
		go(a::addOutsideStation);
		station("Front", "door@host", "Gate");
		// Position 0 of this list is Front, and contact_edit opens the station editor for it.
		go(a::listContacts);
		pick(R.id.contacts_list, 0);
		click(R.id.contact_edit);
		assertTrue(shown() instanceof OutsideStationEditor);
		String form = "";
		// The form is refilled from the stored contact, the ringtone label included.
		for (int id : new int[] { R.id.outside_station_name, R.id.sip_address, R.id.dtmf_code_door, R.id.dtmf_code_light, R.id.station_editor_ringtone })
			form += text(id) + ",";
		assertEquals("Front,door@host,12,34,Big Ben,", form);
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.controls_cameras);
		assertEquals("Gate", ((Spinner) rows.getChildAt(0).findViewById(R.id.spinnerCamerasNewContact)).getSelectedItem());
		// Removing Gate's row and then saving with a new name, a new address and a Yard row must
		// replace Front rather than add a second station.
		rows.getChildAt(0).findViewById(R.id.delete_field_spinner).performClick();
		station("Back", "back@host", "Yard");
		Contact c = station("Back");
		assertNull(station("Front"));
		assertEquals("Back", c.getName());
		assertEquals(Arrays.asList("back@host", "camera:Yard"), c.getNumbersOrAddresses());

		// A second row for the stored camera, deleted again, leaves the stored camera linked.
		click(R.id.contact_edit);
		row("Yard").findViewById(R.id.delete_field_spinner).performClick();
		click(R.id.ok);
		assertEquals(Arrays.asList("back@host", "camera:Yard"), station("Back").getNumbersOrAddresses());
	}

	@Test
	public void pickedRingtoneIsSaved() {
		go(a::addOutsideStation);
		click(R.id.station_editor_ringtone);
		// Clicking the ringtone label starts the ringtone picker for a result; Robolectric records
		// the intent instead of launching anything.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// Returns a picked tone as the picker would, after which the label must no longer show the
		// default title.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		TestApp.idle();
		String title = text(R.id.station_editor_ringtone);
		assertNotEquals("Big Ben", title);
		station("Front", "door@host", null);
		Contact c = station("Front");
		// Both the picked URI and the title shown on the label are stored with the station.
		assertEquals(tone.toString(), info(c, "ringtoneUrl"));
		assertEquals(title, info(c, "ringtoneTitle"));
	}

	@Test
	public void sipEditorSavesEditsAndAsksBeforeDiscarding() {
		go(() -> a.addSip(null, null));
		type(R.id.contact_edit_name, "Bob");
		type(R.id.contact_edit_sip_address, "bob@host");
		// Saving a new SIP contact returns to the list with the SIP tab selected, where the
		// contact is at position 0.
		click(R.id.contact_edit_ok);
		assertTrue(shown() instanceof ContactsListFragment);
		assertTrue(a.findViewById(R.id.contacts_tab_sip).isSelected());
		pick(R.id.contacts_list, 0);
		assertEquals("Bob", text(R.id.contact_name));
		click(R.id.contact_edit);
		type(R.id.contact_edit_name, "Rob");
		click(R.id.contact_edit_ok);
		Contact c = ContactsManager.getInstance().getSipContacts().get(0);
		assertEquals("Rob", c.getName());
		// The lookup uses the "sip:" form, while the stored address reads back as "bob@host"
		// below; the rename to Rob keeps the same contact ID.
		assertEquals(c.getID(), ContactsManager.getInstance().findContactWithAddressAsString(a.getContentResolver(), "sip:bob@host").getID());
		go(() -> a.editContact(c));
		// Cancel with nothing changed goes straight back to the list.
		click(R.id.contact_edit_cancel);
		assertTrue(shown() instanceof ContactsListFragment);
		go(() -> a.editContact(c));
		type(R.id.contact_edit_sip_address, "x@host");
		// Cancel after a change opens the "Discard changes" dialog instead, with "sip" in its
		// arguments.
		click(R.id.contact_edit_cancel);
		DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("Discard changes");
		assertEquals("sip", d.getArguments().getSerializable("sip"));
		// Confirming the discard returns to the SIP tab and leaves the stored address unchanged.
		d.getDialog().findViewById(R.id.ok_button_in_dialog_discard_changes).performClick();
		TestApp.idle();
		assertTrue(shown() instanceof ContactsListFragment);
		assertTrue(a.findViewById(R.id.contacts_tab_sip).isSelected());
		assertEquals("bob@host", ContactsManager.getInstance().getSipContacts().get(0).getNumbersOrAddresses().get(0));
	}
}
