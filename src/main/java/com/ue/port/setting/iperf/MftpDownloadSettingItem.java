/*
 * Edits the plan's mftpdl task in one dialog. initView fills four fields from getMftpDlValue and a
 * list from getDownloadServers. Tapping a server or the add icon opens FtpServerSetting with type
 * 2 and the position or -1, and that dialog reports back through handler with 301 so the list is
 * redrawn. saveDetailInfo stops at the first empty field, otherwise writes the four values as
 * integers and saves the plan.
 */
package com.ue.port.setting.iperf;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sparklite.test.R;

import app.ftp.plan.ConfigKeys;
import app.ftp.plan.SettingKeys;
import app.ftp.plan.TaskPlanner;

/**
 * Download test settings, the counterpart of FtpUploadSetting: the download servers, test time,
 * threads, no-flow timeout and cycles of TaskPlanner's mftpdl values.
 */
public class MftpDownloadSettingItem extends BaseSettingFragment{

	private EditText testTimesEdit;
	private EditText threadsEdit;
	private EditText noFlowTimeoutEdit;
	private EditText circleTimesEdit;
	private ServerListAdapter serverAdapter;
	/**
	 * Field initializers run only after the base constructor has called initView, so this null
	 * replaces the listener assigned there; the views keep that listener. Fields set in initView
	 * need no initializer.
	 */
	private DownloadClickListener clickListener = null;
	/**
	 * Remembers the open server dialog so onFileSelected can reach it.
	 */
	private FtpServerSetting serverFragment = null;
	// 301 comes from FtpServerSetting after a server is saved.
	private Handler handler = new Handler(){

		@Override
		public void dispatchMessage(Message msg) {
			// Normal handling runs first, then a 301 redraws the server list.
			super.dispatchMessage(msg);
			if(msg.what == 301){
				serverAdapter.notifyDataSetChanged();
			}
		}
	};

	public MftpDownloadSettingItem(Fragment fragment){
		super(fragment);
	}

	@Override
	protected void initView() {
		clickListener = new DownloadClickListener();
		((LinearLayout)rootView.findViewById(R.id.ll_button_save)).setOnClickListener(clickListener);
		((LinearLayout)rootView.findViewById(R.id.ll_button_cancel)).setOnClickListener(clickListener);
		((ImageView) rootView.findViewById(R.id.iv_ft_add)).setOnClickListener(clickListener);

		testTimesEdit = (EditText) rootView.findViewById(R.id.et_ftp_testtimes);
		// The field named testtimes holds DownloadTime, the test length in seconds.
		testTimesEdit.setText(TaskPlanner.getInstance(context).getMftpDlValue(SettingKeys.DownloadTime.name()));
		threadsEdit = (EditText)rootView.findViewById(R.id.et_ftp_threads);
		threadsEdit.setText(TaskPlanner.getInstance(context).getMftpDlValue(SettingKeys.Thread.name()));
		noFlowTimeoutEdit = (EditText)rootView.findViewById(R.id.et_ftp_notflowtimeout);
		noFlowTimeoutEdit.setText(TaskPlanner.getInstance(context).getMftpDlValue(SettingKeys.NoFlowTimeout.name()));
		circleTimesEdit = (EditText)rootView.findViewById(R.id.et_ftp_circletimes);
		circleTimesEdit.setText(TaskPlanner.getInstance(context).getMftpDlValue(ConfigKeys.TestTimes.name()));

		ListView serverListView = (ListView) rootView.findViewById(R.id.lv_ftp_serverlist);
		serverAdapter = new ServerListAdapter(context);
		serverAdapter.setData(TaskPlanner.getInstance(context).getDownloadServers());
		serverListView.setAdapter(serverAdapter);
		serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Type 2 with the tapped position edits that server in place.
				serverFragment = new FtpServerSetting(fragment, handler, 2, position);
				serverFragment.show();
			}
		});
	}

	/**
	 * Types 1 and 2 are the FTP browser's request codes of the open server dialog.
	 */
	@Override
	public void onFileSelected(int type, String path){
		// A path chosen before any server dialog is opened is ignored.
		if(serverFragment != null){
			serverFragment.setPathText(type, path);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main_setting_ftpdl;
	}

	@Override
	protected boolean saveDetailInfo() {
		// The fields are checked in screen order and the first empty one stops the save.
		if(validateField(testTimesEdit, R.string.setting_ftp_testtimes)){
			return false;
		}
		if(validateField(threadsEdit, R.string.setting_ftp_threads)){
			return false;
		}
		if(validateField(noFlowTimeoutEdit, R.string.setting_ftp_notflowtimeout)){
			return false;
		}
		if(validateField(circleTimesEdit, R.string.setting_bwt_circletimes)){
			return false;
		}
		// Each field's text goes through parseInt and is stored as an int before the single save
		// call.
		TaskPlanner.getInstance(context).setMftpDlValue(SettingKeys.DownloadTime.name(), Integer.parseInt(testTimesEdit.getText().toString()));
		TaskPlanner.getInstance(context).setMftpDlValue(SettingKeys.Thread.name(), Integer.parseInt(threadsEdit.getText().toString()));
		TaskPlanner.getInstance(context).setMftpDlValue(SettingKeys.NoFlowTimeout.name(), Integer.parseInt(noFlowTimeoutEdit.getText().toString()));
		TaskPlanner.getInstance(context).setMftpDlValue(ConfigKeys.TestTimes.name(), Integer.parseInt(circleTimesEdit.getText().toString()));
		TaskPlanner.getInstance(context).save();
		return true;
	}

	class DownloadClickListener extends BaseClickListener{

		@Override
		public void onClick(View v) {
			// The base class handles save and cancel; this adds only the add icon.
			super.onClick(v);
			if(v.getId() == R.id.iv_ft_add){
				// Index -1 makes the server dialog add a new download entry.
				serverFragment = new FtpServerSetting(fragment, handler, 2, -1);
				serverFragment.show();
			}
		}
	}
}
