/*
 * Robolectric tests of calls with outside stations through LinphoneCore: opening the door sends
 * the station's codes, station calls ring, and they can be ignored, declined or answered. They
 * also cover speaker, mute, back navigation and hang-up during a station call, a plain dialer
 * call, and a station that rings silently. start creates one station contact through
 * ContactsManager and the contacts provider and keeps its id, and incoming checks that a call from
 * a station opens DoorAndAccessFragment for that id. ShadowMediaPlayer instances are collected in
 * creation order by players(), so ringers can be checked by index.
 */
package org.linphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldaria.utils.Consts;
import com.zaldaria.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	LinphoneActivity a;
	LinphoneCore lc;
	String id;

	void start(String ringtone) throws Exception {
		a = TestApp.start();
		lc = LinphoneManager.getLc();
		// Door-and-access is marked as bought, so the station screens open rather than the
		// purchase screen.
		new SPUtil(a).setPremiumDoorAndAccess(true);
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ContactsManager.getInstance().createNewOutsideStation(ops, "Gate");
		// The station's code string is what opening the door is expected to send as DTMF, and
		// ringtone sets how the station rings.
		Compatibility.addNewInfosToOutsideStation(a, ops, "Gate", "gate@127.0.0.1", "12#", "", "", ringtone, null);
		a.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		ContactsManager.getInstance().prepareContactsInBackground();
		// The first station contact is the one just created, so its id is what the screens'
		// arguments must carry.
		id = ContactsManager.getInstance().getStationsContacts().get(0).getID();
	}

	Fragment shown() {
		// Pending transactions are run first, so a screen replaced during the last action is
		// already in the container.
		a.getFragmentManager().executePendingTransactions();
		return a.getFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	void click(int viewId) {
		shown().getView().findViewById(viewId).performClick();
		TestApp.idle();
	}

	@Test
	public void openDoorCallsStationSendsDigitsAndHangsUp() throws Exception {
		// Premium is set before start, and the test expects video to be enabled once the app
		// starts.
		new SPUtil(RuntimeEnvironment.getApplication()).setPremiumUser(true);
		start("");
		assertTrue(lc.isVideoEnabled());
		a.displayDoorAndAccessTab();
		click(R.id.doors_and_access_open_door_button);
		// Opening the door with no call places a call, sends the codes and ends it; the test waits
		// for a call log entry with no call left.
		TestApp.await(() -> lc.getCallLogs().length > 0 && lc.getCallsNb() == 0);
		LinphoneCallLog log = lc.getCallLogs()[0];
		assertEquals("sip:gate@127.0.0.1", log.getTo().asStringUriOnly());
		assertEquals("12#", log.getSentDtmfs());
		assertEquals(0, lc.getCallsNb());
	}

	@Test
	public void incomingFromStationRingsAndIsIgnoredDeclinedOrAnswered() throws Exception {
		String tone = "content://media/internal/audio/media/7";
		start(tone);
		List<ShadowMediaPlayer> players = players();
		String from = "sip:gate@127.0.0.1:5060";

		LinphoneCall call = incoming(from);
		ShadowMediaPlayer ringer = players.get(0);
		assertEquals(DataSource.toDataSource(a, Uri.parse(tone)), ringer.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, ringer.getState());
		// With ignoring on, decline stops the ringer but leaves the call ringing, and the caller
		// is remembered in ListOfCalls.
		new SPUtil(a).setIgnoreCallInDoorAndAccess(true);
		click(R.id.daat_decline_incoming_call);
		assertEquals(ShadowMediaPlayer.State.END, ringer.getState());
		assertTrue(ListOfCalls.isOnTheList(from));
		assertEquals(LinphoneCall.State.IncomingReceived, call.getState());
		LinphoneCall again = incoming(from);
		// A second call from a remembered caller opens the screen but creates no new ringer.
		assertEquals(1, players.size());
		lc.remoteHangUp(again);
		lc.remoteHangUp(call);
		TestApp.idle();
		// Once both calls have been hung up remotely, the caller is forgotten and the dialer is
		// shown again.
		assertFalse(ListOfCalls.isOnTheList(from));
		assertTrue(shown() instanceof DialerFragment);

		// With ignoring off, decline ends the call, and the second ringer, at index 1, is stopped.
		new SPUtil(a).setIgnoreCallInDoorAndAccess(false);
		call = incoming(from);
		click(R.id.daat_decline_incoming_call);
		assertEquals(LinphoneCall.State.CallEnd, call.getState());
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());

		call = incoming(from);
		click(R.id.daat_accept_incoming_call);
		assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
		assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
		// An answered call switches the screen's argument from "incoming" to "station".
		assertEquals(id, shown().getArguments().getSerializable("station"));

		lc.terminateAllCalls();
		TestApp.idle();
		// With the screen reported off, answering takes a swipe rather than a click.
		shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		call = incoming(from);
		View accept = shown().getView().findViewById(R.id.daat_accept_incoming_call);
		accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
		// performClick returns false because the accept view has no click listener in this state.
		assertFalse(accept.performClick());
		// A touch going down at x 300 and moving to x 5 is the swipe that answers the call.
		accept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 10, 0));
		TestApp.idle();
		assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
	}

	@Test
	public void secondStationOpensWithItsOwnCodesAndAnswerTakesItsCall() throws Exception {
		start("");
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ContactsManager.getInstance().createNewOutsideStation(ops, "Yard");
		Compatibility.addNewInfosToOutsideStation(a, ops, "Yard", "yard@127.0.0.1", "34*", "", "", "", null);
		a.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		ContactsManager.getInstance().prepareContactsInBackground();
		// The second station created is at index 1 in the station list.
		String yardId = ContactsManager.getInstance().getStationsContacts().get(1).getID();

		LinphoneCall yard = lc.receiveIncomingCall("sip:yard@127.0.0.1");
		TestApp.idle();
		// A ringing station opens the door screen with "incoming" set to that station's id.
		assertEquals(yardId, shown().getArguments().getSerializable("incoming"));
		click(R.id.doors_and_access_open_door_button);
		TestApp.await(() -> yard.getState() == LinphoneCall.State.CallEnd);
		// The yard's own codes are sent, not those of the first station, and the call ends once
		// they are sent.
		assertEquals("34*", yard.getSentDtmfs());

		// A caller who is no station still rings when the station calls: answer takes the station's call.
		LinphoneCall eve = lc.receiveIncomingCall("sip:eve@host");
		TestApp.idle();
		LinphoneCall again = lc.receiveIncomingCall("sip:yard@127.0.0.1");
		TestApp.idle();
		click(R.id.daat_accept_incoming_call);
		assertEquals(LinphoneCall.State.StreamsRunning, again.getState());
		// Accepting picks the station's call and leaves the other caller ringing.
		assertEquals(LinphoneCall.State.IncomingReceived, eve.getState());
		assertEquals(yardId, shown().getArguments().getSerializable("station"));
	}

	List<ShadowMediaPlayer> players() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every data source gets an empty MediaInfo, so the shadow players accept any ringtone.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		return players;
	}

	LinphoneCall incoming(String from) throws Exception {
		LinphoneCall call = lc.receiveIncomingCall(from);
		TestApp.idle();
		// Each incoming station call must open DoorAndAccessFragment with "incoming" set to the
		// first station's id.
		assertTrue(shown() instanceof DoorAndAccessFragment);
		assertEquals(id, shown().getArguments().getSerializable("incoming"));
		return call;
	}

	@Test
	public void duringStationCallMuteSpeakerDtmfBackHangUpThenSilentRecall() throws Exception {
		start("");
		a.displayDoorAndAccessTab();
		click(R.id.doors_and_access_call);
		LinphoneCall call = lc.getCurrentCall();
		assertEquals("sip:gate@127.0.0.1", call.getRemoteAddress().asStringUriOnly());
		lc.remoteAnswer(call);
		TestApp.idle();
		assertEquals(id, shown().getArguments().getSerializable("station"));
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// A station call starts with the speaker on, both in AudioManager and in the core.
		assertTrue(am.isSpeakerphoneOn() && lc.isSpeakerEnabled());
		click(R.id.daat_speaker_button);
		assertFalse(am.isSpeakerphoneOn());
		click(R.id.daat_micro_button);
		assertTrue(lc.isMicMuted());
		click(R.id.doors_and_access_open_door_button);
		// The wait also requires the latest dialog to be closed once the codes are sent.
		TestApp.await(() -> call.getSentDtmfs().equals("12#") && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("12#", call.getSentDtmfs());
		// Opening the door during a call sends the codes on that call instead of placing a new
		// one.
		assertEquals(1, lc.getCallsNb());

		// Back during a station call starts CallActivity with the station's id in the "station"
		// extra.
		shown().getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("station"));
		// The main activity is paused and stopped while CallActivity is in front, then restarted
		// and resumed when it finishes.
		TestApp.controller.pause().stop();
		CallActivity in = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		assertEquals("sip:gate@127.0.0.1", ((TextView) in.findViewById(R.id.call_address)).getText().toString());
		in.findViewById(R.id.call_back_to_station).performClick();
		TestApp.idle();
		assertTrue(in.isFinishing());
		TestApp.controller.restart().resume();
		// Returning from CallActivity shows the same station's call screen again.
		assertEquals(id, shown().getArguments().getSerializable("station"));
		TestApp.controller.pause().stop();
		in = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		in.findViewById(R.id.call_hang_up).performClick();
		TestApp.idle();
		assertEquals(LinphoneCall.State.CallEnd, call.getState());
		TestApp.controller.restart().resume();
		assertTrue(shown() instanceof DialerFragment);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tab_bar).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.top_bar).getVisibility());
		a.findViewById(R.id.tab_door_and_access).performClick();
		// After hang-up the door tab opens with no arguments, and calling is enabled again.
		assertNull(shown().getArguments());
		assertTrue(shown().getView().findViewById(R.id.doors_and_access_call).isEnabled());

		// Mute belongs to the call: the next call starts with the mic on, and another call that ends keeps it.
		click(R.id.doors_and_access_call);
		lc.remoteAnswer(lc.getCurrentCall());
		TestApp.idle();
		ImageView micro = (ImageView) shown().getView().findViewById(R.id.daat_micro_button);
		// The next call starts unmuted, shown by both the mic icon and the core's mute state.
		assertEquals(R.drawable.micro_default, shadowOf(micro.getDrawable()).getCreatedFromResId());
		assertFalse(lc.isMicMuted());
		click(R.id.daat_micro_button);
		assertTrue(lc.isMicMuted());
		lc.remoteHangUp(lc.receiveIncomingCall("sip:eve@host"));
		TestApp.idle();
		// A second call that ends does not clear the mute of the current call.
		assertTrue(lc.isMicMuted());
		lc.terminateAllCalls();
		TestApp.idle();

		// A station whose ringtone was set to "Silent" calls without ringing.
		List<ShadowMediaPlayer> players = players();
		incoming("sip:gate@127.0.0.1");
		// The station was created with an empty ringtone, so its call creates no media player.
		assertTrue(players.isEmpty());
	}

	@Test
	public void dialerCallShowsInCallScreenEndsAndIsInHistory() throws Exception {
		a = TestApp.start();
		lc = LinphoneManager.getLc();
		((EditText) shown().getView().findViewById(R.id.dialer_address)).setText("bob@host:5070");
		click(R.id.dialer_call);
		Intent intent = shadowOf(a).getNextStartedActivity();
		// A call from the dialer carries no station, so CallActivity hides both back-to-station
		// and answer.
		assertNull(intent.getStringExtra("station"));
		CallActivity in = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		assertEquals(View.GONE, in.findViewById(R.id.call_back_to_station).getVisibility());
		assertEquals(View.GONE, in.findViewById(R.id.call_answer).getVisibility());
		LinphoneCall call = lc.getCurrentCall();
		lc.remoteAnswer(call);
		lc.remoteHangUp(call);
		TestApp.idle();
		assertTrue(in.isFinishing());
		a.displayHistoryTab();
		LinearLayout list = shown().getView().findViewById(R.id.history_list);
		// History lists the finished call with its address and direction.
		assertEquals("sip:bob@host:5070  outgoing", ((TextView) list.getChildAt(1)).getText().toString());

		assertEquals(2131165184, R.raw.big_ben);
		List<ShadowMediaPlayer> players = players();
		lc.receiveIncomingCall("sip:eve@host");
		TestApp.idle();
		// A caller who is no station rings with the default ringtone for the app's package.
		assertEquals(DataSource.toDataSource(a, Uri.parse(Consts.getDefaultRingtone("org.linphone"))), players.get(0).getDataSource());
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		TestApp.controller.pause().stop();
		in = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		in.findViewById(R.id.call_answer).performClick();
		TestApp.idle();
		assertEquals(LinphoneCall.State.StreamsRunning, lc.getCurrentCall().getState());
		// Answering stops the ringer and hides the answer button.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals(View.GONE, in.findViewById(R.id.call_answer).getVisibility());
	}
}
