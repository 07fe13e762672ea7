/*
 * Edits the plan's bwt task in one dialog. initView loads the radio buttons and fields from
 * getBwtValue, and the parallel arrays tie each field's view id to its name string and plan key.
 * saveDetailInfo checks the address, the common fields and the chosen protocol's group in that
 * order, then writes the fields as integers and the radio choices as text or numbers before saving
 * the plan.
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
import app.ftp.plan.TaskPlanner;
import app.task.setting.plan.TaskKeys;

/**
 * Bwt test settings over TaskPlanner's bwt values, with the same fields as the iperf item.
 * Only the chosen protocol's fields are checked and saved.
 */
public class BwtSettingItem extends BaseSettingFragment{

	/**
	 * COMMON_IDS, COMMON_NAMES and COMMON_KEYS are read by the same index and must keep the same
	 * length and order, as must the UDP and TCP triples.
	 */
	private static final int[] COMMON_IDS = {R.id.et_udp_port, R.id.et_udp_duration, R.id.et_udp_threads, R.id.et_iperf_circletimes};
	private static final int[] COMMON_NAMES = {R.string.main_udp_port, R.string.setting_ftp_testtimes, R.string.setting_ftp_threads, R.string.setting_bwt_circletimes};
	private static final String[] COMMON_KEYS = {TaskKeys.Port.name(), TaskKeys.TestTime.name(), TaskKeys.Thread.name(), ConfigKeys.TestTimes.name()};
	/**
	 * Fields of the UDP group, shown and saved only when UDP is checked.
	 */
	private static final int[] UDP_IDS = {R.id.et_udp_bandwidth, R.id.et_udp_packet, R.id.et_udp_buffersize};
	private static final int[] UDP_NAMES = {R.string.setting_bwt_bandwidth, R.string.setting_bwt_packagesize, R.string.main_udp_buffersize};
	private static final String[] UDP_KEYS = {TaskKeys.UDPBandwidth.name(), TaskKeys.UDPPacketSize.name(), TaskKeys.UDPBufferSize.name()};
	/**
	 * Fields of the TCP group, used when UDP is not checked.
	 */
	private static final int[] TCP_IDS = {R.id.et_udp_tcpbuffer, R.id.et_udp_tcpwindow, R.id.et_udp_tcplimitedrate, R.id.et_udp_tcpmaxsegment};
	private static final int[] TCP_NAMES = {R.string.setting_bwt_tcpbuffer, R.string.setting_bwt_tcpwindow, R.string.setting_bwt_tcplimitedrate, R.string.setting_bwt_tcpmaxsegment};
	private static final String[] TCP_KEYS = {TaskKeys.TCPBufferLength.name(), TaskKeys.TCPWindowsSize.name(), TaskKeys.TCPLimitedRate.name(), TaskKeys.MaxSegmentSize.name()};

	private EditText addressEdit;
	/**
	 * Only these radios are read on save; an unchecked one stands for its partner (TCP, version 4,
	 * download).
	 */
	private RadioButton udpRadio, bwtRadio, if2Radio, uploadRadio;

