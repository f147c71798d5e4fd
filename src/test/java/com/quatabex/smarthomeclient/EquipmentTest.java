package com.quatabex.smarthomeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quatabex.smarthomeclient.activity.CommonEquipmentActivity;
import com.quatabex.smarthomeclient.activity.CommonRemoteActivity;
import com.quatabex.smarthomeclient.activity.ConditioningRemoteActivity;
import com.quatabex.smarthomeclient.activity.EquipmentActivity;
import com.quatabex.smarthomeclient.activity.EquipmentConfigActivity;
import com.quatabex.smarthomeclient.activity.RemoteActivity;
import com.quatabex.smarthomeclient.activity.RoomActivity;
import com.quatabex.smarthomeclient.activity.TVRemoteActivity;
import com.quatabex.smarthomeclient.adapter.EquipmentItemAdapter;
import com.quatabex.smarthomeclient.common.Button;
import com.quatabex.smarthomeclient.common.LinkButton;
import com.quatabex.smarthomeclient.common.SliderButton;
import com.quatabex.smarthomeclient.common.SwitchButton;
import com.quatabex.smarthomeclient.util.JSONUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Jobs 7 to 11 and 23: rooms, a room's devices, common devices, the remotes list, the adapter. */
public class EquipmentTest extends AppTest {

	private static final String LAMP = "{'equipid':'1','equiptype':'1','equipimg':'0','equipname':'客厅灯','equipstatus':'1','roomid':'1'}";
	private static final String DIMMER = "{'equipid':'2','equiptype':'2','equipimg':'1','equipname':'调光灯','equipstatus':'40','roomid':'1'}";
	private static final String TV = "{'equipid':'3','equiptype':'5','equipimg':'3','equipname':'电视','equipstatus':'0','roomid':'1'}";
	private static final String AIR = "{'equipid':'4','equiptype':'5','equipimg':'4','equipname':'空调','equipstatus':'0','roomid':'2'}";
	private static final String FAN = "{'equipid':'7','equiptype':'5','equipimg':'6','equipname':'风扇','equipstatus':'0','roomid':'2'}";
	private static final String CURTAIN = "{'equipid':'6','equiptype':'8','equipimg':'5','equipname':'窗帘','equipstatus':'0','roomid':'1'}";
	private static final String BED_LAMP = "{'equipid':'5','equiptype':'1','equipimg':'0','equipname':'卧室灯','equipstatus':'0','roomid':'2'}";
	private static final String DOOR_LAMP = "{'equipid':'9','equiptype':'1','equipimg':'2','equipname':'门口灯','equipstatus':'0','roomid':'-1'}";

	@Before
	public void gatewayAnswers() {
		livingRoom("26", LAMP, DIMMER, TV, AIR, FAN, CURTAIN);
		gateway.reply("13", "{'FrameType':'13','EquipList':[" + String.join(",", LAMP, DIMMER, BED_LAMP, DOOR_LAMP) + "]}");
		gateway.reply("16", "{'FrameType':'16','EquipList':[" + String.join(",", LAMP, TV, AIR, FAN, DOOR_LAMP) + "]}");
	}

	private static void livingRoom(String temp, String... devices) {
		gateway.reply("2", "{'FrameType':'2','RoomId':'1','EquipList':[" + String.join(",", devices)
				+ "],'isHaveEvn':'1','RoomType':'A','Temp':'" + temp + "','Humi':'50','Light':'300','Voice':'40'}");
	}

	private ActivityController<EquipmentActivity> livingRoomScreen() {
		return controller(EquipmentActivity.class,
				new Intent().putExtra("roomId", "1").putExtra("roomName", "客厅"));
	}

	private static int icon(View button) {
		return shadowOf(((Button) button).getBtnImage().getDrawable()).getCreatedFromResId();
	}

