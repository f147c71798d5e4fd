/*
 * Shows the learned buttons of one device's remote and sends the learned command when a button is
 * tapped. The device id and name come from the starting intent. doHandler requests the learned
 * list (frame 11), and doPostHandler lays the items out as buttons, two per row. Each button's id
 * is its studyid, which the click listener sends as a frame-12 order through SendOrderTask.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonRemoteActivity extends SocketActivity {

	private String equipId;
	private String equipName;
	private TextView remoteLabel;
	private List<Map> remoteItems;
	private LinearLayout container;
	private RelativeLayout.LayoutParams itemRowLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	private RelativeLayout.LayoutParams leftItemLayoutParams = new RelativeLayout.LayoutParams(
			160, 80);
	private RelativeLayout.LayoutParams rightItemLayoutParams = new RelativeLayout.LayoutParams(
			160, 80);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showWaitDialog("载入中");
		setContentView(R.layout.activity_remote_common);
		remoteLabel = (TextView) findViewById(R.id.remoteLabel);
		container = (LinearLayout) findViewById(R.id.container);
		Intent intent = getIntent();
		equipId = intent.getStringExtra("equipId");
		equipName = intent.getStringExtra("equipName");
		remoteLabel.setText(equipName + "遥控器");
		getInitSocketTask().execute(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scene, menu);
		return true;
	}

	/**
	 * Reads reply lines until one has FrameType "11", discarding any other frames. If the stream
	 * ends first, remoteItems stays null and buildRemoteItem draws nothing.
	 */
	private void loadRemoteItem() {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("FrameType", "11");
		req.put("EquipId", equipId);
		getOut().println(JSONUtil.toJson(req));
		try {
			// 跳过其他类型的帧，直到收到学习列表
			String resp = getIn().readLine();
			while (resp != null) {
				Log.i("CommonRemoteActivity", resp);
				Map respMap = JSONUtil.getMapFromJson(resp);
				if (respMap.get("FrameType").equals("11")) {
					remoteItems = JSONUtil.getListFromJson(respMap.get(
							"StudyList").toString());
					break;
				}
				resp = getIn().readLine();
			}
		} catch (IOException e) {
			toastOnUiThread(R.string.message_device_connect_fail);
		}
	}

	/**
	 * Items at even indexes start a new centred row and take the left params (200 px right
	 * margin); odd indexes join that row with the right params (200 px left margin). E.g. five
	 * items give rows (0,1), (2,3) and (4) alone on the left.
	 */
	private void buildRemoteItem() {
		RelativeLayout rowItemLayout = null;
		leftItemLayoutParams.setMargins(0, 0, 200, 0);
		rightItemLayoutParams.setMargins(200, 0, 0, 0);
		// Null when loading failed or the stream ended before a frame-11 reply.
		if (remoteItems == null) {
			return;
		}
		for (int i = 0; i < remoteItems.size(); i++) {
			Map<String, String> remoteItem = remoteItems.get(i);
			Button button = new Button(this);
			// The id carries the studyid to onClickListener, so studyid must be numeric.
			button.setId(Integer.parseInt(remoteItem.get("studyid")));
			button.setBackgroundResource(R.drawable.common_button_select);
			button.setText(remoteItem.get("studyname"));
			button.setTextColor(Color.WHITE);
			button.setOnClickListener(onClickListener);
			if (i % 2 == 0) {
				rowItemLayout = new RelativeLayout(this);
				rowItemLayout.setGravity(Gravity.CENTER);
				rowItemLayout.setLayoutParams(itemRowLayoutParams);
				rowItemLayout.setPadding(0, 30, 0, 0);
				container.addView(rowItemLayout);
				button.setLayoutParams(leftItemLayoutParams);
			} else {
				button.setLayoutParams(rightItemLayoutParams);
			}
			rowItemLayout.addView(button);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showWaitDialog("发送中");
			new SendOrderTask().execute(v.getId() + "");
		}
	};

	private class SendOrderTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String studyId = params[0];
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "12");
			req.put("EquipId", CommonRemoteActivity.this.equipId);
			req.put("StudyId", studyId);
			CommonRemoteActivity.this.getOut().println(JSONUtil.toJson(req));
			String resp = null;
			try {
				resp = CommonRemoteActivity.this.getIn().readLine();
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
				Toast.makeText(CommonRemoteActivity.this, "发送命令超时，请稍后再试",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

	}

	public void doHandler() {
		loadRemoteItem();
	}

	public void doPostHandler() {
		if (isInitFlag()) {
			buildRemoteItem();
		} else {
			closeActivity();
		}
	}
}
