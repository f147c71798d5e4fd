/*
 * Builds a tappable card that shows one room's sensor readings: a room icon above the room name on
 * the left, and a two-row table of icons and values on the right. Row one holds temperature,
 * humidity and light, and row two holds noise, smoke and a refresh icon. Each reading is shown
 * with a fixed unit appended. Tapping anywhere on the card passes the card itself to the
 * registered OnRefreshInfoListener, which can then change the shown values through the exposed
 * text views.
 */
package com.quatabex.smarthomeclient.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quatabex.smarthomeclient.R;

public class EnvironmentInfo extends RelativeLayout {
	
	/**
	 * 426 by 150 px for a LinearLayout parent, with a 30 px top margin added in the constructor.
	 */
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(426, 150);
	private RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	private ViewGroup.LayoutParams labelImgParams = new ViewGroup.LayoutParams(64, 64);
	/**
	 * A single wrap-content params object shared by the room name, both table rows and every
	 * reading cell and text.
	 */
	private ViewGroup.LayoutParams commonParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	
	private RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	/**
	 * Shared by every reading icon and the refresh icon; the 5 px right margin set in the
	 * constructor separates each icon from its text.
	 */
	private LinearLayout.LayoutParams infoImgParams = new LinearLayout.LayoutParams(48, 48);
	
	/**
	 * These five text views hold the displayed readings and are returned by getters, so a caller
	 * can change the shown text later.
	 */
	private TextView temperatureInfoText;
	
	private TextView humidityInfoText;
	
	private TextView lightInfoText;
	
	private TextView noiseInfoText;
	
	private TextView smokeInfoText;
	
