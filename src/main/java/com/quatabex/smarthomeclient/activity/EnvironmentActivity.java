/*
 * Shows one panel of environment readings per room. At start-up, doHandler sends a frame 9 request
 * and reads replies until one has FrameType 9, then keeps that reply's room list. doPostHandler
 * builds an EnvironmentInfo view for each room, using the room id as the view id. Tapping a
 * panel's refresh stores that panel and runs LoadTask, which sends a frame 10 request for the
 * view's id and writes the reply's readings into the stored panel.
 */
package com.quatabex.smarthomeclient.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.common.EnvironmentInfo;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentActivity extends SocketActivity {

	private LinearLayout container;
	private List<Map> environments;
	/**
	 * Set just before each LoadTask starts and read when that task's reply is shown.
	 */
	private EnvironmentInfo environmentInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWaitDialog("载入中");
		setContentView(R.layout.activity_environment);
		
		container = (LinearLayout) findViewById(R.id.container);
        
        getInitSocketTask().execute(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_scene, menu);
		return true;
	}
	
	private void loadEnvironment(){
		Map<String,Object> req = new HashMap<String,Object>();
		req.put("FrameType", "9");
		getOut().println(JSONUtil.toJson(req));
		String resp = null;
		try{
			// Replies with another FrameType are logged and discarded. The loop stops at the first
			// frame 9 reply, even one without EnvirList, or when the stream ends.
			while((resp = getIn().readLine()) != null){
				Log.i("EnvironmentActivity", resp);
				Map respMap = JSONUtil.getMapFromJson(resp);
				if(respMap.get("FrameType").equals("9")){
					if(respMap.get("EnvirList") != null){
						environments = JSONUtil.getListFromJson(respMap.get("EnvirList").toString());
					}
					break;
				}
			}
		}catch (IOException e) {
			ioExceptionHandler();
		}
	}
	
	private void buildEnvironmentItem() {
		// Stays null when no EnvirList arrived, which leaves the container empty.
		if(environments != null){
			for(int i=0; i<environments.size(); i++){
				Map<String,String> environment = environments.get(i);
				EnvironmentInfo environmentInfo = new EnvironmentInfo(this,
						environment.get("roomname"),
						environment.get("temp"),
						environment.get("humi"),
						environment.get("light"),
						environment.get("voice"),
						environment.get("smoke"));
				// roomid must parse as a decimal integer. The view id then carries it back to the
				// refresh listener as the room id for frame 10.
				environmentInfo.setId(Integer.parseInt(environment.get("roomid")));
				environmentInfo.setOnRefreshInfoListener(onRefreshInfoListener);
				container.addView(environmentInfo);
			}
		}
	}
	
	private EnvironmentInfo.OnRefreshInfoListener onRefreshInfoListener = new EnvironmentInfo.OnRefreshInfoListener() {
		
		@Override
		public void onRefreshInfoListener(EnvironmentInfo environmentInfo) {
			showWaitDialog("更新中");
			EnvironmentActivity.this.environmentInfo = environmentInfo;
			// The id is sent as a string; for example, view id 3 becomes "3".
			new LoadTask().execute(environmentInfo.getId()+"");
		}
	};

	@Override
	public void doHandler() {
		loadEnvironment();
	}
	
	@Override
	public void doPostHandler() {
		if(isInitFlag()){
			buildEnvironmentItem();
		}else{
			closeActivity();
		}
	}
	
	/**
	 * 更新房间环境信息
	 *
	 */
	@SuppressWarnings("unchecked")
	private class LoadTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			String roomId = params[0];
			Map<String,Object> req = new HashMap<String,Object>();
			req.put("FrameType", "10");
			req.put("RoomId", roomId);
			getOut().println(JSONUtil.toJson(req));
			String resp = null;
			try {
				resp = getIn().readLine();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String resp) {
			// On a failed read, the panel keeps its old values, but the wait dialog is still
			// hidden.
			if(resp != null){
				Map respMap = JSONUtil.getMapFromJson(resp);
				// Units are appended to the raw values, so a temp of 25 shows as 25℃. The light
				// reading is not refreshed here.
				environmentInfo.getTemperatureInfoText().setText(respMap.get("temp").toString()+"℃");
				environmentInfo.getHumidityInfoText().setText(respMap.get("humi").toString()+"%");
				environmentInfo.getNoiseInfoText().setText(respMap.get("voice").toString()+"dB");
				environmentInfo.getSmokeInfoText().setText(respMap.get("smoke").toString()+"ppm");
				Toast.makeText(EnvironmentActivity.this, respMap.get("roomname")+"环境数据更新完毕", Toast.LENGTH_SHORT).show();
			}
			hideWaitDialog();
		}
	}
}
