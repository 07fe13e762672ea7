/*
 * Binds the iperf settings screen to TaskPlanner's stored iperf values. Protocol, protocol version
 * and test type become radio selections, numeric settings fill edit texts, and the TCP or UDP
 * block is shown to match the protocol. On save, fields are checked in screen order and the save
 * stops at the first failure. Only the block for the chosen protocol is checked and written before
 * TaskPlanner.save persists the values.
 */
package com.ue.port.setting.iperf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sparklite.test.R;

import app.ftp.plan.ConfigKeys;
import app.task.setting.plan.TaskKeys;
import app.ftp.plan.TaskPlanner;

/**
 * Edits the iperf test plan held by TaskPlanner. initView copies the stored values into the
 * widgets, and saveDetailInfo writes them back only after every required field passes.
 */
public class IperfSettingFragment extends BaseSettingFragment {
    /**
     * Kept so saveDetailInfo can map the version choice back to 2 or 3. The third version button
     * is only looked up locally in initView.
     */
    private RadioButton bwtRadioButton, if2RadioButton;
    /**
     * Its checked state decides whether TestType is saved as "UL" or "DL".
     */
    private RadioButton uploadRadioButton;
    /**
     * toggleProtocolLayout shows one of these two blocks and hides the other.
     */
    private LinearLayout tcpLayout, udpLayout;
    private RadioButton udpRadioButton;

    private EditText udpIpEdit, portEdit, durationEdit, bandwidthEdit, packetSizeEdit, bufferSizeEdit
            , tcpBufferEdit, tcpWindowEdit, tcpRateEdit, tcpMaxSegmentEdit, threadsEdit, circleTimesEdit;

    /**
     * The given fragment is handed straight to BaseSettingFragment.
     */
    public IperfSettingFragment(Fragment fragment) {
        super(fragment);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_setting_iperf;
    }

