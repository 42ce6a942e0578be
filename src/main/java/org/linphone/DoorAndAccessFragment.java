/*
 * Shows a door-station screen that plays a camera feed (MJPEG or SIP video) and lets the user call
 * a station, answer or decline its call, and send DTMF codes that open a door or switch on a
 * light. onCreateView reads the fragment arguments to pick one of four modes: incoming call,
 * ongoing call, outgoing call or idle. It sets the call, incoming and outgoing flags that later
 * handlers read, and loads the SIP address, door and light codes and camera list from the station
 * contact. onResume takes a screen wake lock, registers a call-state listener and starts camera
 * playback in a background task, and onPause undoes these. The listener hands over to the
 * during-call screen once an outgoing call's streams run, and returns to the dialer when a call
 * ends.
 */
package org.linphone;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaria.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.Version;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mjpeg.MjpegView;

/**
 * Owns the video window, wake lock and call listener created in onCreateView; the lifecycle
 * methods below bind and release them.
 */
public class DoorAndAccessFragment extends Fragment{
	ImageView microphoneButton;
	ImageView speakerButton;
	ImageView acceptIncomingCallButton;
	ImageView declineOngoingCall;
	ImageView declineIncomingCallButton;
	ImageView callButton;
	ImageButton switchLightOnButton;
	ImageButton openDoorsButton;
	ContentResolver contentResolver;
	LinearLayout acceptUnlock;
	/**
	 * Lets toggleSpeaker flip routing; enableSpeaker forces it to true in call mode.
	 */
	boolean isSpeakerEnabled;
	/**
	 * True while a call placed from this screen is being set up; the StreamsRunning handler clears
	 * it after handing over to the during-call screen.
	 */
	boolean outgoing;
	/**
	 * Set when the screen opens for a ringing station call; makes declineCall reject or ignore the
	 * call instead of terminating all calls.
	 */
	boolean incoming;
	/**
	 * Set when the screen opens during an ongoing call; it drives full-screen decor, the back-key
	 * handler and speaker routing, and stops the saved camera from being reset.
	 */
	boolean call;
	String station;
	TextView stationName, cameraName;
	/**
	 * Codes read from the station contact; an empty or null code disables the matching button.
	 */
	String dtmfLight, dtmfDoor;
	LinearLayout outgoingBottom, incomingBottom;
	boolean isMicMuted;
	Bundle args;
	LinphoneCoreListenerBase callListener;
	SPUtil spUtil;
	/**
	 * X of the previous touch event during the answer swipe, so each move scrolls by the change
	 * since the last event only.
	 */
	private float answerX;
	private AndroidVideoWindowImpl androidVideoWindowImpl;
	/**
	 * Static, so it is shared by every instance; set in onCreateView, read by the call button and
	 * by the listener's contact fallback.
	 */
	public static String ipToCall;
    private SurfaceView mVideoView;
    /**
     * Snapshot, taken at creation, of whether the screen was interactive; it decides whether
     * answering takes a tap or a swipe.
     */
    private boolean isPhoneUnlocked;
	PowerManager.WakeLock screenLock;

	/**
	 * camList and camListName are filled together by getCams, so index i of each refers to the
	 * same camera.
	 */
	List<String> camList;
	List<String> camListName;

	TextView noCamsInfo;
	/**
	 * Set only by checkIfDisplayVideo; onStop saves it as the camera URL, or "none" when it is
	 * null.
	 */
	String currentCam;
	MjpegView mv;

	/**
	 * Station contact for the current mode; it stays null in outgoing mode and in idle mode when
	 * there are no station contacts.
	 */
	Contact c;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		args = getArguments();
		// The incoming-call layout is used only for an incoming call in landscape; a portrait
		// incoming call uses the general layout.
		if (args != null && args.getSerializable("incoming") != null && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			view = inflater.inflate(R.layout.door_and_access_incoming, container, false);
		} else {
			view = inflater.inflate(R.layout.door_and_access, container, false);
		}
		mv = (MjpegView) view.findViewById(R.id.mv);
		spUtil = new SPUtil(getActivity());

		// Starts empty so the video code sees no cameras when no contact is loaded; getCams
		// replaces it.
		camList = new ArrayList<String>();

		noCamsInfo = (TextView)view.findViewById(R.id.no_cameras_info);

		contentResolver = LinphoneActivity.instance().getContentResolver();


