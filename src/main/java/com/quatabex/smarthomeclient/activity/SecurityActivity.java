/*
 * Shows each room's arm state as a switch, plus a master toggle for all rooms. On connect, frame
 * type 4 fetches the rooms. Each room becomes a SwitchButton with its roomid as view id, checked
 * when roomstatus is "1". armedCount counts the checked rooms, and the master toggle is checked
 * when every room is armed. Flipping a room or the master toggle sends frame type 5 with Status
 * "1" or "0" and a RoomId, where "-1" means all rooms. After any reply line it fetches the list
 * again on the same background thread. onPostExecute then rebuilds every switch for the master
 * toggle, or adjusts the count locally for one room.
 */
package com.quatabex.smarthomeclient.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.common.SwitchButton;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityActivity extends SocketActivity {

	private LinearLayout container, switchContainer;
	private ToggleButton switchAllBtn;

	private List<Map> securities;
	/**
	 * Set only by the master toggle's listener, so onPostExecute knows to rebuild all switches,
	 * and cleared after every task.
	 */
	private boolean isAllBtn = false;
	/**
	 * Compared with securities.size() to decide the master toggle's state.
	 */
	private int armedCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showWaitDialog("载入中");
		setContentView(R.layout.activity_security);

		// 获取 container
		container = (LinearLayout) findViewById(R.id.container);
		switchContainer = (LinearLayout) findViewById(R.id.switch_container);
		switchAllBtn = (ToggleButton) findViewById(R.id.switchAllBtn);

		this.getInitSocketTask().execute(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scene, menu);
		return true;
	}

	// 切换状态监听器
	private SwitchButton.OnCheckedChangeListener onCheckedChangeListener = new SwitchButton
			.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
			showWaitDialog("执行中");
			// The switch's view id is its roomid.
			new SendOptionTask().execute(isChecked ? "1" : "0", switchButton.getId() + "");
		}
	};

	// 切换控制按键监听器
	private CompoundButton.OnCheckedChangeListener switchAllBtnListener = new CompoundButton
			.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			isAllBtn = true;

			showWaitDialog("执行中");
			// RoomId "-1" addresses all rooms at once.
			new SendOptionTask().execute(isChecked ? "1" : "0", "-1");
		}
	};

	// 查询安防信息
	private void loadSecurityItem() {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("FrameType", "4");
		getOut().println(JSONUtil.toJson(req));

		try {
			String resp = getIn().readLine();
			if (resp != null) {
				Log.i("SecurityActivity", resp);
				Map respMap = JSONUtil.getMapFromJson(resp);
				// Any other frame, or a reply without RoomList, gives an empty list. If the stream
				// has ended, securities keeps its previous value.
				if (respMap.get("FrameType").equals("4") && respMap.get("RoomList") != null) {
					securities = JSONUtil.getListFromJson(respMap.get("RoomList").toString());
				} else {
					securities = new ArrayList<Map>();
				}
			}
		} catch (IOException e) {
			ioExceptionHandler();
		}
	}

	// 生成安防项
	private void buildSecurityItem() {

		// Reset here because each rebuild counts again from the current list.
		armedCount = 0;
		for (int i = 0; securities != null && i < securities.size(); i++) {
			Map<String, String> security = securities.get(i);
			armedCount = "1".equals(security.get("roomstatus")) ? armedCount + 1 : armedCount;

			SwitchButton securityBtn = new SwitchButton(SecurityActivity.this, R.drawable.room_icon,
					security.get("roomname"), true, "1".equals(security.get("roomstatus")));
			securityBtn.setId(Integer.parseInt(security.get("roomid")));
			securityBtn.setOnCheckedChangeListener(onCheckedChangeListener);
			container.addView(securityBtn);
			// The master switch row becomes visible only when at least one room exists.
			switchContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void doHandler() {
		loadSecurityItem();
	}

	@Override
	public void doPostHandler() {
		if (isInitFlag()) {
			buildSecurityItem();
			// For example, 2 of 3 rooms armed leaves it unchecked. An empty list gives 0 == 0 and
			// checks it.
			switchAllBtn.setChecked(securities != null && armedCount == securities.size());
			// The listener is attached after setChecked so that the initial state sends no
			// command.
			switchAllBtn.setOnCheckedChangeListener(switchAllBtnListener);
		} else {
			closeActivity();
		}
	}

	private class SendOptionTask extends AsyncTask<String, String, String> {

		/**
		 * Kept from doInBackground so that onPostExecute can tell a master command from a
		 * single-room command.
		 */
		private String status, roomId;

		@Override
		protected String doInBackground(String... params) {
			status = params[0];
			roomId = params[1];

			// 获取 控制状态
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "5");
			req.put("Status", status);
			req.put("RoomId", roomId);
			getOut().println(JSONUtil.toJson(req));

			String resp = null;
			try {
				resp = getIn().readLine();

				if (resp != null) {
					// The reply's contents are not checked. Any line triggers a fresh frame type 4
					// query, so securities matches the device before a rebuild.
					loadSecurityItem();
				}
			} catch (SocketTimeoutException ex) {
				Message message = timeoutHandler.obtainMessage();
				message.arg1 = 0;
				timeoutHandler.sendMessage(message);
			} catch (IOException e) {
				ioExceptionHandler();
			}

			// null, from end of stream or a caught exception, makes onPostExecute show a toast and
			// finish.
			return resp;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				if (roomId.equals("-1")) {
					if (isAllBtn) {
						// Every room switch may have changed, so they are all rebuilt from the
						// list that was just reloaded.
						container.removeAllViews();
						buildSecurityItem();
					}
				} else {
					// For a single room the count is adjusted locally instead of rebuilding.
					// Unchecking any room always unchecks the master toggle. Its listener is
					// detached meanwhile, so the toggle only shows the state and sends nothing.
					switchAllBtn.setOnCheckedChangeListener(null);
					if (status.equals("0")) {
						armedCount--;
						switchAllBtn.setChecked(false);
					} else {
						armedCount++;
						// For example, with 3 rooms and 2 armed, arming the third makes 3 equal 3
						// and checks the master toggle.
						if (armedCount == securities.size()) {
							switchAllBtn.setChecked(true);
						}
					}
					switchAllBtn.setOnCheckedChangeListener(switchAllBtnListener);
				}

				hideWaitDialog();
			} else {
				Toast.makeText(SecurityActivity.this, "中控设备通行失败，请检查网络", Toast.LENGTH_SHORT).show();
				finish();
			}

			// Cleared on both paths so that the next single-room change is not taken for a master
			// change.
			isAllBtn = false;
		}

	}
}