    @Override
    protected void initView() {
        ((LinearLayout) rootView.findViewById(R.id.ll_button_save)).setOnClickListener(clickListener);
        ((LinearLayout) rootView.findViewById(R.id.ll_button_cancel)).setOnClickListener(clickListener);

        //默认TCP选项
        tcpLayout = (LinearLayout) rootView.findViewById(R.id.ll_by_tcp);
        // Both blocks are fetched before the radio state is applied, because toggleProtocolLayout
        // reads them.
        udpLayout = (LinearLayout) rootView.findViewById(R.id.ll_by_udp);
        udpRadioButton = (RadioButton) rootView.findViewById(R.id.rb_udp);

        // A stored value of "UDP" checks the UDP button. Any other value checks TCP.
        RadioButton protocolRadio = TaskPlanner.getInstance(context).getIperfValue(TaskKeys.Protocol.name()).equals("UDP") ?
                udpRadioButton : (RadioButton) rootView.findViewById(R.id.rb_tcp);
        protocolRadio.setChecked(true);
        // The change listener is attached only after this, so the initial visibility must be set
        // by this direct call.
        toggleProtocolLayout();//默认选项

        ((RadioGroup) rootView.findViewById(R.id.rg_tcpudp)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                toggleProtocolLayout();
            }
        });

        bwtRadioButton = (RadioButton) rootView.findViewById(R.id.rb_agreement_bwt);
        if2RadioButton = (RadioButton) rootView.findViewById(R.id.rb_agreement_if2);

        // "2", "3" and "4" each check one version button. Any other stored value leaves all three
        // unchecked by this code.
        if(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.ProtocolVer.name()).equals("2"))
            bwtRadioButton.setChecked(true);
        else
        if(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.ProtocolVer.name()).equals("3"))
            if2RadioButton.setChecked(true);
        else
        if(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.ProtocolVer.name()).equals("4"))
            ((RadioButton)rootView.findViewById(R.id.rb_agreement_if3)).setChecked(true);

        uploadRadioButton = (RadioButton) rootView.findViewById(R.id.rb_upload);
        // "UL" selects upload. Anything else selects download.
        RadioButton testTypeRadio = TaskPlanner.getInstance(context).getIperfValue(TaskKeys.TestType.name()).equals("UL") ?
         uploadRadioButton : (RadioButton) rootView.findViewById(R.id.rb_download);
        testTypeRadio.setChecked(true);

        udpIpEdit = (EditText) rootView.findViewById(R.id.et_udp_ip);
        udpIpEdit.setText(TaskPlanner.getInstance(context).getIperfValue(ConfigKeys.Address.name()));
        // Puts the cursor after the loaded address.
        udpIpEdit.setSelection(udpIpEdit.getText().length());

        portEdit = (EditText) rootView.findViewById(R.id.et_udp_port);
        portEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.Port.name()));

        durationEdit = (EditText) rootView.findViewById(R.id.et_udp_duration);
        durationEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.TestTime.name()));

        bandwidthEdit = (EditText) rootView.findViewById(R.id.et_udp_bandwidth);
        bandwidthEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.UDPBandwidth.name()));

        bufferSizeEdit = (EditText) rootView.findViewById(R.id.et_udp_buffersize);
        bufferSizeEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.UDPBufferSize.name()));

        packetSizeEdit = (EditText) rootView.findViewById(R.id.et_udp_packet);
        packetSizeEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.UDPPacketSize.name()));

        tcpBufferEdit = (EditText) rootView.findViewById(R.id.et_udp_tcpbuffer);
        tcpBufferEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.TCPBufferLength.name()));

        tcpWindowEdit = (EditText) rootView.findViewById(R.id.et_udp_tcpwindow);
        tcpWindowEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.TCPWindowsSize.name()));

        tcpRateEdit = (EditText) rootView.findViewById(R.id.et_udp_tcplimitedrate);
        tcpRateEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.TCPLimitedRate.name()));

        tcpMaxSegmentEdit = (EditText) rootView.findViewById(R.id.et_udp_tcpmaxsegment);
        tcpMaxSegmentEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.MaxSegmentSize.name()));

        threadsEdit = (EditText) rootView.findViewById(R.id.et_udp_threads);
        threadsEdit.setText(TaskPlanner.getInstance(context).getIperfValue(TaskKeys.Thread.name()));

        circleTimesEdit = (EditText) rootView.findViewById(R.id.et_iperf_circletimes);
        circleTimesEdit.setText(TaskPlanner.getInstance(context).getIperfValue(ConfigKeys.TestTimes.name()));
    }

    /**
     * When UDP is checked, the UDP block is shown and the TCP block hidden. Otherwise the reverse
     * happens, so TCP is the fallback.
     */
    private void toggleProtocolLayout() {
        if (udpRadioButton.isChecked()) {
            udpLayout.setVisibility(View.VISIBLE);
            tcpLayout.setVisibility(View.GONE);
        } else {
            tcpLayout.setVisibility(View.VISIBLE);
            udpLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean saveDetailInfo() {
        // validateField returning true means the field failed, and the save is aborted with false.
        // Nothing is written until every check passes.
        if (validateField(udpIpEdit, R.string.setting_ping_ip)) {
            return false;
        }

        if (validateField(portEdit, R.string.main_udp_port)) {
            return false;
        }

        if (validateField(durationEdit, R.string.setting_ftp_testtimes)) {
            return false;
        }

        // Only the visible protocol's fields are checked, so the hidden block may hold empty or
        // stale text.
        if (udpRadioButton.isChecked()) {
            if (validateField(bandwidthEdit, R.string.setting_bwt_bandwidth)) {
                return false;
            }

            if (validateField(packetSizeEdit, R.string.setting_bwt_packagesize)) {
                return false;
            }

            if (validateField(bufferSizeEdit, R.string.main_udp_buffersize)) {
                return false;
            }
        } else {
            if (validateField(tcpBufferEdit, R.string.setting_bwt_tcpbuffer)) {
                return false;
            }

            if (validateField(tcpWindowEdit, R.string.setting_bwt_tcpwindow)) {
                return false;
            }

            if (validateField(tcpRateEdit, R.string.setting_bwt_tcplimitedrate)) {
                return false;
            }

            if (validateField(tcpMaxSegmentEdit, R.string.setting_bwt_tcpmaxsegment)) {
                return false;
            }
        }

        if (validateField(threadsEdit, R.string.setting_ftp_threads)) {
            return false;
        }

        if (validateField(circleTimesEdit, R.string.setting_bwt_circletimes)) {
            return false;
        }

        //save data
        TaskPlanner.getInstance(context).setIperfValue(ConfigKeys.Address.name(),udpIpEdit.getText().toString());
        TaskPlanner.getInstance(context).setIperfValue(TaskKeys.Port.name(),Integer.parseInt(portEdit.getText().toString()));
        TaskPlanner.getInstance(context).setIperfValue(TaskKeys.TestTime.name(),Integer.parseInt(durationEdit.getText().toString()));
        // The hidden protocol's stored values are left unchanged.
        if (udpRadioButton.isChecked()) {
            TaskPlanner.getInstance(context).setIperfValue(TaskKeys.UDPBandwidth.name(),Integer.parseInt(bandwidthEdit.getText().toString()));
            TaskPlanner.getInstance(context).setIperfValue(TaskKeys.UDPPacketSize.name(),Integer.parseInt(packetSizeEdit.getText().toString()));
            TaskPlanner.getInstance(context).setIperfValue(TaskKeys.UDPBufferSize.name(),Integer.parseInt(bufferSizeEdit.getText().toString()));
        } else {
            TaskPlanner.getInstance(context).setIperfValue(TaskKeys.TCPBufferLength.name(),Integer.parseInt(tcpBufferEdit.getText().toString()));
            TaskPlanner.getInstance(context).setIperfValue(TaskKeys.TCPWindowsSize.name(),Integer.parseInt(tcpWindowEdit.getText().toString()));
            TaskPlanner.getInstance(context).setIperfValue(TaskKeys.TCPLimitedRate.name(),Integer.parseInt(tcpRateEdit.getText().toString()));
            TaskPlanner.getInstance(context).setIperfValue(TaskKeys.MaxSegmentSize.name(),Integer.parseInt(tcpMaxSegmentEdit.getText().toString()));
        }
        // Every field written here was validated above before Integer.parseInt runs.
        TaskPlanner.getInstance(context).setIperfValue(TaskKeys.Thread.name(),Integer.parseInt(threadsEdit.getText().toString()));
        TaskPlanner.getInstance(context).setIperfValue(ConfigKeys.TestTimes.name(),Integer.parseInt(circleTimesEdit.getText().toString()));
        TaskPlanner.getInstance(context).setIperfValue(TaskKeys.Protocol.name(),udpRadioButton.isChecked() ? "UDP":"TCP");
        // Version is saved as 2 if the first button is checked and 3 for the second. Otherwise it
        // is saved as 4, so having no version checked also saves 4.
        TaskPlanner.getInstance(context).setIperfValue(TaskKeys.ProtocolVer.name(),bwtRadioButton.isChecked() ? 2 : (if2RadioButton.isChecked() ? 3:4));
        TaskPlanner.getInstance(context).setIperfValue(TaskKeys.TestType.name(),uploadRadioButton.isChecked() ? "UL" : "DL");
        // The values are first set on the planner instance, and this call persists them once all
        // are set.
        TaskPlanner.getInstance(context).save();
        // true tells the caller the settings were saved.
        return true;
    }
}
