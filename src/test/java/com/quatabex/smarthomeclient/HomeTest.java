package com.quatabex.smarthomeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.quatabex.smarthomeclient.activity.EnvironmentActivity;
import com.quatabex.smarthomeclient.activity.MonitorActivity;
import com.quatabex.smarthomeclient.activity.SceneActivity;
import com.quatabex.smarthomeclient.activity.SecurityActivity;
import com.quatabex.smarthomeclient.common.EnvironmentInfo;
import com.quatabex.smarthomeclient.common.StateButton;
import com.quatabex.smarthomeclient.common.SwitchButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 15 to 18: security, environment, monitor, scenes. */
public class HomeTest extends AppTest {

	private static void alarms(String living, String bedroom) {
		gateway.reply("4", "{'FrameType':'4','RoomList':[{'roomid':'1','roomname':'客厅','roomstatus':'" + living
				+ "'},{'roomid':'2','roomname':'卧室','roomstatus':'" + bedroom + "'}]}");
	}

	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void securitySwitchesArmRoomsAndTheMasterToggleArmsAll() {
		gateway.reply("5", "{'FrameType':'5','Status':'1'}");
		alarms("1", "0");
		SecurityActivity security = start(SecurityActivity.class, null);
		ViewGroup rooms = (ViewGroup) security.findViewById(R.id.container);
		ToggleButton all = (ToggleButton) security.findViewById(R.id.switchAllBtn);
		assertEquals(2, rooms.getChildCount());
		assertTrue(((SwitchButton) rooms.getChildAt(0)).isState());
		assertFalse(((SwitchButton) rooms.getChildAt(1)).isState());
		assertFalse(all.isChecked());
		assertEquals(View.VISIBLE, security.findViewById(R.id.switch_container).getVisibility());

		alarms("1", "1");
		rooms.getChildAt(1).performClick();
		idle();
		assertEquals("2", sent(gateway, "5").get("RoomId"));
		assertEquals("1", sent(gateway, "5").get("Status"));
		assertTrue(all.isChecked());
		assertEquals(1, count(gateway, "5"));

		alarms("0", "0");
		all.performClick();
		idle();
		assertEquals("-1", sent(gateway, "5").get("RoomId"));
		assertEquals("0", sent(gateway, "5").get("Status"));
		assertEquals(2, rooms.getChildCount());
		assertFalse(((SwitchButton) rooms.getChildAt(0)).isState());
	}

	@Test
	public void disarmingOneRoomOfAllArmedLeavesTheOthersArmed() {
		gateway.reply("5", "{'FrameType':'5','Status':'1'}");
		alarms("1", "1");
		SecurityActivity security = start(SecurityActivity.class, null);
		ViewGroup rooms = (ViewGroup) security.findViewById(R.id.container);
		ToggleButton all = (ToggleButton) security.findViewById(R.id.switchAllBtn);
		assertTrue(all.isChecked());

		alarms("0", "1");
		rooms.getChildAt(0).performClick();
		idle();
		assertEquals(1, count(gateway, "5"));
		assertEquals("1", sent(gateway, "5").get("RoomId"));
		assertFalse(all.isChecked());
		assertTrue(((SwitchButton) rooms.getChildAt(1)).isState());
	}

	@Test
	public void environmentCardsRefreshTheirRoom() {
		gateway.reply("9", "{'FrameType':'9','EnvirList':[{'roomid':'1','roomname':'客厅','temp':'26','humi':'50','light':'300','voice':'40','smoke':'0'},"
				+ "{'roomid':'2','roomname':'卧室','temp':'22','humi':'55','light':'200','voice':'38','smoke':'0'}]}");
		gateway.reply("10", "{'FrameType':'10','roomname':'卧室','temp':'23','humi':'60','voice':'35','smoke':'1'}");
		EnvironmentActivity environment = start(EnvironmentActivity.class, null);
		ViewGroup cards = (ViewGroup) environment.findViewById(R.id.container);
		assertEquals(2, cards.getChildCount());
		EnvironmentInfo bedroom = (EnvironmentInfo) cards.getChildAt(1);
		assertEquals("22℃", bedroom.getTemperatureInfoText().getText().toString());
		assertEquals("38dB", bedroom.getNoiseInfoText().getText().toString());
		assertEquals("200lx", bedroom.getLightInfoText().getText().toString());

		bedroom.performClick();
		idle();
		assertEquals("2", sent(gateway, "10").get("RoomId"));
		assertEquals("23℃", bedroom.getTemperatureInfoText().getText().toString());
		assertEquals("60%", bedroom.getHumidityInfoText().getText().toString());
		assertEquals("35dB", bedroom.getNoiseInfoText().getText().toString());
		assertEquals("1ppm", bedroom.getSmokeInfoText().getText().toString());
		assertEquals("卧室环境数据更新完毕", toast());
	}

