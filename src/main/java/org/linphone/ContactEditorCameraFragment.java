/*
 * Lets the user add, edit, rename or delete one camera, where every camera is stored as one
 * encoded string among the addresses of a single cameras contact in the Android contacts provider.
 * buildUrl joins name, user, encrypted password, address and fps with fixed separator markers, and
 * the static get...FromUrl methods cut them back out with indexOf. onCreateView fills the fields
 * from the entry named by the cameraUrl argument. The OK handler validates the input, queues
 * provider operations in the shared ops list through Compatibility and Camera.save, then commits
 * them with applyBatch. Deletion commits its own batch and is refused while a stations contact
 * still references the camera, and the changes flag, set by focused edits, decides whether leaving
 * asks to discard changes first.
 */
package org.linphone;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldaria.utils.SPUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.linphone.compatibility.Compatibility;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.Version;

/**
 * The view is built once in onCreateView, and the click and key handlers read the fields it sets
 * only later, when the user acts.
 */
public class ContactEditorCameraFragment extends Fragment{
    private ImageView ok, cancel, deleteContact;
    private View view;
    private Contact contact;
    /**
     * Each field is read as plain text on save, and an empty name or address blocks the save;
     * cameraFps starts at DEFAULT_FPS until a stored value replaces it.
     */
    private EditText cameraAddress, cameraName, cameraUser, cameraPassword, cameraFps;
    private ContactsManager contactsManager;
    /**
     * Provider operations waiting for the next applyBatch; contact creation, the Compatibility
     * update call and Camera.save append here. It is replaced with an empty list after the
     * contact-creation batch succeeds, when a save fails, and at the start of deleteCamera.
     */
    private ArrayList<ContentProviderOperation> ops;
    
    private static final int ADD_PHOTO = 1337;
    private LayoutInflater inflater;
    private Fragment thisFragment;
    /**
     * Set true by the text watchers only for edits typed into a focused field; when true, cancel
     * outside the station flow and the back key open DiscardChangesDialog instead of going
     * straight to the contacts list.
     */
    private boolean changes = false;
    /**
     * Name of the camera being edited; null means a new camera, so the delete button is hidden and
     * the fields keep their defaults.
     */
    private String selectedCameraName;
    private boolean isNewContact = true;
    /**
     * True when opened from the station editor; saving then records the name in
     * OutsideStationEditor.mNameOfNewCamera, and both save and cancel pop the back stack instead
     * of switching screens.
     */
    private boolean isFromStation = false;