	public BwtSettingItem(Fragment fragment) {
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
		TaskPlanner planner = TaskPlanner.getInstance(context);

		udpRadio = (RadioButton) rootView.findViewById(R.id.rb_udp);
		bwtRadio = (RadioButton) rootView.findViewById(R.id.rb_agreement_bwt);
		if2Radio = (RadioButton) rootView.findViewById(R.id.rb_agreement_if2);
		uploadRadio = (RadioButton) rootView.findViewById(R.id.rb_upload);
		// Any protocol other than "UDP" checks TCP.
		check(planner.getBwtValue(TaskKeys.Protocol.name()).equals("UDP") ? R.id.rb_udp : R.id.rb_tcp);
		String version = planner.getBwtValue(TaskKeys.ProtocolVer.name());
		// Version "2" checks rb_agreement_bwt, "3" checks rb_agreement_if2 and any other value
		// rb_agreement_if3; save writes them back as 2, 3 and 4.
		check(version.equals("2") ? R.id.rb_agreement_bwt : version.equals("3") ? R.id.rb_agreement_if2 : R.id.rb_agreement_if3);
		check(planner.getBwtValue(TaskKeys.TestType.name()).equals("UL") ? R.id.rb_upload : R.id.rb_download);
		// Called directly because the change listener is attached only after the radios are set.
		toggleProtocolLayout();
		((RadioGroup) rootView.findViewById(R.id.rg_tcpudp)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				toggleProtocolLayout();
			}
		});

		addressEdit = (EditText) rootView.findViewById(R.id.et_udp_ip);
		addressEdit.setText(planner.getBwtValue(ConfigKeys.Address.name()));
		// Puts the cursor after the loaded address.
		addressEdit.setSelection(addressEdit.getText().length());
		fill(COMMON_IDS, COMMON_KEYS);
		fill(UDP_IDS, UDP_KEYS);
		// Both groups are filled even while one is hidden, so switching protocol shows the stored
		// values.
		fill(TCP_IDS, TCP_KEYS);
	}

	private void check(int radioId) {
		((RadioButton) rootView.findViewById(radioId)).setChecked(true);
	}

	private void fill(int[] ids, String[] keys) {
		for (int i = 0; i < ids.length; i++) {
			((EditText) rootView.findViewById(ids[i])).setText(TaskPlanner.getInstance(context).getBwtValue(keys[i]));
		}
	}

	// True when one of the fields is empty; its toast is shown.
	private boolean anyEmpty(int[] ids, int[] names) {
		for (int i = 0; i < ids.length; i++) {
			// Stops at the first empty field, so only one toast shows.
			if (validateField((EditText) rootView.findViewById(ids[i]), names[i])) {
				return true;
			}
		}
		return false;
	}

	private void store(int[] ids, String[] keys) {
		for (int i = 0; i < ids.length; i++) {
			// Each field's text goes through parseInt and is stored as an int.
			TaskPlanner.getInstance(context).setBwtValue(keys[i], Integer.parseInt(((EditText) rootView.findViewById(ids[i])).getText().toString()));
		}
	}

	private void toggleProtocolLayout() {
		rootView.findViewById(R.id.ll_by_udp).setVisibility(udpRadio.isChecked() ? View.VISIBLE : View.GONE);
		rootView.findViewById(R.id.ll_by_tcp).setVisibility(udpRadio.isChecked() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected boolean saveDetailInfo() {
		// Short-circuit order means only the first empty field is reported.
		if (validateField(addressEdit, R.string.setting_ping_ip) || anyEmpty(COMMON_IDS, COMMON_NAMES)
				|| (udpRadio.isChecked() ? anyEmpty(UDP_IDS, UDP_NAMES) : anyEmpty(TCP_IDS, TCP_NAMES))) {
			return false;
		}
		TaskPlanner planner = TaskPlanner.getInstance(context);
		planner.setBwtValue(ConfigKeys.Address.name(), addressEdit.getText().toString());
		store(COMMON_IDS, COMMON_KEYS);
		// The hidden group's stored values stay as they were.
		if (udpRadio.isChecked()) {
			store(UDP_IDS, UDP_KEYS);
		} else {
			store(TCP_IDS, TCP_KEYS);
		}
		planner.setBwtValue(TaskKeys.Protocol.name(), udpRadio.isChecked() ? "UDP" : "TCP");
		// Each of the three versions is stored as its number.
		planner.setBwtValue(TaskKeys.ProtocolVer.name(), bwtRadio.isChecked() ? 2 : (if2Radio.isChecked() ? 3 : 4));
		planner.setBwtValue(TaskKeys.TestType.name(), uploadRadio.isChecked() ? "UL" : "DL");
		// The values set above are persisted together here.
		planner.save();
		return true;
	}
}
