/*
 * Opens each remote screen with device extras and checks the frames it sends to the gateway peer
 * and what it shows. Replies are set per frame type before the screen starts. In these tests 11
 * answers with learned items, 12 and 15 with a status, 14 with channels, 10 with a room reading,
 * 21 with a start status and 17 with voice commands. Assertions read the last recorded frame of a
 * type or count frames.
 */
package com.quatabex.smarthomeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;

import com.quatabex.smarthomeclient.activity.CommonRemoteActivity;
import com.quatabex.smarthomeclient.activity.ConditioningRemoteActivity;
import com.quatabex.smarthomeclient.activity.TVRemoteActivity;
import com.quatabex.smarthomeclient.activity.VoiceControlActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 12, 13, 14 and 22: learned, TV and air-conditioner remotes, the voice control screen. */
public class RemoteTest extends AppTest {

	/**
	 * The four shared items without the off command 205, which each test adds or leaves out.
	 */
	private static final String AIR_ITEMS = "{'studyid':'201','studyname':'制冷'},{'studyid':'202','studyname':'制热'},"
			+ "{'studyid':'203','studyname':'通风'},{'studyid':'204','studyname':'空调开'}";

	private static Intent device(String id, String name) {
		return new Intent().putExtra("equipId", id).putExtra("equipName", name);
	}

	@Test
	public void learnedRemoteSendsTheTappedItem() {
		gateway.reply("11", "{'FrameType':'11','StudyList':[{'studyid':'301','studyname':'开关'},"
				+ "{'studyid':'302','studyname':'摇头'},{'studyid':'303','studyname':'风速'}]}");
		gateway.reply("12", "{'FrameType':'12','Status':'1'}");
		CommonRemoteActivity remote = start(CommonRemoteActivity.class, device("7", "风扇"));
		assertEquals("风扇遥控器", text(remote, R.id.remoteLabel));
		assertEquals("7", sent(gateway, "11").get("EquipId"));
		ViewGroup rows = (ViewGroup) remote.findViewById(R.id.container);
		// Three items laid out two per row give two rows, the first holding two buttons.
		assertEquals(2, rows.getChildCount());
		assertEquals(2, ((ViewGroup) rows.getChildAt(0)).getChildCount());

		// Each item's button uses its studyid as view id, so 302 is the second item.
		remote.findViewById(302).performClick();
		idle();
		assertEquals("7", sent(gateway, "12").get("EquipId"));
		assertEquals("302", sent(gateway, "12").get("StudyId"));
		assertFalse(remote.isFinishing());
	}

	@Test
	public void learnedRemoteReportsALostLinkWhileLoading() throws Exception {
		// Tasks run off the main thread here, so the test polls for the toast. RESET makes the
		// item list read fail instead of ending cleanly.
		tasksInBackground();
		gateway.reply("11", Peer.RESET);
		CommonRemoteActivity remote = start(CommonRemoteActivity.class, device("7", "风扇"));
		waitFor(() -> remote.getString(R.string.message_device_connect_fail).equals(toast()));
	}

	@Test
	public void tvButtonsSendLearnedItemsAndVoicePicksAChannel() {
		gateway.reply("11", "{'FrameType':'11','StudyList':[{'studyid':'101','studyname':'电源开'},{'studyid':'104','studyname':'频道加'}]}");
		gateway.reply("14", "{'FrameType':'14','TVList':[{'tvname':'中央一台','tvnum':'1'},{'tvname':'湖南卫视','tvnum':'23'}]}");
		gateway.reply("12", "{'FrameType':'12','Status':'1'}");
		gateway.reply("15", "{'FrameType':'15','Status':'1'}");
		TVRemoteActivity tv = start(TVRemoteActivity.class, device("3", "电视"));
		tv.findViewById(R.id.btn_next).performClick();
		idle();
		assertEquals("3", sent(gateway, "12").get("EquipId"));
		assertEquals("104", sent(gateway, "12").get("StudyId"));
		tv.findViewById(R.id.btn_on).performClick();
		idle();
		assertEquals("101", sent(gateway, "12").get("StudyId"));

		// No learned item backs this button, so it only toasts and the count of frame 12 stays at
		// two.
		tv.findViewById(R.id.btn_turnUp).performClick();
		assertEquals("该操作命令未学习", toast());
		assertEquals(2, count(gateway, "12"));

		// The heard results include a listed channel name, so frame 15 carries its number 23. A
		// result naming no listed channel sends nothing, so the count stays at one.
		speak(tv, R.id.btn_voice, "湖南", "湖南卫视");
		assertEquals("23", sent(gateway, "15").get("TVNum"));
		assertEquals("发送成功", toast());
		speak(tv, R.id.btn_voice, "东方卫视");
		assertEquals("无匹配频道，请重试", toast());
		assertEquals(1, count(gateway, "15"));

		gateway.reply("11", "{'FrameType':'11','StudyList':[{'studyid':'501','studyname':'电源开'}]}");
		// A second device requests its own list with id 8 and sends 501, so items are not carried
		// over from the first screen.
		TVRemoteActivity other = start(TVRemoteActivity.class, device("8", "卧室电视"));
		other.findViewById(R.id.btn_on).performClick();
		idle();
		assertEquals("8", sent(gateway, "11").get("EquipId"));
		assertEquals("501", sent(gateway, "12").get("StudyId"));
	}