    /**
     * Markers that delimit the fields of one encoded camera entry; parsing finds each one with
     * indexOf, so these texts must not appear inside a field.
     */
    public static final String SEPARATOR_NAME = "[#/1sn]";
    public static final String SEPARATOR_USERPWD = "[#:2sup]";
    public static final String SEPARATOR_FPS = "[#*sss##2]";
    public static final String SEPARATOR_URL = "[#@3su]";
    /**
     * Frames per second stored when the fps field is empty, negative or not an integer.
     */
    public static final String DEFAULT_FPS = "35";
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        this.inflater = inflater;
        // The fragment currently shown in fragmentContainer; overrideBackButton attaches the
        // back-key handler to its root view.
        thisFragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The fragment requires an arguments bundle; any non-null from_station string, whatever
        // its value, selects the station flow.
        if(getArguments().getString("from_station")!=null){
            isFromStation = true;
        }
        // Cast from a serializable argument, so the caller must store a String under cameraUrl.
        selectedCameraName = (String) getArguments().getSerializable("cameraUrl");
        // May be null when the cameras contact does not exist yet; the OK handler creates it on
        // the first save.
        contact = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(), ContactsManager.getNameCamerasContact());
        view = inflater.inflate(R.layout.contact_edit_camera, container, false);
        cameraName = (EditText) view.findViewById(R.id.camera_name);
        
        cameraAddress = (EditText) view.findViewById(R.id.camera_address);
        
        cameraUser = (EditText) view.findViewById(R.id.camera_user);
        
        cameraPassword = (EditText) view.findViewById(R.id.camera_password);

        cameraFps = (EditText) view.findViewById(R.id.camera_fps);
        cameraFps.setText(DEFAULT_FPS);

        cancel = (ImageView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // From the station editor, cancel returns straight back without asking about
                // unsaved changes.
                if (isFromStation) {
                    getFragmentManager().popBackStackImmediate();
                } else {
                    if (changes) {
                        Bundle extra = new Bundle();
                        extra.putSerializable("camera", "camera");
                        FragmentManager fm = getFragmentManager();
                        DiscardChangesDialog dialog = new DiscardChangesDialog();
                        dialog.setArguments(extra);
                        dialog.show(fm, "Discard changes");
                    } else {
                        Bundle extra = new Bundle();
                        extra.putSerializable("camera", "camera");
                        LinphoneActivity.instance().listContactsGoSomeTab(extra);
                    }
                }
            }
        });

        deleteContact = (ImageView) view.findViewById(R.id.deleteContact);
        // Deleting is offered only when editing an existing camera; for a new one the button is
        // hidden.
        if(selectedCameraName!=null)
        deleteContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteCamera commits its removal at once in its own batch, separate from the OK
                // handler's ops.
                deleteCamera(selectedCameraName, String.valueOf(contact.getID()));
                LinphoneActivity.instance().listContacts();
            }
        });
        else
          deleteContact.setVisibility(View.GONE);
        ok = (ImageView) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cameras contact may not exist yet. It is created with its own batch and
                // looked up again; if that lookup throws, the save is abandoned, and if it finds
                // nothing, the failure is shown and the queued operations are dropped.
                if(contact==null)
                    contact = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(), ContactsManager.getNameCamerasContact());
                if(contact==null){
                    // Queues the operations that insert the cameras contact; the batch right below
                    // applies them.
                    contactsManager.createNewContact(ops, "Commend", "Cameras List", null, null);
                    try {
                        ContentProviderResult[] results = getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        ops = new ArrayList<ContentProviderOperation>();
                    } catch (Exception e) {
                        Log.e(e,"Error creating cameras contact.");
                    }
                    try {
                        contact = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(), ContactsManager.getNameCamerasContact());
                    } catch (Exception e1) {
                        return;
                    }
                    if (contact == null) {
                        ops = new ArrayList<ContentProviderOperation>();
                        Toast.makeText(getActivity(), R.string.camera_not_saved, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Raw contact id that Camera.save attaches new entries to; the update and delete
                // paths use contact.getID() instead.
                String contactID = contactsManager.findRawContactID(getActivity().getContentResolver(), String.valueOf(contact.getID()));
                String name = cameraName.getText().toString();
                String url = cameraAddress.getText().toString();
                String user = cameraUser.getText().toString();
                String password = cameraPassword.getText().toString();
                // Only the encrypted password goes into the entry; the fill loop further down
                // decrypts it when the editor opens.
                String camerapassword = Encrypting.encrypt(password, getActivity());
                String strfps = cameraFps.getText().toString();
                String fps;
                // Examples: "" or "-5" gives "35", "abc" throws NumberFormatException and gives
                // "35", and "030" is kept as typed, then shown as "30" next time because the fill
                // loop re-parses it.
                try {
                    // Check fps is an int, if any problem fall back to default
                    if ( (strfps==null) || (strfps.length()<1) || (Integer.valueOf(strfps) < 0) )
                        fps = DEFAULT_FPS;
                    else
                        fps = strfps;
                } catch (NumberFormatException e) {
                    fps = DEFAULT_FPS;
                    Log.e(e, "Exception reading fps from view.");
                }

                // Name, url and user are joined before the check, so a marker split across two
                // fields, such as a name ending in "[#" followed by a url starting with "@3su]",
                // is rejected too.
                if (hasSpecialCaracter(name+url+user)) {
                    // The message appends the three forbidden markers so the user can see what to
                    // remove.
                    String character = SEPARATOR_NAME + SEPARATOR_USERPWD + SEPARATOR_URL;
                    Toast.makeText(getActivity(), getResources().getString(R.string.camera_forbidden_character) + "" + character, Toast.LENGTH_SHORT).show();
                } else {
                    if (cameraAddress.getText().length() > 0 && cameraName.getText().length() > 0) {
                        if (selectedCameraName!=null) {
                          // Same name apart from letter case, so the entry is updated in place,
                          // looked up by its old name; "Gate" saved as "gate" takes this path and
                          // stores the new spelling.
                          if (selectedCameraName.equalsIgnoreCase(name)) {
                              Compatibility.updateCameraAddressForContact(ops,selectedCameraName,buildUrl(name,url,user,camerapassword,fps),contact.getID());
                              // Hands the saved name to the station editor through its static
                              // field.
                              if (isFromStation)
                                  OutsideStationEditor.mNameOfNewCamera = name;
                          } else {
                              // check name repeated
                              if (cameraExists(name)) {
                                  Toast.makeText(getActivity(), getResources().getString(R.string.camera_repeated_name), Toast.LENGTH_SHORT).show();
                                  return;
                              }
                              // A rename removes the old entry first; deleteCamera commits its own
                              // batch, replaces ops and refuses while a station still uses the
                              // camera, in which case nothing is saved.
                              if (!deleteCamera(selectedCameraName, String.valueOf(contact.getID()))) {
                                  return;
                              }
                              // Only queued here; it is written by the batch that follows this
                              // branch.
                              Camera ncam = new Camera(name, url, user, camerapassword, fps);
                              if (isFromStation)
                                  OutsideStationEditor.mNameOfNewCamera = name;
                              ncam.save(contactID);
                          }
                        }else {
                            // check name repeated
                            if (cameraExists(name)) {
                                Toast.makeText(getActivity(), getResources().getString(R.string.camera_repeated_name), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // A new camera passes the same duplicate check, which compares names
                            // ignoring case against every entry of the cameras contact.
                            Camera ncam = new Camera(name, url, user, camerapassword, fps);
                            if (isFromStation)
                                OutsideStationEditor.mNameOfNewCamera = name;
                            ncam.save(contactID);
                        }
                        try {
                            // Applies the add or update queued above in one batch; the returned
                            // results are not read.
                            ContentProviderResult[] results = getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (Exception e) {
                            // The editor stays open with its fields, so the save can be tried again.
                            Log.e(e, "Error updating camera address for contact.");
                            ops = new ArrayList<ContentProviderOperation>();
                            Toast.makeText(getActivity(), R.string.camera_not_saved, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }else {
                        // This branch always returns, so the refresh and navigation below run only
                        // once the camera is saved.
                        if (cameraName.getText().length() == 0) {
                            Toast.makeText(getActivity(), R.string.contacts_fill_camera_name, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (cameraAddress.getText().length() == 0) {
                            Toast.makeText(getActivity(), R.string.contacts_fill_url, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Reached only after a successful save; the contacts manager prepares contacts
                    // in the background before the screen changes.
                    ContactsManager.getInstance().prepareContactsInBackground();
                    if (isFromStation)
                        getFragmentManager().popBackStackImmediate();
                    else {
                        SPUtil spUtil = new SPUtil(getActivity());

                        // The premium extra buttons setting picks the destination: without it the
                        // cameras contact is displayed, with it the add-contact screen opens.
                        if(!spUtil.getPremiumExtraButtons()){
                            if(contact==null)
                                contact = Compatibility.findContactWithDisplayName(getActivity().getContentResolver(), ContactsManager.getDisplayName("Commend", "Cameras List"));
                            LinphoneActivity.instance().displayContact(contact, false);
                        }else
                            LinphoneActivity.instance().addContact(null, null);
                    }
                }
            }
        });
        if (selectedCameraName!=null) {
            // Fill loop: finds the entry whose name equals selectedCameraName exactly, letter case
            // included, unlike cameraExists, which ignores case.
            List<String> cameras = contact.getNumbersOrAddresses();
            Iterator<String> iter = cameras.iterator();
            while (iter.hasNext()) {
                String camera = iter.next();
                // Stored entries may carry a "url:" prefix, which is stripped before parsing.
                if( camera.startsWith("url:") )
                    camera = camera.substring(4);
                if (selectedCameraName.equals(getNameFromUrl(camera))) {
                    cameraName = (EditText) view.findViewById(R.id.camera_name);
                    cameraName.setText(getNameFromUrl(camera));
                    cameraAddress = (EditText) view.findViewById(R.id.camera_address);
                    cameraAddress.setText(getAddressFromUrl(camera));
                    cameraUser = (EditText) view.findViewById(R.id.camera_user);
                    cameraUser.setText(getUserFromUrl(camera));
                    cameraPassword = (EditText) view.findViewById(R.id.camera_password);
                    cameraPassword.setText(Encrypting.decrypt(getPasswordFromUrl(camera), getActivity()));
                    String strCameraFps = getFpsFromUrl(camera);
                    try {
                        // Re-parsing normalises the stored text, so "030" shows as "30"; text that
                        // is not an integer shows DEFAULT_FPS instead.
                        cameraFps.setText(Integer.valueOf(strCameraFps).toString());
                    } catch (NumberFormatException e) {
                        cameraFps.setText(DEFAULT_FPS);
                        Log.e(e, "Exception reading fps from contacts.");
                    }
                }
            }
        }
        cameraName = (EditText) view.findViewById(R.id.camera_name);
        // Below API 11, tapping the name field forces the soft keyboard open.
        if(Version.sdkStrictlyBelow(11)){
            cameraName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) LinphoneActivity.instance()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });
        }
        // Each watcher sets changes only while its own field holds focus, so text set from code
        // into an unfocused field does not count as an edit.
        cameraName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (getActivity().getCurrentFocus() == cameraName) {
                    changes = true;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cameraAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (getActivity().getCurrentFocus() == cameraAddress) {
                    changes = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cameraPassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (getActivity().getCurrentFocus() == cameraPassword) {
                    changes = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cameraUser.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (getActivity().getCurrentFocus() == cameraUser) {
                    changes = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        cameraFps.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (getActivity().getCurrentFocus() == cameraFps) {
                    changes = true;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Assigned last, yet before any click can occur; the handlers above read these only when
        // the user taps OK or delete.
        contactsManager = ContactsManager.getInstance();
        ops = new ArrayList<ContentProviderOperation>();
        cameraName.requestFocus();
        return view;
    }

   

    
    /**
     * Returns true when any entry of the cameras contact has this name, ignoring case and a
     * leading "url:". contact must be non-null, and every entry must contain SEPARATOR_NAME or
     * getNameFromUrl throws.
     */
    private boolean cameraExists(String cameraName) {
        List<String> cameras = contact.getNumbersOrAddresses();
        Iterator<String> iter = cameras.iterator();
        while (iter.hasNext()) {
            String mCameraName = iter.next();
            if( mCameraName.startsWith("url:") )
                mCameraName = mCameraName.substring(4);
            if (getNameFromUrl(mCameraName).equalsIgnoreCase(cameraName)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Attached on every resume, so the root view regains focus and the back key goes through
        // the discard check.
        overrideBackButton();
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().hideTabBar(false);
        }
        // Keeps the soft keyboard hidden on entry and pans the window instead of resizing it when
        // the keyboard does appear.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    
    /**
     * Tells whether the user has typed into any field since the editor was created; nothing here
     * resets the flag.
     */
    public boolean getIsChanged() {
        return changes;
    }
    
    @Override
    public void onPause() {
        /*Hide keyboard before leaving*/
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses whichever view holds focus for the window token; with no focused view the keyboard
        // is left alone.
        View view = getActivity().getCurrentFocus();
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
    }

    /**
     * Back acts on key up: when changes is set it opens DiscardChangesDialog, otherwise it calls
     * listContactsGoSomeTab with the "camera" extra. Key events reach the focused view first, so
     * the same handler is attached to the root view and to each text field. Unlike the cancel
     * button, it has no station branch.
     */
    private void overrideBackButton() {
        try {
            thisFragment.getView().setFocusableInTouchMode(true);
        } catch (NullPointerException npe){
            Log.e("LoginFragment","NullpointerOn overrrideback");
        }
        thisFragment.getView().setFocusable(true);
        thisFragment.getView().requestFocus();
        thisFragment.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Consuming the down event keeps the activity's own back handling from
                        // running, so only this handler acts on the press.
                        return true;
                    } else {

                        if (changes) {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            FragmentManager fm = getFragmentManager();
                            DiscardChangesDialog dialog = new DiscardChangesDialog();
                            dialog.setArguments(extra);
                            dialog.show(fm, "Discard changes");
                        } else {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            LinphoneActivity.instance().listContactsGoSomeTab(extra);
                        }
                    }

                }
                // Returning false leaves every other key, and the back key's up event, to the
                // default handling.
                return false;
            }
        });
        // Same back handling as the root view, for while the name field has focus; the user,
        // address and password fields below repeat it.
        cameraName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else {

                        if (changes) {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            FragmentManager fm = getFragmentManager();
                            DiscardChangesDialog dialog = new DiscardChangesDialog();
                            dialog.setArguments(extra);
                            dialog.show(fm, "Discard changes");
                        } else {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            LinphoneActivity.instance().listContactsGoSomeTab(extra);
                        }
                    }

                }
                return false;
            }
        });
        cameraUser.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else {

                        if (changes) {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            FragmentManager fm = getFragmentManager();
                            DiscardChangesDialog dialog = new DiscardChangesDialog();
                            dialog.setArguments(extra);
                            dialog.show(fm, "Discard changes");
                        } else {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            LinphoneActivity.instance().listContactsGoSomeTab(extra);
                        }
                    }

                }
                return false;
            }
        });

        cameraAddress.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else {

                        if (changes) {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            FragmentManager fm = getFragmentManager();
                            DiscardChangesDialog dialog = new DiscardChangesDialog();
                            dialog.setArguments(extra);
                            dialog.show(fm, "Discard changes");
                        } else {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            LinphoneActivity.instance().listContactsGoSomeTab(extra);
                        }
                    }

                }
                return false;
            }
        });
        cameraPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ){
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    } else {

                        if (changes) {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            FragmentManager fm = getFragmentManager();
                            DiscardChangesDialog dialog = new DiscardChangesDialog();
                            dialog.setArguments(extra);
                            dialog.show(fm, "Discard changes");
                        } else {
                            Bundle extra = new Bundle();
                            extra.putSerializable("camera", "camera");
                            LinphoneActivity.instance().listContactsGoSomeTab(extra);
                        }
                    }

                }
                return false;
            }
        });
    }

    /**
     * Refuses with a toast while any stations contact holds a "camera:" address equal to the
     * edited camera. Otherwise it queues the removal of cameraName from contact id in a fresh ops
     * list and commits it at once. Returns true only when that batch applied without an exception.
     */
    public boolean deleteCamera(String cameraName, String id) {

        List<Contact> contactsList = ContactsManager.getInstance().getStationsContacts();
        for(Contact contact: contactsList){
            List<String> numbersOrAddresses = contact.getNumbersOrAddresses();
            for(String numberOrAddress : numbersOrAddresses){
                if(numberOrAddress.startsWith("camera:")){
                    numberOrAddress=numberOrAddress.substring(7);
                    // Compares against the field selectedCameraName rather than the cameraName
                    // parameter; both callers here pass that same value.
                    if(selectedCameraName.equals(numberOrAddress)) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.camera_no_delete), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        }
        // Starting from an empty list keeps any earlier queued operations out of this batch; they
        // are dropped.
        ops = new ArrayList<ContentProviderOperation>();
        Compatibility.deleteCameraAddressFromContact(ops, cameraName, id);
        boolean result;
        try {
            ContentProviderResult[] contentProviderResults = getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            ops = new ArrayList<ContentProviderOperation>();
            result = true;
        } catch (Exception e) {
            result = false;
            Log.e(e, "Error deleting camera.");
        }
        
        return result;
    }
    
    /**
     * Inner class, so save uses the enclosing fragment's activity and its ops list; save only
     * queues the insert, and the caller must apply the batch.
     */
    public class Camera {
        private String name,address,user,password,fps;
        
        /**
         * Leaves every field null; save on such a camera returns at once because address is null.
         */
        public Camera() {
            
        }
        
        public Camera(String cameraName, String cameraAddress,
                      String cameraUser, String cameraPassword,
                      String cameraFps
                      ) {
            super();
            this.name = cameraName;
            this.address = cameraAddress;
            this.user = cameraUser;
            this.password = cameraPassword;
            this.fps = cameraFps;
        }
        
        private void save(String contactId) {
            // A camera with no address, such as one built with the empty constructor, queues
            // nothing.
            if (address == null || address.length() == 0) {
                return;
            }
            // Same encoding the update path uses, so added and updated entries parse alike.
            String url = buildUrl(name,address,user,password,fps);
            
            Compatibility.addCameraAddressToContact(getActivity(),ops,url,contactId);
        }
        
    }
    
    /**
     * Everything before the first SEPARATOR_NAME. An entry without it makes indexOf return -1, and
     * substring(0, -1) throws StringIndexOutOfBoundsException, so every address read here must
     * follow the buildUrl format.
     */
    public static String getNameFromUrl(String cameraUrl) {
        return cameraUrl.substring(0,cameraUrl.indexOf(SEPARATOR_NAME));
    }

    public static String getUserFromUrl(String cameraUrl) {
        return cameraUrl.substring(cameraUrl.indexOf(SEPARATOR_NAME)+SEPARATOR_NAME.length(),cameraUrl.indexOf(SEPARATOR_USERPWD));
    }

    /**
     * Text between SEPARATOR_USERPWD and SEPARATOR_URL, "P" in the same example; it is still
     * encrypted, and the fill loop decrypts it.
     */
    public static String getPasswordFromUrl(String cameraUrl) {
        return cameraUrl.substring(cameraUrl.indexOf(SEPARATOR_USERPWD)+SEPARATOR_USERPWD.length(),cameraUrl.indexOf(SEPARATOR_URL));
    }

    /**
     * The address follows the password in the stored order, so it is cut between SEPARATOR_URL and
     * SEPARATOR_FPS; in the example this gives "A".
     */
    public static String getAddressFromUrl(String cameraUrl) {
        return cameraUrl.substring(cameraUrl.indexOf(SEPARATOR_URL)+SEPARATOR_URL.length(),cameraUrl.indexOf(SEPARATOR_FPS));
    }

    public static String getFpsFromUrl(String cameraUrl) {

        // Everything after the first SEPARATOR_FPS, "35" in the example. If the marker is missing,
        // indexOf gives -1, so the cut starts at index 9, the marker's length minus one, instead
        // of throwing.
        return cameraUrl.substring(cameraUrl.indexOf(SEPARATOR_FPS)+SEPARATOR_FPS.length());
    }

    public static String buildUrl(String name, String address, String user, String password, String fps) {
        return name+SEPARATOR_NAME+user +
                SEPARATOR_USERPWD + password +
                SEPARATOR_URL + address +
                SEPARATOR_FPS + fps;
    }

    /**
     * True when the text contains any of the name, user-password or url markers; the OK handler
     * uses it to reject input that would split wrongly when parsed.
     */
    public static boolean hasSpecialCaracter(String string) {
        return string.contains(SEPARATOR_URL) || string.contains(SEPARATOR_NAME) || string.contains(SEPARATOR_USERPWD);
    }

}
