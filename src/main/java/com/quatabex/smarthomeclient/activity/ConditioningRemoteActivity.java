/*
 * Drives an air-conditioner remote screen over the socket connection from SocketActivity. At
 * start-up, doHandler sends a frame 10 request for the room's temperature and a frame 11 request
 * for the equipment's learned commands. doPostHandler then shows the temperature and turns the
 * learned list into a name-to-id map. Each button looks up its command id in that map and, if one
 * is found, SendOrderTask sends it as frame 12. The power-on button also starts ConfirmOrderTask,
 * which polls frame 21 up to three times. The fields studyId, powerOnFlag and powerOnState pass
 * state from the click handler to these background tasks.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConditioningRemoteActivity extends SocketActivity {

	private TextView tempInfo;
	private Button coldBtn;
	private Button hotBtn;
	private Button airBtn;
	private Button onBtn;
	private Button offBtn;
	private String roomId;
	private String equipId;
	private String studyId;
	private List<Map> remoteItems = new ArrayList<Map>();
	/**
	 * Maps each learned command's studyname to its studyid. It is filled only in doPostHandler, so
	 * until then every button lookup returns null.
	 */
	private Map<String,String> orderMap = new HashMap<String,String>();
	private String tempInfoStr;
	/**
	 * Written by confirmOrder from frame 21 replies and read by ConfirmOrderTask's retry loop.
	 */
	private boolean powerOnState;
	/**
	 * Set only by the power-on button and read by SendOrderTask after its reply, to decide whether
	 * start-up must be confirmed.
	 */
	private boolean powerOnFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWaitDialog("载入中");
		setContentView(R.layout.activity_remote_conditioning);
		tempInfo = (TextView)findViewById(R.id.text_temp_info);
		coldBtn = (Button)findViewById(R.id.btn_cold);
		coldBtn.setOnClickListener(onClickListener);
		hotBtn = (Button)findViewById(R.id.btn_hot);
		hotBtn.setOnClickListener(onClickListener);
		airBtn = (Button)findViewById(R.id.btn_air);
		airBtn.setOnClickListener(onClickListener);
		onBtn = (Button)findViewById(R.id.btn_on);
		onBtn.setOnClickListener(onClickListener);
		offBtn = (Button)findViewById(R.id.btn_off);
		offBtn.setOnClickListener(onClickListener);
		
		Intent intent = getIntent();
		roomId = intent.getStringExtra("roomId");
		equipId = intent.getStringExtra("equipId");
		
		getInitSocketTask().execute(true);
	}
	
	@Override
	public void doHandler() throws IOException {
		Map<String,Object> req = new HashMap<String,Object>();
		req.put("FrameType", "10");
		req.put("RoomId", roomId);
		getOut().println(JSONUtil.toJson(req));
		String resp = getIn().readLine();
		if(resp != null){
			Map respMap = JSONUtil.getMapFromJson(resp);
			tempInfoStr = respMap.get("temp").toString();
		}
		req.put("FrameType", "11");
		req.put("EquipId", equipId);
		getOut().println(JSONUtil.toJson(req));
		resp = getIn().readLine();
		if(resp != null){
			Log.i("ConditioningRemoteActivity", resp);
			Map respMap = JSONUtil.getMapFromJson(resp);
			if(respMap.get("StudyList") != null){
				remoteItems = JSONUtil.getListFromJson(respMap.get("StudyList").toString());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void doPostHandler() {
		if(isInitFlag()){
			// When the reply's temp is -99, the label keeps its layout text.
			if(!"-99".equals(tempInfoStr)){
				tempInfo.setText(tempInfoStr);
			}
			// If two learned items share a studyname, the later item's studyid wins.
			for(Map remoteItem : remoteItems){
				orderMap.put(remoteItem.get("studyname").toString(), remoteItem.get("studyid").toString());
			}
		}else{
			closeActivity();
		}
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reset on every click, so only the power-on case leaves it true for SendOrderTask.
			powerOnFlag = false;
			switch(v.getId()){
			case R.id.btn_cold: 
				studyId = orderMap.get("制冷");
				break;
			case R.id.btn_hot:
				studyId = orderMap.get("制热");
				break;
			case R.id.btn_air:
				studyId = orderMap.get("通风");
				break;
			case R.id.btn_on:
				studyId = orderMap.get("空调开");
				powerOnFlag = true;
				break;
			case R.id.btn_off:
				studyId = orderMap.get("空调关");
			}
			// A command with no matching learned name closes the screen instead of sending.
			if(studyId == null){
				Toast.makeText(ConditioningRemoteActivity.this, "遥控器红外命令未学习，发送失败", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				showWaitDialog("发送中");
				new SendOrderTask().execute();
			}
		}
	};
	
	private class SendOrderTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			Map<String,Object> req = new HashMap<String,Object>();
			req.put("FrameType", "12");
			req.put("EquipId", equipId);
			req.put("StudyId", studyId);
			getOut().println(JSONUtil.toJson(req));
			String resp = null;
			try {
				resp = getIn().readLine();
				// Confirmation starts only after a reply arrives. A timeout jumps to the catch, so
				// it is never attempted.
				if(powerOnFlag){
					//空调开启
					new ConfirmOrderTask().execute();
				}
			}catch (SocketTimeoutException e) {
				// 超时处理
				Message message = timeoutHandler.obtainMessage();
				// The timeout is reported through timeoutHandler, and resp stays null, so
				// onPostExecute also shows the timeout toast and finishes.
				message.arg1 = 0;
				timeoutHandler.sendMessage(message);
			} catch (IOException e) {
				// 网络异常处理
				e.printStackTrace();
			}
			return resp;
		}
		@Override
		protected void onPostExecute(String resp) {
			// A null covers a timeout, any other IO error and a closed stream; each of them ends
			// the activity.
			if(resp != null){
				Log.i("ConditioningRemoteActivity", resp);
				hideWaitDialog();
			}else{
				Toast.makeText(ConditioningRemoteActivity.this, "发送命令超时，请稍后再试", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	/**
	 * 确认空调启动状态
	 */
	private void confirmOrder(){
		Map<String,Object> req = new HashMap<String,Object>();
		req.put("FrameType", "21");
		getOut().println(JSONUtil.toJson(req));
		try {
			String resp = getIn().readLine();
			// A missing reply becomes an empty map, so the Status lookup yields null.
			Map respMap = resp == null ? new HashMap() : JSONUtil.getMapFromJson(resp);
			// parseBoolean treats anything but "true" (case-insensitive), or no Status, as not started.
			powerOnState = Boolean.parseBoolean(String.valueOf(respMap.get("Status")));
			if(!powerOnState){
				// Waits 3 s before the caller's next attempt; after a confirmed start it returns
				// at once.
				Thread.sleep(3000);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private class ConfirmOrderTask extends AsyncTask<String, String, Boolean>{
		@Override
		protected Boolean doInBackground(String... params) {
			// Cleared first so that a true value left by an earlier confirmation cannot skip
			// polling.
			powerOnState = false;
			// At most three polls. For example, replies of false, false, true stop after the third
			// poll with true, while three failures return false after about 9 s of sleeping.
			for(int i=0; i<3 && !powerOnState; i++){
				confirmOrder();
			}
			return powerOnState;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				Toast.makeText(ConditioningRemoteActivity.this, "空调启动成功", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(ConditioningRemoteActivity.this, "空调启动失败", Toast.LENGTH_LONG).show();
			}
		}
	}
}
