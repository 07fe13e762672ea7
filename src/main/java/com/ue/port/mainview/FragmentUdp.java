/*
 * Runs a timed test screen driven by a background thread. Tapping the state image calls startTest,
 * which checks the form, sets runState to 1 and starts a SendTask. The task posts one message per
 * second to UdpHandler, which updates the speed line on the main thread, and a final message that
 * resets the state. The udp client is built in onCreate and is handed the same handler. runState,
 * speedValue and bandwidthMbps change only inside handler callbacks and startTest; testTimes is
 * written by validateInputs and then read by the worker thread.
 */
package com.ue.port.mainview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.network.test.server.udp;
import com.sparklite.test.R;

import app.base.util.IpUtil;
import app.base.util.ThreadUtil;
import app.base.util.ToastUtil;

public class FragmentUdp extends Fragment implements View.OnClickListener{
    private TextView speedText;
    private EditText ipInput;
    private EditText portInput;
    private EditText durationInput;
    private EditText packetInput;
    private EditText bandwidthInput;
    private EditText timesInput;
    private CheckBox modelCheckBox;
    private CheckBox uploadCheckBox;
    private CheckBox signalCheckBox;

    /**
     * Guards against a second concurrent SendTask: startTest sets it to 1, and only handler
     * message 2 puts it back to 0.
     */
    private int runState = 0; //0 未启动，1运行中
    private String speedValue = "";
    /**
     * Shown after the slash in the speed line. Message 3 overwrites it with the loop counter, so a
     * run of 3 times shows 1, then 2, then 3.
     */
    private int bandwidthMbps = 1;
    /**
     * Set by validateInputs just before the thread starts and read by SendTask's loop. A count of
     * zero or less makes the task post only the finish message.
     */
    private int testTimes;
    private UdpHandler udpHandler = null;

    private TextView traceStateText;
    private ImageView traceStateImage;

