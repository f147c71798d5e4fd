/*
 * A Button with a 20 px link icon centered vertically at its right edge, which also keeps the
 * label string so callers can read it back.
 */
package com.quatabex.smarthomeclient.common;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quatabex.smarthomeclient.R;

public class LinkButton extends Button {
	
	public LinkButton(Context context, int imgResource, String labelText) {
		super(context, imgResource, labelText);
		// linkParams and the other fields are initialized after super returns and before this
		// line, so they are ready even though they are declared below.
		this.labelText = labelText;
		linkParams.addRule(RelativeLayout.CENTER_VERTICAL);
		linkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		linkParams.setMargins(0, 0, 20, 0);
		this.linkImage = new ImageView(context);
		linkImage.setLayoutParams(linkParams);
		linkImage.setImageResource(R.drawable.link);
		this.addView(linkImage);
	}

	private RelativeLayout.LayoutParams linkParams = new RelativeLayout.LayoutParams(20, 20);
	
	private String labelText;
	
	
	public String getLabelText() {
		return labelText;
	}
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}
	//跳转图片
	private ImageView linkImage;
	
}
