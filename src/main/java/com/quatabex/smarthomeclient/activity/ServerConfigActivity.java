/*
 * Lets the user edit the server address and port and saves them to the private "config"
 * preferences under "address" and "port". SocketActivity reads these same keys into serverIp and
 * serverPort. The fields are filled from saved values or from defaults. Save checks that neither
 * field is empty, writes both values and closes the screen. Cancel just closes it.
 */
package com.quatabex.smarthomeclient.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;

public class ServerConfigActivity extends Activity implements View.OnClickListener {

	private EditText addressText;
	private EditText portText;

	private Button saveBtn;
	private Button cancelBtn;

	private void init() {
		addressText = (EditText) findViewById(R.id.text_address);
		portText = (EditText) findViewById(R.id.text_port);

		saveBtn = (Button) findViewById(R.id.btn_save);
		cancelBtn = (Button) findViewById(R.id.btn_cancel);

		saveBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// 加载 配置
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		String address = sp.getString("address", "203.0.113.10");
		// These defaults match the ones SocketActivity uses when nothing has been saved.
		Integer port = sp.getInt("port", 11000);
		addressText.setText(address);
		portText.setText(port + "");
	}

	private boolean doValidate() {
		boolean result = true;
		StringBuilder buff = new StringBuilder();

		// Only emptiness is checked. Each empty field adds one line to the message.
		if ("".equals(addressText.getText().toString())) {
			buff.append("地址不能为空\n");
		}
		if ("".equals(portText.getText().toString())) {
			buff.append("端口不能为空\n");
		}

		if (buff.length() > 0) {
			result = false;
			// The trailing newline is cut off, so two empty fields show two lines with no blank
			// line after them.
			Toast.makeText(this, buff.substring(0, buff.length() - 1), Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_server_config);

		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_save:
				if (doValidate()) {
					// 获取 Preferences 对象
					SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();

					// 保存 配置
					editor.putString("address", addressText.getText().toString());
					editor.putInt("port", Integer.parseInt(portText.getText().toString()));
					// commit writes synchronously, so the values are stored before finish.
					editor.commit();

					Toast.makeText(ServerConfigActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
					finish();
				}
				break;

			case R.id.btn_cancel:
				finish();
				break;
		}
	}
}
