/*
 * Shows a confirm-or-cancel dialog whose OK action depends on which key is present in the fragment
 * arguments. Cancel only dismisses. OK checks the keys sip, camera, assistant, changingtab and
 * account in that order, runs the first match's navigation or account deletion through the
 * activity singletons, then dismisses. With no arguments, or none of those keys, OK returns to the
 * contact list.
 */
package org.linphone;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.linphone.assistant.AssistantActivity;

public class DiscardChangesDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_discard_changes, container, false);
		
		getDialog().setTitle("Warning");
		Window window=getDialog().getWindow();
        // A transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        
        // Only the account case swaps in a different message; every other case keeps the layout's
        // default text.
        if(getArguments() != null && getArguments().getSerializable("account")!= null){
        	((TextView)view.findViewById(R.id.dialog_text)).setText(R.string.discard_proxy_dialog);
        }
		final Button cancel = (Button) view.findViewById(R.id.cancel_button_in_dialog_discard_changes);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DiscardChangesDialog.this.dismiss();
			}
		});
		final Button ok = (Button) view.findViewById(R.id.ok_button_in_dialog_discard_changes);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The first matching key wins, so arguments carrying both sip and account are
				// handled as sip.
				if(getArguments() != null && getArguments().getSerializable("sip")!= null){
					Bundle bundle = new Bundle();
					bundle.putSerializable("sip", "sip");
					LinphoneActivity.instance().listContactsGoSomeTab(bundle);
					DiscardChangesDialog.this.dismiss();
				}else if(getArguments() != null && getArguments().getSerializable("camera")!= null){
					Bundle bundle = new Bundle();
					bundle.putSerializable("camera", "camera");
					LinphoneActivity.instance().listContactsGoSomeTab(bundle);
					DiscardChangesDialog.this.dismiss();
				}else if(getArguments() != null && getArguments().getSerializable("assistant")!=null){
					AssistantActivity.instance().displayMenu();
					DiscardChangesDialog.this.dismiss();
				}else if(getArguments() != null && getArguments().getSerializable("changingtab")!=null){
					String temp = (String) getArguments().getSerializable("changingtab");
					// Matches four tab names without regard to case; any other value dismisses
					// without navigating.
					if(temp.equalsIgnoreCase("history")){
						LinphoneActivity.instance().displayHistoryTab();
					}else if(temp.equalsIgnoreCase("dialer")){
						LinphoneActivity.instance().displayDialer();
					}else if(temp.equalsIgnoreCase("contacts")){
						LinphoneActivity.instance().displayContactsTab();
					}else if(temp.equalsIgnoreCase("door")){
						LinphoneActivity.instance().displayDoorAndAccessTab();
					}
					DiscardChangesDialog.this.dismiss();
				} else if(getArguments() != null && getArguments().getSerializable("account")!=null){
					// Bundle.getInt yields 0 when position is absent, so a missing position
					// deletes the account at index 0.
					Integer position = getArguments().getInt("position");
					LinphonePreferences mPrefs = LinphonePreferences.instance();
					mPrefs.deleteAccount(position);
					LinphoneActivity.instance().refreshAccounts();
					LinphoneActivity.instance().displaySettings();
					DiscardChangesDialog.this.dismiss();
				}else{
					LinphoneActivity.instance().listContacts();
					DiscardChangesDialog.this.dismiss();
				}
			}
		});
		return view;
	}
}
