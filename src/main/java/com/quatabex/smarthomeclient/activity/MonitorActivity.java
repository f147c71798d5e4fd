/*
 * Camera viewer. doHandler asks the gateway for the camera list, sending a FrameType 6 request
 * with MainActivity.memberCode as Competence. doPostHandler fills a spinner with camera names and
 * shows the first camera. Choosing another entry loads that camera's page into the WebView, with
 * the account and password placed in the URL. The raw list text is kept in cameraData, so a later
 * load parses it again instead of asking the server.
 */
package com.quatabex.smarthomeclient.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorActivity extends SocketActivity {
	
	private Spinner cameraSpinner;
	private WebView monitorPage;
	
	/**
	 * Spinner positions index this list, so both must stay in the same order.
	 */
	private List<Map> cameras = new ArrayList<Map>();
	/**
	 * JSON text of the last CameraList received; once it is set, loadCameras sends no further
	 * request.
	 */
	private String cameraData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showWaitDialog("载入中");
		
		setContentView(R.layout.activity_monitor);
		
		cameraSpinner = (Spinner) findViewById(R.id.spinner_camera);
		monitorPage = (WebView) findViewById(R.id.monitorPage);
		monitorPage.getSettings().setBuiltInZoomControls(true);
		monitorPage.getSettings().setJavaScriptEnabled(true);
		monitorPage.getSettings().setPluginsEnabled(true);
		
		getInitSocketTask().execute(true);
	}
	
	/**
	 * 加载摄像头信息
	 */
	private void loadCameras() {
		if (cameraData != null) {
			cameras = JSONUtil.getListFromJson(cameraData);
		} else {
			Map<String, Object> req = new HashMap<String, Object>();
			req.put("FrameType", "6");
			req.put("Competence", MainActivity.memberCode);
			
			getOut().println(JSONUtil.toJson(req));
			
			String resp;
			try {
				resp = getIn().readLine();
				
				if (resp != null) {
					Map respMap = JSONUtil.getMapFromJson(resp);
					if (respMap.get("CameraList") != null) {
						cameraData = respMap.get("CameraList").toString();
						cameras = JSONUtil.getListFromJson(cameraData);
					} else {
						// A reply without CameraList empties the list, while a null reply leaves
						// it unchanged.
						cameras = new ArrayList<Map>();
					}
				}
			} catch (IOException e) {
				// On IOException, a message is shown through the parent's toastOnUiThread, and
				// cameras keeps its previous contents.
				toastOnUiThread(R.string.message_device_connect_fail);
			}
		}
	}
	
	/**
	 * 创建摄像头选择
	 */
	private void buildCameraSpinner() {
		// Names are taken in list order, so spinner index i refers to cameras.get(i).
		String data[] = new String[cameras.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = cameras.get(i).get("cameraname").toString();
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
		cameraSpinner.setAdapter(adapter);
		cameraSpinner.setOnItemSelectedListener(onItemSelectedListener);
	}

	@Override
	public void doHandler() {
		loadCameras();
	}

	@Override
	public void doPostHandler() {
		if (isInitFlag()) {
			// With no cameras, neither the spinner nor the page is set up.
			if (cameras.size() > 0) {
				buildCameraSpinner();
				
				// The first camera is shown straight away, using the same fields the spinner
				// listener reads.
				String ip = cameras.get(0).get("cameraip").toString();
				String port = cameras.get(0).get("cameraport").toString();
				String account = cameras.get(0).get("account").toString();
				String password = cameras.get(0).get("password").toString();
				
				loadCamera(ip, port, account, password);
			}
		} else {
			closeActivity();
		}
	}
	
	private AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
			String ip = cameras.get(index).get("cameraip").toString();
			String port = cameras.get(index).get("cameraport").toString();
			String account = cameras.get(index).get("account").toString();
			String password = cameras.get(index).get("password").toString();
			
			loadCamera(ip, port, account, password);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};
	
	private void loadCamera(String ip, String port, String account, String password) {
		String monitorIp;
		// When deviceIp starts with that prefix, the camera's own ip is used. Otherwise deviceIp
		// is paired with the camera's port; for example, port "81" gives deviceIp + ":81".
		if (deviceIp.startsWith("192.168.")) {
			monitorIp = ip + ":" +port;
		} else {
			monitorIp = deviceIp + ":" + port;
		}
		
		String url = "http://" + account + ":" + password + "@" + monitorIp + "/";
		monitorPage.loadUrl(url);
	}
	
}
