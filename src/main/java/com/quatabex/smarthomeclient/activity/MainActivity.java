/*
 * Main menu. Each button opens a feature screen, and the voice button starts the system speech
 * recognizer. When the voice command list is empty, doHandler fetches it from the gateway with a
 * FrameType 17 request. doPostHandler turns that list into a phrase-to-id map and then either
 * opens AuthorizedActivity or reads memberCode from preferences. Phrases returned to
 * onActivityResult are matched against the map in SendVoiceOrderTask, and a match is sent as
 * FrameType 18 over the streams from getOut and getIn.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主菜单
 */
public class MainActivity extends SocketActivity {

	/**
	 * Ties the startActivityForResult call for speech to the check in onActivityResult.
	 */
	private static final int REQUEST_CODE = 1;
	
	/**
	 * Reset on every onCreate; onResume finishes this screen when it is true and memberCode is
	 * still null.
	 */
	public static boolean resumeFlag = false;
	
	/**
	 * Static so other screens can read it; MonitorActivity sends it as Competence. Null until
	 * loadMember reads it from preferences.
	 */
	public static String memberCode;
	
	/**
	 * Filled by doHandler from the VoiceList reply; each entry must carry voicename and voiceid,
	 * which doPostHandler reads.
	 */
	private List<Map> voiceOrders = new ArrayList<Map>();
	
	private Button roomBtn;
	private Button securityBtn;
	private Button environmentBtn;
	private Button monitorBtn;
	private Button sceneBtn;
	private Button commonEquipBtn;
	private Button remoteBtn;
	private Button moreBtn;
	private Button voiceBtn;
	/**
	 * Built only in doPostHandler after a successful init; keys are spoken phrases, values are
	 * voice ids.
	 */
	private Map<String, String> orderMap;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resumeFlag = false;
		
		setContentView(R.layout.activity_main);
		
		showWaitDialog("载入中");

		roomBtn = (Button) findViewById(R.id.btn_room);
		securityBtn = (Button) findViewById(R.id.btn_security);
		environmentBtn = (Button) findViewById(R.id.btn_environment);
		monitorBtn = (Button) findViewById(R.id.btn_monitor);
		sceneBtn = (Button) findViewById(R.id.btn_scene);
		commonEquipBtn = (Button) findViewById(R.id.btn_common_equip);
		remoteBtn = (Button) findViewById(R.id.btn_remote);
		moreBtn = (Button) findViewById(R.id.btn_more);
		voiceBtn = (Button) findViewById(R.id.btn_voice);
		
		roomBtn.setOnClickListener(btnListener);
		securityBtn.setOnClickListener(btnListener);
		environmentBtn.setOnClickListener(btnListener);
		monitorBtn.setOnClickListener(btnListener);
		sceneBtn.setOnClickListener(btnListener);
		commonEquipBtn.setOnClickListener(btnListener);
		remoteBtn.setOnClickListener(btnListener);
		moreBtn.setOnClickListener(btnListener);
		voiceBtn.setOnClickListener(btnListener);
		
		getInitSocketTask().execute(true);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu.NONE is 0, so an item with id 0 closes the screen; the event still goes on to
		// super.
		if (item.getItemId() == Menu.NONE) {
			finish();
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			// The recognizer returns several candidate phrases, best first; the whole list goes to
			// the task, which tries them in that order.
			List<String> list = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			showWaitDialog("发送中");
			new SendVoiceOrderTask().execute(list);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 跳转Activity
	 * @param clazz
	 */
	private void gotoActivity(Class clazz) {
		// The menu itself is not finished, so back returns to it from the opened screen.
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, clazz);
		startActivity(intent);
	}

