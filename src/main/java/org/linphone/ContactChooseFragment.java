/*
 * Presents a screen for choosing what kind of contact to add: an outdoor station, a camera or a
 * SIP contact, plus a back control. onCreate builds the preference helper, onCreateView wires all
 * four views to this listener, and onResume greys out the outdoor and camera buttons when one
 * already exists and the premium extra-buttons preference is off. Each click is handed to the
 * LinphoneActivity singleton, which performs the chosen action.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zaldaria.utils.SPUtil;

import java.util.ArrayList;

import org.linphone.compatibility.Compatibility;

public class ContactChooseFragment extends Fragment implements Button.OnClickListener {
    private Button addOutdoor, addCamera, addSip;
    private ImageView back;
    private SPUtil spUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before onResume calls checkIfEnableStation, which reads it.
        spUtil = new SPUtil(getActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_choose, container, false);

        back = (ImageView) view.findViewById(R.id.back);
        back.setOnClickListener(this);

        addOutdoor = (Button) view.findViewById(R.id.add_outdoor);
        addOutdoor.setOnClickListener(this);

        addCamera = (Button) view.findViewById(R.id.add_camera);
        addCamera.setOnClickListener(this);

        addSip = (Button) view.findViewById(R.id.add_sip);
        addSip.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkIfEnableStation();
    }

    /**
     * Only disables buttons; nothing in this method turns one back on. The outdoor button is
     * disabled when at least one station contact exists and the premium extra-buttons preference
     * is false.
     */
    public void checkIfEnableStation() {
        if (ContactsManager.getInstance().getStationsContacts() != null
                && ContactsManager.getInstance().getStationsContacts().size() > 0
                && !spUtil.getPremiumExtraButtons()) {
            addOutdoor.setEnabled(false);
        }

        if (checkIfThereIsACamera() && !spUtil.getPremiumExtraButtons()) {
            addCamera.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_outdoor) {
            LinphoneActivity.instance().addOutsideStation();
        } else if (id == R.id.add_camera) {
            LinphoneActivity.instance().addCamera();
        } else if (id == R.id.add_sip) {
            LinphoneActivity.instance().addSip(null, null);
        } else if (id == R.id.back) {
            LinphoneActivity.instance().listContacts();
        }
    }

    /**
     * Returns true when the contact holding the camera list has at least one number or address,
     * for example one stored address gives temp a size of 1.
     */
    public boolean checkIfThereIsACamera() {
        boolean found = false;

        // The camera list is stored in this contact
        Contact c =
                Compatibility.findContactWithDisplayName(
                        getActivity().getContentResolver(),
                        ContactsManager.getDisplayName("Commend", "Cameras List"));

        if (c != null) {
            ArrayList<String> temp = new ArrayList<>();

            if (c != null && c.getNumbersOrAddresses().size() != 0) {
                for (String cam : c.getNumbersOrAddresses()) {
                    String camera = ContactEditorCameraFragment.getNameFromUrl(cam);
                    // Keeps the text after the first colon; with no colon, indexOf gives -1, so
                    // substring(0) keeps the whole name.
                    camera = camera.substring(camera.indexOf(':') + 1);
                    temp.add(camera);
                }
            }

            if (temp.size() > 0) {
                found = true;
            }
        }

        return found;
    }
}
