package com.quatabex.smarthomeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;

import com.quatabex.smarthomeclient.activity.AuthorizedActivity;
import com.quatabex.smarthomeclient.activity.CommonEquipmentActivity;
import com.quatabex.smarthomeclient.activity.EnvironmentActivity;
import com.quatabex.smarthomeclient.activity.LoginActivity;
import com.quatabex.smarthomeclient.activity.MainActivity;
import com.quatabex.smarthomeclient.activity.MonitorActivity;
import com.quatabex.smarthomeclient.activity.MoreActivity;
import com.quatabex.smarthomeclient.activity.RemoteActivity;
import com.quatabex.smarthomeclient.activity.RoomActivity;
import com.quatabex.smarthomeclient.activity.SceneActivity;
import com.quatabex.smarthomeclient.activity.SecurityActivity;
import com.quatabex.smarthomeclient.activity.ServerConfigActivity;
import com.quatabex.smarthomeclient.activity.SocketActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;

/** Jobs 1 to 6: log in, quick login, server settings, main menu, voice command, member check. */
public class LoginTest extends AppTest {

	@Before
	public void gatewayAnswers() {
		gateway.reply("17", "{'FrameType':'17','VoiceList':[{'voiceid':'1','voicename':'打开客厅灯'},{'voiceid':'2','voicename':'关闭客厅灯'}]}");
		gateway.reply("18", "{'FrameType':'18','Status':'1'}");
		gateway.reply("20", "{'FrameType':'20','UserList':[{'username':'爸爸'},{'username':'孩子'}]}");
	}

	@Test
	public void launcherStartsTheLoginForm() throws Exception {
		Activity start = Launcher.launch();
		assertTrue(start instanceof LoginActivity);
		assertTrue(Launcher.describe(start.findViewById(android.R.id.content), "").contains("Button #btn_login \"登录\""));
	}

	@Test
	public void loginOpensTheMainMenuAndKeepsTheAccount() {
		SocketActivity.deviceIp = null;
		server.reply("3@", "127.0.0.1");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.text_name, "zhang");
		type(login, R.id.text_password, "123456");
		login.findViewById(R.id.btn_login).performClick();
		idle();

