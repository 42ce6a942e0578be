/*
 * Shows the door-and-access purchase screen with the stored price, and starts an in-app purchase
 * flow through the hosting activity's helper. The buy button is enabled only for an account that
 * has not yet bought this item. Cancel goes to the dialer and back goes to the premium menu. The
 * purchase result goes to the activity's mPurchaseFinishedListener, not to this fragment.
 */
package org.linphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldaria.utils.SPUtil;

import org.linphone.mediastream.Log;
import org.linphone.purchaseLibs.IabHelper;

public class PurchaseDoorAndAccessTabAccess extends Fragment implements View.OnClickListener{
    public static final String SKU_DAAT = "doorandaccess";
    /**
     * Request code passed with the purchase flow; it differs from the video screen's REQUEST_CODE.
     */
    static final int REQUEST_CODE_DAAT = 36310346;
    View buyDoordAndAccessTabButton;
    ImageView backButton;
    ImageView cancelButton;
    TextView priceOfDaat;
    SPUtil spUtil;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.purchase_door_and_access, container, false);
		spUtil = new SPUtil(getActivity());
		
		cancelButton = (ImageView) view.findViewById(R.id.cancelDoorAndAccessPurchasing);
		cancelButton.setOnClickListener(this);

		backButton = (ImageView) view.findViewById(R.id.purchase_back_from_door_and_access);
		backButton.setOnClickListener(this);
		
		priceOfDaat = (TextView) view.findViewById(R.id.price_for_purchase_image_text_view);
		priceOfDaat.setText(spUtil.getDoorAndAccessPrice());

		buyDoordAndAccessTabButton = view.findViewById(R.id.purchase_doors_and_access_image_btn);
		buyDoordAndAccessTabButton.setOnClickListener(this);
		
		// The same toast shows whether the item is already bought or no account exists, since both
		// cases fall to the else branch.
		if (!spUtil.getPremiumDoorAndAccess() && spUtil.isAccount()) {
			buyDoordAndAccessTabButton.setEnabled(true);
		}else {
			buyDoordAndAccessTabButton.setEnabled(false);
			Toast.makeText(getActivity(), R.string.purchase_daat_no_account, Toast.LENGTH_SHORT).show();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			LinphoneActivity.instance().displayDialer();
		}else if(v == backButton){
			LinphoneActivity.instance().displayPremium();
		}else if(v == buyDoordAndAccessTabButton){
			// With no helper on the activity, the buy click does nothing; a flow already in
			// progress raises IabAsyncInProgressException, which is only logged.
			if(((LinphoneActivity)getActivity()).helper != null) {
				try {
					((LinphoneActivity) getActivity()).helper.launchPurchaseFlow(getActivity(),
							  SKU_DAAT, REQUEST_CODE_DAAT, ((LinphoneActivity) getActivity()).mPurchaseFinishedListener,"");
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e("Error in onClickListener");
				}
			}
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Marks this screen in the menu and hides the tab bar while it is shown.
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.PREMIUM_DOOR_AND_ACCESS);
        	LinphoneActivity.instance().hideTabBar(true);
        }
    }
}
