/*
 * Base screen that talks to the device or server in line-delimited UTF-8 JSON over one socket.
 * onCreate loads the saved server address. A subclass shows the wait dialog and executes the init
 * task. On a background thread the task connects with a 20 second timeout, opens the streams, sets
 * initFlag and calls doHandler. Its onPostExecute then calls doPostHandler on the UI thread and
 * hides the dialog. Subclasses exchange request and reply lines through getOut and getIn and
 * signal timeouts to timeoutHandler with arg1 0. onDestroy closes the socket and dismisses the
 * dialog.
 */
package com.quatabex.smarthomeclient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public abstract class  SocketActivity extends Activity {

	// 设备地址
	public static String deviceIp;
	public static String staticDeviceIp = "192.168.1.4";
	/**
	 * Used with deviceIp when the init task is executed with true.
	 */
	public static final Integer devicePort = 50000;

	// 服务器连接信息
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	// 服务器 IP地址和端口
	protected String serverIp;
	protected Integer serverPort;

	// 处理中提示框
	private ProgressDialog progressDialog;

	// 超时时间
	public final int timeout = 20 * 1000;
	// 超时标识
	protected Handler timeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 0 is the timeout signal that the subclasses' tasks send from background
			// threads. The handler shows the toast and finishes the screen on the thread it was
			// created on.
			if (msg.arg1 == 0) {
				Toast.makeText(SocketActivity.this, "处理超时，请稍后再试", Toast.LENGTH_SHORT).show();
				finish();
			}
			super.handleMessage(msg);
		}
	};

	// 是否初始化标识
	private boolean initFlag;
	// 初始化连接任务
	private AsyncTask<Boolean, String, String> initSocketTask = new AsyncTask<Boolean, String, String>(){

		@Override
		protected String doInBackground(Boolean... params) {
			// true connects to deviceIp and devicePort, false to the stored server address and
			// port.
			boolean isDevice = params[0];

			socket = new Socket();
			SocketAddress socketAddress;
			if (isDevice) {
				socketAddress = new InetSocketAddress(deviceIp, devicePort);
			} else {
				socketAddress = new InetSocketAddress(serverIp, serverPort);
			}
			// 服务器通行
			try {
				// Each readLine then waits at most the timeout before throwing
				// SocketTimeoutException. connect has its own timeout argument.
				socket.setSoTimeout(timeout);
				socket.connect(socketAddress, timeout);

				// Autoflush makes each println go out immediately, so a reply can be read straight
				// after.
				out = new PrintWriter(
						new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				initFlag = true;

				// 自动 切换到 执行类中
				doHandler();
			} catch (SocketTimeoutException ex) {
				// On other IOExceptions initFlag keeps its current value, which is false unless
				// something set it.
				initFlag = false;
			} catch (IOException e) {
				Log.e("SmartHomeClient", e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// doPostHandler runs before the dialog is hidden, so the views are built while the
			// spinner is still showing.
			doPostHandler();
			hideWaitDialog();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 加载 配置
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		serverIp = sp.getString("address", "203.0.113.10");
		serverPort = sp.getInt("port", 11000);
	}

	@Override
	protected void onDestroy() {
		// Closing the socket also closes its input and output streams, and ends a connect still in
		// progress.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A dialog left showing or hidden when the activity is destroyed would leak its window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onDestroy();
	}

	public PrintWriter getOut() {
		return out;
	}

	public BufferedReader getIn() {
		return in;
	}

	public void ioExceptionHandler() {
		finish();
	}

	public boolean isInitFlag() {
		return initFlag;
	}

	public void setInitFlag(boolean initFlag) {
		this.initFlag = initFlag;
	}

	/**
	 * An AsyncTask instance can be executed only once, so each screen connects at most once
	 * through it.
	 */
	public AsyncTask<Boolean, String, String> getInitSocketTask() {
		return initSocketTask;
	}

	public void setInitSocketTask(AsyncTask<Boolean, String, String> initSocketTask) {
		this.initSocketTask = initSocketTask;
	}

	/**
	 * Called by subclasses when initFlag shows that the connection was not made.
	 */
	protected void closeActivity() {
		Toast.makeText(this, R.string.message_device_ip_error, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Shows a message from the background thread, through the UI thread.
	 */
	protected void toastOnUiThread(final int message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SocketActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected void showWaitDialog(String msg) {
		// The dialog is created on first use and reused, with only its message changing.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	protected void hideWaitDialog() {
		if (progressDialog != null) {
			// hide keeps the dialog for the next showWaitDialog. onDestroy dismisses it.
			progressDialog.hide();
		}
	}

	/**
	 * Runs on the init task's background thread, after the streams are open.
	 */
	public abstract void doHandler() throws IOException;

	/**
	 * Runs on the UI thread after doHandler returns, or when the connection failed.
	 */
	public abstract void doPostHandler();
}