		callButton = (ImageView) view.findViewById(R.id.doors_and_access_call);
		openDoorsButton = (ImageButton) view.findViewById(R.id.doors_and_access_open_door_button);
		switchLightOnButton = (ImageButton) view.findViewById(R.id.doors_and_access_turn_light_on);
		outgoingBottom = (LinearLayout)view.findViewById(R.id.daat_linear_call_buttons_bottom);
		incomingBottom = (LinearLayout)view.findViewById(R.id.daat_accept_or_decline_linear_l);
		// Keys are tested in the order incoming, station, outgoingStation, so a bundle holding
		// several keys takes the first match.
		if (args != null && args.getSerializable("incoming") != null) {
			// The incoming argument is a station identifier resolved to a contact; its door and
			// light codes and cameras are loaded, and the window is set to wake the device.
			station = (String) getArguments().getSerializable("incoming");
			c = ContactsManager.getInstance().getContact(station, getActivity().getContentResolver());
			dtmfDoor = Compatibility.findInfoAboutOutsideStationContact(c.getID(), contentResolver, "door");
			dtmfLight = Compatibility.findInfoAboutOutsideStationContact(c.getID(), contentResolver, "light");
			getCams(c);
			showIncomingBottom();
			hideOutgoingBotton();
			call = false;
			incoming = true;
			outgoing = false;
			prepareToCallInSleepingMode();
		}else if (args != null && args.getSerializable("station") != null) {
			// Ongoing-call mode: same contact loading as the incoming case, but with the outgoing
			// button row and with the tab and status bars hidden right away.
			call = true;
			incoming = false;
			outgoing = false;
			station = (String) getArguments().getSerializable("station");
			c = ContactsManager.getInstance().getContact(station, getActivity().getContentResolver());
			dtmfDoor = Compatibility.findInfoAboutOutsideStationContact(c.getID(), contentResolver, "door");
			dtmfLight = Compatibility.findInfoAboutOutsideStationContact(c.getID(), contentResolver, "light");
			getCams(c);
			prepareToCallInSleepingMode();
			hideIncomingBotton();
			showOutgoingBottom();

			if (call) {
				LinphoneActivity.instance().hideTabBar(true);
				LinphoneActivity.instance().hideStatusBar();
			}
		} else if ( args != null && args.getSerializable("outgoingStation") != null ) {
			// Outgoing mode while a call placed from here is still being set up: no contact is
			// loaded, and the call, door and light buttons stay disabled.
			outgoing = true;
			callButton.setEnabled(false);
			openDoorsButton.setEnabled(false);
			switchLightOnButton.setEnabled(false);
			hideIncomingBotton();
			showOutgoingBottom();
		}else {
			// Idle mode shows the cameras of the first station contact, if any exists.
			if (ContactsManager.getInstance() != null & ContactsManager.getInstance().getStationsContacts() != null ) {
				if (ContactsManager.getInstance().getStationsContacts().size() > 0 ) {
					c = ContactsManager.getInstance().getStationsContacts().get(0);
					getCams(c);
				}
			}
			call = false;
			incoming = false;
			outgoing = false;
			hideIncomingBotton();
			hideOutgoingBotton();
		}

