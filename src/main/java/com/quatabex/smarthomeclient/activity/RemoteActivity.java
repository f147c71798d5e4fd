/*
 * Builds a device-control screen from lists fetched over the socket and sends a control request
 * whenever a control changes. doHandler loads the saved equipment configuration, then gets the
 * room list and the equipment list, grouping equipment under known rooms. The room list is
 * requested only when RoomActivity.roomData has no cached copy. doPostHandler then either calls
 * buildEquipmentItem or closes the screen. buildEquipmentItem adds a label per non-empty room,
 * followed by a switch, slider or link button per device. Switch and slider changes go through
 * sendOptionOrder to SendOrderTask, while link buttons open a separate remote screen.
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

public class RemoteActivity extends SocketActivity {

	private LinearLayout container;
	private LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(426,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Maps each room id to the list of its equipment maps. Every known room gets an empty list in
	 * doHandler before any equipment is sorted in.
	 */
	private Map<String, List> commonEquipments = new HashMap<String, List>();
	private List<String> roomIds = new ArrayList<String>(); // 存放房间表ID
	private Map<String, String> roomNames = new HashMap<String, String>(); // 存放roomid和roomname的映射
	private Map<String, String> equipmentRooms = new HashMap<String, String>();//存放设备对应的房间
	/**
	 * Maps a link button's id to its equipimg value, which picks the screen its click opens.
	 */
	private Map<Integer, String> equipType;	//存放link设备类型
	
	/**
	 * Both slider events send the same order, with the current progress as the status, so
	 * releasing a slider and clicking it each issue one request.
	 */
	private SliderButton.OnSliderClickListener onSliderClickListener = new SliderButton.OnSliderClickListener() {
		
		@Override
		public void onSliderClickListener(SliderButton sliderButton) {
			sendOptionOrder(String.valueOf(sliderButton.getId()), String.valueOf(sliderButton.getProgress()));
		}
	};
	
	/**
	 * Every target receives the device id and label. Only the "4" case also gets the room id,
	 * looked up with the id as text because equipmentRooms is keyed by the equipid string.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			LinkButton linkButton = (LinkButton) view;
			Intent intent = new Intent();
			String type = equipType.get(linkButton.getId());
			if (type.equals("3")) {
				intent.setClass(RemoteActivity.this, TVRemoteActivity.class);
			} else if (type.equals("4")){
				intent.setClass(RemoteActivity.this, ConditioningRemoteActivity.class);
				intent.putExtra("roomId", equipmentRooms.get(String.valueOf(linkButton.getId())));
			} else {
				intent.setClass(RemoteActivity.this, CommonRemoteActivity.class);
			}
			intent.putExtra("equipId", String.valueOf(linkButton.getId()));
			intent.putExtra("equipName", linkButton.getLabelText());
			
			startActivity(intent);
		}
	};

	/**
	 * Sends "1" when the switch turns on and "0" when it turns off. The device id is the view id,
	 * which buildEquipmentItem set to the equipid.
	 */
	private SwitchButton.OnCheckedChangeListener switchBtnListener = new SwitchButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
			sendOptionOrder(String.valueOf(switchButton.getId()), isChecked ? "1" : "0");
		}
	};
	
	private SliderButton.OnSliderButtonChangeListener onSliderButtonChangeListener = new SliderButton.OnSliderButtonChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SliderButton sliderButton) {
			sendOptionOrder(String.valueOf(sliderButton.getId()), String.valueOf(sliderButton.getProgress()));				}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWaitDialog("载入中");
		setContentView(R.layout.activity_remote);

		container = (LinearLayout) findViewById(R.id.container);

		getInitSocketTask().execute(true);
	}

	@Override
	public void doHandler() throws IOException {
		
		loadConfigData();
		
		// Stays empty, so no rooms are shown, when the reply is null, lacks RoomList, or reading
		// fails.
		List<Map> rooms = new ArrayList<Map>();

		// The room list string is cached in the static RoomActivity.roomData, and a request is
		// sent only when it is null. A reply without RoomList leaves it null, so the next load
		// asks again.
		if (RoomActivity.roomData == null) {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "1");
			getOut().println(JSONUtil.toJson(req));
			try {
				String resp = getIn().readLine();
				if (resp != null) {
					Log.i("RemoteActivity", resp);
					Map respMap = JSONUtil.getMapFromJson(resp);
					if (respMap.get("RoomList") != null) {
						RoomActivity.roomData = respMap.get("RoomList")
								.toString();
						rooms = JSONUtil.getListFromJson(RoomActivity.roomData);
					} else {
						rooms = new ArrayList<Map>();
					}
				}
			} catch (IOException e) {
				Log.e("RemoteActivity", e.getMessage());
			}
		} else {
			rooms = JSONUtil.getListFromJson(RoomActivity.roomData);
		}

		// Each room adds its id to roomIds, which fixes display order, its name to roomNames, and
		// an empty equipment list, all before any equipment is read.
		for (Map room : rooms) {
			roomIds.add(room.get("roomid").toString());
			roomNames.put(room.get("roomid").toString(), room.get("roomname")
					.toString());
			List<Map> equipments = new ArrayList<Map>();
			commonEquipments.put(room.get("roomid").toString(), equipments);
		}

		// The equipment request carries MainActivity.memberCode as Competence. The reply's
		// EquipList, if present, holds every device in one list.
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("FrameType", "16");
		req.put("Competence", MainActivity.memberCode);
		getOut().println(JSONUtil.toJson(req));
		List<Map> allEquipments = new ArrayList<Map>();
		try {
			String resp = getIn().readLine();
			if (resp != null) {
				Log.i("RemoteActivity", resp);
				Map respMap = JSONUtil.getMapFromJson(resp);
				if (respMap.get("EquipList") != null)
					allEquipments = JSONUtil.getListFromJson(respMap.get(
							"EquipList").toString());
			}
		} catch (IOException e) {
			Log.e("RemoteActivity", e.getMessage());
		}
		for (Map equipment : allEquipments) {
			// 跳过未分配房间或房间不在列表中的设备
			if (!equipment.get("roomid").equals("-1") && commonEquipments.containsKey(equipment.get("roomid")))
				commonEquipments.get(equipment.get("roomid")).add(equipment);
		}
	}

	@Override
	public void doPostHandler() {
		// Builds from the room and equipment lists doHandler filled; when the init flag is not
		// set, the screen is closed instead.
		if (isInitFlag()) {
			buildEquipmentItem();
		} else {
			closeActivity();
		}
	}

	private void buildEquipmentItem() {

		equipType = new HashMap<Integer, String>();	//每次都是新的
		for (String id : roomIds) {
			List<Map> equipments = commonEquipments.get(id);

			// A room with no equipment gets no label at all. Rooms appear in roomIds order, and
			// devices in the order of the reply.
			if (equipments.size() != 0) {
				addRoomLabel(roomNames.get(id));

				for (int i = 0; i < equipments.size(); i++) {
					Map<String, String> equipment = equipments.get(i);
					equipmentRooms.put(equipment.get("equipid"), equipment.get("roomid"));
					// R.drawable.equip_icon_1 为设备图标资源的起始 ID，按 equipimg 偏移
					switch (Integer.parseInt(equipment.get("equiptype"))) {
					case 1:
						// The switch starts on only when equipstatus is exactly "1".
						SwitchButton switchButton = new SwitchButton(this, R.drawable.equip_icon_1 + Integer.parseInt(equipment.get("equipimg")),
								equipment.get("equipname"), true, "1".equals(equipment.get("equipstatus")));
						// The view id is the equipid, which the listeners send back as the device
						// id. For example, equipid "12" makes a control whose changes send EquipId
						// "12".
						switchButton.setId(Integer.parseInt(equipment.get("equipid")));
						switchButton.setOnCheckedChangeListener(switchBtnListener);
						container.addView(switchButton);
						break;
					case 2:
						SliderButton sliderButton = new SliderButton(this, R.drawable.equip_icon_1 + Integer.parseInt(equipment.get("equipimg")),
								equipment.get("equipname"), Integer.parseInt(equipment.get("equipstatus")));
						sliderButton.setId(Integer.parseInt(equipment.get("equipid")));
						sliderButton.setOnSliderButtonChangeListener(onSliderButtonChangeListener);
						sliderButton.setOnSliderClickListener(onSliderClickListener);
						container.addView(sliderButton);
						break;
					case 5:
						LinkButton linkButton = new LinkButton(this, R.drawable.equip_icon_1 + Integer.parseInt(equipment.get("equipimg")),
								equipment.get("equipname"));
						linkButton.setId(Integer.parseInt(equipment.get("equipid")));
						//设备类型和设备图片绑定
						equipType.put(Integer.parseInt(equipment.get("equipid")), equipment.get("equipimg"));
						linkButton.setOnClickListener(onClickListener);
						container.addView(linkButton);
						break;
					}
				}
			}
		}
	}

	/**
	 * The wait dialog goes up before the task starts and is hidden only when a reply arrives.
	 */
	private void sendOptionOrder(String id, String status) {
		showWaitDialog("发送中");
		new SendOrderTask().execute(id, status);
	}

	/**
	 * 发送设备控制指令
	 */
	private class SendOrderTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			String id = params[0];
			String status = params[1];
			String resp = null;

			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "3");
			req.put("EquipId", id);
			req.put("Status", status);

			getOut().println(JSONUtil.toJson(req));
			try {
				// A timeout posts a message with arg1 0 to timeoutHandler, and any other
				// IOException goes to ioExceptionHandler; either way resp stays null.
				resp = getIn().readLine();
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

			// A null reply, from a timeout, a read error or the end of the stream, shows a toast
			// and finishes the activity.
			if (resp != null) {
				hideWaitDialog();
			} else {
				Toast.makeText(RemoteActivity.this, "中控设备通行失败，请检查网络",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	/**
	 * Reads only the first line of equipment.dat in app-private storage and splits it on
	 * semicolons, adding each non-empty piece to EquipmentConfigActivity.equipmentConfig. For
	 * example, "a;;b" adds "a" and "b". A missing file or an empty line adds nothing.
	 */
	private void loadConfigData() {
		File file = getFileStreamPath("equipment.dat");
		if (file.exists()) {
			try {
				FileInputStream fis = openFileInput("equipment.dat");
				BufferedReader buff = new BufferedReader(new InputStreamReader(fis));
				String equipmentConfigData = buff.readLine();
				if (equipmentConfigData != null && !"".equals(equipmentConfigData)) {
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
	
	/**
	 * Every label shares labelLayoutParams: 426 pixels wide, wrapped height and a 30-pixel top
	 * margin. Each label is appended after the controls the container already holds, so labels and
	 * their rooms' devices alternate.
	 */
	private void addRoomLabel(String roomName) {
		labelLayoutParams.setMargins(0, 30, 0, 0);

		TextView roomLabel = new TextView(this);
		roomLabel.setGravity(Gravity.LEFT);
		roomLabel.setLayoutParams(labelLayoutParams);
		roomLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		roomLabel.setText(roomName);
		container.addView(roomLabel);
	}
}
