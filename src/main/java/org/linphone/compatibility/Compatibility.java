/*
 * Static helpers over the Data table of the contacts provider, for outside stations and cameras.
 * Reads query by contact and mimetype and return the first match or null. Writes only append
 * ContentProviderOperations to the caller's list. Inserts with a null raw contact id
 * back-reference operation 0, so they need a batch whose first operation inserts the raw contact;
 * with an id they attach to an existing one. A station's fields share one row of the station
 * mimetype, while each camera is its own row: a station URL row keyed by DATA1 or a camera row
 * keyed by its name.
 */
package org.linphone.compatibility;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

import com.zaldaria.utils.Consts.Contacts.Camera;
import com.zaldaria.utils.Consts.Contacts.OutsideStation;

import java.util.ArrayList;

import org.linphone.Contact;
import org.linphone.ContactEditorCameraFragment;
import org.linphone.ContactsManager;

/**
 * Reads and queues the station and camera rows of the contacts provider. The queued operations
 * are applied by the callers; a null raw contact id refers back to the raw contact inserted first
 * in the same batch.
 */
public class Compatibility {
	/**
	 * Shared by reads, updates and deletes. Its arguments are the contact id, then the mimetype;
	 * conditions appended with AND take further arguments in that order.
	 */
	private static final String CONTACT_ROW = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";

