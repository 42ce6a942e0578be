/*
 * Holds a contact id, a name and a list of address strings, and rebuilds the name and list from
 * the provider's data rows on refresh. It is Serializable so screens can pass it in Bundle
 * arguments. Receivers refresh it after reading it, since the copy may be stale.
 */
package org.linphone;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import com.zaldaria.utils.Consts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact of the contacts provider: a station, the cameras list or a SIP contact. Its addresses
 * are read by refresh: a station's SIP address and "camera:" + name per linked camera, "url:" + url
 * per camera of the cameras list, and SIP addresses.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * Replaced, not cleared, by refresh; the getter hands out this live list.
	 */
	private ArrayList<String> numbersOrAddresses = new ArrayList<String>();

	public Contact(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<String> getNumbersOrAddresses() {
		return numbersOrAddresses;
	}

	public void refresh(ContentResolver cr) {
		ArrayList<String> addresses = new ArrayList<String>();
		// Ordered by row id, so addresses come in the order their rows were inserted; the SIP
		// editor takes index 0 as the address to edit.
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2 },
				Data.CONTACT_ID + " = ?", new String[] { id }, Data._ID);
		if (c != null) {
			while (c.moveToNext()) {
				String mime = c.getString(0);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
					// The display name row overwrites the name given to the constructor.
					name = c.getString(1);
				} else if (Consts.Contacts.OutsideStation.MIMETYPE.equals(mime)) {
					addresses.add(c.getString(2));
				} else if (Consts.Contacts.OutsideStation.URL.equals(mime)) {
					addresses.add("camera:" + c.getString(1));
				} else if (Consts.Contacts.Camera.MIMETYPE.equals(mime)) {
					addresses.add("url:" + c.getString(1));
				} else if (SipAddress.CONTENT_ITEM_TYPE.equals(mime)) {
					addresses.add(c.getString(1));
				}
			}
			c.close();
		}
		// When the query returns no cursor, the list ends up empty rather than keeping its old
		// entries.
		numbersOrAddresses = addresses;
	}
}