	@Test
	public void monitorShowsTheChosenCamera() {
		gateway.reply("6", "{'FrameType':'6','CameraList':[{'cameraname':'门口','cameraip':'127.0.0.1','cameraport':'8081','account':'admin','password':'pw1'},"
				+ "{'cameraname':'客厅','cameraip':'127.0.0.1','cameraport':'8082','account':'guest','password':'pw2'}]}");
		MonitorActivity monitor = start(MonitorActivity.class, null);
		assertEquals("1", sent(gateway, "6").get("Competence"));
		Spinner cameras = (Spinner) monitor.findViewById(R.id.spinner_camera);
		WebView page = (WebView) monitor.findViewById(R.id.monitorPage);
		assertEquals(2, cameras.getCount());
		assertEquals("http://admin:pw1@127.0.0.1:8081/", shadowOf(page).getLastLoadedUrl());
		cameras.setSelection(1);
		idle();
		assertEquals("http://guest:pw2@127.0.0.1:8082/", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void monitorWithoutACameraReplyShowsNone() {
		gateway.reply("6", Peer.CLOSE);
		MonitorActivity monitor = start(MonitorActivity.class, null);
		assertEquals(0, ((Spinner) monitor.findViewById(R.id.spinner_camera)).getCount());
	}

	@Test
	public void scenesSwitchAndKeepTheirIcons() {
		gateway.reply("7", "{'FrameType':'7','SceneList':[{'sceneid':'1','scenename':'起床','sceneimg':'0'},"
				+ "{'sceneid':'2','scenename':'离家','sceneimg':'1'},{'sceneid':'3','scenename':'睡眠','sceneimg':'2'}]}");
		gateway.reply("8", "{'FrameType':'8','SceneId':'2','Status':'1','scenename':'离家'}");
		SceneActivity scenes = start(SceneActivity.class, null);
		ViewGroup container = (ViewGroup) scenes.findViewById(R.id.container);
		assertEquals(3, container.getChildCount());
		assertEquals(R.drawable.sceneicon3, image(((StateButton) container.getChildAt(2)).getBtnImage()));
		assertEquals(R.drawable.state_off, image(((ViewGroup) container.getChildAt(1)).getChildAt(2)));

		container.getChildAt(1).performClick();
		idle();
		assertEquals("2", sent(gateway, "8").get("SceneId"));
		assertEquals("启用场景切换成功", toast());
		int[] icons = { R.drawable.sceneicon1, R.drawable.sceneicon2, R.drawable.sceneicon3 };
		for (int i = 0; i < 3; i++) {
			StateButton scene = (StateButton) container.getChildAt(i);
			assertEquals(icons[i], image(scene.getBtnImage()));
			assertEquals(i == 1 ? R.drawable.state_on : R.drawable.state_off, image(scene.getChildAt(2)));
		}

		gateway.reply("8", "{'FrameType':'8','SceneId':'3','Status':'0','scenename':'睡眠'}");
		container.getChildAt(2).performClick();
		idle();
		assertEquals("操作正在执行，请稍后", toast());
		assertEquals(R.drawable.state_off, image(((ViewGroup) container.getChildAt(2)).getChildAt(2)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scenesSurviveALostLink() {
		gateway.reply("7", Peer.CLOSE);
		SceneActivity scenes = start(SceneActivity.class, null);
		assertEquals(0, ((ViewGroup) scenes.findViewById(R.id.container)).getChildCount());

		gateway.reply("7", "{'FrameType':'7','SceneList':[{'sceneid':'1','scenename':'起床','sceneimg':'0'}]}");
		gateway.reply("8", Peer.CLOSE);
		scenes = start(SceneActivity.class, null);
		((ViewGroup) scenes.findViewById(R.id.container)).getChildAt(0).performClick();
		idle();
		assertEquals("中控连接丢失，请稍后再试", toast());
		assertTrue(scenes.isFinishing());
	}
}