	/**
	 * All five readings arrive as strings and are only joined with their unit, so no numeric check
	 * is done; a null reading shows as "null" followed by the unit.
	 */
	public EnvironmentInfo(Context context, String roomLabel, String temperature, String humidity,
			String light, String noise, String smoke) {
		super(context);
		layoutParams.setMargins(0, 30, 0, 0);
		this.setLayoutParams(layoutParams);
		this.setBackgroundResource(R.drawable.btn_background);
		
		// The label column sits 20 px from the left edge and is centered vertically, with the icon
		// stacked above the room name.
		labelParams.setMargins(20, 0, 0, 0);
		labelParams.addRule(RelativeLayout.CENTER_VERTICAL);
		LinearLayout label = new LinearLayout(context);
		label.setLayoutParams(labelParams);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setOrientation(LinearLayout.VERTICAL);
		
		ImageView labelImg = new ImageView(context);
		labelImg.setLayoutParams(labelImgParams);
		labelImg.setImageResource(R.drawable.room_icon);
		TextView labelText = new TextView(context);
		labelText.setLayoutParams(commonParams);
		labelText.setText(roomLabel);
		labelText.setTextColor(Color.WHITE);
		
		label.addView(labelImg);
		label.addView(labelText);
		
		// Applies to every icon that uses the shared infoImgParams.
		infoImgParams.setMargins(0, 0, 5, 0);
		
		infoParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// The 100 px left margin leaves room for the 20 px label margin plus the 64 px room icon.
		infoParams.setMargins(100, 0, 0, 0);
		
		TableLayout info = new TableLayout(context);
		info.setLayoutParams(infoParams);
		
		TableRow row1 = new TableRow(context);
		row1.setLayoutParams(commonParams);
		LinearLayout temperatureInfo = new LinearLayout(context);
		temperatureInfo.setLayoutParams(commonParams);
		temperatureInfo.setOrientation(LinearLayout.HORIZONTAL);
		temperatureInfo.setGravity(Gravity.CENTER_VERTICAL);
		temperatureInfo.setPadding(5, 5, 5, 5);
		ImageView temperatureInfoImg = new ImageView(context);
		temperatureInfoImg.setLayoutParams(infoImgParams);
		temperatureInfoImg.setImageResource(R.drawable.temperature);
		temperatureInfoText = new TextView(context);
		temperatureInfoText.setTextSize(12);
		temperatureInfoText.setLayoutParams(commonParams);
		// For example, a temperature of "23" shows as 23℃.
		temperatureInfoText.setText(temperature+"℃");
		temperatureInfoText.setTextColor(Color.WHITE);
		temperatureInfo.addView(temperatureInfoImg);
		temperatureInfo.addView(temperatureInfoText);
		
		LinearLayout humidityInfo = new LinearLayout(context);
		humidityInfo.setLayoutParams(commonParams);
		humidityInfo.setOrientation(LinearLayout.HORIZONTAL);
		humidityInfo.setGravity(Gravity.CENTER_VERTICAL);
		humidityInfo.setPadding(5, 5, 5, 5);
		ImageView humidityInfoImg = new ImageView(context);
		humidityInfoImg.setLayoutParams(infoImgParams);
		humidityInfoImg.setImageResource(R.drawable.humidity);
		humidityInfoText = new TextView(context);
		humidityInfoText.setTextSize(12);
		humidityInfoText.setLayoutParams(commonParams);
		// For example, "60" shows as 60%; light, noise and smoke below follow the same pattern
		// with lx, dB and ppm.
		humidityInfoText.setText(humidity+"%");
		humidityInfoText.setTextColor(Color.WHITE);
		humidityInfo.addView(humidityInfoImg);
		humidityInfo.addView(humidityInfoText);
		
		LinearLayout lightInfo = new LinearLayout(context);
		lightInfo.setLayoutParams(commonParams);
		lightInfo.setOrientation(LinearLayout.HORIZONTAL);
		lightInfo.setGravity(Gravity.CENTER_VERTICAL);
		lightInfo.setPadding(5, 5, 5, 5);
		ImageView lightInfoImg = new ImageView(context);
		lightInfoImg.setLayoutParams(infoImgParams);
		lightInfoImg.setImageResource(R.drawable.light);
		lightInfoText = new TextView(context);
		lightInfoText.setTextSize(12);
		lightInfoText.setLayoutParams(commonParams);
		lightInfoText.setText(light+"lx");
		lightInfoText.setTextColor(Color.WHITE);
		lightInfo.addView(lightInfoImg);
		lightInfo.addView(lightInfoText);
		
		// Column indexes 0 to 2 fix each cell's column, so the cells of row two line up under
		// those of row one.
		row1.addView(temperatureInfo, new TableRow.LayoutParams(0));
		row1.addView(humidityInfo, new TableRow.LayoutParams(1));
		row1.addView(lightInfo, new TableRow.LayoutParams(2));
		
		TableRow row2 = new TableRow(context);
		row2.setLayoutParams(commonParams);
		LinearLayout noiseInfo = new LinearLayout(context);
		noiseInfo.setLayoutParams(commonParams);
		noiseInfo.setOrientation(LinearLayout.HORIZONTAL);
		noiseInfo.setGravity(Gravity.CENTER_VERTICAL);
		noiseInfo.setPadding(5, 5, 5, 5);
		ImageView noiseInfoImg = new ImageView(context);
		noiseInfoImg.setLayoutParams(infoImgParams);
		noiseInfoImg.setImageResource(R.drawable.noise);
		noiseInfoText = new TextView(context);
		noiseInfoText.setTextSize(12);
		noiseInfoText.setLayoutParams(commonParams);
		noiseInfoText.setText(noise+"dB");
		noiseInfoText.setTextColor(Color.WHITE);
		noiseInfo.addView(noiseInfoImg);
		noiseInfo.addView(noiseInfoText);
		
		LinearLayout smokeInfo = new LinearLayout(context);
		smokeInfo.setLayoutParams(commonParams);
		smokeInfo.setGravity(Gravity.CENTER_VERTICAL);
		smokeInfo.setOrientation(LinearLayout.HORIZONTAL);
		smokeInfo.setPadding(5, 5, 5, 5);
		ImageView smokeInfoImg = new ImageView(context);
		smokeInfoImg.setLayoutParams(infoImgParams);
		smokeInfoImg.setImageResource(R.drawable.smoke);
		smokeInfoText = new TextView(context);
		smokeInfoText.setTextSize(12);
		smokeInfoText.setLayoutParams(commonParams);
		smokeInfoText.setText(smoke+"ppm");
		smokeInfoText.setTextColor(Color.WHITE);
		smokeInfo.addView(smokeInfoImg);
		smokeInfo.addView(smokeInfoText);
		
		// This cell is only an icon with no listener of its own; refreshing goes through the
		// card's click listener set below.
		LinearLayout refresh = new LinearLayout(context);
		refresh.setLayoutParams(commonParams);
		refresh.setOrientation(LinearLayout.HORIZONTAL);
		refresh.setGravity(Gravity.CENTER);
		refresh.setPadding(5, 5, 5, 5);
		ImageView refreshImg = new ImageView(context);
		refreshImg.setLayoutParams(infoImgParams);
		refreshImg.setImageResource(R.drawable.refresh);
		refresh.addView(refreshImg);
		
		row2.addView(noiseInfo, new TableRow.LayoutParams(0));
		row2.addView(smokeInfo, new TableRow.LayoutParams(1));
		row2.addView(refresh, new TableRow.LayoutParams(2));
		
		info.addView(row1, new TableLayout.LayoutParams());
		info.addView(row2, new TableLayout.LayoutParams());
		
		addView(label);
		addView(info);
		
		// onClickListener is declared further down, but field initializers run before this
		// constructor body, so it is already assigned here.
		this.setOnClickListener(onClickListener);
	}
	
