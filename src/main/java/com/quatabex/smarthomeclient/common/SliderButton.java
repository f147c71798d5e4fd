/*
 * A Button with a 0 to 100 seek bar at its right edge that reports changes through two callbacks.
 * Releasing the bar stores its position in progress and notifies OnSliderButtonChangeListener.
 * Tapping the row elsewhere flips progress between 0 and 100, moves the bar and notifies
 * OnSliderClickListener. Both listeners are called directly, so they must be registered before the
 * user touches the control.
 */
package com.quatabex.smarthomeclient.common;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class SliderButton extends Button {
	
	private int max = 100;
	
	private RelativeLayout.LayoutParams seekBarParams = new RelativeLayout.LayoutParams(200, LayoutParams.WRAP_CONTENT);
	
	private SeekBar seekBar;
	
	/**
	 * Last known position, set by the constructor, by releasing the bar or by the click toggle; it
	 * is not updated while dragging.
	 */
	private int progress;
	
	public SliderButton(Context context, int imgResource, String labelText, int progress) {
		super(context, imgResource, labelText);
		this.progress = progress;
		seekBarParams.addRule(ALIGN_PARENT_RIGHT);
		seekBarParams.addRule(CENTER_VERTICAL);
		seekBarParams.setMargins(0, 0, 20, 0);
		this.seekBar = new SeekBar(context);
		seekBar.setLayoutParams(seekBarParams);
		seekBar.setMax(max);
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
		
		addView(seekBar);
		this.setOnClickListener(onClickListener);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public interface OnSliderButtonChangeListener {
		void onStopTrackingTouch(SliderButton sliderButton);
	}
	
	private OnSliderButtonChangeListener onSliderButtonChangeListener;
	
	public void setOnSliderButtonChangeListener(OnSliderButtonChangeListener onSliderButtonChangeListener) {
		this.onSliderButtonChangeListener = onSliderButtonChangeListener;
	}
	
	private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Reads the bar only on release, so a drag produces one notification carrying its
			// final value.
			progress = seekBar.getProgress();
			onSliderButtonChangeListener.onStopTrackingTouch(SliderButton.this);
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			
		}
	};
	
	public interface OnSliderClickListener {
		void onSliderClickListener(SliderButton sliderButton);
	}
	
	private OnSliderClickListener onSliderClickListener;
	
	public void setOnSliderClickListener(OnSliderClickListener onSliderClickListener) {
		this.onSliderClickListener = onSliderClickListener;
	}
	
	private OnClickListener onClickListener = new OnClickListener() {
		
		public void onClick(View v) {
			// Any nonzero value turns off: for example, 37 becomes 0, while 0 becomes 100, the
			// bar's maximum.
			if(progress > 0) {
				progress = 0;
			} else {
				progress = 100;
			}
			// A setProgress call from code does not trigger onStopTrackingTouch, so only the click
			// listener learns about this change.
			seekBar.setProgress(progress);
			onSliderClickListener.onSliderClickListener(SliderButton.this);
		}
	};
}
