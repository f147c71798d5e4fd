/*
 * A Button that shows an on or off indicator at its right edge, chosen from the constructor's
 * state flag, and passes each tap to an OnSelectListener together with the button itself.
 */
package com.quatabex.smarthomeclient.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatabex.smarthomeclient.R;

public class StateButton extends Button {
	
	private RelativeLayout.LayoutParams stateParams = new RelativeLayout.LayoutParams(48, 48);
	
	public StateButton(Context context, int imgResource, String labelText, boolean state) {
		super(context, imgResource, labelText);
		stateParams.addRule(RelativeLayout.CENTER_VERTICAL);
		stateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		stateParams.setMargins(0, 0, 20, 0);
		this.stateImage = new ImageView(context);
		stateImage.setLayoutParams(stateParams);
		// The indicator is chosen only here; nothing in this class changes it after construction.
		stateImage.setImageResource(state?R.drawable.state_on:R.drawable.state_off);
		this.addView(stateImage);
		this.setOnClickListener(onClickListener);
	}
	
	public interface OnSelectListener {
		void onSelectListener(StateButton stateButton);
	}
	
	private OnSelectListener onSelectListener;
	
	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// The listener must be set before the first tap; it receives the StateButton rather
			// than the clicked view.
			onSelectListener.onSelectListener(StateButton.this);
		}
	};
	
	//状态图片
	private ImageView stateImage;
}