		assertEquals("3@zhang#123456", server.last("3@"));
		assertEquals("127.0.0.1", SocketActivity.deviceIp);
		nextIntent(login, MainActivity.class);
		assertTrue(login.isFinishing());
		LoginActivity again = start(LoginActivity.class, null);
		assertEquals("zhang", text(again, R.id.text_name));
		assertEquals("123456", text(again, R.id.text_password));
	}

	@Test
	public void loginErrorsStayOnTheForm() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("账号和密码不能为空", toast());
		assertNull(server.last("3@"));

		type(login, R.id.text_name, "zhang");
		type(login, R.id.text_password, "wrong");
		server.reply("3@", "-1");
		login.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals(login.getString(R.string.message_login_error), toast());
		assertEquals("", text(login, R.id.text_password));

		type(login, R.id.text_password, "123456");
		server.reply("3@", "-2");
		login.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals(login.getString(R.string.message_device_connect_fail), toast());

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		config().edit().putInt("port", closed.getLocalPort()).commit();
		LoginActivity unreachable = start(LoginActivity.class, null);
		unreachable.findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals("智能家居服务端IP连接失败，请联系服务商", toast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(shadowOf(unreachable).getNextStartedActivity());
	}

	@Test
	public void quickLoginUsesTheStaticGateway() {
		SocketActivity.deviceIp = null;
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.btn_quickLogin).performClick();
		assertEquals(SocketActivity.staticDeviceIp, SocketActivity.deviceIp);
		nextIntent(login, MainActivity.class);
	}

	@Test
	public void serverSettingsAreUsedByTheNextLogin() throws Exception {
		config().edit().clear().commit();
		ActivityController<LoginActivity> login = controller(LoginActivity.class, null);
		login.get().findViewById(R.id.btn_server_config).performClick();
		Activity settings = next(login.get());
		assertEquals("203.0.113.10", text(settings, R.id.text_address));
		type(settings, R.id.text_address, "127.0.0.1");
		type(settings, R.id.text_port, server.port() + "");
		settings.findViewById(R.id.btn_save).performClick();
		assertEquals("保存成功", toast());
		assertTrue(settings.isFinishing());

		login.pause().resume();
		type(login.get(), R.id.text_name, "zhang");
		type(login.get(), R.id.text_password, "123456");
		server.reply("3@", "127.0.0.1");
		login.get().findViewById(R.id.btn_login).performClick();
		idle();
		assertEquals("3@zhang#123456", server.last("3@"));
	}

	@Test
	public void serverSettingsRefuseEmptyFieldsAndCancel() {
		ServerConfigActivity settings = start(ServerConfigActivity.class, null);
		type(settings, R.id.text_address, "");
		settings.findViewById(R.id.btn_save).performClick();
		assertEquals("地址不能为空", toast());
		type(settings, R.id.text_address, "127.0.0.2");
		type(settings, R.id.text_port, "");
		settings.findViewById(R.id.btn_save).performClick();
		assertEquals("端口不能为空", toast());
		assertFalse(settings.isFinishing());

		settings.findViewById(R.id.btn_cancel).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("127.0.0.1", config().getString("address", null));
		assertEquals(server.port(), config().getInt("port", 0));
	}

	@Test
	public void mainMenuLoadsVoiceCommandsAsksForTheMemberAndOpensEachScreen() {
		MainActivity main = start(MainActivity.class, null);
		assertEquals("17", sent(gateway, "17").get("FrameType"));
		nextIntent(main, AuthorizedActivity.class);

		int[] buttons = { R.id.btn_room, R.id.btn_security, R.id.btn_environment, R.id.btn_monitor,
				R.id.btn_scene, R.id.btn_remote, R.id.btn_common_equip, R.id.btn_more };
		Class<?>[] screens = { RoomActivity.class, SecurityActivity.class, EnvironmentActivity.class,
				MonitorActivity.class, SceneActivity.class, RemoteActivity.class, CommonEquipmentActivity.class,
				MoreActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			nextIntent(main, screens[i]);
		}
	}

	@Test
	public void withoutMemberCheckTheStoredCodeIsUsed() {
		config().edit().putBoolean("authorize", false).putString("memberCode", "2").commit();
		MainActivity main = start(MainActivity.class, null);
		assertEquals("2", MainActivity.memberCode);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void voiceCommandIsSentWhenItsNameIsHeard() {
		MainActivity main = start(MainActivity.class, null);
		speak(main, R.id.btn_voice, "开灯", "关闭客厅灯");
		assertEquals("2", sent(gateway, "18").get("VoiceId"));
		assertEquals("发送成功", toast());

		speak(main, R.id.btn_voice, "唱首歌");
		assertEquals(1, count(gateway, "18"));
		assertEquals("无匹配语言控制命令，请重试", toast());
	}

	@Test
	public void memberCheckKeepsTheCode() throws Exception {
		gateway.reply("19", "{'FrameType':'19','Competence':'2'}");
		Activity check = next(start(MainActivity.class, null));
		Spinner members = (Spinner) check.findViewById(R.id.spinner_members);
		assertEquals(2, members.getCount());
		members.setSelection(1);
		type(check, R.id.text_password, "0000");
		check.findViewById(R.id.btn_ok).performClick();
		idle();

		assertEquals("孩子", sent(gateway, "19").get("UserName"));
		assertEquals("0000", sent(gateway, "19").get("PassWord"));
		assertEquals("2", MainActivity.memberCode);
		assertEquals("2", config().getString("memberCode", null));
		assertTrue(check.isFinishing());
	}

	@Test
	public void memberCheckErrorsAndLeavingWithoutACodeClosesTheMenu() throws Exception {
		gateway.reply("19", "{'FrameType':'19','Competence':'-99'}");
		ActivityController<MainActivity> main = controller(MainActivity.class, null);
		Activity check = next(main.get());
		check.findViewById(R.id.btn_ok).performClick();
		assertEquals("角色验证密码不能为空", toast());

		type(check, R.id.text_password, "9999");
		check.findViewById(R.id.btn_ok).performClick();
		idle();
		assertEquals("验证密码错误", toast());
		assertEquals("", text(check, R.id.text_password));
		assertNull(MainActivity.memberCode);
		assertFalse(check.isFinishing());

		main.pause().resume();
		assertTrue(main.get().isFinishing());

		gateway.reply("20", Peer.CLOSE);
		check = next(start(MainActivity.class, null));
		assertEquals(0, ((Spinner) check.findViewById(R.id.spinner_members)).getCount());
	}
}