    private udp udpClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it, so the focused input field stays visible above
        // the keyboard.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Created on the main thread in onCreate, so handleMessage runs there and may touch views.
        // It must exist before the udp client, which receives it.
        udpHandler = new UdpHandler();
        udpClient = new udp(udpHandler, getActivity());
        udpClient.init("libSSUPXX.so");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_udp, null);
        speedText = (TextView) view.findViewById(R.id.text_udp_speed);
        modelCheckBox = (CheckBox) view.findViewById(R.id.cb_model_udp);
        uploadCheckBox = (CheckBox) view.findViewById(R.id.cb_udp_upload);
        signalCheckBox = (CheckBox) view.findViewById(R.id.cb_udp_signal);
        ipInput = (EditText) view.findViewById(R.id.et_udp_ip);
        portInput = (EditText) view.findViewById(R.id.et_udp_port);
        durationInput = (EditText) view.findViewById(R.id.et_udp_duration);
        bandwidthInput = (EditText) view.findViewById(R.id.et_udp_bandwidth);
        packetInput = (EditText) view.findViewById(R.id.et_udp_packet);
        timesInput = (EditText) view.findViewById(R.id.et_udp_times);

        traceStateText = (TextView) view.findViewById(R.id.text_ue_tracestate);
        traceStateImage = (ImageView) view.findViewById(R.id.image_ue_tracestate);
        traceStateImage.setOnClickListener(this);
        // Redraws from runState, so a view rebuilt while a test runs still shows the running
        // image.
        updateState(runState);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Any nonzero state is drawn as running.
     */
    private void updateState(int state){
        if(state == 0){
            traceStateText.setText(R.string.main_udp_start);
            traceStateImage.setBackgroundResource(R.drawable.main_udp_init);
        }else{
            traceStateText.setText(R.string.main_udp_running);
            traceStateImage.setBackgroundResource(R.drawable.main_udp_running);
        }
    }

    /**
     * 开启测试任务
     */
    private void startTest() {
        if (runState == 0) {
            if (validateInputs()) {
                runState = 1;
                updateState(runState);
                // The thread is not kept; its final message 2 is the only way back to state 0.
                new Thread(new SendTask()).start();
            }
        } else {
            ToastUtil.showMessage(getActivity(), R.string.main_udp_udprunning);
        }
    }

    /**
     * Checks the fields in screen order and stops at the first one that fails, so only one hint
     * toast appears. Non-empty text that is not a valid int, including values beyond int range,
     * makes Integer.parseInt throw NumberFormatException. Only testTimes is stored; the other
     * parsed values stay local.
     */
    private boolean validateInputs() {
        if (checkInput(ipInput, R.string.setting_ping_ip))
            return false;
        String ipValue = ipInput.getText().toString();
        if (checkInput(portInput, R.string.main_udp_port))
            return false;
        int portValue = Integer.parseInt(portInput.getText().toString());
        if (checkInput(durationInput, R.string.main_udp_duration))
            return false;
        int durationValue = Integer.parseInt(durationInput.getText().toString());
        if (checkInput(bandwidthInput, R.string.main_udp_bandwidth))
            return false;
        int bandwidthValue = Integer.parseInt(bandwidthInput.getText().toString());
        if (checkInput(packetInput, R.string.main_udp_packet))
            return false;
        int packetValue = Integer.parseInt(packetInput.getText().toString());
        if (checkInput(timesInput, R.string.main_udp_times))
            return false;
        testTimes = Integer.parseInt(timesInput.getText().toString());
        boolean uploadValue = uploadCheckBox.isChecked();
        boolean modelValue = modelCheckBox.isChecked();
        boolean signalValue = signalCheckBox.isChecked();
        return true;
    }


    /**
     * Example: speedValue "--" with bandwidthMbps 2 gives "-- / 2  Mbps".
     */
    private void updateSpeedText() {
        speedText.setText(String.format("%s / %d  Mbps", speedValue, bandwidthMbps));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_ue_tracestate) {
            startTest();
        }
    }

    /**
     * Codes: 1 carries a speed text in obj and is dropped if obj is null. 2 ends the run and
     * redraws the state without touching the speed line. 3 carries an Integer count and shows "--"
     * over it. Unknown codes are ignored. Cases that break all reach the single updateSpeedText
     * call.
     */
    class UdpHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj == null)
                        return;
                    speedValue = msg.obj.toString();
                    break;
                case 2:
                    runState = 0;
                    updateState(runState);
                    return;
                case 3:
                    speedValue = "--";
                    bandwidthMbps = (int) msg.obj;
                    break;
                default:
                    return;
            }
            updateSpeedText();
        }
    }

    /**
     * @param et      文本框
     * @param strName 字符串ID
     * @return 输入为空或无效时返回true
     */
    private boolean checkInput(EditText et, int strName) {
        // The IP rule applies only when strName is the IP label id, so the resource id also
        // selects the extra check. On failure the field takes focus, and the toast shows the tip
        // text followed by the field name.
        if (et.getText().length() <= 0
                || (strName == R.string.setting_ping_ip && !IpUtil.isValid(et.getText().toString()))) {
            et.requestFocus();
            ToastUtil.showMessage(getActivity(), String.format("%s %s", getActivity().getString(R.string.app_tip_input), getActivity().getString(strName)));
            return true;
        }
        return false;
    }

    /**
     * Touches no views and only posts to udpHandler. With testTimes 3 it posts code 3 with 1, 2
     * and 3 one second apart, then code 2 a second after the last, about three seconds in all.
     */
    class SendTask implements Runnable {
        @Override
        public void run() {
            for (int i = 0; i < testTimes; i++) {
                udpHandler.obtainMessage(3, i + 1).sendToTarget();
                ThreadUtil.sleep(1000);
            }
            udpHandler.obtainMessage(2).sendToTarget();
        }
    }
}