		declineOngoingCall = (ImageView) view.findViewById(R.id.daat_hang_up_button);
		declineOngoingCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				declineCall();
			}
		});
		
		// The screen state read here decides, further down, between tap-to-answer and
		// swipe-to-answer.
		PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
		//can't use method isInteractive since is available only on api 20
		if (android.os.Build.VERSION.SDK_INT >= 20) {
			isPhoneUnlocked = pm.isInteractive();
		}else {
			isPhoneUnlocked = pm.isScreenOn();
		}


		// ACQUIRE_CAUSES_WAKEUP turns the screen on when onResume acquires the lock, and
		// SCREEN_BRIGHT keeps it bright until onPause releases it.
		screenLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK), DoorAndAccessFragment.class.getName());

		acceptUnlock = (LinearLayout) view.findViewById(R.id.daatAcceptUnlock);
		//we want to remember current camera displayed during configuration change. On the other hand if user switches to
		//different fragment and then create new DoorAndAccessFragment we will want to show default camera
		if (savedInstanceState == null && !call) {
			// The "none" marker makes onResume and checkIfDisplayVideo fall back to the first
			// entry of camList.
			spUtil.setCameraUrl("none");
		}

		stationName = (TextView) view.findViewById(R.id.name_of_station);
		cameraName = (TextView) view.findViewById(R.id.name_of_camera);
		// Sends the light code through DTMFUtil, passing the call flag along with a pop-up
		// message.
		switchLightOnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				(new DTMFUtil(getString(R.string.message_pop_up_light), "light", dtmfLight, call)).execute();
			}
		});

		microphoneButton = (ImageView) view.findViewById(R.id.daat_micro_button);
		microphoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMicro();
			}
		});

		speakerButton = (ImageView) view.findViewById(R.id.daat_speaker_button);
		speakerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSpeaker();
			}
		});
		//station settings from the station of an incoming or ongoing call, by default from the first station contact
		if (ContactsManager.getInstance() != null & ContactsManager.getInstance().getStationsContacts() != null ) {
			if (ContactsManager.getInstance().getStationsContacts().size() > 0 ) {
				// Uses the mode's contact when one was loaded, else the first station. This
				// reloads the door and light codes, so outgoing and idle modes also get codes
				// here.
				Contact station = c != null ? c : ContactsManager.getInstance().getStationsContacts().get(0);
				ipToCall = Compatibility.findInfoAboutOutsideStationContact(station.getID(), contentResolver, "sip");
				dtmfDoor = Compatibility.findInfoAboutOutsideStationContact(station.getID(), contentResolver, "door");
				dtmfLight = Compatibility.findInfoAboutOutsideStationContact(station.getID(), contentResolver, "light");
				stationName.setText(truncateString(station.getName()));
			}
		}

		if (callButton != null) {
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty or null station address only shows a toast. Otherwise the buttons
					// are disabled before the invite, so a second tap cannot place another call.
					if (ipToCall != null && ipToCall.length() > 0) {
						LinphoneCore lc = LinphoneManager.getLc();
						try {
							LinphoneAddress address = null;
						    address = lc.interpretUrl("sip:" + ipToCall);
							LinphoneCallParams params = lc.createCallParams(null);
							outgoing = true;
							LinphoneActivity.instance().setOutgoingStation(true);
							callButton.setEnabled(false);
							openDoorsButton.setEnabled(false);
							switchLightOnButton.setEnabled(false);
							showOutgoingBottom();
							// With video enabled, the call asks for receive-only video so the
							// station's picture is shown. Without call parameters, the MJPEG view
							// is shown instead.
							if (LinphonePreferences.instance().isVideoEnabled()) {
								if (params != null) {
									params.setVideoEnabled(true);
									params.setVideoDirection(LinphoneCore.MediaDirection.RecvOnly);
								}else {
									mVideoView.setVisibility(View.GONE);
									mv.setVisibility(View.VISIBLE);
								}
							}
								lc.inviteAddressWithParams(address, params);

							
							// Full-screen decor is applied right after the invite, matching what
							// the outgoing mode does when the fragment is recreated.
							LinphoneActivity.instance().hideTabBar(true);
							LinphoneActivity.instance().hideStatusBar();
							setDecors();
						} catch (LinphoneCoreException e) {
							org.linphone.mediastream.Log.e(e, "Door and Access" ,"Error calling station.");
						}
					} else {
						Toast.makeText(getActivity(), R.string.no_ip_to_call, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		acceptIncomingCallButton = (ImageView) view.findViewById(R.id.daat_accept_incoming_call);
		// A tap answers when the screen was on at creation; otherwise the button must be swiped
		// left.
		if (isPhoneUnlocked) {
			acceptIncomingCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isPhoneUnlocked) {
						answer();
					} else {
						declineIncomingCallButton.setVisibility(View.GONE);
						acceptUnlock.setVisibility(View.VISIBLE);
					}
				}
			});
		} else {
			// Width is in pixels and is read once, so the swipe threshold is fixed for this view.
			final int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
			acceptIncomingCallButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					switch (motionEvent.getAction()) {
						case MotionEvent.ACTION_DOWN:
							acceptUnlock.setVisibility(View.VISIBLE);
							declineIncomingCallButton.setVisibility(View.GONE);
							// The first X is recorded so the first move computes its change from
							// the touch-down point.
							answerX = motionEvent.getX();
							break;
						case MotionEvent.ACTION_MOVE:
							float curX = motionEvent.getX();
							// Only leftward motion scrolls: with answerX 500 and curX 460, dx is
							// 40 and the button scrolls 40 px. Rightward moves give a negative dx
							// and are ignored.
							if (answerX - curX >= 0) {// dx - change of x position
								view.scrollBy((int) (answerX - curX), view.getScrollY());
							}
							answerX = curX;
							// Integer division sets the threshold: on a 1080 px screen, any X
							// below 270 answers. Later moves call answer again, but answer only
							// acts on a call still in IncomingReceived.
							if (curX < (screenWidth) / 4) {
								answer();
							}
							break;
						case MotionEvent.ACTION_UP:
							// Releasing resets the scroll and restores the decline button whether
							// or not the call was answered.
							view.scrollTo(0, view.getScrollY());
							acceptUnlock.setVisibility(View.GONE);
							declineIncomingCallButton.setVisibility(View.VISIBLE);
							break;
					}
					// Returning true consumes every event, so the whole gesture reaches this
					// listener.
					return true;
				}
			});
		}

		// Assigned after the accept listeners that read it; they only run on touch, after this
		// line has executed.
		declineIncomingCallButton = (ImageView) view.findViewById(R.id.daat_decline_incoming_call);
		declineIncomingCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				declineCall();
			}
		});

		openDoorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new DTMFUtil(getString(R.string.message_pop_up_door), "door", dtmfDoor, call)).execute();
			}
		});

		// Added to the core in onResume and removed in onPause, so it fires only while the screen
		// is in the foreground.
		callListener = new LinphoneCoreListenerBase(){
			@Override
			public void callState(LinphoneCore lc, LinphoneCall currentCall,
					LinphoneCall.State state, String message) {				
				// Any call end clears the outgoing-station flag. Only the call and incoming modes
				// return to the dialer and drop the show-when-locked flag.
				if (state == LinphoneCall.State.CallEnd) {
					if (call || incoming) {
						LinphoneActivity.instance().displayDialer();
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					}
					LinphoneActivity.instance().setOutgoingStation(false);
				}else if (state == LinphoneCall.State.StreamsRunning) {
					// Once media flows on a call placed from here, the MJPEG feed stops and
					// control moves to the during-call screen for the matched contact.
					if (outgoing) {
						mv.stopPlayback();
						mv.setVisibility(View.GONE);
						LinphoneAddress address = currentCall.getRemoteAddress();
						Contact mContact = ContactsManager.getInstance().findContactWithAddress(LinphoneActivity.instance().getContentResolver(), address);
						if (mContact == null) {
							// The core gave the address in another form than the station's: the station dialled is taken.
							mContact = ContactsManager.getInstance().findContactWithAddressAsString(LinphoneActivity.instance().getContentResolver(), ipToCall);
						}
						LinphoneActivity.instance().startDoorAndAccessDuringCall(null, mContact.getID());
						outgoing = false;
					}
				}
			}
		};

		// The rendering-surface callback hands the window to the core; onResume and onPause also
		// bind and unbind the same window.
		mVideoView = (SurfaceView) view.findViewById(R.id.videoSurface3);
		androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, null, new AndroidVideoWindowImpl.VideoWindowListener() {
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				mVideoView = surface;
				LinphoneManager.getLc().setVideoWindow(vw);
			}
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {}
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {}
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {}
		});

		// Bars are hidden in every mode except idle; outgoing mode also gets full-screen decor.
		if (!call && !incoming) {
			if (outgoing) {
				LinphoneActivity.instance().hideTabBar(true);
				LinphoneActivity.instance().hideStatusBar();
				setDecors();
			} else {
				LinphoneActivity.instance().hideTabBar(false);
				LinphoneActivity.instance().showStatusBar();
			}
        }else {
			LinphoneActivity.instance().hideTabBar(true);
			LinphoneActivity.instance().hideStatusBar();
			// In call and incoming modes, c was loaded above, so its name replaces the one set
			// from the default station.
			stationName.setText(truncateString(c.getName()));

			if (callButton != null) {
				callButton.setEnabled(false);
			}
			// Door and light buttons are enabled only when their code has at least one character.
			if (dtmfDoor.length() < 1) {
				openDoorsButton.setEnabled(false);
			} else {
				openDoorsButton.setEnabled(true);
			}
			if (dtmfLight.length() < 1) {
				switchLightOnButton.setEnabled(false);
			} else {
				switchLightOnButton.setEnabled(true);
			}
		}

		// The order matters: manageVideoStream starts the first camera, then checkIfDisplayVideo
		// switches to the saved camera if one is stored.
		if (LinphonePreferences.instance().isVideoEnabled()) {
			manageVideoStream();
		}

		checkIfDisplayVideo();

		// Runs after the video checks because it reads the text they put into noCamsInfo.
		checkIfDisplayWhitesquares();

		if (call) {

			// The camera-status text is cleared in call mode whatever the video checks above
			// wrote.
			noCamsInfo.setText("");
			enableSpeaker();
			showOutgoingBottom();

			view.setFocusableInTouchMode(true);
			view.requestFocus();
			// The view takes focus so the back key reaches this listener. Key down is consumed;
			// key up returns to the in-call screen or, with no calls left, ends all calls and
			// shows the dialer.
			view.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							return true;
						} else { //key up
							//only on call
							if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() > 0) {
								LinphoneCall call = LinphoneManager.getLc().getCalls()[0];
								LinphoneActivity.instance().startIncallActivity(call, station);
							} else {
								LinphoneCore lc = LinphoneManager.getLc();
								lc.terminateAllCalls();
								LinphoneActivity.instance().displayDialer();
							}
							return false;
						}
					}

					return false;
				}
			});

			// SIP video replaces the MJPEG feed only when video is enabled both locally and in the
			// remote call parameters.
			if (LinphonePreferences.instance().isVideoEnabled() && LinphoneManager.getLc().getCurrentCall().getRemoteParams().getVideoEnabled()) {
				mVideoView.setVisibility(View.VISIBLE);
				mv.setVisibility(View.INVISIBLE);
				mv.stopPlayback();
			} else {
				mVideoView.setVisibility(View.GONE);
				mVideoView.setZOrderOnTop(false);
				mv.setVisibility(View.VISIBLE);
			}
		}

		// Catches the modes where the length checks above did not run, and null codes from the
		// contact lookup.
		if (dtmfLight == null || dtmfLight.length() == 0) {
			switchLightOnButton.setEnabled(false);
		}

		if (dtmfDoor == null || dtmfDoor.length() == 0) {
			openDoorsButton.setEnabled(false);
		}

		return view;
	}

	/**
	 * Shows the first camera of camList, or a no-cameras or no-video message when there is no
	 * camera or the core has video disabled.
	 */
	private void manageVideoStream() {
		if (camList == null || camList.size() == 0) {
			noCamsInfo.setText(R.string.no_cameras);
			cameraName.setText("");
		} else {
			noCamsInfo.setText("");
			cameraName.setText(displayCameraName(camList.get(0)));
			if (LinphoneManager.getLc().isVideoEnabled()) {
				(new PlayVideo()).execute(camList.get(0));
			} else {
				noCamsInfo.setText(R.string.no_video_premium);
			}
		}
	}

	/**
	 * These four helpers only toggle the visibility of the incoming and outgoing button rows.
	 */
	public void hideIncomingBotton(){
		incomingBottom.setVisibility(View.GONE);
	}

	public void showIncomingBottom() {
		incomingBottom.setVisibility(View.VISIBLE);
	}

	public void hideOutgoingBotton(){
		outgoingBottom.setVisibility(View.GONE);
	}

	public void showOutgoingBottom() {
		outgoingBottom.setVisibility(View.VISIBLE);
	}

	/**
	 * Flips the mute state, applies it to the core, then swaps the icon to match.
	 */
	private void toggleMicro() {
		LinphoneCore lc = LinphoneManager.getLc();
		isMicMuted = !isMicMuted;
		lc.muteMic(isMicMuted);
		if (isMicMuted) {
			microphoneButton.setImageResource(R.drawable.micro_selected);
		} else {
			microphoneButton.setImageResource(R.drawable.micro_default);
		}
	}

	/**
	 * Turning the speaker on routes audio to the speaker and enables it in the core; turning it
	 * off routes audio back to the earpiece.
	 */
	private void toggleSpeaker() {
		isSpeakerEnabled=!isSpeakerEnabled;
		if(isSpeakerEnabled){
			LinphoneManager.getInstance().routeAudioToSpeaker();
			speakerButton.setImageResource(R.drawable.speaker_selected);
			LinphoneManager.getLc().enableSpeaker(isSpeakerEnabled);
		}
		else {
			org.linphone.mediastream.Log.d("Toggle speaker off, routing back to earpiece");
			LinphoneManager.getInstance().routeAudioToReceiver();
			speakerButton.setImageResource(R.drawable.speaker_default);
		}
	}

	/**
	 * In landscape, the buttons get transparent backgrounds when the status text shows one of the
	 * two no-feed messages, and translucent white squares otherwise. Portrait is left unchanged.
	 */
	public void checkIfDisplayWhitesquares() {
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				&& (noCamsInfo.getText().toString().equals("No cameras") || noCamsInfo.getText().toString().equals("No video"))) {
			openDoorsButton.setBackgroundResource(R.color.transparent);
			switchLightOnButton.setBackgroundResource(R.color.transparent);
			callButton.setBackgroundResource(R.color.transparent);
		}else if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Alpha runs from 0 to 255, so 85 is about one third opaque. One drawable instance is
			// shared by all three buttons.
			Drawable d = getResources().getDrawable(R.drawable.white_square);
			d.setAlpha(85);
			if (callButton != null) {
				callButton.setBackgroundDrawable(d);
			}
			openDoorsButton.setBackgroundDrawable(d);
			switchLightOnButton.setBackgroundDrawable(d);
		}
	}
	/**
	 * Forces speaker output on without toggling, as call mode needs on entry.
	 */
	private void enableSpeaker(){
		isSpeakerEnabled=true;
		LinphoneManager.getInstance().routeAudioToSpeaker();
		speakerButton.setImageResource(R.drawable.speaker_selected);
		LinphoneManager.getLc().enableSpeaker(isSpeakerEnabled);
	}
	
	/**
	 * For an incoming call, the ignore setting only stops the ringing and records the caller in
	 * ListOfCalls, leaving the call itself alone. Otherwise the call is declined.
	 */
	private void declineCall() {
		if (incoming){

			if (spUtil.getIgoreCallInDoorAndAccess()){
				LinphoneManager.getInstance().stopRinging();
				ListOfCalls.addCallToList(LinphoneManager.getLc().getCurrentCall().getRemoteAddress().toString());

			} else {
				LinphoneManager.getInstance().declineCall();
			}
		}
		else{
			// Outside incoming mode, hanging up ends every call in the core, not just the
			// station's.
			LinphoneManager.getLc().terminateAllCalls();
		}
		// Clearing is wrapped because the fragment may already be detached, leaving no activity
		// window.
		try {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} catch (Exception e) {
			org.linphone.mediastream.Log.e("Door and Access" ,"Error clearing flag");
		}
	}

	/**
	 * On API 21 and above, shows the window over the lock screen, dismisses the keyguard and turns
	 * the screen on for a station call.
	 */
	private void prepareToCallInSleepingMode(){
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

			getActivity().getWindow().addFlags(flags);
		}
	}

	/**
	 * A contact entry "camera:NAME" selects each "url:" entry of the shared cameras contact whose
	 * name taken from its URL equals NAME. With no cameras contact, both lists stay empty.
	 */
	private void getCams(Contact contact) {
		camList = new ArrayList<String>();
		camListName = new ArrayList<String>();
		// Refreshed first so entries edited since the contact was cached are included.
		contact.refresh(getActivity().getContentResolver());
		Contact commendCameraList = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(),ContactsManager.getNameCamerasContact());
		if (commendCameraList != null) {
			commendCameraList.refresh(getActivity().getContentResolver());
			List<String> cameras = commendCameraList.getNumbersOrAddresses();

			for (String numberOrAddress : contact.getNumbersOrAddresses()) {

				if (numberOrAddress.startsWith("camera:")) {
					// Seven is the length of "camera:", so only the camera name is kept.
					numberOrAddress = numberOrAddress.substring(7);
					for (String camerastemp : cameras
					) {
						if (camerastemp.startsWith("url:")) {
							camerastemp = camerastemp.substring(4);
							if (numberOrAddress.equals(ContactEditorCameraFragment.getNameFromUrl(camerastemp))) {
								camList.add(camerastemp);
								camListName.add(numberOrAddress);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Plays the saved camera when video is enabled in the preferences and a camera other than
	 * "none" is stored. It also records that camera in currentCam so onStop keeps it.
	 */
	public void checkIfDisplayVideo() {
		if(LinphonePreferences.instance().isVideoEnabled()){
			final String url = spUtil.getCameraUrl();
			if (!url.equals("none")) {
				if (LinphoneManager.getLc().isVideoEnabled()) {
					(new PlayVideo()).execute(url);
				}else {
					noCamsInfo.setText(R.string.no_video_premium);
				}
				currentCam = spUtil.getCameraUrl();
				cameraName.setText(displayCameraName(spUtil.getCameraUrl()));
			}
		} else {
			noCamsInfo.setText(R.string.no_video_premium);
			cameraName.setText("");
		}
	}

	/**
	 * Names over 15 characters are cut to 14 plus "...": "Front gate station" (18) becomes "Front
	 * gate sta...", while a 15-character name is returned unchanged.
	 */
	public String truncateString(String string) {
		if (string.length() > 15) {
			string = string.substring(0, 14);
			string += "...";
		}
		return string;
	}

	/**
	 * Extracts the camera name from its URL, then shortens it for the label.
	 */
	public String displayCameraName(String string) {
		string = ContactEditorCameraFragment.getNameFromUrl(string);
		return truncateString(string);
	}

	/**
	 * Accepts the station's ringing call with receive-only video and low-bandwidth mode chosen by
	 * connection speed, then hands over to the during-call screen.
	 */
	private void answer() {
		
		LinphoneCall mCall = null;
		// Picks the first call in IncomingReceived from this screen's station, so the contact
		// lookups below find it. If none is found, nothing happens.
		if( LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
			List<LinphoneCall> calls = LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc());
			for (LinphoneCall call : calls) {
				Contact caller = LinphoneManager.getInstance().findStation(call.getRemoteAddress());
				if (LinphoneCall.State.IncomingReceived == call.getState() && caller != null && caller.getID().equals(c.getID())) {
					mCall = call;
					break;
				}
			}
		}

		
			if(mCall != null) {
				LinphoneAddress address = mCall.getRemoteAddress();
				Contact mContact = ContactsManager.getInstance().findContactWithAddress(LinphoneActivity.instance().getContentResolver(), address);
				if (mContact == null) {
					// Drops the first four characters of the URI, then cuts at the next colon so a
					// port is removed before the address lookup.
					String addwithoutport = address.asStringUriOnly().substring(4);
					if (addwithoutport.contains(":") && mContact == null) {
						addwithoutport = addwithoutport.substring(0, addwithoutport.indexOf(':'));
						mContact = ContactsManager.getInstance().findContactWithAddressAsString(LinphoneActivity.instance().getContentResolver(), addwithoutport);
					}
				}
				// Parameters are derived from the call being answered; without them the accept is
				// skipped and a toast is shown.
				LinphoneCallParams params = LinphoneManager.getLc().createCallParams(mCall);
				boolean isLowBandwidthConnection = !LinphoneUtils.isHighBandwidthConnection(LinphoneService.instance().getApplicationContext());
				if (params != null) {
					params.enableLowBandwidth(isLowBandwidthConnection);
				} else {
					org.linphone.mediastream.Log.e("Could not enable LowBandwidthConnection");
				}

				// Video is enabled (receive only) when answering an incoming call
				if (params != null) {
					params.setVideoEnabled(true);
					params.setVideoDirection(LinphoneCore.MediaDirection.RecvOnly);
				}

				if (params == null || !LinphoneManager.getInstance().acceptCallWithParams(mCall, params)) {
					Toast.makeText(getActivity(), R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
				} else {
					if (LinphoneActivity.isInstanciated()) {
						LinphoneActivity.instance().startDoorAndAccessDuringCall(null, mContact.getID());
						// The video window is bound only when the remote side offers video.
						if (mCall.getRemoteParams().getVideoEnabled()) {
							LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
						}
					}
				}
			}
	}
	/**
	 * Pairs with onPause: wake lock, video window and listener are taken here and released there.
	 */
	@Override
	public void onResume() {
		super.onResume();

        // The lock is released first because wake locks are reference-counted by default, so a
        // second acquire would need two releases.
        if (screenLock.isHeld()) {
            screenLock.release();
        }
        screenLock.acquire();
		
		if (androidVideoWindowImpl != null) {
			// Locks on the video window object, as onPause does, while swapping the core's window.
			synchronized(androidVideoWindowImpl) {				
				LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
			}
		}
		
		if(LinphoneActivity.isInstanciated()){
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.DOOR_AND_ACCESS);
		}
		
		if (call || incoming) {
			LinphoneActivity.instance().hideTabBar(true);
			LinphoneActivity.instance().hideTopBar();
			LinphoneActivity.instance().disableQualityButton();
		}
		
		LinphoneCore lc = LinphoneManager.getLc();			
		lc.addListener(callListener);
		if (call) {
			setDecors();
		}

		if (!LinphonePreferences.instance().isVideoEnabled()) {
			noCamsInfo.setText(R.string.no_video_premium);
		}

		// Without a saved camera the first of camList plays; otherwise the saved URL plays, so a
		// configuration change keeps the camera shown.
		if (spUtil.getCameraUrl().equals("none")) {
			if (camList != null && camList.size() > 0) {
				if (LinphoneManager.getLc().isVideoEnabled()) {
					(new PlayVideo()).execute(camList.get(0));
				}else {
					noCamsInfo.setText(R.string.no_video_premium);
				}
				cameraName.setText(displayCameraName(camList.get(0)));
			}
		} else {
			if (LinphoneManager.getLc().isVideoEnabled()) {
				(new PlayVideo()).execute(spUtil.getCameraUrl());
			}else {
				noCamsInfo.setText(R.string.no_video_premium);
			}
			cameraName.setText(displayCameraName(spUtil.getCameraUrl()));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Releases the lock so the screen can sleep again once the fragment leaves the foreground.
		if (screenLock.isHeld()) {
			screenLock.release();
		}
		// LinphoneManager.getLc can throw once the manager is destroyed; the catch keeps shutdown
		// from crashing.
		try {
			if (androidVideoWindowImpl != null) {
				synchronized(androidVideoWindowImpl) {				
					LinphoneManager.getLc().setVideoWindow(null);
				}
			}
			mv.stopPlayback();
			LinphoneCore lc = LinphoneManager.getLc();
			lc.removeListener(callListener);
		} catch (RuntimeException e) {

			org.linphone.mediastream.Log.e("DoorAndAccessFragment tried to access LinphoneManager but it is destroyed already. App is closing.");
		}
	}
	
	/**
	 * On API 16 and above, uses immersive full-screen flags and hides the action bar; older
	 * versions only set the full-screen window flag.
	 */
	private void setDecors() {
		if (Version.sdkAboveOrEqual(16)) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {								
				actionBar.hide();
			}
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Undoes the decor from setDecors and saves the current camera, or "none", for the next
	 * creation.
	 */
	@Override
	public void onStop() {
		super.onStop();
		LinphoneActivity.instance().enableQualityButton();
		// Only call mode clears show-when-locked here; the wrapper covers a missing window.
		if (call) {
			try {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			} catch (Exception e) {
			}
		}
		if (currentCam != null) {
			spUtil.setCameraUrl(currentCam);
		} else {
			spUtil.setCameraUrl("none");
		}
		if (Version.sdkAboveOrEqual(16)) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.show();
			}
		} else {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}


	}
	
	/**
	 * Releases the rendering window once, and nulls it so the null checks in onResume and onPause
	 * skip it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (androidVideoWindowImpl != null) {
			androidVideoWindowImpl.release();
			androidVideoWindowImpl = null;
		}
	}

	/**
	 * Stops any current stream before setting the new source, so repeated starts replace the feed.
	 * A stored password is decrypted before use.
	 */
	public void connectVideo(String url, String user, String password, String fps) {
		mv.stopPlayback();
		mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
		mv.showFps(true);
		if (password != null) {
			password = Encrypting.decrypt(password, getActivity());
		}
		mv.setSource(url, user, password, fps);
	}

	/**
	 * Splits a stored camera URL into address, user, password and frame rate off the main thread,
	 * then passes them to connectVideo.
	 */
	private class PlayVideo extends AsyncTask<String, Integer, Long> {

		protected Long doInBackground(String... params) {
			final String url = ContactEditorCameraFragment.getAddressFromUrl(params[0]);
			final String user = ContactEditorCameraFragment.getUserFromUrl(params[0]);
			final String password = ContactEditorCameraFragment.getPasswordFromUrl(params[0]);
			final String fps = ContactEditorCameraFragment.getFpsFromUrl(params[0]);

			connectVideo(url, user, password, fps);
			return null;
		}
	}

}
