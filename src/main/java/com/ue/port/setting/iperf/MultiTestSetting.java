/*
 * Settings form for the multi-task test. It shows the stored repeat count for editing and lists
 * the tasks from TaskPlanner's multi list without letting the user change them. Saving checks the
 * count, stores it as an int under TestTimes and saves TaskPlanner.
 */
package com.ue.port.setting.iperf;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sparklite.test.R;

import app.ftp.plan.ConfigKeys;
import app.ftp.plan.TaskPlanner;

public class MultiTestSetting extends BaseSettingFragment{

	private EditText circleTimesEdit;
	private ListView taskListView;
	private TaskListAdapter taskAdapter;
	private MultiClickListener clickListener = null;
	
	public MultiTestSetting(Fragment fragment){
		super(fragment);
		// not stored, so it never receives messages
		new Handler(){

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				if(msg.what == 301){
					taskAdapter.notifyDataSetChanged();
				}
			}
			
		};
	}
	
	@Override
	protected void initView() {
		clickListener = new MultiClickListener();
		
		((TextView) rootView.findViewById(R.id.tv_multititle)).setText(R.string.setting_multi);
		
		((LinearLayout)rootView.findViewById(R.id.ll_button_save)).setOnClickListener(clickListener);
		((LinearLayout)rootView.findViewById(R.id.ll_button_cancel)).setOnClickListener(clickListener);
		
		circleTimesEdit = (EditText) rootView.findViewById(R.id.et_multi_circletimes);
		// The stored value is shown as its string form, so the user edits the same number that
		// saveDetailInfo parses back.
		circleTimesEdit.setText(TaskPlanner.getInstance(context).getMultiValue(ConfigKeys.TestTimes.name()));
		
		taskListView = (ListView) rootView.findViewById(R.id.lv_tasklist);
		taskAdapter = new TaskListAdapter(context);
		// The adapter gets the task list from TaskPlanner once, when the view is built. No stored
		// handler here triggers a later refresh.
		taskAdapter.setData(TaskPlanner.getInstance(context).getMultiList());
		taskListView.setAdapter(taskAdapter);
	}
	
	/**
	 * An empty count stops the save and returns false. Text that is not numeric makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	@Override
	protected boolean saveDetailInfo() {
		if(validateField(circleTimesEdit, R.string.setting_bwt_circletimes)){
			return false;
		}
		TaskPlanner.getInstance(context).setMultiValue(ConfigKeys.TestTimes.name(), Integer.parseInt(circleTimesEdit.getText().toString()));
		TaskPlanner.getInstance(context).save();
		return true;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main_setting_multi;
	}
	
	/**
	 * onClick does nothing beyond the base class, because the switch has no cases.
	 */
	class MultiClickListener extends BaseClickListener{

		@Override
		public void onClick(View v) {
			super.onClick(v);
			switch(v.getId()){
			
			}
		}
		
	}
}
