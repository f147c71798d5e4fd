/*
 * Runs spoken commands. doHandler fetches the server's voice command list (frame 17) into the
 * static voiceOrders while it is empty, and doPostHandler maps each voicename to its voiceid. The
 * only wired button launches speech recognition. onActivityResult passes the recognized phrases to
 * SendVoiceOrderTask, which sends frame 18 with the id of the first phrase that equals a command
 * name and reports the reply. A null reply finishes the screen; an unmatched phrase leaves it
 * open.
 */
package com.quatabex.smarthomeclient.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quatabex.smarthomeclient.R;
import com.quatabex.smarthomeclient.util.JSONUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceControlActivity extends SocketActivity {

    /**
     * Maps voicename to voiceid. It is built in doPostHandler when the init flag is set and read
     * by SendVoiceOrderTask.
     */
    private Map<String, String> orderMap;
    private Button voiceBtn;
    /**
     * Static, so it is shared by every instance. It is requested only while empty, so a null reply
     * or missing VoiceList leads to a new request on the next opening, while a filled list is
     * reused for the rest of the process.
     */
    private static List<Map> voiceOrders = new ArrayList<Map>();
    private static final int REQUEST_CODE = 1;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "说出命令");
            startActivityForResult(intent, REQUEST_CODE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the TV remote layout; only its voice button gets a listener here.
        setContentView(R.layout.activity_remote_tv);
        showWaitDialog("载入中");

        voiceBtn = (Button)findViewById(R.id.btn_voice);
        voiceBtn.setOnClickListener(onClickListener);
        getInitSocketTask().execute(true);
    }

    @Override
    public void doHandler() throws IOException {
        if (voiceOrders.size() == 0) {
            Map<String, Object> actionMap = new HashMap<String, Object>();
            actionMap.put("FrameType", "17");
            getOut().println(JSONUtil.toJson(actionMap));
            String resultStr = getIn().readLine();
            // 响应个报文是否为空，为空则判断为超时
            if (resultStr != null) {
                Map resultMap = JSONUtil.getMapFromJson(resultStr);
                if (resultMap.get("VoiceList") != null) {
                    voiceOrders = JSONUtil.getListFromJson(resultMap.get("VoiceList").toString());
                }
            }
        }
    }

    @Override
    public void doPostHandler() {
        // 判断是否需要关闭Activity
        if (isInitFlag()) {
            orderMap = new HashMap<String, String>();
            // If a voicename repeats, the later voiceid overwrites the earlier one.
            for (Map item : voiceOrders)
                orderMap.put(item.get("voicename").toString(), item.get("voiceid").toString());
        } else {
            closeActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful recognition for this screen's request code sends a command.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            showWaitDialog("发送中");
            new SendVoiceOrderTask().execute(results);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * 发送语音命令线程
     * */
    private class SendVoiceOrderTask extends AsyncTask<List<String>, String, String> {
        private boolean matched = true;
        protected String doInBackground(List<String>... strings) {
            String result = null;
            List<String> words = strings[0];
            String voiceOrder = null;
            // Recognized phrases are tried in order and must equal a voicename exactly. For
            // example, ["lights", "lights on"] with orderMap {lights on=4} sends VoiceId 4.
            for (String word : words) {
                voiceOrder =  orderMap.get(word);
                if (voiceOrder != null) {
                    break;
                }
            }
            if (voiceOrder != null) {
                Map<String, Object> actionMap = new HashMap<String, Object>();
                actionMap.put("FrameType", "18");
                actionMap.put("VoiceId", voiceOrder);
                getOut().println(JSONUtil.toJson(actionMap));
                try {
                    // A read timeout is caught here as an IOException, leaving result null so the
                    // timeout branch below finishes the screen.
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
                    // Only Status "1" produces a toast. Any other status just closes the dialog
                    // with no message.
                    if (resultMap.get("Status").equals("1")) {
                        Toast.makeText(VoiceControlActivity.this, "发送成功",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(VoiceControlActivity.this, "发送命令超时，请稍后再试",Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                // No match keeps the screen open for another try.
                Toast.makeText(VoiceControlActivity.this, "无匹配语言控制命令，请重试",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
