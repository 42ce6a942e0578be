/*
 * Edits an outside-station contact: its name, SIP address, door and light DTMF codes, ringtone and
 * linked cameras. onCreateView reads an optional serialized Contact from the arguments. With one,
 * it fills the fields from stored data and builds one spinner row per "camera:" entry; without
 * one, it starts empty. Every user edit sets the shared changes flag, which the cancel button and
 * back key use to choose between a discard dialog and returning to the contact list. The OK
 * handler validates input and queues ContentProviderOperations into the shared ops list, directly
 * and through the inner Camera and OutsideStation helpers, then applies them in one batch and
 * starts a fresh list.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaria.utils.Consts;
import com.zaldaria.utils.SPUtil;

import java.util.ArrayList;
import java.util.List;

import org.linphone.ContactEditorFragment.ContactType;
import org.linphone.compatibility.Compatibility;
import org.linphone.mediastream.Log;

/**
 * Fragment whose state lives in its fields; all saving goes through the ops list and the OK
 * listener built in onCreateView.
 */
public class OutsideStationEditor extends Fragment{
	/**
	 * Pending batch for the contacts provider. It is created at the end of onCreateView, filled by
	 * the OK handler and by Camera.delete from new camera rows, applied with applyBatch, and
	 * replaced with an empty list after a successful apply.
	 */
	private ArrayList <ContentProviderOperation> ops;
	private LayoutInflater 	inflater;
	/**
	 * true if we are creating new contact
	 */
	private boolean isNewContact=true;
	/**
	 * It contains view with station informations
	 */
	private View view;
	
	/**
	 * All cameras that have link to the contact
	 */
	private List<Camera> listOfCameras;
	/**
	 * Button on bottom of editor that is responsible of adding new camera
	 */
	private ImageView addCamera;
	/**
	 * Cancel editting contact
	 */
	private ImageView cancel;
	/**
	 * Delete current contact
	 */
	private ImageView deleteContact;
	/**
	 * Accept and save changes in contact
	 */
	private ImageView ok;
	/**
	 * Field with name of the station
	 */
	EditText outsideStationNameEditText;
	/**
	 * Field with sip address
	 */
	EditText sipAddressEditText;
	/**
	 * Field with DTMF code of the door
	 */
	EditText dtmfDoorEditText;
	/**
	 * Field with DTMF code of the light
	 */
	EditText dtmfLightEditText;
	
	/**
	 * Shows the ringtone title; its text is also what gets saved as the ringtone title.
	 */
	private TextView ringtoneTextView;
	/**
	 * Url of selected ringtone
	 */
	private String urlOfRingtone = Consts.getDefaultRingtone(LinphoneActivity.PACKAGE_NAME);
	/**
	 * Manager of contacts
	 */
	private ContactsManager contactsManager; 
	
