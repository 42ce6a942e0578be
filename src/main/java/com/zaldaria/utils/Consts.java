/*
 * Holds the app's shared constants: preference keys that SPUtil reads and writes, ringtone
 * defaults, three ringtone picker codes, and a nested Contacts group. That group maps contact data
 * fields onto the generic DATA columns of ContactsContract.Data. Private constructors leave only
 * static access, and the nested classes expose their constants by implementing interfaces.
 */
package com.zaldaria.utils;

import android.provider.ContactsContract;

import org.linphone.R;

public final class Consts {

    private Consts() {
	}

    /**
     * The string values from here down to PREFS_RINGTONE are the actual keys stored on disk, so
     * changing one leaves any value already saved under the old key unreachable.
     */
    public static final String CALL_STATION_STATE = "org.linphone.commendsip.call_drom_station_state";
    
    public static final String DDA_SWITCH_LIGHT_OR_DOOR = "org.linphone.commendsip.switch_light_or_door";
    public static final String APP_VERSION_SP = "org.linphone.commendsip.app_ver_sp_video";
    public static final int LOCK_SCREEN_INSIDE_DOOR_AND_ACCESS = 1333231313;
    public static final String IAB_PREMIUM = "org.linphone.commendsip.iab_premium";
    public static final String IAB_EXTRA_BUTTONS_IN_DAAT = "org.linphone.commendsip.extra_buttons_daat";
    public static final String IAB_DOOR_AND_ACCESS_TAB = "org.linphone.commendsip.iab_door_and_access_tab";
    public static final String IAB_DOOR_AND_ACCESS_TAB_PRICE = "org.linphone.iab_door_and_access_tab_price";
    public static final String IAB_VIDEO_PRICE = "org.linphone.commendsip.iab_video_price";
    public static final String IAB_IS_ACCOUNT = "org.linphone.commendsip.iab_is_account";
    public static final String DAA_CAMERA_URL = "org.linphone.commendsip.camera_url";
    public static final String DAAT_IGNORE_CALL_DECLINE_BTN = "org.linphone.commendsip.ignore_call_daat";
    public static final String DEFAULT_RINGTONE_SILENT = "SILENT";
    public static final String DEFAULT_RINGTONE_EMPTY = "NONE";
    public static final String ASSISTANT_CHOICE = "org.linphone.commendsip.assistant_choice";
    public static final String LOCK_ENABLED = "org.linphone.commendsip.lock.enabled";
	public static final String DEFAULT_RINGTONE_NAME = "Big Ben";
	/**
	 * Holds the raw resource id as a decimal string, e.g. an id of 42 becomes "42"; it names the
	 * same sound as getDefaultRingtone, but it has no package and is not a URI.
	 */
	public static final String DEFAULT_RINGTONE = Integer.toString(R.raw.big_ben);
	/**
	 * Returns null for a null package. Otherwise it builds an android.resource URI whose numeric
	 * path segment is taken from R.
	 */
	public static String getDefaultRingtone(String packageName) {
		if (packageName == null) return null;
		return "android.resource://" + packageName + "/raw/" + R.raw.big_ben;
	}
	public static final String PREFS_AUTO_EARLY_MEDIA = "org.linphone.commendsip.auto_early_media";
    
    /**
     * Three distinct consecutive codes, one per place a ringtone can be picked for (station
     * contact, SIP contact, general settings), so a receiver can tell the three sources apart.
     */
    public static final int RINGTONE_MANAGER_FOR_CONTACT_STATION = 4633;    
    public static final int RINGTONE_MANAGER_FOR_CONTACT_SIP = 4634;
    public static final int RINGTONE_MANAGER_FOR_GENERAL_SETTINGS = 4635;
    public static final String PREFS_RINGTONE = "org.linphone.commendsip.ringtone";
    
    /**
     * Each public final class here has a private constructor and exists only to inherit its
     * interface's implicitly public static final fields, so callers write names such as
     * Contacts.Camera.URL.
     */
    public static final class Contacts {
        private Contacts() {
		}

        /**
         * Implements both camera interfaces; their field names do not overlap, so every inherited
         * name resolves without ambiguity.
         */
        public static final class Camera implements CameraAddress, CameraContact {
            private Camera() {
			}
        }
        protected interface CameraContact {
            static final String FIRST_NAME = "Commend";
            static final String LAST_NAME = "Cameras List";
        }
        /**
         * DATA1 to DATA5 are generic columns whose meaning is set only by the row's MIMETYPE, so
         * these mappings apply only to rows of the camera_url type.
         */
        protected interface CameraAddress {
            static final String MIMETYPE = "vnd.android.cursor.item/camera_url";
            static final String URL = ContactsContract.Data.DATA1;
            static final String NAME = ContactsContract.Data.DATA2;
            static final String USER = ContactsContract.Data.DATA3;
            static final String PASSWORD = ContactsContract.Data.DATA4;
            static final String FPS = ContactsContract.Data.DATA5;
        }
        
        public static final class Sip implements SipAddress {
            private Sip() {}
        }
        /**
         * KEY_DOOR and KEY_LIGHT reuse DATA4 and DATA5, which Stations maps to DTMF_LIGHT and
         * TITLE_RINGTONE; the row's MIMETYPE decides which meaning a stored value has, and this
         * interface defines no MIMETYPE of its own.
         */
        protected interface SipAddress {
            static final String KEY_DOOR = ContactsContract.Data.DATA4;
            static final String KEY_LIGHT = ContactsContract.Data.DATA5;
        }
        
        public static final class OutsideStation implements Stations {
            private OutsideStation() {}
        }
        protected interface Stations {
            static final String MIMETYPE = "vnd.android.cursor.item/outside_station_sip";
            static final String OUTSIDESTATION_NAME = ContactsContract.Data.DATA1;
            static final String SIP_ADDRESS = ContactsContract.Data.DATA2;
            static final String DTMF_DOOR = ContactsContract.Data.DATA3;
            static final String DTMF_LIGHT = ContactsContract.Data.DATA4;
            static final String TITLE_RINGTONE = ContactsContract.Data.DATA5;
            static final String URL_RINGTONE = ContactsContract.Data.DATA6;
            /**
             * Unlike CameraAddress.URL, this URL is a MIME type string rather than a column name,
             * so it names a second kind of station row.
             */
            static final String URL = "vnd.android.cursor.item/outside_station_url";
        }
    }
}
