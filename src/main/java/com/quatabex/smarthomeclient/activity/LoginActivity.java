/*
 * Login screen. It prefills the name and password from a private file. The login button sends one
 * line "3@name#password" over a new socket to the configured server on a background task. The
 * server's one-line reply is either one of two failure flags or the device address, which goes
 * into the inherited deviceIp before MainActivity opens and this screen finishes. The quick-login
 * button skips the network and copies staticDeviceIp instead, and the settings button opens
 * ServerConfigActivity.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 登录页面
 */
public class LoginActivity extends SocketActivity {

	/**
	 * Replies the server sends in place of a device address; any other non-null reply counts as a
	 * successful login.
	 */
	private static final String FLAG_AUTHORIZE_FAIL = "-1";
	private static final String FLAG_DEVICE_OFF = "-2";
	/**
	 * Private file holding one line "name#password", written by saveAccount and read by
	 * loadAccount.
	 */
	private static final String FILE_ACCOUNT = "account.dat";


	private EditText nameText;
	private EditText passwordText;
	private Button loginButton;
	private Button quickLoginButton;
	private ImageButton serverConfigButton;
	/**
	 * 登陆账号
	 */
	private String name;

	/**
	 * 登陆密码
	 */
	private String password;

	/**
	 * Last reply line from the server, set in doInBackground; null after any connection or I/O
	 * failure.
	 */
	private String result;

	/**
	 * 错误提示信息
	 */
	private String errorMsg;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		nameText = (EditText) findViewById(R.id.text_name);
		passwordText = (EditText) findViewById(R.id.text_password);

		loginButton = (Button) findViewById(R.id.btn_login);
		quickLoginButton=(Button)findViewById(R.id.btn_quickLogin);
		serverConfigButton = (ImageButton) findViewById(R.id.btn_server_config);

		// Element 0 is the name and element 1 the password, in the order saveAccount wrote them.
		String[] account = loadAccount();
		if (account != null) {
			nameText.setText(account[0]);
			passwordText.setText(account[1]);
		}

		loginButton.setOnClickListener(loginBtnListener);
		quickLoginButton.setOnClickListener(loginBtnListener);
		serverConfigButton.setOnClickListener(loginBtnListener);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume rather than in onCreate, so values saved while ServerConfigActivity
		// was on top take effect on return; the literal defaults apply until an address or port
		// has been saved.
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		serverIp = sp.getString("address", "203.0.113.10");
		serverPort = sp.getInt("port", 11000);
	}

	/**
	 * 加载登陆账号和密码信息
	 * @return
	 */
	private String[] loadAccount() {
		// Stays null when no file has been saved yet, which tells onCreate to leave both fields
		// empty.
		String[] account = null;
		File file = getFileStreamPath(FILE_ACCOUNT);

		if (file.exists()) {
			try {
				FileInputStream fis = openFileInput(FILE_ACCOUNT);
				BufferedReader buff = new BufferedReader(new InputStreamReader(fis));
				// Only the first line is read; a stored line "user#pw" yields {"user", "pw"}.
				account = buff.readLine().split("#");
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return account;
	}

	/**
	 * Left empty because this screen does its network work in LoginTask.
	 */
	@Override
	public void doHandler() {}

	@Override
	public void doPostHandler() {}

	/**
	 * 保存登录账号和密码
	 * @param name
	 * @param password
	 */
	private void saveAccount(String name, String password) {
		try {
			// MODE_PRIVATE without append replaces earlier content, so the file holds only the
			// credentials of the latest attempt.
			FileOutputStream fos = openFileOutput(FILE_ACCOUNT, Context.MODE_PRIVATE);
			fos.write((name + "#" + password).getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登录功能
	 * 
	 *
	 */
	private class LoginTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String name = params[0];
			String password = params[1];

			Socket socket = new Socket();
			InetSocketAddress socketAddress = new InetSocketAddress(serverIp, serverPort);

			// Saved before connecting, so the entered values are kept even when the server cannot
			// be reached.
			saveAccount(name, password);

			try {
				// timeout comes from the parent class; when it expires, the SocketTimeoutException
				// branch below sets the message.
				socket.connect(socketAddress, timeout);

				// Autoflush makes println send the request at once; without it readLine below
				// would wait on a request still held in the buffer.
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

				// Example request "3@user#pw"; the whole reply is one line, and readLine gives
				// null if the server closes without sending one.
				out.println("3" + "@" + name + "#" + password);
				result = in.readLine();
			} catch (SocketTimeoutException e) {
				errorMsg = "智能家居服务端IP连接失败，请联系服务商";
				result = null;
			} catch (IOException e) {
				errorMsg = "智能家居服务端IP连接失败，请联系服务商";
				result = null;
			} finally {
				// isConnected is false when connect failed, so close runs here only for a socket
				// that reached the server.
				if (socket != null && socket.isConnected()) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Hides the dialog shown before execute, whatever the outcome.
			hideWaitDialog();
			
			if (result != null) {
				if (result.equals(FLAG_AUTHORIZE_FAIL)) { // 授权验证失败
					// Only the password is cleared, so the name stays for the next try.
					passwordText.setText("");
					Toast.makeText(LoginActivity.this, R.string.message_login_error, Toast.LENGTH_SHORT).show();
				} else if (result.equals(FLAG_DEVICE_OFF)) { // 网关设备连接失败
					Toast.makeText(LoginActivity.this, R.string.message_device_connect_fail, Toast.LENGTH_SHORT).show();
				} else { // 登录成功
					// Any reply other than the two flags is taken as the device address used by
					// later screens.
					deviceIp = result;
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// finish drops this screen from the back stack, so pressing back in
					// MainActivity does not return to login.
					finish();
				}
			} else { // 服务端连接失败
				Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * One listener serves all three buttons and tells them apart by view id.
	 */
	private View.OnClickListener loginBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View btn) {
			switch (btn.getId()) {
				case R.id.btn_quickLogin:
					// No server exchange: the device address comes from staticDeviceIp in the
					// parent class.
					deviceIp = staticDeviceIp;
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
					break;
				case R.id.btn_login:
					name = nameText.getText().toString();
					password = passwordText.getText().toString();

					// Either field empty stops here, before the dialog or the task starts.
					if (name == null || "".equals(name) || password == null || "".equals(password)) {
						Toast.makeText(LoginActivity.this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
						return;
					}

					showWaitDialog("登录中");
					// The arguments are passed in this order to match params[0] and params[1] in
					// doInBackground.
					new LoginTask().execute(name, password);
					break;
				case R.id.btn_server_config:
					Intent configActivity = new Intent();
					configActivity.setClass(LoginActivity.this, ServerConfigActivity.class);
					startActivity(configActivity);
					break;
			}
		}
	};
}
