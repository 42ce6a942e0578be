/*
 * Robolectric tests of LinphoneActivity navigation: the starting dialer, the preference defaults
 * in SPUtil, DiscardChangesDialog routing by argument key, adding and deleting an account through
 * AssistantActivity, the guard on tab changes over edited editors, and the premium purchase
 * screens. Each test starts the app through TestApp.start, and every helper that clicks or
 * navigates then calls TestApp.idle so posted work has run before the next assertion. The @After
 * method resets IabHelper's test payment flag, so paid state never leaks into the next test.
 */
package org.linphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zaldaria.utils.SPUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.assistant.AssistantActivity;
import org.linphone.purchaseLibs.IabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
	LinphoneActivity a;
	SPUtil sp;

	@Before
	public void start() {
		a = TestApp.start();
		sp = new SPUtil(a);
	}

	@After
	public void unpaid() {
		IabHelper.setPaidForTest(false);
	}

	/**
	 * The fragment currently in the activity's main container, which is how every test tells which
	 * screen is shown.
	 */
	Fragment shown() {
		return a.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	static void click(Activity act, int id) {
		act.findViewById(id).performClick();
		TestApp.idle();
	}

	void click(int id) {
		click(a, id);
	}

	static void go(Runnable nav) {
		nav.run();
		TestApp.idle();
	}

	static DiscardChangesDialog dialog(FragmentManager fm) {
		// show() only commits a transaction, so pending transactions are executed before the
		// dialog is looked up by its tag.
		fm.executePendingTransactions();
		return (DiscardChangesDialog) fm.findFragmentByTag("Discard changes");
	}

	static void press(DiscardChangesDialog d, int id) {
		d.getView().findViewById(id).performClick();
		TestApp.idle();
	}

	View v(int id) {
		return a.findViewById(id);
	}

	boolean shows(int id) {
		return v(id).isShown();
	}

	@Test
	public void startShowsDialerBarsAndRunsCore() {
		assertTrue(shown() instanceof DialerFragment);
		assertTrue(LinphoneManager.isInstanciated());
		assertEquals("org.linphone", LinphoneActivity.PACKAGE_NAME);
		for (int id : new int[] {R.id.call_quality, R.id.premium_button, R.id.settings_button, R.id.tab_history,
				R.id.tab_contacts, R.id.tab_dialer, R.id.tab_door_and_access})
			assertTrue(shows(id));
		assertTrue(v(R.id.tab_dialer).isSelected());
		assertTrue(sp.isAccount());
		assertFalse(sp.getPremiumUser() || sp.getPremiumDoorAndAccess());
		click(R.id.tab_history);
		assertTrue(shown() instanceof HistoryFragment);
		assertTrue(v(R.id.tab_history).isSelected());
		assertFalse(v(R.id.tab_dialer).isSelected());
	}

	@Test
	public void preferencesFallBackToTheirDefaults() {
		assertEquals("Error", sp.getVideoPrice());
		sp.setDoorAndAccessPrice("2 EUR");
		// Setting null after a real value shows that a cleared price reads back as the default
		// again.
		sp.setDoorAndAccessPrice(null);
		assertEquals("Error", sp.getDoorAndAccessPrice());
		assertEquals("none", sp.getCameraUrl());
		assertTrue(sp.getAutoEarlyMedia());
		assertFalse(sp.getIgoreCallInDoorAndAccess() || sp.getPremiumExtraButtons() || sp.getLockEnabled());
		assertNull(sp.getVersionOfApplication());
	}

	@Test
	public void discardDialogCancelStaysAndOkGoesByKey() {
		Object[][] rows = {{"sip", "sip", ContactsListFragment.class, R.id.contacts_tab_sip},
				{"camera", "camera", ContactsListFragment.class, R.id.contacts_tab_cameras},
				{"changingtab", "history", HistoryFragment.class, R.id.tab_history},
				{"changingtab", "dialer", DialerFragment.class, R.id.tab_dialer},
				{"changingtab", "contacts", ContactsListFragment.class, R.id.tab_contacts},
				{"changingtab", "door", PurchaseDoorAndAccessTabAccess.class, R.id.tab_bar},
				{"none", "x", ContactsListFragment.class, R.id.contacts_tab_stations}};
		FragmentManager fm = a.getFragmentManager();
		// Index -1 reuses row 0 but presses cancel, which must leave the history screen in place;
		// the other indexes press OK.
		for (int i = -1; i < rows.length; i++) {
			Object[] r = rows[Math.max(i, 0)];
			// Every pass starts from the history tab, so a change of screen can only come from the
			// dialog.
			a.displayHistoryTab();
			Bundle b = new Bundle();
			b.putSerializable((String) r[0], (String) r[1]);
			DiscardChangesDialog d = new DiscardChangesDialog();
			d.setArguments(b);
			d.show(fm, "Discard changes");
			// Example: with key "changingtab" and value "history", OK must show HistoryFragment
			// and select tab_history.
			press(dialog(fm), i < 0 ? R.id.cancel_button_in_dialog_discard_changes : R.id.ok_button_in_dialog_discard_changes);
			assertNull(dialog(fm));
			if (i < 0) {
				assertTrue(shown() instanceof HistoryFragment);
				continue;
			}
			assertEquals((String) r[1], r[2], shown().getClass());
			View marked = v((Integer) r[3]);
			// For "door" the tab bar is expected to be hidden, since the purchase screen shows
			// without it; every other row expects its tab to be selected.
			assertTrue((String) r[1], r[1].equals("door") ? !marked.isShown() : marked.isSelected());
		}
	}

	@Test
	public void assistantAddsAccountAndSettingsDeletesIt() {
		LinphonePreferences prefs = LinphonePreferences.instance();
		int before = prefs.getAccountCount();
		click(R.id.settings_button);
		assertTrue(shown() instanceof SettingsFragment);
		click(R.id.settings_add_account);
		Intent started = shadowOf(a).getNextStartedActivity();
		AssistantActivity as = Robolectric.buildActivity(AssistantActivity.class, started).setup().get();
		click(as, R.id.assistant_login);
		click(as, R.id.assistant_login_cancel);
		assertTrue(as.findViewById(R.id.assistant_menu).isShown());
		click(as, R.id.assistant_login);
		((EditText) as.findViewById(R.id.assistant_username)).setText("bob");
		// Going back with a typed user name must ask first; the dialog carries the "assistant"
		// key.
		as.onBackPressed();
		DiscardChangesDialog d = dialog(as.getFragmentManager());
		assertNotNull(d.getArguments().getSerializable("assistant"));
		press(d, R.id.ok_button_in_dialog_discard_changes);
		assertTrue(as.findViewById(R.id.assistant_menu).isShown());
		// Confirming discard leaves the assistant on its menu with no fragment in its container.
		assertNull(as.getFragmentManager().findFragmentById(R.id.assistant_container));
		click(as, R.id.assistant_login);
		((EditText) as.findViewById(R.id.assistant_username)).setText("bob");
		((EditText) as.findViewById(R.id.assistant_domain)).setText("sip.example.org");
		((EditText) as.findViewById(R.id.assistant_password)).setText("pw");
		click(as, R.id.assistant_login_ok);
		assertTrue(as.isFinishing());
		assertEquals(before + 1, prefs.getAccountCount());
		// The new account is the last one, and its identity is built from the typed user name and
		// domain.
		assertEquals("sip:bob@sip.example.org", prefs.getAccountIdentity(before));

		go(a::displaySettings);
		LinearLayout rows = (LinearLayout) v(R.id.settings_accounts);
		assertEquals(before + 1, rows.getChildCount());
		// The row at index before is the new account's row.
		rows.getChildAt(before).findViewById(R.id.settings_account_delete).performClick();
		d = dialog(a.getFragmentManager());
		// The delete dialog carries the row's position, which confirming uses to remove that
		// account.
		assertEquals(before, d.getArguments().getInt("position"));
		press(d, R.id.ok_button_in_dialog_discard_changes);
		assertEquals(before, prefs.getAccountCount());
		assertTrue(shown() instanceof SettingsFragment);
		assertEquals(before, ((LinearLayout) v(R.id.settings_accounts)).getChildCount());
	}

	@Test
	public void tabOverUnsavedEditorAsksFirst() {
		String[] tabs = {"dialer", "contacts", "door"};
		int[] tabIds = {R.id.tab_dialer, R.id.tab_contacts, R.id.tab_door_and_access};
		// Each pass puts one editor into a changed state in its own way: typing a name, typing
		// into a focused field, or changing the ringtone.
		for (int i = 0; i < 3; i++) {
			if (i == 0) {
				go(() -> a.addSip(null, null));
				((EditText) v(R.id.contact_edit_name)).setText("Ann");
			} else if (i == 1) {
				go(a::addCamera);
				EditText name = (EditText) v(R.id.camera_name);
				shadowOf(a).setCurrentFocus(name);
				name.setText("Gate");
			} else {
				go(a::addOutsideStation);
				click(R.id.station_editor_ringtone);
			}
			Fragment editor = shown();
			click(tabIds[i]);
			DiscardChangesDialog d = dialog(a.getFragmentManager());
			// The dialog names the tab that was asked for, and the editor stays shown until the
			// user confirms.
			assertEquals(tabs[i], d.getArguments().getSerializable("changingtab"));
			assertSame(editor, shown());
			d.dismiss();
		}
		// An editor with no changes lets the tab change happen at once, with no dialog.
		go(() -> a.addSip(null, null));
		click(R.id.tab_history);
		assertTrue(shown() instanceof HistoryFragment);
	}

	@Test
	public void premiumOverviewOpensPurchaseScreensUntilOwned() {
		click(R.id.premium_button);
		assertTrue(shown() instanceof PurchasePremiumFragment);
		// The premium overview hides the tab bar, and cancelPurchasing restores it.
		assertFalse(shows(R.id.tab_bar));
		click(R.id.purchasing_video_btn);
		assertTrue(shown() instanceof PurchaseVideoFragment);
		click(R.id.purchase_back);
		click(R.id.purchasing_daat_btn);
		assertTrue(shown() instanceof PurchaseDoorAndAccessTabAccess);
		click(R.id.purchase_back_from_door_and_access);
		click(R.id.cancelPurchasing);
		assertTrue(shown() instanceof DialerFragment);
		assertTrue(shows(R.id.tab_bar));
		sp.setPremiumUser(true);
		sp.setPremiumDoorAndAccess(true);
		go(a::displayPremium);
		// With both purchases owned, the overview disables both purchase buttons.
		assertFalse(v(R.id.purchasing_video_btn).isEnabled());
		assertFalse(v(R.id.purchasing_daat_btn).isEnabled());
	}

	@Test
	public void purchaseScreensBuyOnlyWithAccountAndEndUnpaid() {
		int[][] screens = {{R.id.purchase_image_text_view, R.id.purchase_video_image_btn, R.string.purchase_no_account},
				{R.id.price_for_purchase_image_text_view, R.id.purchase_doors_and_access_image_btn,
						R.string.purchase_daat_no_account}};
		for (int i = 0; i < 2; i++) {
			// With an account but no test payment, a buy click leaves the screen in place and
			// grants nothing.
			sp.setGoogleAccount(true);
			go(i == 0 ? a::displayPremiumVideo : a::displayPurchaseDoorAndAccess);
			// The price label shows "Error", the same default the preferences test reads for an
			// unset price.
			assertEquals("Error", ((TextView) v(screens[i][0])).getText().toString());
			assertTrue(v(screens[i][1]).isEnabled());
			Fragment screen = shown();
			click(screens[i][1]);
			assertSame(screen, shown());
			assertFalse(sp.getPremiumUser() || sp.getPremiumDoorAndAccess());
			sp.setGoogleAccount(false);
			// Without an account the buy button is disabled and a toast with the screen's own
			// message is shown.
			go(i == 0 ? a::displayPremiumVideo : a::displayPurchaseDoorAndAccess);
			assertFalse(v(screens[i][1]).isEnabled());
			assertEquals(a.getString(screens[i][2]), ShadowToast.getTextOfLatestToast());
		}
		// Nothing bought so far, so video stays off and the door tab leads to its purchase screen.
		assertFalse(LinphoneManager.getLc().isVideoEnabled());
		click(R.id.tab_door_and_access);
		assertTrue(shown() instanceof PurchaseDoorAndAccessTabAccess);

		// With payment simulated, buying video grants premium, turns video on and returns to the
		// overview.
		IabHelper.setPaidForTest(true);
		sp.setGoogleAccount(true);
		go(a::displayPremiumVideo);
		click(R.id.purchase_video_image_btn);
		assertTrue(sp.getPremiumUser());
		assertTrue(LinphoneManager.getLc().isVideoEnabled());
		assertTrue(shown() instanceof PurchasePremiumFragment);
		assertFalse(v(R.id.purchasing_video_btn).isEnabled());
		click(R.id.purchasing_daat_btn);
		click(R.id.purchase_doors_and_access_image_btn);
		assertTrue(sp.getPremiumDoorAndAccess());
		assertFalse(v(R.id.purchasing_daat_btn).isEnabled());
		click(R.id.cancelPurchasing);
		click(R.id.tab_door_and_access);
		assertTrue(shown() instanceof DoorAndAccessFragment);
		// Opened from the tab, the door screen has no arguments; after setOutgoingStation(true) it
		// carries "outgoingStation".
		assertNull(shown().getArguments());
		a.setOutgoingStation(true);
		go(a::displayDoorAndAccessTab);
		assertNotNull(shown().getArguments().getSerializable("outgoingStation"));
	}
}