	//温度
	private String temperature;
	//湿度
	private String humidity;
	//光照
	private String light;
	//噪音
	private String noise;
	//烟雾
	private String smoke;
	
	/**
	 * The stored reading strings are separate from the text views: these setters change only the
	 * strings, not the text on screen.
	 */
	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getLight() {
		return light;
	}

	public void setLight(String light) {
		this.light = light;
	}

	public String getNoise() {
		return noise;
	}

	public void setNoise(String noise) {
		this.noise = noise;
	}

	public String getSmoke() {
		return smoke;
	}

	public void setSmoke(String smoke) {
		this.smoke = smoke;
	}

	public TextView getTemperatureInfoText() {
		return temperatureInfoText;
	}

	public void setTemperatureInfoText(TextView temperatureInfoText) {
		this.temperatureInfoText = temperatureInfoText;
	}

	public TextView getHumidityInfoText() {
		return humidityInfoText;
	}

	public void setHumidityInfoText(TextView humidityInfoText) {
		this.humidityInfoText = humidityInfoText;
	}

	public TextView getLightInfoText() {
		return lightInfoText;
	}

	public void setLightInfoText(TextView lightInfoText) {
		this.lightInfoText = lightInfoText;
	}

	public TextView getNoiseInfoText() {
		return noiseInfoText;
	}

	public void setNoiseInfoText(TextView noiseInfoText) {
		this.noiseInfoText = noiseInfoText;
	}

	public TextView getSmokeInfoText() {
		return smokeInfoText;
	}

	public void setSmokeInfoText(TextView smokeInfoText) {
		this.smokeInfoText = smokeInfoText;
	}

	/**
	 * Same press feedback as Button; calling super keeps click detection, so onClickListener still
	 * fires on a tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {  
	    	case MotionEvent.ACTION_DOWN:
	    		this.setBackgroundResource(R.drawable.btn_background_press);//设置背景图片
	    		break;  
	    	default :  
	    		this.setBackgroundResource(R.drawable.btn_background);//设置背景图片
		}  
		return super.onTouchEvent(event);
	}
	
	/**
	 * Receives the tapped card, so one listener can serve several cards.
	 */
	public interface OnRefreshInfoListener {
		void onRefreshInfoListener(EnvironmentInfo environmentInfo);
	}
	
	private OnRefreshInfoListener onRefreshInfoListener;
	
	/**
	 * Must be called before the card is first tapped, because onClick calls the listener directly.
	 */
	public void setOnRefreshInfoListener(OnRefreshInfoListener onRefreshInfoListener) {
		this.onRefreshInfoListener = onRefreshInfoListener;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			onRefreshInfoListener.onRefreshInfoListener(EnvironmentInfo.this);
		}
	};
}
