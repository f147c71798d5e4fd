/*
 * Lists the scenes as state buttons and switches the active scene when one is selected. The init
 * task connects to the device and runs loadSceneItem on its background thread. loadSceneItem sends
 * frame type 7 and keeps the SceneList of the first type 7 reply. Selecting a button starts
 * EnableSceneTask, which sends frame type 8 with the button's scene id. That task reports 0 when
 * there was no usable reply, -1 when the reply status was not "1", and otherwise the scene id.
 * When it reports a scene id, onPostExecute clears the container and rebuilds every button with
 * only that scene marked selected.
 */
package com.quatabex.smarthomeclient.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.common.StateButton;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneActivity extends SocketActivity {

	private LinearLayout container;

	/**
	 * Starts empty, so the build loop adds nothing if no type 7 reply arrives.
	 */
	private List<Map> scenes = new ArrayList<Map>();

	// 场景按钮点击监听器
	private View.OnClickListener btnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Map<String, String> scene = scenes.get(v.getId());

			// 启用场景
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "8");
			req.put("SceneId", scene.get("sceneid"));
			getOut().println(JSONUtil.toJson(req));

			try {
				// Lines that are not the type 8 reply for this scene are skipped. End of stream
				// returns without a toast.
				while (true) {
					String retJson = getIn().readLine();
					if (retJson == null) {
						return;
					}

					Map dataMap = JSONUtil.getMapFromJson(retJson);
					if (dataMap.get("FrameType").equals("8")
							&& dataMap.get("SceneId").equals(scene.get("sceneid") + "")) {
						Toast.makeText(SceneActivity.this, "启用场景：" + dataMap.get("scenename"),
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
			} catch (Exception e) {
				ioExceptionHandler();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showWaitDialog("载入中");
		setContentView(R.layout.activity_scene);

		// 获取 container
		container = (LinearLayout) findViewById(R.id.container);

		this.getInitSocketTask().execute(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_scene, menu);
		return true;
	}

	/**
	 * Runs on the init task's background thread. Discards lines until a frame type 7 reply; if the
	 * stream ends first, scenes stays empty.
	 */
	private void loadSceneItem() {
		// 查询场景信息
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("FrameType", "7");
		getOut().println(JSONUtil.toJson(req));

		try {
			while (true) {
				String retJson = getIn().readLine();
				if (retJson == null) {
					break;
				}

				Map dataMap = JSONUtil.getMapFromJson(retJson);
				if (dataMap.get("FrameType").equals("7")) {
					// The SceneList value is turned back into text and parsed into a list of maps,
					// one map per scene.
					scenes = JSONUtil.getListFromJson(dataMap.get("SceneList")
							.toString());

					break;
				}
			}
		} catch (IOException e) {
			ioExceptionHandler();
		}
	}

	/**
	 * The wait dialog stays up until EnableSceneTask's onPostExecute hides it or the screen
	 * finishes.
	 */
	private StateButton.OnSelectListener onSelectListener = new StateButton.OnSelectListener() {
		@Override
		public void onSelectListener(StateButton stateButton) {

			showWaitDialog("场景开启中");
			new EnableSceneTask().execute(stateButton.getId());
		}
	};

	private class EnableSceneTask extends AsyncTask<Integer, String, Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			// Stays 0 when the stream has ended or an exception is caught, which onPostExecute
			// treats as a lost connection.
			Integer result = 0;

			// 启用场景
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "8");
			// The button's view id is the scene id, set in buildSceneItem.
			req.put("SceneId", params[0] + "");
			getOut().println(JSONUtil.toJson(req));

			try {
				// 应答信息
				String resp = getIn().readLine();

				if (resp != null) {
					// Status "1" returns the scene id. Any other status returns -1, so the UI
					// keeps the old selection.
					String status = JSONUtil.getMapFromJson(resp).get("Status").toString();
					if ("1".equals(status)) {
						result = params[0];
					} else {
						result = -1;
					}
				}
			} catch (SocketTimeoutException ex) {
				// arg1 of 0 makes timeoutHandler show the timeout toast and finish the screen on
				// the UI thread.
				Message message = timeoutHandler.obtainMessage();
				message.arg1 = 0;
				timeoutHandler.sendMessage(message);
			} catch (IOException e) {
				ioExceptionHandler();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer sceneId) {
			if (sceneId.equals(0)) {
				Toast.makeText(SceneActivity.this, "中控连接丢失，请稍后再试", Toast.LENGTH_SHORT).show();
				finish();
			} else if (sceneId.equals(-1)) {
				hideWaitDialog();
				Toast.makeText(SceneActivity.this, "操作正在执行，请稍后", Toast.LENGTH_SHORT).show();
			} else {
				// Views are removed first, otherwise the rebuild would append a second set of
				// buttons.
				container.removeAllViews();
				buildSceneItem(sceneId);
				hideWaitDialog();
				Toast.makeText(SceneActivity.this, "启用场景切换成功", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void buildSceneItem() {
		for (int i = 0; i < scenes.size(); i++) {
			// The icon is sceneicon1 plus the sceneimg offset; for example, "2" selects the
			// resource two ids after sceneicon1.
			Map<String, String> scene = scenes.get(i);

			// 场景图片资源 id 从第一张场景图片依次排列
			StateButton sceneBtn = new StateButton(SceneActivity.this,
					R.drawable.sceneicon1 + Integer.parseInt(scene.get("sceneimg")), scene.get("scenename"), false);
			// The scene id, not the list index, becomes the view id, and the select listener
			// passes it on to EnableSceneTask.
			sceneBtn.setId(Integer.parseInt(scene.get("sceneid")));
			sceneBtn.setOnSelectListener(onSelectListener);
			container.addView(sceneBtn);
		}
	}

	/**
	 * Rebuild after a switch: every button keeps its scene's drawable, and only the one whose id
	 * equals sceneId is marked selected.
	 */
	private void buildSceneItem(Integer sceneId) {
		for (int i = 0; i < scenes.size(); i++) {
			Map<String, String> scene = scenes.get(i);
			// Parsed to Integer so that sceneId.equals(id) compares values.
			Integer id = Integer.parseInt(scene.get("sceneid"));

			StateButton sceneBtn = new StateButton(SceneActivity.this,
					R.drawable.sceneicon1 + Integer.parseInt(scene.get("sceneimg")), scene.get("scenename"), sceneId.equals(id));
			sceneBtn.setId(id);
			sceneBtn.setOnSelectListener(onSelectListener);
			container.addView(sceneBtn);
		}
	}

	@Override
	public void doHandler() {
		loadSceneItem();
	}

	@Override
	public void doPostHandler() {
		if (isInitFlag()) {
			// The first build passes false for every button, so no scene is shown as selected.
			buildSceneItem();
		} else {
			closeActivity();
		}
	}
}
