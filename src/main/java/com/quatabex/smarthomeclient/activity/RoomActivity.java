/*
 * Shows the rooms as a column of link buttons and opens the equipment screen for the room that is
 * tapped. The init task connects to the device address, then calls doHandler on its background
 * thread, which loads the room list. It loads that list either from the JSON cached in roomData or
 * by sending one frame type 1 request and reading one reply line. doPostHandler then runs on the
 * UI thread and builds one button per room, or closes the screen if the connection failed. The
 * click listener finds a room through the list index that buildRoomItem stored as the button's
 * view id.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.common.LinkButton;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomActivity extends SocketActivity {
    private LinearLayout container;
    private List<Map> rooms;
    /**
     * Static, so room JSON read by one instance is reused by later instances and they skip the
     * request.
     */
    public static String roomData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showWaitDialog("载入中");
        setContentView(R.layout.activity_room);

        // 获取 container
        container = (LinearLayout) findViewById(R.id.container);

        this.getInitSocketTask().execute(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scene, menu);
        return true;
    }

    // 房间按钮点击监听器
    private View.OnClickListener roomBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view id is the room's index in rooms, as set in buildRoomItem.
            int index = v.getId();
            Map<String, String> room = rooms.get(index);

            Intent intent = new Intent();
            intent.setClass(RoomActivity.this, EquipmentActivity.class);
            intent.putExtra("roomId", room.get("roomid"));
            intent.putExtra("roomName", room.get("roomname"));
            startActivity(intent);
        }

    };

    private void loadRoomItem() {
        if (roomData != null) {
            // With cached data nothing is sent on the socket.
            rooms = JSONUtil.getListFromJson(roomData);
        } else {
            // 查询房间信息
            Map<String, Object> req = new HashMap<String, Object>();
            req.put("FrameType", "1");
            // One request is answered by exactly one line read below.
            getOut().println(JSONUtil.toJson(req));

            try {
                String resp = getIn().readLine();
                if (resp != null) {
                    Log.i("RoomActivity", resp);
                    Map respMap = JSONUtil.getMapFromJson(resp);
                    // A reply without RoomList gives an empty list, so no buttons are built. If
                    // the stream has ended, rooms stays null and buildRoomItem skips the loop.
                    if (respMap.get("RoomList") != null) {
                        roomData = respMap.get("RoomList").toString();
                        rooms = JSONUtil.getListFromJson(roomData);
                    } else {
                        rooms = new ArrayList<Map>();
                    }
                }
            } catch (IOException e) {
                // This runs on the background thread, so the toast goes through the UI thread.
                toastOnUiThread(R.string.message_device_connect_fail);
            }
        }
    }

    private void buildRoomItem() {
        if (rooms != null) {
            for (int i = 0; i < rooms.size(); i++) {
                Map<String, String> room = rooms.get(i);

                LinkButton roomBtn = new LinkButton(this, R.drawable.room_icon, room.get("roomname"));
                // Index-based ids let the shared listener map a click back to its row; for
                // example, the third room gets id 2.
                roomBtn.setId(i);
                roomBtn.setOnClickListener(roomBtnListener);
                container.addView(roomBtn);
            }
        }
    }

    @Override
    public void doHandler() {
        loadRoomItem();
    }

    @Override
    public void doPostHandler() {
        // The flag is true only when the socket connected and both streams were opened.
        if (isInitFlag()) {
            buildRoomItem();
        } else {
            closeActivity();
        }
    }
}
