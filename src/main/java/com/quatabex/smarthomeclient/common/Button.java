/*
 * Builds a fixed-size tappable row in code, with an icon at the left edge and a text label beside
 * it, over a background that switches to a pressed image while a finger is down. LinkButton,
 * SliderButton and StateButton extend it, add their own view at the right edge and keep the same
 * press feedback.
 */
package com.quatabex.smarthomeclient.common;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatabex.smarthomeclient.R;

public class Button extends RelativeLayout {
	
	/**
	 * Pixel sizes for a LinearLayout parent; the constructor adds a 30 px top margin so that
	 * stacked buttons are spaced apart.
	 */
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(426, 102);
	private RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(64, 64);
	private RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
	private Context context; 
	
	//按钮图标
	private ImageView btnImage;
	//按钮显示标签
	private TextView btnLabel;
	
	public Button(Context context, int imgResource, String labelText) {
		super(context);
		this.context = context;
		layoutParams.setMargins(0, 30, 0, 0);
		this.setLayoutParams(layoutParams);
		this.setBackgroundResource(R.drawable.btn_background);
		
		imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
		imageParams.addRule(ALIGN_PARENT_LEFT);
		imageParams.setMargins(20, 0, 0, 0);
		btnImage = new ImageView(context);
		btnImage.setLayoutParams(imageParams);
		btnImage.setImageResource(imgResource);
		
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The 90 px left margin clears the 64 px icon and its 20 px margin, so the label starts to
		// the right of the icon.
		labelParams.setMargins(90, 0, 0, 0);
		btnLabel = new TextView(context);
		btnLabel.setLayoutParams(labelParams);
		btnLabel.setText(labelText);
		btnLabel.setTextColor(context.getResources().getColor(R.color.label_text));
		
		this.addView(btnImage);
		this.addView(btnLabel);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN shows the pressed image; every other action, including move, up and
		// cancel, brings back the normal one.
		switch (event.getAction()) {  
	    	case MotionEvent.ACTION_DOWN:  
	    		this.setBackgroundResource(R.drawable.btn_background_press);//设置背景图片
	    		break;  
	    	default :  
	    		this.setBackgroundResource(R.drawable.btn_background);//设置背景图片
		}  
		// Passing the event to the superclass keeps click detection working, so click listeners
		// set by subclasses still fire.
		return super.onTouchEvent(event);
	}
	
	public ImageView getBtnImage() {
		return btnImage;
	}

	public void setBtnImage(ImageView btnImage) {
		this.btnImage = btnImage;
	}

	public TextView getBtnLabel() {
		return btnLabel;
	}

	public void setBtnLabel(TextView btnLabel) {
		this.btnLabel = btnLabel;
	}

	// 标签居中
	public void setLabelCenter() {
		// Adds 48 px of left padding to the label and switches it to the small inverse text style;
		// setTextAppearance needs the stored context.
		btnLabel.setPadding(48, 0, 0, 0);
		btnLabel.setTextAppearance(context, android.R.style.TextAppearance_Small_Inverse);
	}
}
