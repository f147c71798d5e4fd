/*
 * Adds an on/off state to the package's Button, toggled by each click. When stateFlag is set, an
 * ImageView pinned to the right edge shows the switch_on or switch_off drawable for the current
 * state. The click listener flips the state, refreshes that image and then tells the registered
 * OnCheckedChangeListener.
 */
package com.quatabex.smarthomeclient.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatabex.smarthomeclient.R;

public class SwitchButton extends Button{
	
	private boolean state;
	
	/**
	 * The size is 80 by 30 pixels; the constructor adds vertical centring, right alignment and a
	 * 20-pixel right margin.
	 */
	private RelativeLayout.LayoutParams stateParams = new RelativeLayout.LayoutParams(80, 30);
	
	private boolean stateFlag;
	
	private ImageView stateImage;
	
	private OnClickListener onClickListener =  new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			state = !state;
			// the state image only exists when stateFlag was set
			if(stateImage!=null){
				stateImage.setImageResource(state?R.drawable.switch_on:R.drawable.switch_off);
			}
			if(onCheckedChangeListener!=null){
				// Without a state image the listener always receives false, even though state
				// still flips on every click.
				onCheckedChangeListener.onCheckedChanged(SwitchButton.this, stateFlag?state:false);
			}
		}
	};
	
	public SwitchButton(Context context,int imageResourceId,String label){
		// Defaults to showing the state image, starting in the off state with the switch_off
		// drawable.
		this(context, imageResourceId, label, true, false);
	}
	
	public SwitchButton(Context context,int imageResourceId,String label,boolean stateFlag,boolean state) {
		super(context,imageResourceId,label);
		this.stateFlag = stateFlag;
		this.state = state;
		stateParams.addRule(RelativeLayout.CENTER_VERTICAL);
		stateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		stateParams.setMargins(0, 0, 20, 0);
		if(stateFlag){
			stateImage = new ImageView(context);
			stateImage.setLayoutParams(stateParams);
			stateImage.setImageResource(state?R.drawable.switch_on:R.drawable.switch_off);
			addView(stateImage);
		}
		
		// Set last, so the first click already finds the state image in place.
		setOnClickListener(onClickListener);
	}
	
	public boolean isState(){
		return state;
	}
	
	/**
	 * Only stores the value; the next click toggles from it.
	 */
	public void setState(boolean state){
		this.state = state;
	}
	
	private OnCheckedChangeListener onCheckedChangeListener;
	
	public interface OnCheckedChangeListener{
		public void onCheckedChanged(SwitchButton switchButton,boolean state);
	}
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener){
		this.onCheckedChangeListener = onCheckedChangeListener;
	}
}
