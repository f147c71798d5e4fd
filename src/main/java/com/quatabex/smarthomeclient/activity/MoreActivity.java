/*
 * Builds a settings screen whose two switches save booleans to the private "config" preferences,
 * and whose buttons open an about dialog, an update-interval editor, and the agreement and help
 * screens. UpgradeTask writes a request through getOut and reads back the newest version code from
 * getIn. When that code is higher, the user can start a download: showUpgradeProcessBar shows a
 * spinner and downloadFile fetches the APK on a worker thread. downloadOver then hands the file to
 * the installer only if hasInstalledAppSignature accepts it. The interval and upgrade buttons get
 * their listeners in doHandler, the others in onCreate.
 */
package com.quatabex.smarthomeclient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.common.SwitchButton;
import com.quatabex.smarthomeclient.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MoreActivity extends SocketActivity {

	private ProgressDialog progressDialog;
	private SwitchButton tooltipBtn;
	private SwitchButton authorizeBtn;
	private Button frequencyBtn;
	private Button upgradeBtn;
	private Button aboutMeBtn;
	private Button agreementBtn;
	private Button helpBtn;
	private LinearLayout container;
	/**
	 * Both switches share this object: 360 pixels wide and 92 high. onCreate adds a 20-pixel
	 * bottom margin before either switch uses it.
	 */
	private LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(360, 92);
	
	/**
	 * One listener serves both switches: tooltipBtn writes the "tooltip" key, and any other switch
	 * (here only authorizeBtn) writes "authorize". commit writes synchronously, so getTooltipState
	 * and getAuthorizedState see the new value at once.
	 */
	private SwitchButton.OnCheckedChangeListener onCheckedChangeListener = new SwitchButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
			SharedPreferences sharedPreferences = 
				getSharedPreferences("config", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (switchButton == tooltipBtn) {
				editor.putBoolean("tooltip", isChecked);
			}else {
				editor.putBoolean("authorize", isChecked);
			}
			editor.commit();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		
		layoutParams.setMargins(0, 0, 0, 20);
		container = (LinearLayout) findViewById(R.id.container);
		
		// The switches go in at positions 0 and 1, ahead of the views the layout already holds.
		// They start in the state saved in preferences, which defaults to on.
		tooltipBtn = new SwitchButton(this, 0, "健康提示", true, getTooltipState());
		tooltipBtn.setLayoutParams(layoutParams);
		tooltipBtn.setLabelCenter();
		container.addView(tooltipBtn, 0);
		tooltipBtn.setOnCheckedChangeListener(onCheckedChangeListener);
		
		authorizeBtn = new SwitchButton(this, 0, "身份验证", true, getAuthorizedState());
		authorizeBtn.setLayoutParams(layoutParams);
		authorizeBtn.setLabelCenter();
		container.addView(authorizeBtn, 1);
		authorizeBtn.setOnCheckedChangeListener(onCheckedChangeListener);
		
		aboutMeBtn = (Button) findViewById(R.id.btn_aboutMe);
		aboutMeBtn.setOnClickListener(btnListener);
		
		agreementBtn = (Button) findViewById(R.id.btn_agreement);
		agreementBtn.setOnClickListener(btnListener);
		
		helpBtn = (Button) findViewById(R.id.btn_help);
		helpBtn.setOnClickListener(btnListener);
		
		// The frequency and upgrade buttons get their listeners in doHandler, not here.
		getInitSocketTask().execute(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.activity_scene, menu);
		return true;
	}

	/**
	 * Looks up this app's own package with no extra flags; on NameNotFoundException it logs and
	 * returns null.
	 */
	private PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo("com.quatabex.smarthomeclient", 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MoreActivity", e.getMessage());
		}
		return pi;
	}
	
	/**
	 * Dispatches on the clicked view's id, so one listener covers all five buttons wired in
	 * onCreate and doHandler.
	 */
	private View.OnClickListener btnListener = new View.OnClickListener() {

		@Override
		public void onClick(View btn) {
			
			Intent intent = null;
			switch(btn.getId()) {
			case R.id.btn_aboutMe :
				new AlertDialog.Builder(MoreActivity.this)
					.setTitle("关于")
					.setMessage("示例家居控制软件\n版本号：V1.0\n示例企业")
					.setPositiveButton("确定", null)
					.show();
				break; 
			case R.id.btn_frequency:
				final SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
				String time = sp.getString("frequency_time", "30");
				View content = getLayoutInflater().inflate(R.layout.layout_frequency_config, null);
				final EditText contentText = (EditText) content.findViewById(R.id.text_content);
				contentText.setText(time);
				new AlertDialog.Builder(MoreActivity.this)
					.setTitle("设置设备更新时间")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setView(content)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String newTime = contentText.getText().toString();
							// Only whole numbers of at least 10 are stored, and blank or unreadable
							// input keeps the previous value. The value is kept as a string and reads
							// back as "30" if never set.
							try {
								// For example, "9" is dropped, "010" passes as 10 and is saved
								// exactly as typed, and "1x" throws NumberFormatException, which
								// is caught and printed.
								if (newTime !=null && !"".equals(newTime) && Integer.parseInt(newTime) >= 10) {
									SharedPreferences.Editor editor = sp.edit();
									editor.putString("frequency_time", newTime);
									editor.commit();
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					})
					.setNegativeButton("取消", null)
					.show();
				break;
			case R.id.btn_upgrade:
				new UpgradeTask().execute();
				break;
			case R.id.btn_agreement:
				intent = new Intent();
				intent.setClass(MoreActivity.this, ProtocolActivity.class);
				startActivity(intent);
				break;
			case  R.id.btn_help:
				intent = new Intent();
				intent.setClass(MoreActivity.this, HelpActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
	
	private void showUpgradeProcessBar() {
		
		// Kept in a field so downloadOver, which runs on the download thread, can cancel this same
		// dialog.
		progressDialog = new ProgressDialog(MoreActivity.this);
		progressDialog.setTitle("正在下载");
		progressDialog.setMessage("请稍后...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		downloadFile();
	}
	
	private void downloadFile() {
		
		progressDialog.show();
		// The download runs on a plain thread, and downloadOver is called on that thread right
		// after FileUtil.downloadFile returns.
		new Thread() {

			@Override
			public void run() {
				// The server address comes from serverIp on port 8080. The folder and file names
				// passed here match the path that downloadOver builds under FileUtil.sdPath.
				FileUtil.downloadFile("http://" + serverIp + ":8080/SmartHomeServer/download.jhtml?appType=1", "smarthome" , "smarthome_client.apk");
				downloadOver();
			}
		}.start();
		
	}
	
	private void downloadOver() {
		
		progressDialog.cancel();
		File apkFile = new File(FileUtil.sdPath + "smarthome/smarthome_client.apk");
		// A file that does not parse, a different package or different signatures all stop here
		// with only a log line, so no install screen opens.
		if (!hasInstalledAppSignature(apkFile)) {
			Log.e("MoreActivity", "downloaded package does not match installed application");
			return;
		}
		// ACTION_VIEW with the APK MIME type hands the file to the system package installer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivity(intent);
	}

	/**
	 * Returns true only when the archive parses, declares this app's package name, and carries a
	 * signature array equal to the installed app's non-empty one. Any NameNotFoundException gives
	 * false.
	 */
	private boolean hasInstalledAppSignature(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !"com.quatabex.smarthomeclient".equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo("com.quatabex.smarthomeclient", PackageManager.GET_SIGNATURES);
			Signature[] expected = installed.signatures;
			Signature[] actual = archive.signatures;
			// Arrays.equals compares element by element and in order, and needs equal lengths. So
			// an archive holding the installed signature plus a second one fails.
			return expected != null && actual != null && expected.length > 0 && Arrays.equals(expected, actual);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("MoreActivity", e.getMessage());
			return false;
		}
	}

	private class UpgradeTask extends AsyncTask<String, String, Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// Stays null when the write or read fails or the reply is not a decimal integer. A
			// null line also ends here, because Integer.parseInt(null) throws
			// NumberFormatException.
			Integer latestVersionCode = null;
			try {
				getOut().println("5@1");
				String readLine = getIn().readLine();
				latestVersionCode = Integer.parseInt(readLine);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return latestVersionCode;
		}

		@Override
		protected void onPostExecute(Integer latestVersionCode) {

			PackageInfo pi = getPackageInfo(MoreActivity.this);
			// For example, installed code 3 with server code 4 opens the update dialog, while a
			// server code of 3 or 2 shows the up-to-date toast.
			Integer versionCode = pi.versionCode;
			// The update is offered only when the server code is strictly greater; an equal code
			// counts as current, and no code read means the check failed.
			if (latestVersionCode == null) {
				Toast.makeText(MoreActivity.this, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show();
			} else if (latestVersionCode > versionCode) {
				StringBuilder buff = new StringBuilder();
				buff.append("当前版本：").append(versionCode).append("\n")
					.append("发现最新版本：").append(latestVersionCode).append("\n")
					.append("是否更新？");
				Dialog dialog = new AlertDialog.Builder(MoreActivity.this)
					.setTitle("软件更新")
					.setMessage(buff.toString())
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts the spinner and the download; the cancel button only closes
							// the dialog.
							showUpgradeProcessBar();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
	
						}
					})
					.create();
				dialog.show();
			} else {
				Toast.makeText(MoreActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
				Log.i("dev", "haha");
			}
		}
	}

	@Override
	public void doHandler() {
		frequencyBtn = (Button) findViewById(R.id.btn_frequency);
		frequencyBtn.setOnClickListener(btnListener);
		upgradeBtn = (Button) findViewById(R.id.btn_upgrade);
		upgradeBtn.setOnClickListener(btnListener);
	}

	@Override
	public void doPostHandler() {

	}
	
	/**
	 * Reads the same "config" file and key that the switch listener writes; an unset key counts as
	 * on.
	 */
	private boolean getTooltipState() {
		SharedPreferences sharedPreferences = 
				getSharedPreferences("config", MODE_PRIVATE);
		return sharedPreferences.getBoolean("tooltip", true);
	}
	
	private boolean getAuthorizedState() {
		SharedPreferences sharedPreferences = 
				getSharedPreferences("config", MODE_PRIVATE);
		return sharedPreferences.getBoolean("authorize", true);
	}

}