	/**
	 *  Obtain the resolver for searching all contact-devices.
	 */
	private ContentResolver resolver;
	 /**
	  * Id of contact used in editor
	  */
	private int contactID;
	/**
	 * true if something was changed in the editor
	 */
	private boolean changes = false;
	/**
	 * Fragment that contains this editor
	 */
	private Fragment thisFragment;
	/**
	 * @return true if changes are no zero and we can ask about saving changes
	 */
	public boolean getIsChanged() {
		// Returns the changes flag unchanged.
		if(changes) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * This what we are editing on the screen
	 */
	private Contact contact;
	/**
	 * old name of the account
	 */
	private String oldNameOfContact;
	/**
	 * This will be used to ignore camera that we are creating from cedf important while returning from there
	 */
	public static String mNameOfNewCamera="no_camera_to_add_from_cedf";
	/**
	 * On create view of outside station editor fragment
	 */
	@Override
	public View onCreateView(LayoutInflater newInflater, ViewGroup container,Bundle savedInstanceState) {
		inflater = newInflater;
		resolver = LinphoneActivity.instance().getContentResolver();
		// Whatever fragment is in fragmentContainer at this moment; overrideBackButton and onPause
		// act on its view.
		thisFragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
		contact=null;
		
		if(getArguments()!=null) {
			if (getArguments().getSerializable("Contact")!=null) {
				// A Contact argument switches the editor to edit mode. refresh reloads it from the
				// resolver so its numbers and addresses include the stored "camera:" entries.
				contact= (Contact) getArguments().getSerializable("Contact");
				isNewContact=false;
				contactID = Integer.parseInt(contact.getID());
				contact.refresh(getActivity().getContentResolver());
			} else {
				isNewContact=true;
			}
		}
		
		contactsManager = ContactsManager.getInstance();
		view = inflater.inflate(R.layout.outside_station_edit, container, false);

		listOfCameras = new ArrayList<OutsideStationEditor.Camera>();
		// ringtone
		ringtoneTextView = (TextView)view.findViewById(R.id.station_editor_ringtone);		
		// Placeholder title; for an existing station it is replaced below only when name, SIP,
		// door and light were all found.
		ringtoneTextView.setText("Big Ben");
		ringtoneTextView.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Marked as changed on click even if the picker is then dismissed; the picked
				// ringtone comes back through setRingtone.
				changes=true; 
				LinphoneActivity.instance().pickRingtoneForContactStation( urlOfRingtone);				
			}
		});
		
		// text view with name of stationTextView
		outsideStationNameEditText = (EditText)view.findViewById(R.id.outside_station_name);			
		outsideStationNameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only counts as an edit when this field has focus, so setText calls made while it
				// lacks focus, such as filling in stored values, leave the flag alone.
				if(getActivity().getCurrentFocus()==outsideStationNameEditText)
				{					
					changes =true;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// text view with sipAddress
		sipAddressEditText = (EditText)view.findViewById(R.id.sip_address);		
		sipAddressEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same focus rule as the name field.
				if(getActivity().getCurrentFocus()==sipAddressEditText)
				{					
					changes =true;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
		// text view with dtmf door code
		dtmfDoorEditText= (EditText)view.findViewById(R.id.dtmf_code_door);		
		dtmfDoorEditText.addTextChangedListener(new TextWatcher() {
						
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same focus rule as the name field.
				if(getActivity().getCurrentFocus()==dtmfDoorEditText)
				{					
					changes =true;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
		// text view with dtmf light code
		dtmfLightEditText=(EditText)view.findViewById(R.id.dtmf_code_light);		
		dtmfLightEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same focus rule as the name field.
				if(getActivity().getCurrentFocus()==dtmfLightEditText)
				{					
					changes =true;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
	
		
		
		
		// Hidden for existing contacts further down; no click listener is set on it in this class.
		deleteContact = (ImageView)view.findViewById(R.id.delete_contact);
		

		cancel = (ImageView) view.findViewById(R.id.cancel);
		
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With unsaved edits a DiscardChangesDialog is shown; otherwise the editor leaves
				// straight to the contact list.
				if(changes) {
					FragmentManager fm=getFragmentManager();
					DiscardChangesDialog fragment1 = new DiscardChangesDialog();
					fragment1.show(fm, "Discard changes");
				} else {
					LinphoneActivity.instance().listContacts();
				}
			}
		});
		
		
		addCamera = (ImageView) view.findViewById(R.id.add_camera_field);		
		addCamera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changes = true;
				// Hidden so only one new row is added at a time; a row's delete button shows it
				// again. In the "no" branch it stays hidden.
				addCamera.setVisibility(View.INVISIBLE);				
				// Item 0 is "no" only when the shared camera-list contact is missing or empty, in
				// which case the user is sent to create a camera instead of getting an unusable
				// spinner.
				if(getAdapterWithCameras(false).getItem(0).equals("no")){
					// please add some cameras first
					Toast.makeText(getActivity(),R.string.add_some_cameras_first, Toast.LENGTH_SHORT).show();
					LinphoneActivity.instance().addCameraWithBundle("KAMERA");
				} else {
					LinearLayout controls = (LinearLayout) view.findViewById(R.id.controls_cameras);
					addNewCameraRow(controls, ContactType.station);					
				}						
			}
		});
		
		
		
		
		ok = (ImageView) view.findViewById(R.id.ok);			
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// check if the contact exist
				Contact c =  Compatibility.findOutsideStationWithDisplayName(outsideStationNameEditText.getText().toString(),getActivity());
				
				// A match always rejects a new station. For an existing one it rejects only a
				// rename onto another station's name: editing "Gate" and keeping "Gate" passes
				// because the old name equals the match; typing "Door" while a "Door" station
				// exists is refused. oldNameOfContact is only read when isNewContact is false,
				// which is the only case where it was set.
				if(c!=null&&(isNewContact || (c.getName().equals(outsideStationNameEditText.getText().toString())&& !oldNameOfContact.equals(c.getName())))) {
					Toast.makeText(getActivity(),R.string.station_exist, Toast.LENGTH_SHORT).show();
				} else {				
					// Checks run in order: non-blank name, non-blank SIP address, SIP address
					// containing '@', then in either branch no "sip:" or "Sip:" prefix.
					// "door@host" passes; "sip:door@host" gets a toast and returns before anything
					// is queued.
					if(outsideStationNameEditText.getText().toString().trim().length()<1) {
	                    					
						Toast.makeText(getActivity(),R.string.contacts_fill_name, Toast.LENGTH_SHORT).show();
					} else if(sipAddressEditText.getText().toString().trim().length()<1) { 
						
						Toast.makeText(getActivity(),R.string.contacts_fill_sip, Toast.LENGTH_SHORT).show();
					} else {
						String sip = sipAddressEditText.getText().toString();
						if(!sip.contains("@")) {
							
							Toast.makeText(getActivity(),R.string.sip_incorrect, Toast.LENGTH_SHORT).show();
						} else {
							if(isNewContact){
								// save contact informations
								String name=outsideStationNameEditText.getText().toString();
								 
								if(sip.startsWith("sip:") || sip.startsWith("Sip:")) {								
									Toast.makeText(getActivity(),R.string.delete_sip_at_beg, Toast.LENGTH_SHORT).show();
									return;
								}
								
								String dtmfDoor="";
								if(dtmfDoorEditText.getText().length()>0) {
									dtmfDoor = dtmfDoorEditText.getText().toString();	
								} 
								
								String dtmfLight="";
								if(dtmfLightEditText.getText().length()>0) {
									dtmfLight = dtmfLightEditText.getText().toString();	
								} 							
								
								String ringtoneTitle ="";
								if(ringtoneTextView.getText().length()>0) {
									ringtoneTitle = ringtoneTextView.getText().toString();	
								} 
								
								// Queues the insert of the station contact; nothing reaches the
								// provider until applyBatch below.
								contactsManager.createNewOutsideStation(ops,outsideStationNameEditText.getText().toString());
								
								// Runs before the batch is applied, so it can only find data
								// already in the provider. The step after saving looks the contact
								// up again when this is null.
								contact = Compatibility.findOutsideStationWithDisplayName(outsideStationNameEditText.getText().toString(),getActivity());
								
								if(name.length()>0 && sip.length()>0) {
								
									// Passes a null contact id, so the station details are queued
									// without naming a stored contact.
									new OutsideStation(name, sip,dtmfDoor,dtmfLight, ringtoneTitle, urlOfRingtone).saveNewStation(null);																				
								}
							
								// Queues each camera row's URL for the new station through
								// Camera.save.
								for(Camera camera:listOfCameras) {
									
									camera.save();
								}
								
							} else {
		
								if(sip.startsWith("sip:") || sip.startsWith("Sip:")) {								
									Toast.makeText(getActivity(),R.string.delete_sip_at_beg, Toast.LENGTH_SHORT).show();
									return;
								}
								
								String dtmfDoor="";
								if(dtmfDoorEditText.getText().length()>0) {
									dtmfDoor = dtmfDoorEditText.getText().toString();	
								} 
								
								String dtmfLight="";
								if(dtmfLightEditText.getText().length()>0) {
									dtmfLight = dtmfLightEditText.getText().toString();	
								} 							
								
								String ringtoneTitle ="";
								if(ringtoneTextView.getText().length()>0) {
									ringtoneTitle = ringtoneTextView.getText().toString();	
								} 							
															
								// The rename is queued only when the name differs from the one
								// loaded at start.
								if(!oldNameOfContact.equals(outsideStationNameEditText.getText().toString())) {
									contactsManager.updateExistingOutsideStation(ops,contact, outsideStationNameEditText.getText().toString());
								}
								// Other fields are rewritten on every save, whether or not they
								// changed.
								Compatibility.updateInformationsOutsideStation(ops,contact, outsideStationNameEditText.getText().toString(), sip,dtmfDoor,dtmfLight, ringtoneTitle, urlOfRingtone);
								
								// update list of cameras							
								List<String> savedCamerasForDelete = new ArrayList<String>();
								List<String> savedCamerasForAdd = new ArrayList<String>();
								
								// Builds two copies of the stored camera names with the
								// 7-character "camera:" prefix removed: one is trimmed to the
								// deletions, the other is used to trim the additions.
								for(String camera: 	contact.getNumbersOrAddresses()) {
									if(camera.startsWith("camera:") ) {
										savedCamerasForDelete.add(new String(camera.substring(7)));	
										savedCamerasForAdd.add(new String(camera.substring(7)));
									} 
								}
								
								List<String> newCameras = new ArrayList<String>();
								for(Camera camera:listOfCameras) {
									newCameras.add(new String(camera.getCamera()));
								}
								
								// Set difference on both sides: stored A,B with rows A,C deletes B
								// and adds C, leaving A untouched.
								savedCamerasForDelete.removeAll(newCameras);
								for(String camera : savedCamerasForDelete) {
									// This temporary Camera is not in listOfCameras and no row
									// holds its name, so its delete queues the removal, provided a
									// contact is loaded.
									new Camera(camera).delete();
								}
								
								
								newCameras.removeAll(savedCamerasForAdd);
								for(String camera : newCameras) {
									new Camera(camera).save();
								}
							}
							
							try {
								// Sends all queued operations at once. On either exception only a
								// log line is written, ops keeps its operations, and the code
								// still goes on to navigate below.
								getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
								
								contactsManager.prepareContactsInBackground();
								ops = new ArrayList<ContentProviderOperation>();
							} catch (RemoteException e) {
								Log.e("OutsideStationEditor","ok_button, applyBatch");
							} catch (OperationApplicationException e) {
								Log.e("OutsideStationEditor","ok_button, applyBatch");
							}
							
							Contact contactToDisplay;					
							SPUtil sp = new SPUtil(getActivity());
							
							// The premium extra-buttons setting decides whether to show the saved
							// station or to open the add-contact screen.
							if(!sp.getPremiumExtraButtons())
							{
								
								// Covers the new-station case where the earlier lookup ran before
								// the insert was applied.
								if(contact == null) {				
									contact = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(), outsideStationNameEditText.getText().toString());
								}				
									contactToDisplay = contact;			
								LinphoneActivity.instance().displayContact(contactToDisplay,false);
							} else {
								LinphoneActivity.instance().addContact(null, null);
							}
						}
					}		
				} 			
			}
		});
		

		// Loads each stored field by contactID and key through separate resolver lookups.
		if(!isNewContact){			
			deleteContact.setVisibility(View.INVISIBLE);
			// obtain name of station	
			String name = Compatibility.findInfoAboutOutsideStationContact(String.valueOf(contactID), resolver,"name");
			oldNameOfContact=name;
			String sip = Compatibility.findInfoAboutOutsideStationContact(String.valueOf(contactID), resolver,"sip");
		
			// obtain dtmf door and light
			String door = Compatibility.findInfoAboutOutsideStationContact(String.valueOf(contactID), resolver,"door");
			String light = Compatibility.findInfoAboutOutsideStationContact(String.valueOf(contactID), resolver,"light");	
			
			String titleOfRingtone = Compatibility.findInfoAboutOutsideStationContact(String.valueOf(contactID), resolver,"ringtoneTitle");
			// Overwrites the default URL whatever the lookup returns, including null.
			urlOfRingtone = Compatibility.findInfoAboutOutsideStationContact(String.valueOf(contactID), resolver,"ringtoneUrl");	
			
			// All four text values must be present; otherwise the fields stay empty, while
			// oldNameOfContact still gets the looked-up name.
			if(name!=null && sip!=null && door!=null && light !=null) {
		
				// set values		
				outsideStationNameEditText.setText(name);
				sipAddressEditText.setText(sip);
				dtmfDoorEditText.setText(door);
				dtmfLightEditText.setText(light);
				ringtoneTextView.setText(titleOfRingtone);
				
			}					
			// Also appends any camera pending in mNameOfNewCamera.
			initCameras(contact);			
			
		} else if(isNewContact) {
			initCamerasInNewContact();			
		}
		// Created last, so nothing queued while building the view exists before this list; every
		// listener runs later.
		ops = new ArrayList<ContentProviderOperation>();
		
		return view;		
	}


	@Override
	public void onResume() {
		super.onResume();
		overrideBackButton();
		if(LinphoneActivity.isInstanciated()){
			LinphoneActivity.instance().hideTabBar(false);
		}
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * A null title or URI clears both the shown title and the stored URL, so they never go out of
	 * step.
	 */
	public void setRingtone(String title, String uri) {
		if(title!=null && uri !=null) {
			ringtoneTextView.setText(title);
			urlOfRingtone= uri;
		} else {
			ringtoneTextView.setText("");
			urlOfRingtone="";
		}
	}
	
	
	/**
	 * Builds spinner items from the shared camera-list contact. Each entry goes through
	 * getNameFromUrl, and the text after its first ':' is kept; with no ':', indexOf gives -1, so
	 * the whole string stays. An entry like "x:Gate" becomes "Gate". A missing or empty list
	 * yields the single item "no", which callers test for.
	 */
	private ArrayAdapter<String> getAdapterWithCameras(boolean includeAddNew) {		
		Contact contact = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(), ContactsManager.getDisplayName(
				"Commend","Cameras List"));
		
		String[] camerasString;
		ArrayList<String>  temp = new ArrayList<String>(); 
		
		ArrayAdapter<String> adapter;
		
		if(contact == null || contact.getNumbersOrAddresses().size()==0) { 
			camerasString = new String[]{"no"};
			adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, camerasString);
		} else {
			for(String cam:contact.getNumbersOrAddresses()) {
				String camera = ContactEditorCameraFragment.getNameFromUrl(cam);
				camera = camera.substring(camera.indexOf(':')+1);											
				temp.add(camera);
			}	
					
			
			// With premium buttons, an empty separator and an "Add new camera..." item follow the
			// cameras; addNewCameraRow reacts to the latter by name.
			if(includeAddNew) {
				final SPUtil sp = new SPUtil(getActivity());
				if(sp.getPremiumExtraButtons()) {
				
					temp.add("");
					temp.add("Add new camera...");
				}
			}	
			
			camerasString = temp.toArray(new String[0]);
			adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, camerasString) {

			    // the empty separator item cannot be selected
			    @Override
			    public boolean isEnabled(int position){
			    	
			    	// Disables any empty item, which is the separator. The "no" adapter above has
			    	// no such override.
			    	return !getItem(position).toString().equals("");
			        
			    }
				};
		}
		
		return adapter;
	}

	/**
	 * For diferrence between save and discard changes
	 */
	private void overrideBackButton() {
		try {
			thisFragment.getView().setFocusableInTouchMode(true);
		} catch (NullPointerException e) {
			Log.e("LoginFragment","NullpointerOn overrrideback");
		}
		
		thisFragment.getView().setFocusable(true);
		thisFragment.getView().requestFocus();
		thisFragment.getView().setOnKeyListener( new View.OnKeyListener() {
	
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if( keyCode == KeyEvent.KEYCODE_BACK )
		    {
		        if (event.getAction() == KeyEvent.ACTION_DOWN) {
		        		return true;
		        }
		        else {		       
                    if(changes) {
						FragmentManager fm=getFragmentManager();
						DiscardChangesDialog fragment1 = new DiscardChangesDialog();
						fragment1.show(fm, "Discard changes");
					} else {
						LinphoneActivity.instance().listContacts();
					}                    
		        	return false;
		        	}
		    }
			return false;
		    }
		});
		
		
		// The same back handling is set on each of the four edit fields, so it applies whichever
		// of them holds focus.
		outsideStationNameEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return true;
					} else {
						if (changes) {
							FragmentManager fm = getFragmentManager();
							DiscardChangesDialog fragment1 = new DiscardChangesDialog();
							fragment1.show(fm, "Discard changes");
						} else {
							LinphoneActivity.instance().listContacts();
						}
					}

				}
				return false;
			}
		});
		
		sipAddressEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return true;
					} else {
						if (changes) {
							FragmentManager fm = getFragmentManager();
							DiscardChangesDialog fragment1 = new DiscardChangesDialog();
							fragment1.show(fm, "Discard changes");
						} else {
							LinphoneActivity.instance().listContacts();
						}
					}

				}
				return false;
			}
		});
		
		
		dtmfLightEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return true;
					} else {
						if (changes) {
							FragmentManager fm = getFragmentManager();
							DiscardChangesDialog fragment1 = new DiscardChangesDialog();
							fragment1.show(fm, "Discard changes");
						} else {
							LinphoneActivity.instance().listContacts();
						}
					}

				}
				return false;
			}
		});
		
		
		dtmfDoorEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						return true;
					} else {
						if (changes) {
							FragmentManager fm = getFragmentManager();
							DiscardChangesDialog fragment1 = new DiscardChangesDialog();
							fragment1.show(fm, "Discard changes");
						} else {
							LinphoneActivity.instance().listContacts();
						}
					}

				}
				return false;
			}
		});
		
		
	}
	
	
	/**
	 * Displays all cameras linked to the contact
	 * @param contact is the station whose cameras are shown
	 */
	private LinearLayout initCameras(Contact contact) {
		
		LinearLayout controls = (LinearLayout) view.findViewById(R.id.controls_cameras);
		controls.removeAllViews();
		
				
		if (contact!=null) {			
			for (String numberOrAddress : contact.getNumbersOrAddresses()) {
				if (numberOrAddress.startsWith("camera:")) {						
					  View view = displayNumberOrAddress(controls, numberOrAddress, false);
					  if (view!=null) {
						  controls.addView(view);		
						  addCamera.setVisibility(View.INVISIBLE);
					  }
				}
			} 
		}

		if (!mNameOfNewCamera.equals("no_camera_to_add_from_cedf")) {
			controls.addView(displayNumberOrAddress(controls, mNameOfNewCamera, false));			
			mNameOfNewCamera="no_camera_to_add_from_cedf";
		}
		
		
		return controls;
	}	

	
	private LinearLayout initCamerasInNewContact() {
		
		LinearLayout controls = (LinearLayout) view.findViewById(R.id.controls_cameras);
		controls.removeAllViews();
		
		if (!mNameOfNewCamera.equals("no_camera_to_add_from_cedf")) {
			controls.addView(displayNumberOrAddress(controls, mNameOfNewCamera, false));			
			mNameOfNewCamera="no_camera_to_add_from_cedf";
		}
				
		return controls;
	}	
	
	/**
	 * Registers a Camera entry in listOfCameras before building the row; the entry gets its value
	 * only through the spinner's selection listener. The "camera:" prefix is stripped and trimmed
	 * before matching.
	 */
	@SuppressLint("InflateParams") private View displayNumberOrAddress(LinearLayout controls, String numberOrAddress, boolean forceAddNumber) {
		final Camera cameraEntry = new Camera();
		listOfCameras.add(cameraEntry);
		
		String camera = numberOrAddress.replace("camera:", "").trim();			
		View view = inflater.inflate(R.layout.contact_dropdown_row, null);
		final Spinner spinner = (Spinner) view.findViewById(R.id.spinnerCamerasNewContact);			
		spinner.setAdapter(getAdapterWithCameras(false));
		
		// A second, identical adapter is built only to find the index. The last matching item
		// wins; with no match the spinner keeps its first item.
		ArrayAdapter<String> adapter = getAdapterWithCameras(false);
		for(int i=0; i<adapter.getCount(); i++) {
			if(camera.equals(adapter.getItem(i))) {
				spinner.setSelection(i);
			}
		}
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
					long id) {
				cameraEntry.setCamera(spinner.getSelectedItem().toString());	
			}
		});
		
		spinner.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch counts as an edit and opens the dropdown by hand; returning true
				// consumes the touch.
				changes =true;
				spinner.performClick();	
				return true;
			}
		});
		
		ImageView delete = (ImageView) view.findViewById(R.id.delete_field_spinner);
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The row is hidden rather than removed, and its entry leaves listOfCameras, so
				// the OK diff treats the camera as dropped; no operation is queued here.
				addCamera.setVisibility(View.VISIBLE);
				changes = true;
				listOfCameras.remove(cameraEntry);
				view.setVisibility(View.GONE);
			}
		});			
		
		return view;		
	}	

	@Override
	public void onPause() {
		try {
			thisFragment.getView().setFocusableInTouchMode(false);		
			getActivity().getFragmentManager().beginTransaction().remove(thisFragment);	
		} catch (NullPointerException e) {
			Log.e("LoginFragment","Null pointer on pause");
		}

		
		
		// Hides the soft keyboard using the window of whatever view holds focus; it is skipped
		// when nothing is focused.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getActivity().getCurrentFocus();
		if(imm !=null && view!=null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		super.onPause();
	}
	
	/**
	 * Adds a new row with a camera spinner to the layout of the editor
	 */
	@SuppressLint("InflateParams") private void addNewCameraRow(LinearLayout controls, ContactType contactType) {
		
		View view = inflater.inflate(R.layout.contact_dropdown_row, null);		
		final Camera camera = new Camera();
		
		listOfCameras.add(camera);		
		final Spinner spinner = (Spinner) view.findViewById(R.id.spinnerCamerasNewContact);				
		spinner.setAdapter(getAdapterWithCameras(true));
		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position,
					long id) {
				
				// open the camera editor or remember the selected camera
				if(spinner.getSelectedItem().toString().equals("Add new camera...")) {
					LinphoneActivity.instance().addCameraWithBundle("KAMERA");
				} else {
					camera.setCamera(spinner.getSelectedItem().toString());	
				}				
			}
		});
		
		spinner.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				changes =true;
				spinner.performClick();	
				return true;
			}
		});
		
		ImageView delete = (ImageView) view.findViewById(R.id.delete_field_spinner);
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addCamera.setVisibility(View.VISIBLE);
				// Unlike rows for stored cameras, this queues a delete operation at once when a
				// contact is loaded and no other row holds the camera, besides dropping the row
				// from listOfCameras.
				camera.delete();
				changes = true;
				listOfCameras.remove(camera);
				view.setVisibility(View.GONE); 
			}
		});


		controls.addView(view);
	}	
	

		
	/**
	 * Camera linked to the station
	 */
	class Camera {
		private String camera;
		
		public Camera() {
			camera = null;		
		}
		
		public Camera(String newCamera) {
			camera = newCamera;
		}

		public void setCamera(String newCamera) {
			camera = newCamera;	
		}
		
		public String getCamera() {
			return camera;
		}

		
		/**
		 * Adds the camera to the list of operations
		 */
		public void save() {
			// Only queues an insert; nothing is written until the OK handler applies ops.
			addNewNumber();
		}
		
		public void delete() {
			// Nothing is queued unless a contact was loaded, nor while another row of the editor
			// still holds the camera. The operation targets the contact by contactID.
			for (Camera other : listOfCameras) {
				if (other != this && camera != null && camera.equals(other.getCamera())) {
					return;
				}
			}
			if (contact!=null) {
				Compatibility.deleteCameraFromOutsideStation(ops, camera,String.valueOf(contactID));		
			}
		}
		
		/**
		 * Adds the camera url of the station to the list of operations
		 */
		private void addNewNumber() {	
			// A new station gets the URL without a raw contact id; an existing one looks up the
			// raw contact id for contactID on every call.
			if(isNewContact) {			
				Compatibility.addCameraUrlToStation(getActivity(),ops,camera);			
			} else {
				String rawContactId =contactsManager.findRawContactID(getActivity().getContentResolver(),String.valueOf(contactID));
				Compatibility.addCameraUrlToStation(getActivity(),ops,camera, rawContactId);
			}
		}
	}


	/**
	 * Holds the field values of a new station until saveNewStation queues them into ops.
	 */
	class OutsideStation {
		/**
		 * Name of the station
		 */
		private String nameOfStation;
		/**
		 * Address of station
		 */
		private String sipAddress;
		private String dtmfDoor;
		private String dtmfLight;		
		private String titleOfRingtone;
		private String urlOfRingtone;
		
		private OutsideStation () {
			
		}
		
		public OutsideStation(String name, String sip, String door, String light, String title, String url) {
			nameOfStation = name;
			sipAddress = sip;
			dtmfDoor = door;
			dtmfLight = light;
			titleOfRingtone = title;
			urlOfRingtone =url;
		}
		
		void saveNewStation(String contactId) {
			// Queues nothing if the name or SIP address is empty; the OK handler has already
			// checked both.
			if(nameOfStation.length()>0 && sipAddress.length()>0) {
				Compatibility.addNewInfosToOutsideStation(getActivity(),ops, nameOfStation, sipAddress,dtmfDoor,dtmfLight, titleOfRingtone, urlOfRingtone,contactId);						
			}
		} 
		
	}

}
