/*
 * Hosts every screen of the app in R.id.fragmentContainer, and those screens reach it through the
 * static instance(). Each display or edit method builds a fragment with its Bundle arguments and
 * passes it to changeFragment, which resets the bars and the tab highlight. onCreate starts the
 * contacts cache, LinphoneService and in-app billing, whose callbacks store prices and owned
 * products in SPUtil. The call listener is registered only between onResume and onPause, and it
 * sends incoming calls to the door screen or to CallActivity.
 */
package org.linphone;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.zaldaria.utils.Consts;
import com.zaldaria.utils.SPUtil;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.purchaseLibs.IabHelper;
import org.linphone.purchaseLibs.IabResult;
import org.linphone.purchaseLibs.Inventory;
import org.linphone.purchaseLibs.Purchase;

/**
 * The start: bars around R.id.fragmentContainer, every screen change, the store's billing and the
 * incoming-call listener.
 */
public class LinphoneActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only by the same object, so a newer activity that
	 * has already replaced it keeps its value.
	 */
	private static LinphoneActivity instance;
	public static String PACKAGE_NAME;

	IabHelper helper;
	/**
	 * Runs after a purchase flow; a failure leaves the flags untouched. The video product also
	 * turns on video in the core at once, and any successful purchase then shows the premium
	 * screen.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				return;
			}
			SPUtil spUtil = new SPUtil(LinphoneActivity.this);
			// Compared by SKU; a purchase of any other product sets no flag.
			if (purchase.getSku().equals(PurchaseVideoFragment.SKU_VIDEO)) {
				spUtil.setPremiumUser(true);
				LinphoneManager.getLc().enableVideo(true);
			} else if (purchase.getSku().equals(PurchaseDoorAndAccessTabAccess.SKU_DAAT)) {
				spUtil.setPremiumDoorAndAccess(true);
			}
			displayPremium();
		}
	};

	/**
	 * Runs after the inventory query started in setup. Prices are cached only when the store
	 * returns them, and owned products set their flags; here a flag is only ever set to true,
	 * never cleared.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				return;
			}
			SPUtil spUtil = new SPUtil(LinphoneActivity.this);
			String videoPrice = inventory.getPrice(PurchaseVideoFragment.SKU_VIDEO);
			if (videoPrice != null) {
				spUtil.setVideoPrice(videoPrice);
			}
			String doorAndAccessPrice = inventory.getPrice(PurchaseDoorAndAccessTabAccess.SKU_DAAT);
			if (doorAndAccessPrice != null) {
				spUtil.setDoorAndAccessPrice(doorAndAccessPrice);
			}
			if (inventory.hasPurchase(PurchaseVideoFragment.SKU_VIDEO)) {
				spUtil.setPremiumUser(true);
			}
			if (inventory.hasPurchase(PurchaseDoorAndAccessTabAccess.SKU_DAAT)) {
				spUtil.setPremiumDoorAndAccess(true);
			}
		}
	};

	private View statusBar, topBar, tabBar, qualityButton;
	private View history, contacts, dialer, doorAndAccess;
	/**
	 * Set through setOutgoingStation. displayDoorAndAccessTab passes it on as an argument, and
	 * onPostResume clears it once no call is left.
	 */
	private boolean outgoingStation;
	private ProgressDialog progressDialog;
	private LinphoneCoreListenerBase mListener;

	public static LinphoneActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		PACKAGE_NAME = getPackageName();
		setContentView(R.layout.main);

		statusBar = findViewById(R.id.status_bar);
		topBar = findViewById(R.id.top_bar);
		tabBar = findViewById(R.id.tab_bar);
		qualityButton = findViewById(R.id.call_quality);
		findViewById(R.id.premium_button).setOnClickListener(this);
		findViewById(R.id.settings_button).setOnClickListener(this);
		history = findViewById(R.id.tab_history);
		history.setOnClickListener(this);
		contacts = findViewById(R.id.tab_contacts);
		contacts.setOnClickListener(this);
		dialer = findViewById(R.id.tab_dialer);
		dialer.setOnClickListener(this);
		doorAndAccess = findViewById(R.id.tab_door_and_access);
		doorAndAccess.setOnClickListener(this);

		// Must come before any screen that reads ContactsManager, since it stores the resolver the
		// loaders use and fills the lists.
		ContactsManager.getInstance().initializeContactManager(this);
		startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));

		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				// Only the incoming-received state is handled here.
				if (state == LinphoneCall.State.IncomingReceived) {
					// A caller known as a station opens the door screen with that station's id;
					// any other caller gets CallActivity with no station button.
					Contact station = LinphoneManager.getInstance().findStation(call.getRemoteAddress());
					if (station != null) {
						displayIncomingStation(station.getID());
					} else {
						startIncallActivity(call, null);
					}
				}
			}
		};

		helper = new IabHelper(this);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// Without billing setup no inventory is read, so the cached prices and flags keep
				// their stored values.
				if (result.isFailure()) {
					return;
				}
				new SPUtil(LinphoneActivity.this).setGoogleAccount(true);
				helper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		// The dialer is the first screen shown.
		displayDialer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			// The listener lives from resume to pause, so incoming calls are routed only while
			// this activity is in front.
			lc.addListener(mListener);
		}
	}

	/**
	 * DoorAndAccessFragment hears CallEnd only while it is resumed. When the last call ended while
	 * another screen was in front, this does what its CallEnd listener does, after the fragments
	 * have resumed.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null || lc.getCallsNb() > 0) {
			return;
		}
		Fragment shown = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (shown instanceof DoorAndAccessFragment && (((DoorAndAccessFragment) shown).call || ((DoorAndAccessFragment) shown).incoming)) {
			displayDialer();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		// Cleared whenever no call is left, whichever screen is shown.
		outgoingStation = false;
	}

	@Override
	protected void onPause() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(mListener);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.premium_button) {
			displayPremium();
		} else if (id == R.id.settings_button) {
			displaySettings();
		} else if (id == R.id.tab_history) {
			// Each tab asks first. When an editor has unsaved changes, the dialog takes over and
			// the tab is not switched here; premium and settings switch without asking.
			if (!askToDiscardChanges("history")) {
				displayHistoryTab();
			}
		} else if (id == R.id.tab_contacts) {
			if (!askToDiscardChanges("contacts")) {
				displayContactsTab();
			}
		} else if (id == R.id.tab_dialer) {
			if (!askToDiscardChanges("dialer")) {
				displayDialer();
			}
		} else if (id == R.id.tab_door_and_access) {
			if (!askToDiscardChanges("door")) {
				displayDoorAndAccessTab();
			}
		}
	}

	/**
	 * When the shown editor has unsaved changes, opens DiscardChangesDialog whose OK goes to the
	 * tapped tab, and returns true.
	 */
	private boolean askToDiscardChanges(String tab) {
		Fragment shown = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		boolean changed = (shown instanceof OutsideStationEditor && ((OutsideStationEditor) shown).getIsChanged())
				|| (shown instanceof ContactEditorCameraFragment && ((ContactEditorCameraFragment) shown).getIsChanged())
				|| (shown instanceof ContactEditorFragment && ((ContactEditorFragment) shown).getIsChanged());
		if (changed) {
			Bundle extra = new Bundle();
			extra.putSerializable("changingtab", tab);
			DiscardChangesDialog dialog = new DiscardChangesDialog();
			dialog.setArguments(extra);
			dialog.show(getFragmentManager(), "Discard changes");
		}
		return changed;
	}

	/**
	 * Puts the fragment in R.id.fragmentContainer on the next pass of the main looper. The bars are shown again first; the new
	 * fragment hides what it does not want.
	 */
	private void changeFragment(Fragment fragment, FragmentsAvailable which, boolean addToBackStack) {
		statusBar.setVisibility(View.VISIBLE);
		topBar.setVisibility(View.VISIBLE);
		tabBar.setVisibility(View.VISIBLE);
		selectMenu(which);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, fragment);
		// Only addCameraWithBundle asks for this, so Back from that camera editor returns to the
		// screen before it; other screens replace each other without history.
		if (addToBackStack) {
			transaction.addToBackStack(which.toString());
		}
		// Allows the commit after the state was saved instead of throwing; the change can then be
		// lost if the activity is recreated.
		transaction.commitAllowingStateLoss();
	}

	private void changeFragment(Fragment fragment, FragmentsAvailable which) {
		changeFragment(fragment, which, false);
	}

	/**
	 * Returns the same fragment, so a call can build and pass it in one expression.
	 */
	private static Fragment withArguments(Fragment fragment, Bundle arguments) {
		fragment.setArguments(arguments);
		return fragment;
	}

	public void selectMenu(FragmentsAvailable menuToSelect) {
		history.setSelected(menuToSelect == FragmentsAvailable.HISTORY);
		// The contacts tab stays lit on the list, on a single contact and in any editor; the
		// premium and settings screens light no tab.
		contacts.setSelected(menuToSelect == FragmentsAvailable.CONTACTS_LIST
				|| menuToSelect == FragmentsAvailable.CONTACT
				|| menuToSelect == FragmentsAvailable.CONTACT_EDITOR);
		dialer.setSelected(menuToSelect == FragmentsAvailable.DIALER);
		doorAndAccess.setSelected(menuToSelect == FragmentsAvailable.DOOR_AND_ACCESS);
	}

	public void hideTabBar(boolean hide) {
		tabBar.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	public void hideStatusBar() {
		statusBar.setVisibility(View.GONE);
	}

	public void showStatusBar() {
		statusBar.setVisibility(View.VISIBLE);
	}

	public void hideTopBar() {
		topBar.setVisibility(View.GONE);
	}

	public void disableQualityButton() {
		qualityButton.setEnabled(false);
	}

	public void enableQualityButton() {
		qualityButton.setEnabled(true);
	}

	public void setOutgoingStation(boolean outgoing) {
		outgoingStation = outgoing;
	}

	public void startProgressDialog(String message) {
		// An indeterminate dialog with no title; stopProgressDialog closes the one stored last.
		progressDialog = ProgressDialog.show(this, null, message, true);
	}

	public void stopProgressDialog() {
		// The null check lets this run when no dialog is open, and clearing the field makes a
		// second call do nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void pickRingtoneForContactStation(String uri) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// A stored ringtone URI is preselected in the picker; null passes no current ringtone.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri == null ? null : Uri.parse(uri));
		startActivityForResult(intent, Consts.RINGTONE_MANAGER_FOR_CONTACT_STATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment shown = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		// The result is used only while the station editor is still the shown screen; otherwise it
		// is dropped.
		if (requestCode == Consts.RINGTONE_MANAGER_FOR_CONTACT_STATION && resultCode == RESULT_OK
				&& shown instanceof OutsideStationEditor) {
			Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// No picked URI, as when the picker's silent entry is chosen, clears the editor's
			// ringtone.
			if (picked == null) {
				((OutsideStationEditor) shown).setRingtone(null, null);
				return;
			}
			String title = null;
			try {
				// Some URIs have no readable ringtone and throw; the error is logged, and the
				// title falls back below.
				title = RingtoneManager.getRingtone(this, picked).getTitle(this);
			} catch (RuntimeException e) {
				org.linphone.mediastream.Log.e(e, "No title for ringtone " + picked);
			}
			if (title == null) {
				// Falls back to the URI's last path segment, so the editor always receives some
				// title.
				title = picked.getLastPathSegment();
			}
			((OutsideStationEditor) shown).setRingtone(title, picked.toString());
		}
	}

	public void refreshAccounts() {
		Fragment shown = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		// Only the settings screen has accounts to redraw; on any other screen this does nothing.
		if (shown instanceof SettingsFragment) {
			((SettingsFragment) shown).refreshAccounts();
		}
	}

	public void displayDialer() {
		changeFragment(new DialerFragment(), FragmentsAvailable.DIALER);
	}

	public void displayHistoryTab() {
		changeFragment(new HistoryFragment(), FragmentsAvailable.HISTORY);
	}

	public void listContacts() {
		changeFragment(new ContactsListFragment(), FragmentsAvailable.CONTACTS_LIST);
	}

	public void displayContactsTab() {
		listContacts();
	}

	public void listContactsGoSomeTab(Bundle bundle) {
		changeFragment(withArguments(new ContactsListFragment(), bundle), FragmentsAvailable.CONTACTS_LIST);
	}

	public void addContact(String name, String address) {
		changeFragment(new ContactChooseFragment(), FragmentsAvailable.CONTACT_EDITOR);
	}

	public void addOutsideStation() {
		changeFragment(new OutsideStationEditor(), FragmentsAvailable.CONTACT_EDITOR);
	}

	public void addCamera() {
		// An empty Bundle gives the editor arguments with no cameraUrl and no from_station.
		changeFragment(withArguments(new ContactEditorCameraFragment(), new Bundle()), FragmentsAvailable.CONTACT_EDITOR);
	}

	public void addCameraWithBundle(String from) {
		Bundle extras = new Bundle();
		extras.putString("from_station", from);
		changeFragment(withArguments(new ContactEditorCameraFragment(), extras), FragmentsAvailable.CONTACT_EDITOR, true);
	}

	public void addSip(String name, String address) {
		Bundle extras = new Bundle();
		// Only non-null values are stored, so ContactEditorFragment leaves the missing fields
		// empty.
		if (name != null) {
			extras.putSerializable("NewName", name);
		}
		if (address != null) {
			extras.putSerializable("NewSipAddress", address);
		}
		changeFragment(withArguments(new ContactEditorFragment(), extras), FragmentsAvailable.CONTACT_EDITOR);
	}

	public void displayContact(Contact contact, boolean chatOnly) {
		Bundle extras = new Bundle();
		extras.putSerializable("Contact", contact);
		changeFragment(withArguments(new ContactFragment(), extras), FragmentsAvailable.CONTACT);
	}

	public void editContact(Contact contact) {
		Bundle extras = new Bundle();
		extras.putSerializable("Contact", contact);
		// A contact with station data of kind "sip" opens the station editor; any other contact
		// opens the SIP contact editor.
		if (Compatibility.findInfoAboutOutsideStationContact(contact.getID(), getContentResolver(), "sip") != null) {
			changeFragment(withArguments(new OutsideStationEditor(), extras), FragmentsAvailable.CONTACT_EDITOR);
		} else {
			changeFragment(withArguments(new ContactEditorFragment(), extras), FragmentsAvailable.CONTACT_EDITOR);
		}
	}

	public void editCamera(String cameraName) {
		Bundle extras = new Bundle();
		// The "cameraUrl" key holds the camera's name as given.
		extras.putSerializable("cameraUrl", cameraName);
		changeFragment(withArguments(new ContactEditorCameraFragment(), extras), FragmentsAvailable.CONTACT_EDITOR);
	}

	/**
	 * The tab is the paid "doorandaccess" product: without it the purchase screen opens instead.
	 */
	public void displayDoorAndAccessTab() {
		if (!new SPUtil(this).getPremiumDoorAndAccess()) {
			displayPurchaseDoorAndAccess();
			return;
		}
		DoorAndAccessFragment fragment = new DoorAndAccessFragment();
		// The marker is set only while outgoingStation is true; otherwise the fragment gets no
		// arguments.
		if (outgoingStation) {
			Bundle extras = new Bundle();
			extras.putSerializable("outgoingStation", "outgoingStation");
			fragment.setArguments(extras);
		}
		changeFragment(fragment, FragmentsAvailable.DOOR_AND_ACCESS);
	}

	public void startDoorAndAccessDuringCall(LinphoneCall call, String contactId) {
		Bundle extras = new Bundle();
		// The "station" key carries the station's contact id.
		extras.putSerializable("station", contactId);
		changeFragment(withArguments(new DoorAndAccessFragment(), extras), FragmentsAvailable.DOOR_AND_ACCESS);
	}

	public void displayIncomingStation(String contactId) {
		Bundle extras = new Bundle();
		// The "incoming" key marks the screen as opened by an incoming station call and carries
		// the station's contact id.
		extras.putSerializable("incoming", contactId);
		changeFragment(withArguments(new DoorAndAccessFragment(), extras), FragmentsAvailable.DOOR_AND_ACCESS);
	}

	public void startIncallActivity(LinphoneCall call, String station) {
		Intent intent = new Intent(this, CallActivity.class);
		if (station != null) {
			// With a station id, CallActivity shows its button back to that station's door screen.
			intent.putExtra("station", station);
		}
		startActivity(intent);
	}

	public void displayPremium() {
		changeFragment(new PurchasePremiumFragment(), FragmentsAvailable.PREMIUM);
	}

	public void displayPremiumVideo() {
		changeFragment(new PurchaseVideoFragment(), FragmentsAvailable.PREMIUM_VIDEO);
	}

	public void displayPurchaseDoorAndAccess() {
		changeFragment(new PurchaseDoorAndAccessTabAccess(), FragmentsAvailable.PREMIUM_DOOR_AND_ACCESS);
	}

	public void displaySettings() {
		changeFragment(new SettingsFragment(), FragmentsAvailable.SETTINGS);
	}
}
