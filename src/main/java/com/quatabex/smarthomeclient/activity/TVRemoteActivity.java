/*
 * Shows a TV remote whose buttons send the TV's learned commands and whose voice button sends a
 * spoken channel, each as one JSON line written to getOut with one reply line read from getIn.
 * doHandler fetches the TV's learned commands (frame 11) and the channel list (frame 14), and
 * doPostHandler turns the commands into orderMap. A click looks up its command there and
 * SendOrderTask sends frame 12; speech results go to SendVoiceOrderTask, which sends frame 15. A
 * null reply to a send is treated as a timeout and finishes the screen.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TVRemoteActivity extends SocketActivity {

    /**
     * Maps each learned command name to its study id. It is rebuilt from remoteItems only in
     * doPostHandler, and only when the init flag is set.
     */
    private Map<String, String> orderMap;
    private Button onBtn;
    private Button offBtn;
    private Button nextBtn;
    private Button prevBtn;
    private Button turnUpBtn;
    private Button turnDownBtn;
    private Button voiceBtn;

    /**
     * Static, so these are shared by every instance. Each is filled once per process and reused
     * while it is non-empty; the learned commands only while the same TV (remoteItemsEquipId) is
     * opened again.
     */
    private static List<Map> remoteItems = new ArrayList<Map>();
    private static String remoteItemsEquipId;
    /**
     * Maps channel name to channel number from the frame 14 reply. Spoken phrases must equal a key
     * exactly to be sent.
     */
    private static Map<String,String> channels =  new HashMap<String, String>();
    /**
     * Which TV this screen controls, read from the launching Intent's "equipId" extra. It is sent
     * with frames 11, 12 and 15.
     */
    private String equipId;
    /**
     * Holds the looked-up study id, the marker "voice" for the voice button, or null when the
     * button's command was never learned.
     */
    private String studyId;
    private static final int REQUEST_CODE = 1;

    // 按键点击监听事件
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cleared first so a button with no learned command ends up null and shows the
            // not-learned toast instead of reusing the previous click's id.
            studyId = null;
            switch (view.getId()) {
                case R.id.btn_on:
                    studyId = orderMap.get("电源开");
                    break;
                case R.id.btn_off:
                    studyId = orderMap.get("电源关");
                    break;
                case R.id.btn_prev:
                    studyId = orderMap.get("频道减");
                    break;
                case R.id.btn_next:
                    studyId = orderMap.get("频道加");
                    break;
                case R.id.btn_turnDown:
                    studyId =  orderMap.get("音量减");
                    break;
                case R.id.btn_turnUp:
                    studyId =  orderMap.get("音量加");
                    break;
                case R.id.btn_voice:
                    studyId = "voice";
                    break;
                default:
                    break;
            }
            if (studyId != null && !"voice".equals(studyId)) {
                showWaitDialog("发送中");
                // The task gets the studyId taken at click time, not the field when it runs.
                new SendOrderTask().execute(studyId);
            } else if ("voice".equals(studyId)) {
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "说出频道");
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(TVRemoteActivity.this, "该操作命令未学习",Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_tv);
        showWaitDialog("载入中");
        // 电源开按钮
        onBtn = (Button)findViewById(R.id.btn_on);
        onBtn.setOnClickListener(onClickListener);
        // 电源关按钮
        offBtn = (Button)findViewById(R.id.btn_off);
        offBtn.setOnClickListener(onClickListener);
        prevBtn = (Button)findViewById(R.id.btn_prev);
        prevBtn.setOnClickListener(onClickListener);
        nextBtn = (Button)findViewById(R.id.btn_next);
        nextBtn.setOnClickListener(onClickListener);
        turnDownBtn = (Button)findViewById(R.id.btn_turnDown);
        turnDownBtn.setOnClickListener(onClickListener);
        turnUpBtn = (Button)findViewById(R.id.btn_turnUp);
        turnUpBtn.setOnClickListener(onClickListener);
        voiceBtn = (Button)findViewById(R.id.btn_voice);
        voiceBtn.setOnClickListener(onClickListener);

        equipId = getIntent().getStringExtra("equipId");

        getInitSocketTask().execute(true);
    }

    @Override
    public void doHandler() throws IOException {
        // Only asked for while the cache is empty or holds another TV's commands. A null reply
        // (timeout) leaves it empty, so the next opening of this screen asks again.
        if (remoteItems.size() == 0 || !equipId.equals(remoteItemsEquipId)) {
            // The cache is replaced and stamped with this TV before the request. If the read
            // throws or the reply is null, it stays empty, so the next opening asks again.
            remoteItems = new ArrayList<Map>();
            remoteItemsEquipId = equipId;
            Map<String, Object> actionMap = new HashMap<String, Object>();
            actionMap.put("FrameType", "11");
            actionMap.put("EquipId", equipId);
            getOut().println(JSONUtil.toJson(actionMap));
            String resultStr = getIn().readLine();
            // 响应个报文是否为空，为空则判断为超时
            if (resultStr != null) {
                Map resultMap = JSONUtil.getMapFromJson(resultStr);
                if (resultMap.get("StudyList") != null) {
                    remoteItems = JSONUtil.getListFromJson(resultMap.get("StudyList").toString());
                }
            }
        }
        // The channel list does not depend on equipId, so it is fetched once per process while
        // empty and shared by every TV screen. Entries are only ever added.
        if (channels.size() == 0) {
            Map<String, Object> actionMap = new HashMap<String, Object>();
            actionMap.put("FrameType", "14");
            getOut().println(JSONUtil.toJson(actionMap));
            String resultStr = getIn().readLine();
            // 响应个报文是否为空，为空则判断为超时
            if (resultStr != null) {
                Map resultMap = JSONUtil.getMapFromJson(resultStr);
                if (resultMap.get("TVList") != null) {
                    List<Map> channelList =  JSONUtil.getListFromJson(resultMap.get("TVList").toString());
                    // If the list repeats a tvname, the later tvnum overwrites the earlier one.
                    for (Map channel : channelList )
                        channels.put(channel.get("tvname").toString(),channel.get("tvnum").toString());
                }
            }
        }
    }

    @Override
    public void doPostHandler() {
        // 判断是否需要关闭Activity
        if (isInitFlag()) {
            orderMap = new HashMap<String, String>();
            // Each item adds one studyname to studyid pair, and a repeated studyname keeps the
            // later id. For example, [{studyname: 电源开, studyid: 7}] makes the power-on button send
            // StudyId 7.
            for (Map item : remoteItems)
                orderMap.put(item.get("studyname").toString(), item.get("studyid").toString());
            Log.i("TVRemoteActivity",orderMap.toString());
        } else {
            closeActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful recognition for this screen's request sends anything. A cancelled
        // recognizer leaves the screen as it was.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            showWaitDialog("发送中");
            new SendVoiceOrderTask().execute(results);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * 发送命令线程
     */
    private class SendOrderTask extends AsyncTask<String, String, String> {
        /**
         * Writes one frame 12 line with EquipId and the clicked StudyId, then reads one reply
         * line. Only whether that reply is null matters; its content is never parsed.
         */
        protected String doInBackground(String... strings) {
            Map<String, Object> actionMap = new HashMap<String, Object>();
            actionMap.put("FrameType", "12");
            actionMap.put("EquipId", equipId);
            actionMap.put("StudyId", strings[0]);
            getOut().println(JSONUtil.toJson(actionMap));
            String resultStr = null;
            try {
                resultStr = getIn().readLine();
            } catch (SocketTimeoutException e) {
                // On a read timeout, arg1 0 goes to timeoutHandler and null is returned.
                // onPostExecute then also shows the timeout toast and finishes.
                Message message = timeoutHandler.obtainMessage();
                message.arg1 = 0;
                timeoutHandler.sendMessage(message);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return resultStr;
        }
        protected void onPostExecute(String result) {
            // Any non-null reply counts as sent, whatever it contains.
            if (result != null) {
                hideWaitDialog();
            } else {
                Toast.makeText(TVRemoteActivity.this, "发送命令超时，请稍后再试",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /*
     * 发送语音命令线程
     * */
    private class SendVoiceOrderTask extends AsyncTask<List<String>, String, String> {
        /**
         * Set false only when no recognized phrase names a channel. This lets onPostExecute tell
         * "no match" from a timeout, since both return null.
         */
        private boolean matched = true;
        protected String doInBackground(List<String>... strings) {
            String result = null;
            List<String> words = strings[0];
            String channel = null;
            // Recognizer results are tried in order, and the first phrase equal to a channel name
            // wins. For example, ["news", "cctv1"] with channels {cctv1=1} sends TVNum 1.
            for (String word : words) {
                channel =  channels.get(word);
                if (channel != null) {
                    break;
                }
            }
            if (channel != null) {
                Map<String, Object> actionMap = new HashMap<String, Object>();
                actionMap.put("FrameType", "15");
                actionMap.put("EquipId", equipId);
                actionMap.put("TVNum", channel);
                getOut().println(JSONUtil.toJson(actionMap));
                try {
                    // A read timeout is a SocketTimeoutException, which is an IOException. It is
                    // caught here, leaving result null, so the timeout branch below finishes the
                    // screen.
                    result = getIn().readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                matched = false;
            }
            return result;
        }
        protected void onPostExecute(String result) {
            hideWaitDialog();
            if (matched) {
                if (result != null) {
                    hideWaitDialog();
                    Map resultMap = JSONUtil.getMapFromJson(result);
                    // Status "1" means the channel was sent. Any other status is reported as a
                    // channel that was not learned.
                    if (resultMap.get("Status").equals("1")) {
                        Toast.makeText(TVRemoteActivity.this, "发送成功",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(TVRemoteActivity.this, "频道未学习，发送失败",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(TVRemoteActivity.this, "发送命令超时，请稍后再试",Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                // No match keeps the screen open so the user can speak again.
                Toast.makeText(TVRemoteActivity.this, "无匹配频道，请重试",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
