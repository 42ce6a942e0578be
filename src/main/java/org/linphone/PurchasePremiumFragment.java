/*
 * Shows the premium menu with one button per purchasable item, video and door-and-access, each
 * styled from the purchase flags read through SPUtil. An item not yet bought gets a gray dollar
 * icon and stays clickable. A bought item gets a blue purchased icon and blue text, and is
 * disabled, so it takes no clicks. Clicks go to the matching purchase screen or, for cancel, to
 * the dialer.
 */
package org.linphone;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zaldaria.utils.SPUtil;

public class PurchasePremiumFragment extends Fragment implements View.OnClickListener{
	Button videoButton;
	Button doorAndAccessButton;
	ImageView cancelIV;
	/**
	 * Scratch fields reused for each icon in turn; after onCreateView they hold the
	 * door-and-access icon.
	 */
	Drawable purchaseVideoDrawable;
    ScaleDrawable purchaseVideoScaleDrawable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.premium, container, false);
		SPUtil mSPUtil = new SPUtil(getActivity());
		
		if(!mSPUtil.getPremiumUser()){
            // Resources.getDrawable(int) serves API levels below 22 and Context.getDrawable serves
            // 22 and up; both load the same resource.
            if (Build.VERSION.SDK_INT < 22) {
                purchaseVideoDrawable = getActivity().getResources().getDrawable(R.drawable.dollar_icon_gray);
            }else{
                purchaseVideoDrawable = getActivity().getDrawable(R.drawable.dollar_icon_gray);
            }
            // The button gets the drawable wrapped here, through getDrawable, not the
            // ScaleDrawable itself, so the size on screen comes from setBounds below.
            purchaseVideoScaleDrawable = new ScaleDrawable(purchaseVideoDrawable, 0, 20, 20);
            purchaseVideoDrawable = purchaseVideoScaleDrawable.getDrawable();
            // Sets bounds to half the intrinsic size, truncated by the int cast: a 45 by 30 icon
            // gets bounds of 22 by 15.
            purchaseVideoDrawable.setBounds(0, 0, (int) (purchaseVideoDrawable.getIntrinsicWidth()*0.5), (int) (purchaseVideoDrawable.getIntrinsicHeight()*0.5));
            videoButton = (Button) view.findViewById(R.id.purchasing_video_btn);
            videoButton.setOnClickListener(this);
            // setCompoundDrawables uses the drawable's existing bounds, which is why setBounds
            // must run first; the icon sits to the right of the text.
            videoButton.setCompoundDrawables(null, null, purchaseVideoScaleDrawable.getDrawable(), null);
        } else {
            if (Build.VERSION.SDK_INT < 22) {
                purchaseVideoDrawable = getActivity().getResources().getDrawable(R.drawable.purchased_icon_blue);
            }else{
                purchaseVideoDrawable = getActivity().getDrawable(R.drawable.purchased_icon_blue);
            }
            purchaseVideoScaleDrawable = new ScaleDrawable(purchaseVideoDrawable, 0, 20, 20);
            purchaseVideoDrawable = purchaseVideoScaleDrawable.getDrawable();
            purchaseVideoDrawable.setBounds(0, 0, (int) (purchaseVideoDrawable.getIntrinsicWidth()*0.5), (int) (purchaseVideoDrawable.getIntrinsicHeight()*0.5));
            videoButton = (Button) view.findViewById(R.id.purchasing_video_btn);
            videoButton.setOnClickListener(this);
            // The #0081c7 blue text marks an item already bought.
            videoButton.setTextColor(Color.parseColor("#0081c7"));
            videoButton.setCompoundDrawables(null, null, purchaseVideoScaleDrawable.getDrawable(), null);
            // A disabled button receives no clicks, so a bought item cannot reopen its purchase
            // screen.
            videoButton.setEnabled(false);
		}

        // Repeats the same icon steps as above, driven by the door-and-access flag instead of the
        // premium user flag.
        if (!mSPUtil.getPremiumDoorAndAccess()) {
            if (Build.VERSION.SDK_INT < 22) {
                purchaseVideoDrawable = getActivity().getResources().getDrawable(R.drawable.dollar_icon_gray);
            }else{
                purchaseVideoDrawable = getActivity().getDrawable(R.drawable.dollar_icon_gray);
            }
            purchaseVideoScaleDrawable = new ScaleDrawable(purchaseVideoDrawable, 0, 20, 20);
            purchaseVideoDrawable = purchaseVideoScaleDrawable.getDrawable();
            purchaseVideoDrawable.setBounds(0, 0, (int) (purchaseVideoDrawable.getIntrinsicWidth()*0.5), (int) (purchaseVideoDrawable.getIntrinsicHeight()*0.5));
            doorAndAccessButton = (Button) view.findViewById(R.id.purchasing_daat_btn);
            doorAndAccessButton.setOnClickListener(this);
            doorAndAccessButton.setCompoundDrawables(null, null, purchaseVideoScaleDrawable.getDrawable(), null);
        } else {
            if (Build.VERSION.SDK_INT < 22) {
                purchaseVideoDrawable = getActivity().getResources().getDrawable(R.drawable.purchased_icon_blue);
            }else{
                purchaseVideoDrawable = getActivity().getDrawable(R.drawable.purchased_icon_blue);
            }
            purchaseVideoScaleDrawable = new ScaleDrawable(purchaseVideoDrawable, 0, 20, 20);
            purchaseVideoDrawable = purchaseVideoScaleDrawable.getDrawable();
            purchaseVideoDrawable.setBounds(0, 0, (int) (purchaseVideoDrawable.getIntrinsicWidth()*0.5), (int) (purchaseVideoDrawable.getIntrinsicHeight()*0.5));
            doorAndAccessButton = (Button) view.findViewById(R.id.purchasing_daat_btn);
            doorAndAccessButton.setOnClickListener(this);
            doorAndAccessButton.setTextColor(Color.parseColor("#0081c7"));
            doorAndAccessButton.setCompoundDrawables(null, null, purchaseVideoScaleDrawable.getDrawable(), null);
            doorAndAccessButton.setEnabled(false);
        }
		cancelIV = (ImageView) view.findViewById(R.id.cancelPurchasing);
		cancelIV.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in onCreateView.
		if (v == videoButton) {
			LinphoneActivity.instance().displayPremiumVideo();
		}else if(v == cancelIV){
			LinphoneActivity.instance().displayDialer();
		}else if(v == doorAndAccessButton) {
            LinphoneActivity.instance().displayPurchaseDoorAndAccess();
        }
	}
	
    @Override
    public void onResume() {
    	super.onResume();
        // Marks the premium menu entry and hides the tab bar while this screen is shown.
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.PREMIUM);
        	LinphoneActivity.instance().hideTabBar(true);
        }
    }
}
