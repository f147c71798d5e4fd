/*
 * Lists the central-control devices grouped by room and lets the user switch, dim or open a remote
 * for each one over the shared socket. doHandler does the network work: it loads the locally
 * enabled device ids, gets the room list (from the RoomActivity cache or by asking the server),
 * then asks for all devices and files each enabled one under its room in commonEquipments.
 * doPostHandler then builds the views from roomIds, roomNames and commonEquipments, and fills
 * equipmentRooms and equipType for the remote-button clicks. Each control change sends one frame-3
 * order through SendOrderTask and waits for one reply line.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.common.LinkButton;
import com.quatabex.smarthomeclient.common.SliderButton;
import com.quatabex.smarthomeclient.common.SwitchButton;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonEquipmentActivity extends SocketActivity {

	private LinearLayout container;
	// 中控设备
	private Map<String, List> commonEquipments = new HashMap<String, List>();
	/**
	 * Keeps the room list's order, so rooms are laid out in the order the server or cache gave
	 * them.
	 */
	private List<String> roomIds = new ArrayList<String>();
	private Map<String, String> roomNames = new HashMap<String, String>();
	// 记录设备所在房间，用于空调遥控器判断加载哪个房间内的空调
	private Map<String, String> equipmentRooms = new HashMap<String, String>();
	// 记录中控按钮设备id与具体类型图片名称索引
	private Map<Integer, String> equipType;
	/**
	 * One params object shared by all room labels; addRoomLabel resets its margins on each call.
	 */
	private LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(
			426,
			LinearLayout.LayoutParams.WRAP_CONTENT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWaitDialog("载入中");
		setContentView(R.layout.activity_common_equipment);
		container = (LinearLayout) findViewById(R.id.container);
		getInitSocketTask().execute(true);
	}

	/**
	 * The room request must be answered before the equipment request is sent, because each request
	 * reads exactly one reply line from the same stream. If the room reply is null or fails, rooms
	 * stays empty, so every device is dropped by the room check below.
	 */
	public void doHandler() throws IOException {
		// Must run first: it fills the enabled-id set that the equipment loop filters on.
		loadConfigData();
		List<Map> rooms = new ArrayList<Map>();
		String roomData = RoomActivity.roomData;
		if (roomData == null) {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "1");
			getOut().println(JSONUtil.toJson(req));
			try {
				String resp = getIn().readLine();
				if (resp != null) {
					Log.i("CommonEquipmentActivity", resp);
					Map respMap = JSONUtil.getMapFromJson(resp);
					// 取得房间列表
					if (respMap.get("RoomList") != null) {
						// Caches the raw room JSON so later visits to this screen skip the frame-1
						// request.
						RoomActivity.roomData = respMap.get("RoomList").toString();
						rooms = JSONUtil.getListFromJson(RoomActivity.roomData);
					} else {
						rooms = new ArrayList<Map>();
					}
				}
			} catch (IOException e) {
				Log.e("CommonEquipmentActivity", e.getMessage());
			}
		} else {
			rooms = JSONUtil.getListFromJson(roomData);
		}
		for (Map room : rooms) {
			roomIds.add(room.get("roomid").toString());
			roomNames.put(room.get("roomid").toString(),
					room.get("roomname").toString());
			List<Map> equipments = new ArrayList<Map>();
			commonEquipments.put(room.get("roomid").toString(), equipments);
		}

		Map<String, Object> req = new HashMap<String, Object>();
		req.put("FrameType", 13);
		getOut().println(JSONUtil.toJson(req));
		List<Map> allEquipments = new ArrayList<Map>();
		try {
			String resp = getIn().readLine();
			if (resp != null) {
				Log.i("CommonEquipmentActivity", resp);
				Map respMap = JSONUtil.getMapFromJson(resp);
				if (respMap.get("EquipList") != null) {
					allEquipments = JSONUtil.getListFromJson(respMap
							.get("EquipList").toString());
				}
			}
		} catch (IOException e) {
			Log.e("CommonEquipmentActivity", e.getMessage());
		}
		// A device is kept only if its id was enabled in equipment.dat and its room is known.
		for (Map equipment : allEquipments) {
			if (EquipmentConfigActivity.equipmentConfig.contains(equipment
					.get("equipid").toString())) {
				// Devices whose room id is "-1", or not in the room list, are never shown.
				if (!equipment.get("roomid").equals("-1")
						&& commonEquipments.containsKey(equipment.get("roomid"))) {
					commonEquipments.get(equipment.get("roomid")).add(equipment);
				}
			}
		}
	}

	public void doPostHandler() {
		if (isInitFlag()) {
			buildEquipmentItem();
		} else {
			closeActivity();
		}
	}

	/**
	 * Uses equiptype to pick the control: 1 is an on/off switch, 2 a slider whose start value is
	 * equipstatus, 5 a link to a remote screen; any other type gets no view. A room's label is
	 * added only when it has at least one device. Each view's id is the numeric equipid, which the
	 * listeners turn back into the device id.
	 */
	private void buildEquipmentItem() {
		SwitchButton switchButton;
		SliderButton sliderButton;
		LinkButton linkButton;
		List<Map> equipments;
		Map<String, String> equipment;
		equipType = new HashMap<Integer, String>();
		for (String id : roomIds) {
			equipments = commonEquipments.get(id);
			if (equipments.size() != 0) {
				addRoomLabel(roomNames.get(id));
				for (int i = 0; i < equipments.size(); i++) {
					equipment = equipments.get(i);
					// 装载当前设备所属房间ID索引
					equipmentRooms.put(equipment.get("equipid"),equipment.get("roomid"));
					switch (Integer.parseInt(equipment.get("equiptype"))) {
					case 1:
						// The image argument is R.drawable.equip_icon_1 plus equipimg. For example,
						// equipimg "3" gives equip_icon_4.
						switchButton = new SwitchButton(this,
								R.drawable.equip_icon_1
										+ Integer.parseInt(equipment
												.get("equipimg")), equipment
										.get("equipname"), true, "1"
										.equals(equipment.get("equipstatus")));
						switchButton.setId(Integer.parseInt(equipment
								.get("equipid")));
						switchButton.setOnCheckedChangeListener(switchBtnListener);
						container.addView(switchButton);
						break;
					case 2:
						sliderButton = new SliderButton(
								this,
								R.drawable.equip_icon_1
										+ Integer.parseInt(equipment
												.get("equipimg")), equipment
										.get("equipname"),
								Integer.parseInt(equipment.get("equipstatus")));
						sliderButton.setId(Integer.parseInt(equipment
								.get("equipid")));

						sliderButton
								.setOnSliderButtonChangeListener(onSliderButtonChangeListener);
						sliderButton.setOnSliderClickListener(onSliderClickListener);
						container.addView(sliderButton);
						break;
					case 5:
						linkButton = new LinkButton(this,
								R.drawable.equip_icon_1
										+ Integer.parseInt(equipment
												.get("equipimg")), equipment
										.get("equipname"));
						linkButton.setId(Integer.parseInt(equipment
								.get("equipid")));
						// 记录设备ID与类型对应关系
						equipType.put(Integer.parseInt(equipment
								.get("equipid")), equipment.get("equipimg"));
						linkButton.setOnClickListener(onClickListener);
						container.addView(linkButton);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private SwitchButton.OnCheckedChangeListener switchBtnListener = new SwitchButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(
				SwitchButton button,
				boolean checked) {
			// Sends "1" when switched on and "0" when off.
			sendOptionOrder(button.getId() + "", checked ? "1" : "0");
		}
	};

	private SliderButton.OnSliderButtonChangeListener onSliderButtonChangeListener = new SliderButton.OnSliderButtonChangeListener() {
		@Override
		public void onStopTrackingTouch(SliderButton button) {
			// Sends only when the user lets go of the slider, with the progress as the status;
			// e.g. released at 60 sends Status "60".
			sendOptionOrder(button.getId() + "", button.getProgress() + "");
		}
	};
	
	private SliderButton.OnSliderClickListener onSliderClickListener=new SliderButton.OnSliderClickListener() {
		@Override
		public void onSliderClickListener(SliderButton button) {
			sendOptionOrder(button.getId() + "", button.getProgress() + "");
		}
	};

	//遥控按钮的点击事件,跳转到各自的遥控界面
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinkButton btn = (LinkButton) v;
			Intent intent = new Intent();
			String type =equipType.get(btn.getId());
			if (type.equals("3")) {//跳转到TV遥控界面
				intent.setClass(CommonEquipmentActivity.this, TVRemoteActivity.class);
			} else if (type.equals("4")) {//跳到空调遥控界面
				intent.setClass(CommonEquipmentActivity.this,ConditioningRemoteActivity.class);
				intent.putExtra("roomId",equipmentRooms.get(btn.getId()+""));
			} else {//跳到通用遥控界面
				intent.setClass(CommonEquipmentActivity.this,
						CommonRemoteActivity.class);
			}
			intent.putExtra("equipId", btn.getId() + "");
			intent.putExtra("equipName", btn.getLabelText());
			startActivity(intent);
		}
	};

	private void sendOptionOrder(String id, String status) {
		showWaitDialog("发送中");
		new SendOrderTask().execute(id, status);
	}

	private class SendOrderTask extends AsyncTask<String, String, String> {

		/**
		 * A null result (timeout, I/O error or closed stream) makes onPostExecute show a failure
		 * toast and close the screen.
		 */
		@Override
		protected String doInBackground(String... params) {
			String id = params[0];
			String status = params[1];
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "3");
			req.put("EquipId", id);
			req.put("Status", status);
			CommonEquipmentActivity.this.getOut().println(JSONUtil.toJson(req));
			String resp = null;
			try {
				resp = CommonEquipmentActivity.this.getIn().readLine();
			} catch (SocketTimeoutException e) {
				Message message = timeoutHandler.obtainMessage();
				message.arg1 = 0;
				timeoutHandler.sendMessage(message);
			} catch (IOException e) {
				ioExceptionHandler();
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String resp) {
			if (resp != null) {
				hideWaitDialog();
			} else {
				Toast.makeText(CommonEquipmentActivity.this,
						"中控设备通行失败，请检查网络", Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	/**
	 * Reads only the first line of equipment.dat as ";"-separated device ids and skips empty
	 * pieces; e.g. "12;15;" adds "12" and "15". A missing file adds nothing, so every device is
	 * filtered out.
	 */
	private void loadConfigData() {
		File file = getFileStreamPath("equipment.dat");
		if (file.exists()) {
			FileInputStream fis;
			try {
				fis = openFileInput("equipment.dat");
				BufferedReader buff = new BufferedReader(new InputStreamReader(
						fis));
				String equipmentConfigData = buff.readLine();
				if (equipmentConfigData != null
						&& !"".equals(equipmentConfigData)) {
					String[] array = equipmentConfigData.split(";");
					for (String str : array) {
						if (str != null && !"".equals(str)) {
							EquipmentConfigActivity.equipmentConfig.add(str);
						}
					}
				}
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void addRoomLabel(String roomName) {
		// Puts 30 px of space above each room label.
		labelLayoutParams.setMargins(0, 30, 0, 0);
		TextView roomLabel = new TextView(this);
		roomLabel.setGravity(Gravity.LEFT);
		roomLabel.setLayoutParams(labelLayoutParams);
		roomLabel.setTextAppearance(this,
				android.R.style.TextAppearance_Medium);
		roomLabel.setText(roomName);
		container.addView(roomLabel);
	}
}
