/*
 * Settings form for the ping test. It loads the target address, packet count, packet size, reply
 * timeout and send interval from TaskPlanner into edit fields. On save it checks each one and
 * writes them back. The address stays a string, the interval is parsed as a float so fractional
 * values are accepted, and the other three are parsed as ints.
 */
package com.ue.port.setting.iperf;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sparklite.test.R;

import app.ftp.plan.ConfigKeys;
import app.ftp.plan.PingKeys;
import app.ftp.plan.TaskPlanner;

public class PingSetting extends BaseSettingFragment{

	private EditText addressEdit;
	private EditText packageNumEdit;
	private EditText packageSizeEdit;
	private EditText intervalEdit;
	private EditText timeoutEdit;
	
	public PingSetting(Fragment fragment) {
		super(fragment);
	}

	@Override
	protected void initView(){
		((LinearLayout)rootView.findViewById(R.id.ll_button_save)).setOnClickListener(clickListener);
		((LinearLayout)rootView.findViewById(R.id.ll_button_cancel)).setOnClickListener(clickListener);
		
		addressEdit = (EditText) rootView.findViewById(R.id.et_ping_ip);
		addressEdit.setText(TaskPlanner.getInstance(context).getPingValue(ConfigKeys.Address.name()));
		// Puts the cursor after the loaded address.
		addressEdit.setSelection(addressEdit.getText().length());
		packageSizeEdit = (EditText) rootView.findViewById(R.id.et_ping_packagesize);
		packageSizeEdit.setText(TaskPlanner.getInstance(context).getPingValue(PingKeys.PacketSize_B.name()));
		packageNumEdit = (EditText) rootView.findViewById(R.id.et_ping_packagenum);
		// The packet count is stored under the general TestTimes key, not a ping-specific key.
		packageNumEdit.setText(TaskPlanner.getInstance(context).getPingValue(ConfigKeys.TestTimes.name()));
		timeoutEdit = (EditText) rootView.findViewById(R.id.et_ping_timeout);
		timeoutEdit.setText(TaskPlanner.getInstance(context).getPingValue(PingKeys.MaxResponseTime.name()));
		intervalEdit = (EditText)rootView.findViewById(R.id.et_ping_interval);
		intervalEdit.setText(TaskPlanner.getInstance(context).getPingValue(PingKeys.TestInterval.name()));
	}
	
	/**
	 * Stops at the first empty field in form order and returns false without writing anything.
	 * Values are written only after all five pass.
	 */
	@Override
	protected boolean saveDetailInfo(){
		if(validateField(addressEdit, R.string.setting_ping_address)){
			return false;
		}
		if(validateField(packageNumEdit, R.string.setting_ping_packagenum)){
			return false;
		}
		if(validateField(packageSizeEdit, R.string.setting_ping_packagesize)){
			return false;
		}
		if(validateField(intervalEdit, R.string.setting_ping_interval)){
			return false;
		}
		if(validateField(timeoutEdit, R.string.setting_ping_timeout)){
			return false;
		}
		
		TaskPlanner.getInstance(context).setPingValue(ConfigKeys.Address.name(), addressEdit.getText().toString());
		TaskPlanner.getInstance(context).setPingValue(ConfigKeys.TestTimes.name(), Integer.parseInt(packageNumEdit.getText().toString()));
		TaskPlanner.getInstance(context).setPingValue(PingKeys.PacketSize_B.name(), Integer.parseInt(packageSizeEdit.getText().toString()));
		// Float.parseFloat accepts values such as "0.5". Any numeric field that does not parse
		// throws NumberFormatException before save runs.
		TaskPlanner.getInstance(context).setPingValue(PingKeys.TestInterval.name(), Float.parseFloat(intervalEdit.getText().toString()));
		TaskPlanner.getInstance(context).setPingValue(PingKeys.MaxResponseTime.name(), Integer.parseInt(timeoutEdit.getText().toString()));
		// Stores all five values through TaskPlanner once they are set.
		TaskPlanner.getInstance(context).save();
		return true;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.main_setting_ping;
	}

}
