/*
 * Singleton over the contacts provider that caches two lists sorted by name, station contacts and
 * SIP contacts, and builds Contact objects by id. initializeContactManager must run first, since
 * the loaders use the resolver it stores; LinphoneActivity calls it in onCreate. The create and
 * update methods only append ContentProviderOperations to the caller's list. The caller applies
 * the batch and then calls prepareContactsInBackground to refresh the caches.
 */
package org.linphone;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.zaldaria.utils.Consts;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneAddress;

/**
 * Keeps the station and SIP contact lists read from the contacts provider, and queues the
 * operations that create and rename contacts.
 */
public class ContactsManager {
	private static ContactsManager instance;

	private Context mContext;
	private ContentResolver mResolver;
	private List<Contact> mStationsContacts = new ArrayList<Contact>();
	private List<Contact> mSipContacts = new ArrayList<Contact>();

	private ContactsManager() {
	}

	/**
	 * Synchronized so two threads cannot each build an instance; the context and resolver stay
	 * unset until initializeContactManager.
	 */
	public static synchronized ContactsManager getInstance() {
		if (instance == null) {
			instance = new ContactsManager();
		}
		return instance;
	}

	public void initializeContactManager(Context context) {
		mContext = context;
		mResolver = context.getContentResolver();
		prepareContactsInBackground();
	}

	/**
	 * Empty and null parts are skipped: ("Ann", "Doe") gives "Ann Doe", ("Ann", "") gives "Ann",
	 * ("", "Doe") gives "Doe". With both parts empty, the first name is returned as is.
	 */
	public static String getDisplayName(String firstName, String lastName) {
		if (lastName == null || lastName.length() == 0) {
			return firstName;
		}
		if (firstName == null || firstName.length() == 0) {
			return lastName;
		}
		return firstName + " " + lastName;
	}

	public static String getNameCamerasContact() {
		return getDisplayName(Consts.Contacts.Camera.FIRST_NAME, Consts.Contacts.Camera.LAST_NAME);
	}

	public List<Contact> getStationsContacts() {
		return mStationsContacts;
	}

	public List<Contact> getSipContacts() {
		return mSipContacts;
	}

	/** Reloads both lists, sorted by name. */
	public void prepareContactsInBackground() {
		// Both queries run on the calling thread. Each list is replaced by a new one, so a list
		// handed out earlier keeps its old contents.
		mStationsContacts = loadContactsWithMimeType(Consts.Contacts.OutsideStation.MIMETYPE);
		mSipContacts = loadContactsWithMimeType(SipAddress.CONTENT_ITEM_TYPE);
	}

	private List<Contact> loadContactsWithMimeType(String mimeType) {
		List<Contact> contacts = new ArrayList<Contact>();
		// One cursor row per data row of that type, sorted by display name; a contact with two
		// such rows appears twice.
		Cursor c = mResolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID }, Data.MIMETYPE + " = ?",
				new String[] { mimeType }, Data.DISPLAY_NAME);
		if (c != null) {
			while (c.moveToNext()) {
				// getContact runs further queries per contact. It returns null when the contact
				// row is gone, and that value is added as is.
				contacts.add(getContact(c.getString(0), mResolver));
			}
			c.close();
		}
		return contacts;
	}

	public Contact getContact(String id, ContentResolver contentResolver) {
		Contact contact = null;
		Cursor c = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.Contacts._ID + " = ?",
				new String[] { id }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// The name from the Contacts table seeds the object; refresh then reads its data
				// rows and may replace that name with the StructuredName display name.
				contact = new Contact(id, c.getString(0));
				contact.refresh(contentResolver);
			}
			c.close();
		}
		return contact;
	}

	public Contact findContactWithAddress(ContentResolver contentResolver, LinphoneAddress address) {
		return findContactWithAddressAsString(contentResolver, address.asStringUriOnly());
	}

	/** Matches a station's SIP address or a SIP contact's address, with or without "sip:". */
	public Contact findContactWithAddressAsString(ContentResolver contentResolver, String address) {
		// Only one leading "sip:" is removed, so "sip:door@host" and "door@host" search the same.
		if (address.startsWith("sip:")) {
			address = address.substring(4);
		}
		Contact contact = null;
		// Station rows must hold the bare address, while SIP rows match either the bare or the
		// "sip:"-prefixed form. Results are ordered by MIME type, so when both kinds match, the
		// first in that order decides.
		Cursor c = contentResolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				"(" + Data.MIMETYPE + " = ? AND " + Consts.Contacts.OutsideStation.SIP_ADDRESS + " = ?) OR ("
						+ Data.MIMETYPE + " = ? AND " + SipAddress.SIP_ADDRESS + " IN (?, ?))",
				new String[] { Consts.Contacts.OutsideStation.MIMETYPE, address, SipAddress.CONTENT_ITEM_TYPE,
						address, "sip:" + address }, Data.MIMETYPE);
		if (c != null) {
			if (c.moveToFirst()) {
				contact = getContact(c.getString(0), contentResolver);
			}
			c.close();
		}
		return contact;
	}

	/** A raw contact, then its name; with a SIP address, a SipAddress row holding the door key. */
	public void createNewContact(ArrayList<ContentProviderOperation> ops, String firstName, String lastName,
			String sipAddress, String doorKey) {
		// Taken before any insert, so the back references point at this raw contact even when ops
		// already holds other operations; with 3 queued, the name row refers to result 3.
		int rawContactIndex = ops.size();
		addRawContact(ops);
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, getDisplayName(firstName, lastName))
				.withValue(StructuredName.GIVEN_NAME, firstName)
				.withValue(StructuredName.FAMILY_NAME, lastName)
				.build());
		// Only this row carries the SIP address and the door key column; without an address the
		// contact has a name only.
		if (sipAddress != null) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
					.withValue(Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
					.withValue(SipAddress.SIP_ADDRESS, sipAddress)
					.withValue(Consts.Contacts.Sip.KEY_DOOR, doorKey)
					.build());
		}
	}

	public String findRawContactID(ContentResolver cr, String contactId) {
		String id = null;
		// A contact may join several raw contacts; only the first returned id is given back, or
		// null when there is none.
		Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, RawContacts.CONTACT_ID + " = ?",
				new String[] { contactId }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getString(0);
			}
			c.close();
		}
		return id;
	}

	/** A raw contact named after the station; its station row is added by Compatibility. */
	public void createNewOutsideStation(ArrayList<ContentProviderOperation> ops, String name) {
		int rawContactIndex = ops.size();
		addRawContact(ops);
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, rawContactIndex)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name)
				.withValue(StructuredName.GIVEN_NAME, name)
				.build());
	}

	public void updateExistingOutsideStation(ArrayList<ContentProviderOperation> ops, Contact contact, String newName) {
		// Matches by contact id and MIME type, so every StructuredName row of the contact gets the
		// new name; the family name is nulled.
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
						new String[] { contact.getID(), StructuredName.CONTENT_ITEM_TYPE })
				.withValue(StructuredName.DISPLAY_NAME, newName)
				.withValue(StructuredName.GIVEN_NAME, newName)
				.withValue(StructuredName.FAMILY_NAME, null)
				.build());
	}

	private static void addRawContact(ArrayList<ContentProviderOperation> ops) {
		// A null account type and name create a raw contact that is not tied to any sync account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
	}
}
