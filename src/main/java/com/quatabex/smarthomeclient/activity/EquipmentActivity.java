/*
 * Shows the equipment of one room as switch, slider and link rows and sends each user change to
 * the server as a control order over the socket that SocketActivity provides. onCreate starts the
 * socket setup. The doHandler override loads the room's equipment list, and doPostHandler draws
 * the rows and starts a Timer that reloads the list at a configured period and redraws it on the
 * UI thread through a Handler. Loads and orders lock on the activity, so each request line is
 * paired with its own reply line on the shared stream. The set of selected equipment ids is read
 * from equipment.dat at creation and written back at destruction.
 */
package com.quatabex.smarthomeclient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class EquipmentActivity extends SocketActivity {

	// roomId:equimentData
	public static Map<String, String> equipmentData = new HashMap<String, String>();
	/**
	 * Holds the raw first line last read from equipment.dat, or null when that file is empty.
	 */
	public static String equipmentConfigData = "";
	/**
	 * Keys are RoomType plus "-" plus a measure, and values are "low:high" bounds that isInTarget
	 * treats as exclusive. For example, "A-temp" mapped to "20:25" accepts readings 21 to 24.
	 */
	private static Map<String, String> environmentTarget = new HashMap<String, String>();

	static {
		environmentTarget.put("A-temp", "20:25");
		environmentTarget.put("A-humi", "40:70");
		environmentTarget.put("A-light", "150:400");
		environmentTarget.put("A-voice", "35:55");

		environmentTarget.put("B-temp", "18:25");
		environmentTarget.put("B-humi", "40:70");
		environmentTarget.put("B-light", "150:400");
		environmentTarget.put("B-voice", "35:55");
	}

	private LinearLayout container;
	private TextView roomLabel;

	// 房间信息
	private String roomId;
	private String roomName;
	// 设备信息
	private List<Map> equipments = new ArrayList<Map>();
	// 设备类型表
	private Map<Integer, String> equipType;

	// 环境标签
	private String roomType;
	/**
	 * Holds "1" when the last reply carried environment readings. roomType and the four readings
	 * are updated only in that case.
	 */
	private String isShow;
	private int temp;
	private int humi;
	private int light;
	private int voice;
	// 定时刷新
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWaitDialog("载入中");
		setContentView(R.layout.activity_equipment);
		Intent intent = getIntent();
		roomId = intent.getStringExtra("roomId");
		roomName = intent.getStringExtra("roomName");
		container = (LinearLayout) findViewById(R.id.container);
		roomLabel = (TextView) findViewById(R.id.roomLabel);
		roomLabel.setText(roomName);

		// The equipment list is not loaded here. doHandler loads it and doPostHandler draws it
		// once the socket setup finishes.
		getInitSocketTask().execute(true);
		// Fills the static set before the menu can open EquipmentConfigActivity, so that screen
		// shows the saved ticks.
		loadConfigData();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, 1, "配置常用设备");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Any item opens the config screen for this room, because the menu holds only the single item
	 * added above.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent = new Intent();
		intent.setClass(this, EquipmentConfigActivity.class);
		intent.putExtra("roomId", roomId);
		startActivity(intent);
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onDestroy() {
		// Writes the set as one line of ids, each followed by ';', so {"3","7"} gives "3;7;" in
		// HashSet order. MODE_PRIVATE replaces the old file, and loadConfigData reads the line
		// back.
		Set<String> equipmentConfig = EquipmentConfigActivity.equipmentConfig;
		StringBuilder buff = new StringBuilder();
		for (String str : equipmentConfig) {
			buff.append(str).append(";");
		}
		try {
			FileOutputStream fos = openFileOutput("equipment.dat",
					Context.MODE_PRIVATE);
			fos.write(buff.toString().getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Blocking request and reply on the calling thread, which is either doHandler or the Timer
	 * thread. If the reply line is null, equipments (empty at first) and the environment fields
	 * keep their old values. Synchronized with SendOrderTask, so each request gets its own reply.
	 */
	private synchronized void loadEquipment(String roomId) {
		// Frame type "2" asks for one room's equipment. A reply is used only if it echoes type "2"
		// and the same RoomId and has an EquipList.
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("FrameType", "2");
		req.put("RoomId", roomId);
		req.put("Competence", MainActivity.memberCode);
		getOut().println(JSONUtil.toJson(req));
		try {
			String resp = getIn().readLine();
			if (resp != null) {
				Log.i(EquipmentActivity.class.getSimpleName(), resp);
				Map respMap = JSONUtil.getMapFromJson(resp);
				if (respMap.get("FrameType").equals("2")
						&& respMap.get("RoomId").equals(roomId)
						&& respMap.get("EquipList") != null) {
					isShow = respMap.get("isHaveEvn").toString();
					if ("1".equals(isShow)) {
						roomType = respMap.get("RoomType").toString();
						// The readings are parsed only when isHaveEvn is "1". Otherwise the
						// earlier values stay and are not shown.
						temp = Integer.parseInt(respMap.get("Temp").toString());
						humi = Integer.parseInt(respMap.get("Humi").toString());
						light = Integer.parseInt(respMap.get("Light")
								.toString());
						voice = Integer.parseInt(respMap.get("Voice")
								.toString());
					}
					// The raw EquipList JSON is cached per room for EquipmentConfigActivity, which
					// parses it again itself.
					equipmentData.put(roomId, respMap.get("EquipList")
							.toString());
					equipments = JSONUtil.getListFromJson(respMap.get(
							"EquipList").toString());
				} else {
					// A mismatched or list-less reply empties the list, so the next build shows no
					// rows.
					equipments = new ArrayList<Map>();
				}
			}
		} catch (IOException e) {
			ioExceptionHandler();
		}
	}

	/**
	 * Removes every row and rebuilds from equipments. View ids are set to equipid so listeners can
	 * recover the id. Type 1 is a switch with true as its fourth argument, 8 is a switch with
	 * false, 2 is a slider and 5 is a link. Other types get no row. The icon is equip_icon_1 plus
	 * the equipimg offset, so "2" gives R.drawable.equip_icon_1 + 2.
	 */
	private void buildEquipmentItem(boolean showEnviron) {
		container.removeAllViews();
		equipType = new HashMap<Integer, String>();
		for (int i = 0; i < equipments.size(); i++) {
			Map<String, String> equipment = equipments.get(i);
			// equipimg 是相对于图片资源起始编号的偏移
			switch (Integer.parseInt(equipment.get("equiptype"))) {
			// 若equentype为1,开关型
			case 1:
				SwitchButton switchButton = new SwitchButton(this,
						Integer.parseInt(equipment.get("equipimg")) + R.drawable.equip_icon_1,
						equipment.get("equipname"), true, "1".equals(equipment
								.get("equipstatus")));
				switchButton.setId(Integer.parseInt(equipment.get("equipid")));
				switchButton.setOnCheckedChangeListener(switchBtnListener);
				container.addView(switchButton);
				break;
			case 2:
				// 滑动型
				SliderButton sliderButton = new SliderButton(this,
						Integer.parseInt(equipment.get("equipimg")) + R.drawable.equip_icon_1,
						equipment.get("equipname"),
						Integer.parseInt(equipment.get("equipstatus")));
				sliderButton.setId(Integer.parseInt(equipment.get("equipid")));
				sliderButton.setOnSliderButtonChangeListener(onSliderButtonChangeListener);
				sliderButton.setOnSliderClickListener(onSliderClickListener);
				container.addView(sliderButton);
				break;
			case 5:
				// 按钮型
				LinkButton linkButton = new LinkButton(this,
						Integer.parseInt(equipment.get("equipimg")) + R.drawable.equip_icon_1,
						equipment.get("equipname"));
				linkButton.setId(Integer.parseInt(equipment.get("equipid")));
				// equipId : type
				equipType.put(Integer.parseInt(equipment.get("equipid")),
						equipment.get("equipimg"));
				linkButton.setOnClickListener(onClickListener);
				container.addView(linkButton);
				break;
			case 8:
				// 普通只有开或关的
				SwitchButton commonButton = new SwitchButton(this,
						Integer.parseInt(equipment.get("equipimg")) + R.drawable.equip_icon_1,
						equipment.get("equipname"), false, "1".equals(equipment
								.get("equipstatus")));
				commonButton.setId(Integer.parseInt(equipment.get("equipid")));
				commonButton.setOnCheckedChangeListener(switchBtnListener);
				container.addView(commonButton);
				break;
			}
		}
		// Only doPostHandler passes true, so the health dialog can appear once per opening and not
		// on each timer refresh.
		if (showEnviron) {
			showEnvironmentInfo(isShow, roomType, temp, humi, light, voice);
		}
	}

	private SwitchButton.OnCheckedChangeListener switchBtnListener = new SwitchButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(SwitchButton switchButton,
				boolean isChecked) {
			// A checked switch sends status "1" and an unchecked one sends "0".
			sendOptionOrder(switchButton.getId() + "", isChecked ? "1" : "0");
		}

	};

	private SliderButton.OnSliderButtonChangeListener onSliderButtonChangeListener = new SliderButton.OnSliderButtonChangeListener() {
		@Override
		public void onStopTrackingTouch(SliderButton sliderButton) {
			// The progress is sent once the touch stops, not for every step of the drag.
			sendOptionOrder(sliderButton.getId() + "",
					sliderButton.getProgress() + "");
		}
	};
	
	private SliderButton.OnSliderClickListener onSliderClickListener = new SliderButton.OnSliderClickListener() {

		@Override
		public void onSliderClickListener(SliderButton sliderButton) {
			// A click on the slider resends its current progress as the status.
			sendOptionOrder(sliderButton.getId() + "",
					sliderButton.getProgress() + "");			
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			LinkButton linkButton = (LinkButton) view;
			Intent intent = new Intent();
			String type = equipType.get(linkButton.getId());
			// Value "3" opens the TV remote and "4" opens the air conditioning remote, which also
			// gets the roomId. Anything else opens the common remote. Every remote gets the id and
			// the label.
			if (type.equals("3")) {
				intent.setClass(EquipmentActivity.this, TVRemoteActivity.class);
			} else if (type.equals("4")) {
				intent.setClass(EquipmentActivity.this,
						ConditioningRemoteActivity.class);
				intent.putExtra("roomId", roomId);
			} else {
				intent.setClass(EquipmentActivity.this,
						CommonRemoteActivity.class);
			}
			intent.putExtra("equipId", linkButton.getId() + "");
			intent.putExtra("equipName", linkButton.getLabelText());
			startActivity(intent);
		}

	};

	/**
	 * Sends frame type "3" with params[0] as the equipment id and params[1] as the status. It
	 * locks the activity, as loadEquipment does, so a timer reload cannot read this order's reply.
	 */
	private class SendOrderTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String id = params[0];
			String status = params[1];
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "3");
			req.put("EquipId", id);
			req.put("Status", status);
			String resp = null;
			synchronized (EquipmentActivity.this) {
				getOut().println(JSONUtil.toJson(req));
				try {
					resp = getIn().readLine();
				} catch (SocketTimeoutException e) {
					// On a read timeout, arg1 0 is passed to timeoutHandler and resp stays null.
					Message message = timeoutHandler.obtainMessage();
					message.arg1 = 0;
					timeoutHandler.sendMessage(message);
				} catch (IOException e) {
					ioExceptionHandler();
				}
			}
			return resp;
		}

		@Override
		protected void onPostExecute(String resp) {
			// Any non-null reply line counts as success, and its content is not checked. A null
			// reply, including after a timeout, shows a toast and closes the activity.
			if (resp != null) {
				hideWaitDialog();
			} else {
				Toast.makeText(EquipmentActivity.this, "中控设备通行失败，请检查网络",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	@Override
	public void doHandler() {
		loadEquipment(roomId);
	}

	private void sendOptionOrder(String id, String status) {
		// The wait dialog stays up until onPostExecute hides it or the activity finishes.
		showWaitDialog("发送中");
		new SendOrderTask().execute(id, status);
	}

	@Override
	public void doPostHandler() {
		if (!isInitFlag()) {
			closeActivity();
		} else {
			LoadEquipmentStateTask task = new LoadEquipmentStateTask();
			// frequency_time is in seconds, default "30", so 30000 ms. The first reload runs one
			// period after scheduling and then repeats at that period.
			Long time = Long.parseLong(getSharedPreferences("config",
					Context.MODE_PRIVATE).getString("frequency_time", "30")) * 1000;
			timer = new Timer();
			timer.schedule(task, time, time);
			buildEquipmentItem(true);
		}
	}

	/**
	 * Runs the blocking reload on the Timer thread, then hands the redraw to the UI thread with an
	 * empty message.
	 */
	private class LoadEquipmentStateTask extends TimerTask {
		@Override
		public void run() {
			loadEquipment(roomId);
			handler.obtainMessage().sendToTarget();
		}
	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates this
	 * activity, so buildEquipmentItem runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			buildEquipmentItem(false);
		};
	};

	/**
	 * Only the first line is read, and ids are added to the existing static set without clearing
	 * it. Empty pieces from the trailing ';' are skipped.
	 */
	private void loadConfigData() {
		File file = getFileStreamPath("equipment.dat");
		if (file.exists()) {
			try {
				FileInputStream fis = openFileInput("equipment.dat");
				BufferedReader buff = new BufferedReader(
						new InputStreamReader(fis));
				equipmentConfigData = buff.readLine();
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

	private void showEnvironmentInfo(String isShow, String roomType, int temp,
			int humi, int light, int voice) {
		// The dialog needs readings ("1") and the "tooltip" preference, which defaults to true.
		// The "不再显示" button sets that preference to false, so the dialog never shows again.
		if ("1".equals(isShow)) {
			if(getTooltipState()){
				StringBuilder buff = new StringBuilder();
				if (!isInTarget(environmentTarget.get(roomType + "-temp"), temp)) {
					buff.append("\t\t\t请调节温度至宜居环境\n");
				}
				if (!isInTarget(environmentTarget.get(roomType + "-humi"), humi)) {
					buff.append("\t\t\t请调节湿度至宜居环境\n");
				}
				if (!isInTarget(environmentTarget.get(roomType + "-voice"), voice)) {
					buff.append("\t\t\t噪声不在体感舒适范围内\n");
				}
				// The dialog is shown only when at least one compared reading is out of range.
				if (buff.length() > 0) {
					buff.insert(0, "该房间居住环境参考：\n\n");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							EquipmentActivity.this);
					builder.setTitle("健康提示");
					builder.setMessage(buff.toString());
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.setNegativeButton("不再显示",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor editor = getSharedPreferences(
											"config", Context.MODE_PRIVATE)
											.edit();
									editor.putBoolean("tooltip", false);
									editor.commit();
									dialog.dismiss();
								}
							});
					builder.show();
				}				
			}			
		}
	}

	/**
	 * Both bounds are exclusive. With "20:25", a value of 20 or 25 returns false and 22 returns
	 * true.
	 */
	private boolean isInTarget(String target, int value) {
		String[] targetData = target.split(":");
		return value > Integer.parseInt(targetData[0])
				&& value < Integer.parseInt(targetData[1]);
	}
	
	private boolean getTooltipState() {
		return getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean(
				"tooltip", true);
	}
}