	public static Contact findContactWithDisplayName(ContentResolver cr, String displayName) {
		Contact contact = null;
		// An exact display-name match; when several contacts match, the first row returned wins.
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
				ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] { displayName }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				contact = ContactsManager.getInstance().getContact(c.getString(0), cr);
			}
			c.close();
		}
		return contact;
	}

	/** what: "name", "sip", "door", "light", "ringtoneTitle" or "ringtoneUrl"; null without a station row. */
	public static String findInfoAboutOutsideStationContact(String contactId, ContentResolver cr, String what) {
		// Any value of what outside the five names, a typo included, falls through to the ringtone
		// url column.
		String column;
		if (what.equals("name")) {
			column = OutsideStation.OUTSIDESTATION_NAME;
		} else if (what.equals("sip")) {
			column = OutsideStation.SIP_ADDRESS;
		} else if (what.equals("door")) {
			column = OutsideStation.DTMF_DOOR;
		} else if (what.equals("light")) {
			column = OutsideStation.DTMF_LIGHT;
		} else if (what.equals("ringtoneTitle")) {
			column = OutsideStation.TITLE_RINGTONE;
		} else {
			column = OutsideStation.URL_RINGTONE;
		}
		String info = null;
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { column }, CONTACT_ROW,
				new String[] { contactId, OutsideStation.MIMETYPE }, null);
		if (c != null) {
			// Only the first station row is read. The result is null both when the contact has no
			// such row and when that column holds null.
			if (c.moveToFirst()) {
				info = c.getString(0);
			}
			c.close();
		}
		return info;
	}

	public static Contact findOutsideStationWithDisplayName(String name, Context context) {
		ContentResolver cr = context.getContentResolver();
		Contact contact = null;
		// Matches on the station name column of station rows, not on the contact's display name.
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID },
				Data.MIMETYPE + " = ? AND " + OutsideStation.OUTSIDESTATION_NAME + " = ?",
				new String[] { OutsideStation.MIMETYPE, name }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				contact = ContactsManager.getInstance().getContact(c.getString(0), cr);
			}
			c.close();
		}
		return contact;
	}

	public static void addNewInfosToOutsideStation(Context context, ArrayList<ContentProviderOperation> ops, String name,
			String sip, String dtmfDoor, String dtmfLight, String titleRingtone, String urlRingtone, String contactId) {
		// A null contactId means the station's raw contact is inserted in this same batch;
		// otherwise the raw contact id is looked up now, while the operations are built.
		String rawContactId = contactId == null ? null
				: ContactsManager.getInstance().findRawContactID(context.getContentResolver(), contactId);
		ops.add(withStationValues(insertForRawContact(rawContactId).withValue(Data.MIMETYPE, OutsideStation.MIMETYPE),
				name, sip, dtmfDoor, dtmfLight, titleRingtone, urlRingtone).build());
	}

	public static void addCameraUrlToStation(Context context, ArrayList<ContentProviderOperation> ops, String camera) {
		// Passes a null id, so the insert back-references the batch's first operation.
		addCameraUrlToStation(context, ops, camera, null);
	}

	public static void addCameraUrlToStation(Context context, ArrayList<ContentProviderOperation> ops, String camera,
			String rawContactId) {
		ops.add(insertForRawContact(rawContactId)
				.withValue(Data.MIMETYPE, OutsideStation.URL)
				.withValue(Data.DATA1, camera)
				.build());
	}

	public static void updateInformationsOutsideStation(ArrayList<ContentProviderOperation> ops, Contact contact,
			String name, String sip, String dtmfDoor, String dtmfLight, String titleRingtone, String urlRingtone) {
		// Updates every station row of the contact and writes all six columns, so callers must
		// also pass the values that are to stay unchanged.
		ops.add(withStationValues(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(CONTACT_ROW, new String[] { contact.getID(), OutsideStation.MIMETYPE }),
				name, sip, dtmfDoor, dtmfLight, titleRingtone, urlRingtone).build());
	}

	public static void deleteCameraFromOutsideStation(ArrayList<ContentProviderOperation> ops, String camera,
			String contactId) {
		// Deletes only URL rows whose DATA1 equals camera exactly; the contact's other cameras
		// remain.
		ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
				.withSelection(CONTACT_ROW + " AND " + Data.DATA1 + " = ?",
						new String[] { contactId, OutsideStation.URL, camera })
				.build());
	}

	/** url is ContactEditorCameraFragment.buildUrl(...); the camera's name goes to its own column. */
	public static void addCameraAddressToContact(Context context, ArrayList<ContentProviderOperation> ops, String url,
			String rawContactId) {
		// The name is derived from the url, so later updates and deletes keyed by name find this
		// row.
		ops.add(insertForRawContact(rawContactId)
				.withValue(Data.MIMETYPE, Camera.MIMETYPE)
				.withValue(Camera.URL, url)
				.withValue(Camera.NAME, ContactEditorCameraFragment.getNameFromUrl(url))
				.build());
	}

	public static void updateCameraAddressForContact(ArrayList<ContentProviderOperation> ops, String oldName, String url,
			String contactId) {
		// The row is found by oldName, and its name is rewritten from the new url, so the key used
		// by later lookups follows the new url.
		ops.add(ContentProviderOperation.newUpdate(Data.CONTENT_URI)
				.withSelection(CONTACT_ROW + " AND " + Camera.NAME + " = ?",
						new String[] { contactId, Camera.MIMETYPE, oldName })
				.withValue(Camera.URL, url)
				.withValue(Camera.NAME, ContactEditorCameraFragment.getNameFromUrl(url))
				.build());
	}

	public static void deleteCameraAddressFromContact(ArrayList<ContentProviderOperation> ops, String name,
			String contactId) {
		ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
				.withSelection(CONTACT_ROW + " AND " + Camera.NAME + " = ?",
						new String[] { contactId, Camera.MIMETYPE, name })
				.build());
	}

	private static ContentProviderOperation.Builder withStationValues(ContentProviderOperation.Builder builder,
			String name, String sip, String dtmfDoor, String dtmfLight, String titleRingtone, String urlRingtone) {
		return builder.withValue(OutsideStation.OUTSIDESTATION_NAME, name)
				.withValue(OutsideStation.SIP_ADDRESS, sip)
				.withValue(OutsideStation.DTMF_DOOR, dtmfDoor)
				.withValue(OutsideStation.DTMF_LIGHT, dtmfLight)
				.withValue(OutsideStation.TITLE_RINGTONE, titleRingtone)
				.withValue(OutsideStation.URL_RINGTONE, urlRingtone);
	}

	private static ContentProviderOperation.Builder insertForRawContact(String rawContactId) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if (rawContactId == null) {
			// 0 refers to the result of the batch's first operation, i.e. the id of the raw
			// contact it inserted.
			return builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
		}
		return builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
	}
}