	/**
	 * 主菜单按钮监听器
	 */
	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_room:
				gotoActivity(RoomActivity.class);
				break;
			case R.id.btn_security:
				gotoActivity(SecurityActivity.class);
				break;
			case R.id.btn_environment:
				gotoActivity(EnvironmentActivity.class);
				break;
			case R.id.btn_monitor:
				gotoActivity(MonitorActivity.class);
				break;
			case R.id.btn_scene:
				gotoActivity(SceneActivity.class);
				break;
			case R.id.btn_remote:
				gotoActivity(RemoteActivity.class);
				break;
			case R.id.btn_common_equip:
				gotoActivity(CommonEquipmentActivity.class);
				break;
			case R.id.btn_more:
				gotoActivity(MoreActivity.class);
				break;
			case R.id.btn_voice:
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "说出命令");

				try {
					// ActivityNotFoundException means no app handles speech recognition, which is
					// reported instead of crashing.
					startActivityForResult(intent, REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MainActivity.this, "请安装\"语音搜索\"应用后再使用此功能", Toast.LENGTH_LONG).show();
				}

				break;
			}
		}
	};

	@Override
	public void doHandler() throws IOException {
		// The list is fetched only while empty, so later runs reuse it. A reply without VoiceList
		// leaves it empty, and the next run asks again.
		if (voiceOrders.size() == 0) {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "17");
			
			// One JSON line is sent and one line is read back; a null from readLine means the
			// stream closed, and nothing is stored.
			getOut().println(JSONUtil.toJson(req));
			
			String resp = getIn().readLine();
			
			if (resp != null) {
				Map respMap = JSONUtil.getMapFromJson(resp);
				
				if (respMap.get("VoiceList") != null) {
					// The VoiceList value is turned back into JSON text and parsed again as a list
					// of maps.
					voiceOrders = JSONUtil.getListFromJson(respMap.get("VoiceList").toString());
				}
			}
		}
	}

	@Override
	public void doPostHandler() {
		// If init failed, the screen closes instead of building the map.
		if (isInitFlag()) {
			orderMap = new HashMap<String, String>();
			
			for (Map voiceOrder : voiceOrders) {
				// When two entries share a voicename, the later one overwrites the earlier, so the
				// last id wins.
				orderMap.put(voiceOrder.get("voicename").toString(), voiceOrder.get("voiceid").toString());
			}
			
			loadMember();
		} else {
			closeActivity();
		}
	}
	
	/**
	 * 加载层级代码，如果为获取则调转授权页面
	 */
	private void loadMember() {
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		// The default is true, so until a false value is saved, every load opens
		// AuthorizedActivity and memberCode keeps its previous value.
		boolean authorize = sp.getBoolean("authorize", true);
		
		if (authorize) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, AuthorizedActivity.class);
			startActivity(intent);
		} else {
			memberCode = sp.getString("memberCode", null);
		}
	}
	
	@Override
	protected void onResume() {
		// Checked before super.onResume, so a menu returning without a member code after
		// resumeFlag was set closes itself.
		if (resumeFlag && memberCode == null) {
			finish();
		}

		super.onResume();
	}

	/**
	 * 发送语音命令任务
	 *
	 *
	 */
	private class SendVoiceOrderTask extends AsyncTask<List<String>, String, String> {
		
		/**
		 * Becomes false only when no phrase matched. This lets onPostExecute tell "no match" apart
		 * from "matched but no reply" (true with a null response).
		 */
		private boolean matched = true;
		
		@Override
		protected String doInBackground(List<String>... params) {
			List<String> list = params[0];
			String voiceId = null;
			
			
			// Example: with candidates A and B and only B in orderMap, B's id is sent; the first
			// candidate found wins.
			for (String order : list) { // 循环一个一个去匹配是否存在相应的命令
				voiceId = orderMap.get(order);
				
				if (voiceId != null) { // 如果存在，结束匹配
					break;
				}
			}
			
			if (voiceId != null) {
				Map<String, Object> req = new HashMap<String, Object>();
				req.put("FrameType", "18");
				req.put("VoiceId", voiceId);
				getOut().println(JSONUtil.toJson(req));
				
				try {
					// On IOException, control falls through to return null, which onPostExecute
					// reports as a timeout.
					return getIn().readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				matched = false;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String resp) {
			hideWaitDialog();
			
			if (matched) {
				if (resp != null) {
					hideWaitDialog();
					
					Map respMap = JSONUtil.getMapFromJson(resp);
					// Only Status "1" gives feedback; any other status closes the dialog silently.
					if (respMap.get("Status").equals("1")) {
						Toast.makeText(MainActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(MainActivity.this, "发送命令超时，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(MainActivity.this, "无匹配语言控制命令，请重试", Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
	
}
