/*
 * Lets the user pick a household member from a list fetched from the device and confirm it with a
 * password. onCreate clears MainActivity.memberCode, shows a wait dialog and starts the init task
 * inherited from SocketActivity. Its doHandler step reads the member list over the inherited
 * getIn/getOut streams, and doPostHandler then either fills the spinner or closes the page.
 * Pressing OK runs AuthorizeTask on its own socket, and a successful reply is kept in
 * MainActivity.memberCode and in the "config" preferences before the page finishes.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizedActivity extends SocketActivity {
	//身份选择
	private Spinner membersSpinner;
	
	private EditText passwordText;
	
	//确定按钮
	private Button okBtn;
	
	//该家庭所有成员列表
	private List<Map> members = new ArrayList<Map>();
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("身份验证");
		MainActivity.resumeFlag = true;
		// Cleared on entry, so only a successful AuthorizeTask sets a member code again while this
		// page is open.
		MainActivity.memberCode = null;
		//显示进度框
        showWaitDialog("载入中");
        //导入界面
		setContentView(R.layout.activity_authorized);
		
		membersSpinner = (Spinner) this.findViewById(R.id.spinner_members);
		passwordText = (EditText) this.findViewById(R.id.text_password);
		okBtn = (Button) this.findViewById(R.id.btn_ok);
		//设置确定按钮监听
		okBtn.setOnClickListener(onClickListener);
		//初始化
		getInitSocketTask().execute(true);
    }

	/**
	 * 确定按钮的监听器
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override public void onClick(View view) {
			//username
			String member = (String) membersSpinner.getSelectedItem();
			String password = passwordText.getText().toString();
			
			// An empty password is rejected locally, so no request reaches the device.
			if(password == null || "".equals(password)) {
				Toast.makeText(AuthorizedActivity.this, "角色验证密码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			
			//执行验证
			new AuthorizeTask().execute(member, password);
		}
	};
	
	/**
	 * 进行身份验证
	 **/
	private class AuthorizeTask extends AsyncTask<String, String, String> {
		
		@Override protected String doInBackground(String... params) {
			String code = null;
			String name = params[0];
			String password = params[1];
			
			// Each attempt opens a fresh socket separate from the init connection, and the finally
			// block closes it whether connect, write or read fails.
			Socket socket = new Socket();
			InetSocketAddress socketAddress = new InetSocketAddress(deviceIp, devicePort);
			try {
				Map<String, Object> req = new HashMap<String, Object>();
				req.put("FrameType", "19");
				req.put("UserName", name);
				req.put("PassWord", password);
				
				socket.connect(socketAddress, timeout);
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
				out.println(JSONUtil.toJson(req));
				// Only one reply line is read; if the stream ends first, code stays null and
				// onPostExecute reports a connection failure.
				String resp = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
				if(resp != null) {
					Map respMap = JSONUtil.getMapFromJson(resp);
					code = respMap.get("Competence").toString();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return code;
		}
		
		/**
		 * The result falls into one of three cases: null means the connection failed, "-99" means
		 * a wrong password and clears the field, and any other value counts as success.
		 */
		@Override protected void onPostExecute(String code) {
			// -99 验证密码错误; null 连接失败
			if(code == null) {
				Toast.makeText(AuthorizedActivity.this, R.string.message_device_connect_fail, Toast.LENGTH_SHORT).show();
			} else if("-99".equals(code)) {
				passwordText.setText("");
				Toast.makeText(AuthorizedActivity.this, "验证密码错误", Toast.LENGTH_SHORT).show();
			} else {
				// Any other Competence value, for example "3", is kept in memory and persisted
				// under "memberCode".
				MainActivity.memberCode = code;//保存验证码
				//将验证码写入配置文件
				SharedPreferences config = getSharedPreferences("config", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = config.edit();
				editor.putString("memberCode", code);
				// commit writes the preference synchronously, so it is stored before finish()
				// closes the page.
				editor.commit();
				finish();	
			}
		}
	}
	
	/**
	 * 加载成员
	 */
	private void loadMembers() {
		//请求信息
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("FrameType", "20");
		//发送请求
		getOut().println(JSONUtil.toJson(req));
		String resp;
		try {
			resp = this.getIn().readLine();

			if(resp != null) {
				//转换
				Map respMap = JSONUtil.getMapFromJson(resp);
				//解析
				if(respMap.get("UserList") != null) {
					// A reply without UserList yields an empty list, so the spinner shows no
					// entries; if no reply line arrives, members keeps its earlier value.
					members = JSONUtil.getListFromJson(respMap.get("UserList").toString());
				} else {
					members = new ArrayList<Map>();
				}	
			}
		} catch (IOException e) {
			//连接错误
			toastOnUiThread(R.string.message_device_connect_fail);
		} 		
	}
	
	/**
	 * 构建成员
	 */
	private void buildMemberSpinner() {
		//显示信息
		String[] data = new String[members.size()];
		for(int i = 0; i < data.length; i ++) {
			// Every member map must carry a "username" entry, and spinner positions follow the
			// UserList order.
			data[i] = members.get(i).get("username").toString();
		}
		//添加适配器 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
		membersSpinner.setAdapter(adapter);
	}

	@Override public void doHandler() throws IOException {
		// 加载成员列表
		this.loadMembers();
	}

	@Override public void doPostHandler() {
		// When the init step did not succeed, the page closes instead of showing a spinner with no
		// entries.
		if(isInitFlag()) {
            //设置成员列表
            buildMemberSpinner();
		} else {
			//关闭页面
			closeActivity();
		}
	}
}