	@Test
	public void airConditionerSendsItsCommandsAndConfirmsItStarted() {
		gateway.reply("10", "{'FrameType':'10','temp':'24','humi':'50','voice':'40','smoke':'0','roomname':'卧室'}");
		gateway.reply("11", "{'FrameType':'11','StudyList':[" + AIR_ITEMS + ",{'studyid':'205','studyname':'空调关'}]}");
		gateway.reply("12", "{'FrameType':'12','Status':'1'}");
		gateway.reply("21", "{'FrameType':'21','Status':'true'}");
		ConditioningRemoteActivity air = start(ConditioningRemoteActivity.class, device("4", "空调").putExtra("roomId", "2"));
		assertEquals("2", sent(gateway, "10").get("RoomId"));
		assertEquals("4", sent(gateway, "11").get("EquipId"));
		assertEquals("24", text(air, R.id.text_temp_info));

		int[] buttons = { R.id.btn_cold, R.id.btn_hot, R.id.btn_air, R.id.btn_off };
		String[] items = { "201", "202", "203", "205" };
		for (int i = 0; i < buttons.length; i++) {
			air.findViewById(buttons[i]).performClick();
			idle();
			assertEquals(items[i], sent(gateway, "12").get("StudyId"));
		}
		// None of these four buttons sends frame 21, so the start check belongs to the on button
		// alone.
		assertEquals(0, count(gateway, "21"));

		air.findViewById(R.id.btn_on).performClick();
		idle();
		assertEquals("204", sent(gateway, "12").get("StudyId"));
		assertEquals(1, count(gateway, "21"));
		assertEquals("空调启动成功", toast());

		// Without Status the start is not confirmed. The count goes from 1 to 4, so the screen
		// asks three times before toasting the failure.
		gateway.reply("21", "{'FrameType':'21'}");
		air.findViewById(R.id.btn_on).performClick();
		idle();
		assertEquals(4, count(gateway, "21"));
		assertEquals("空调启动失败", toast());
	}

	@Test
	public void airConditionerWithoutReadingOrLearnedCommandCloses() {
		gateway.reply("10", "{'FrameType':'10','temp':'-99','humi':'-99','voice':'-99','smoke':'-99','roomname':'厨房'}");
		gateway.reply("11", "{'FrameType':'11','StudyList':[" + AIR_ITEMS + "]}");
		ConditioningRemoteActivity air = start(ConditioningRemoteActivity.class, device("4", "空调").putExtra("roomId", "3"));
		// Readings of -99 are shown as --.
		assertEquals("--", text(air, R.id.text_temp_info));
		// The list lacks 205, so off cannot be sent: the screen toasts, closes itself and sends no
		// frame 12.
		air.findViewById(R.id.btn_off).performClick();
		assertEquals("遥控器红外命令未学习，发送失败", toast());
		assertTrue(air.isFinishing());
		assertEquals(0, count(gateway, "12"));
	}

	@Test
	public void voiceControlScreenSendsTheHeardCommand() throws Exception {
		// getActivityInfo throws NameNotFoundException when the manifest does not declare the
		// screen, which fails the test before it starts.
		RuntimeEnvironment.getApplication().getPackageManager()
				.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), VoiceControlActivity.class), 0);
		gateway.reply("17", "{'FrameType':'17','VoiceList':[{'voiceid':'1','voicename':'打开客厅灯'}]}");
		gateway.reply("18", "{'FrameType':'18','Status':'1'}");
		VoiceControlActivity voice = start(VoiceControlActivity.class, null);
		// The heard phrase equals a listed voicename, so frame 18 carries its voiceid.
		speak(voice, R.id.btn_voice, "打开客厅灯");
		assertEquals("1", sent(gateway, "18").get("VoiceId"));
		assertEquals("发送成功", toast());
	}
}