	/** The labels and headings shown in a screen's container, in order. */
	private static String labels(ViewGroup container) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			shown.append(child instanceof Button ? ((Button) child).getBtnLabel().getText() : ((TextView) child).getText()).append(' ');
		}
		return shown.toString().trim();
	}

	@Test
	public void roomsOpenTheirDevices() throws Exception {
		RoomActivity rooms = start(RoomActivity.class, null);
		ViewGroup container = (ViewGroup) rooms.findViewById(R.id.container);
		assertEquals("客厅 卧室", labels(container));
		container.getChildAt(1).performClick();
		Activity room = next(rooms);
		assertEquals("卧室", text(room, R.id.roomLabel));
		assertEquals("2", sent(gateway, "2").get("RoomId"));
		assertEquals("1", sent(gateway, "2").get("Competence"));
	}

	@Test
	public void roomsReportALostLinkWhileLoading() throws Exception {
		tasksInBackground();
		gateway.reply("1", Peer.RESET);
		RoomActivity rooms = start(RoomActivity.class, null);
		waitFor(() -> rooms.getString(R.string.message_device_connect_fail).equals(toast()));
	}

	@Test
	public void roomDevicesAreBuiltAndSendTheirOrders() throws Exception {
		EquipmentActivity room = livingRoomScreen().get();
		ViewGroup container = (ViewGroup) room.findViewById(R.id.container);
		assertEquals("客厅灯 调光灯 电视 空调 风扇 窗帘", labels(container));
		assertTrue(container.getChildAt(0) instanceof SwitchButton);
		assertTrue(container.getChildAt(1) instanceof SliderButton);
		assertTrue(container.getChildAt(2) instanceof LinkButton);
		assertTrue(container.getChildAt(5) instanceof SwitchButton);
		assertEquals(R.drawable.equip_icon_1, icon(container.getChildAt(0)));
		assertEquals(R.drawable.equip_icon_4, icon(container.getChildAt(2)));

		container.getChildAt(0).performClick();
		idle();
		assertEquals("1", sent(gateway, "3").get("EquipId"));
		assertEquals("0", sent(gateway, "3").get("Status"));
		container.getChildAt(0).performClick();
		idle();
		assertEquals("1", sent(gateway, "3").get("Status"));

		container.getChildAt(1).performClick();
		idle();
		assertEquals("2", sent(gateway, "3").get("EquipId"));
		assertEquals("0", sent(gateway, "3").get("Status"));
		SeekBar slider = (SeekBar) ((ViewGroup) container.getChildAt(1)).getChildAt(2);
		slider.setProgress(70);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		idle();
		assertEquals("70", sent(gateway, "3").get("Status"));

		container.getChildAt(5).performClick();
		idle();
		assertEquals("6", sent(gateway, "3").get("EquipId"));
	}

	@Test
	public void roomWithoutAReplyShowsNoDevices() {
		gateway.reply("2", Peer.CLOSE);
		ViewGroup container = (ViewGroup) livingRoomScreen().get().findViewById(R.id.container);
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void remoteLinksCarryTheDeviceAndTheAirConditionersRoom() {
		EquipmentActivity room = livingRoomScreen().get();
		ViewGroup container = (ViewGroup) room.findViewById(R.id.container);
		container.getChildAt(3).performClick();
		Intent air = nextIntent(room, ConditioningRemoteActivity.class);
		assertEquals("4", air.getStringExtra("equipId"));
		assertEquals("1", air.getStringExtra("roomId"));
		container.getChildAt(2).performClick();
		assertEquals("3", nextIntent(room, TVRemoteActivity.class).getStringExtra("equipId"));
		container.getChildAt(4).performClick();
		assertEquals("风扇", nextIntent(room, CommonRemoteActivity.class).getStringExtra("equipName"));
	}

	@Test
	public void healthDialogShowsForReadingsOutOfRangeUntilDismissedForGood() {
		livingRoomScreen();
		AlertDialog health = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(health).getMessage().toString().contains("请调节温度至宜居环境"));
		assertTrue(!shadowOf(health).getMessage().toString().contains("湿度"));
		health.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(false, config().getBoolean("tooltip", true));

		livingRoomScreen();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

		config().edit().putBoolean("tooltip", true).commit();
		livingRoom("21", LAMP);
		livingRoomScreen();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		livingRoom("25", LAMP);
		livingRoomScreen();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("温度"));
	}

	@Test
	public void roomRefreshesFromANewFrameEveryInterval() throws Exception {
		config().edit().putString("frequency_time", "1").commit();
		ActivityController<EquipmentActivity> screen = livingRoomScreen();
		EquipmentActivity room = screen.get();
		ViewGroup container = (ViewGroup) room.findViewById(R.id.container);
		livingRoom("22", LAMP.replace("'equipstatus':'1'", "'equipstatus':'0'"));
		waitFor(() -> container.getChildCount() == 1);
		assertTrue(count(gateway, "2") >= 2);
		container.getChildAt(0).performClick();
		idle();
		assertEquals("1", sent(gateway, "3").get("Status"));

		screen.pause().stop().destroy();
		container.removeAllViews();
		Thread.sleep(1500);
		idle();
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void chosenCommonDevicesAreSavedWhenTheRoomCloses() throws Exception {
		ActivityController<EquipmentActivity> room = livingRoomScreen();
		shadowOf(room.get()).clickMenuItem(1);
		Activity choose = next(room.get());
		ViewGroup container = (ViewGroup) choose.findViewById(R.id.container);
		assertEquals(6, container.getChildCount());
		((CheckBox) choose.findViewById(1)).performClick();
		((CheckBox) choose.findViewById(2)).performClick();
		((CheckBox) choose.findViewById(3)).performClick();
		((CheckBox) choose.findViewById(3)).performClick();
		room.pause().stop().destroy();

		BufferedReader saved = new BufferedReader(new InputStreamReader(room.get().openFileInput("equipment.dat")));
		List<String> ids = Arrays.asList(saved.readLine().split(";"));
		assertEquals(2, ids.size());
		assertTrue(ids.contains("1") && ids.contains("2"));
	}

	@Test
	public void commonDevicesShowOnlyTheChosenOnesUnderTheirRooms() {
		EquipmentConfigActivity.equipmentConfig.addAll(Arrays.asList("1", "5", "9"));
		CommonEquipmentActivity common = start(CommonEquipmentActivity.class, null);
		ViewGroup container = (ViewGroup) common.findViewById(R.id.container);
		assertEquals("客厅 客厅灯 卧室 卧室灯", labels(container));
		assertEquals("13", sent(gateway, "13").get("FrameType").toString());
		container.getChildAt(3).performClick();
		idle();
		assertEquals("5", sent(gateway, "3").get("EquipId"));
		assertEquals("1", sent(gateway, "3").get("Status"));
	}

	@Test
	public void remotesListShowsTheMembersDevicesAndOpensTheRightRemote() {
		RemoteActivity remotes = start(RemoteActivity.class, null);
		ViewGroup container = (ViewGroup) remotes.findViewById(R.id.container);
		assertEquals("客厅 客厅灯 电视 卧室 空调 风扇", labels(container));
		assertEquals("1", sent(gateway, "16").get("Competence"));
		container.getChildAt(2).performClick();
		nextIntent(remotes, TVRemoteActivity.class);
		container.getChildAt(4).performClick();
		assertEquals("2", nextIntent(remotes, ConditioningRemoteActivity.class).getStringExtra("roomId"));
		container.getChildAt(5).performClick();
		assertEquals("7", nextIntent(remotes, CommonRemoteActivity.class).getStringExtra("equipId"));
	}

	@Test
	public void devicesOfRoomsMissingFromTheRoomListAreLeftOut() {
		gateway.reply("1", "{'FrameType':'1','RoomList':[{'roomid':'1','roomname':'客厅'}]}");
		EquipmentConfigActivity.equipmentConfig.addAll(Arrays.asList("1", "5"));
		CommonEquipmentActivity common = start(CommonEquipmentActivity.class, null);
		assertEquals("客厅 客厅灯", labels((ViewGroup) common.findViewById(R.id.container)));
		RemoteActivity remotes = start(RemoteActivity.class, null);
		assertEquals("客厅 客厅灯 电视", labels((ViewGroup) remotes.findViewById(R.id.container)));
	}

	@Test
	public void adapterRowsComeFromTheirLayoutsAndTheSwitchSendsOnTheActivitysSocket() throws Exception {
		EquipmentActivity room = livingRoomScreen().get();
		List<Map> rows = JSONUtil.getListFromJson(("[" + String.join(",", LAMP, DIMMER, CURTAIN) + "]").replace('\'', '"'));
		EquipmentItemAdapter adapter = new EquipmentItemAdapter(room, rows);
		LinearLayout parent = new LinearLayout(room);
		View lamp = adapter.getView(0, null, parent);
		View dimmer = adapter.getView(1, null, parent);
		View curtain = adapter.getView(2, null, parent);

		assertEquals("客厅灯", ((TextView) lamp.findViewById(R.id.equipLabel)).getText().toString());
		ToggleButton toggle = (ToggleButton) lamp.findViewById(1);
		assertTrue(toggle.isChecked());
		assertEquals("40", ((TextView) dimmer.findViewById(R.id.statusValue)).getText().toString());
		assertEquals(40, ((SeekBar) dimmer.findViewById(2)).getProgress());
		assertEquals("窗帘", ((TextView) curtain.findViewById(R.id.equipLabel)).getText().toString());
		assertEquals(null, curtain.findViewById(R.id.switchBtn));

		long before = count(gateway, "3");
		toggle.performClick();
		waitFor(() -> count(gateway, "3") == before + 1);
		assertEquals("1", sent(gateway, "3").get("EquipId"));
		assertEquals("0", sent(gateway, "3").get("Status"));
	}
}
