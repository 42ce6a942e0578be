/*
 * Shows the video purchase screen with the stored video price, and starts an in-app purchase flow
 * through the hosting activity's helper. The buy button is enabled only when the user is not yet
 * premium and has an account. Back returns to the premium menu and cancel goes to the dialer.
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

public class PurchaseVideoFragment extends Fragment implements View.OnClickListener{
	ImageView backIV;
	public static final String SKU_VIDEO = "video";
	/**
	 * Request code for the video purchase flow; the door-and-access screen uses a different one.
	 */
	static final int REQUEST_CODE = 36342346;
	ImageView cancelIV;
	TextView videoPriceTV;
	View purchaseVidBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.purchase_video, container, false);
        SPUtil mSPUtil = new SPUtil(getActivity());

		backIV = (ImageView) view.findViewById(R.id.purchase_back);
		backIV.setOnClickListener(this);
		
		videoPriceTV = (TextView) view.findViewById(R.id.purchase_image_text_view);
		videoPriceTV.setText(mSPUtil.getVideoPrice());
		
		cancelIV = (ImageView) view.findViewById(R.id.cancelVideoPurchasing);
		cancelIV.setOnClickListener(this);
		
		purchaseVidBtn = view.findViewById(R.id.purchase_video_image_btn);
		purchaseVidBtn.setOnClickListener(this);

		// Either failing condition, already premium or no account, disables the button and shows
		// the no-account toast.
		if (!mSPUtil.getPremiumUser() && mSPUtil.isAccount()) {
			purchaseVidBtn.setEnabled(true);
		}else {
			purchaseVidBtn.setEnabled(false);
			Toast.makeText(getActivity(), R.string.purchase_no_account, Toast.LENGTH_SHORT).show();
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == purchaseVidBtn) {
			// With no helper, the click does nothing; an in-progress flow exception is only
			// logged, and the result goes to the activity's mPurchaseFinishedListener.
			if(((LinphoneActivity)getActivity()).helper != null) {
				try {
					((LinphoneActivity) getActivity()).helper.launchPurchaseFlow(getActivity(),
                            SKU_VIDEO, REQUEST_CODE, ((LinphoneActivity) getActivity()).mPurchaseFinishedListener, "");
				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e("Error in onClickListener");
				}
			}
		}else if(v == backIV){
			LinphoneActivity.instance().displayPremium();
		}else if(v == cancelIV){
			LinphoneActivity.instance().displayDialer();
		}
	}
	
    @Override
    public void onResume() {
        super.onResume();
        // Marks the video entry in the menu and hides the tab bar.
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.PREMIUM_VIDEO);
        	LinphoneActivity.instance().hideTabBar(true);
        }
    }
}
