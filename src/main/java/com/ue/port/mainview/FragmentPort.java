package com.ue.port.mainview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sparklite.test.R;

import app.base.util.DeviceInfo;
import lib.core.util.TraceManager;
import app.ftp.plan.AppSettings;
import app.dialog.MessageDialog;

/**端口选项卡*/
public class FragmentPort extends Fragment implements View.OnClickListener {
	private TraceManager traceManager = null;
	/**版本检测管理*/
	private AppUpdater versionChecker = null;
	
	private TextView stateText = null;
	
	private ImageView stateImage = null;
	
	/**
	 * Trace flag held by the fragment, not read back from TraceManager. 0 means off and any other
	 * value counts as on in both toggleTrace and updateTraceView; toggleTrace only ever writes 0
	 * or 1.
	 */
	private int traceState = 0;
	
	private TextView nameText = null;
	
	private ImageView versionCheckIcon = null;
	
	/**
	 * Switching on takes effect at once. Switching off first asks for confirmation, and only the
	 * positive button changes the flag, the views and TraceManager; cancel leaves all three at 1.
	 */
	private void toggleTrace(){
		if(traceState==0){
			traceState = 1;
			updateTraceView(traceState);
			traceManager.setTraceState(traceState);
		}else{
			MessageDialog.Builder builder = new MessageDialog.Builder(getActivity());
			builder.setTitle(R.string.app_tip);
			builder.setMessage(R.string.main_server_want2closetrace);
			builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					traceState = 0;
					updateTraceView(traceState);
					traceManager.setTraceState(traceState);
					dialog.dismiss();
				}
			});
			
			builder.setNegativeButton(R.string.app_cancel, null);
			builder.create().show();
		}
	}
	
	/**
	 * A non-empty name makes the label visible and sets its text. An empty name leaves the label
	 * as it was, so a name that later turns empty stays on screen.
	 */
	private void refreshUeName(){
		if(!"".equals(AppSettings.getInstance().getUeName())){
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(AppSettings.getInstance().getUeName());
		}
	}
	
	/**
	 * Text and icon show the action a tap will take: state 0 offers to open, any other state
	 * offers to close.
	 */
	private void updateTraceView(int state){
		if(state==0){
			stateText.setText(R.string.main_tracestate_toopen);
			stateImage.setBackgroundResource(R.drawable.main_trace_isclose);
		}else{
			stateText.setText(R.string.main_tracestate_toclose);
			stateImage.setBackgroundResource(R.drawable.main_trace_isopen);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.image_ue_tracestate:
				toggleTrace();
				break;
			case R.id.iv_version_check:
				// AppUpdater was created in onCreate, so it exists before any view can be tapped.
				versionChecker.checkForUpdate(versionCheckIcon);
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		traceManager = new TraceManager(getActivity());
		versionChecker = new AppUpdater(getActivity());
		
		IntentFilter stateFilter = new IntentFilter();
		stateFilter.addAction("broad_multi_state");
		stateReceiver = new UeNameReceiver();
		getActivity().registerReceiver(stateReceiver, stateFilter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.main_port, null);
		
		TextView softVerText = (TextView) fragView.findViewById(R.id.text_main_softversion);
		softVerText.setText(DeviceInfo.getSoftVersion(getActivity()));
		
		TextView phoneVerText = (TextView) fragView.findViewById(R.id.text_main_phoneversion);
		phoneVerText.setText(DeviceInfo.getPhoneVersion());
		
		TextView romVerText = (TextView) fragView.findViewById(R.id.text_main_romversion);
		romVerText.setText(DeviceInfo.getSystemProperty("ro.build.description"));
		
		TextView baseVerText = (TextView) fragView.findViewById(R.id.text_main_baseversion);
		baseVerText.setText(DeviceInfo.getSystemProperty("gsm.version.baseband"));
		
		TextView imeiText = (TextView) fragView.findViewById(R.id.text_main_imei);
		imeiText.setText(DeviceInfo.getImei(getActivity()));
		
		TextView copyrightText = (TextView) fragView.findViewById(R.id.text_main_copyright);
		copyrightText.setText(String.format(getString(R.string.main_copyright_timeinfo), new Object[]{
				AppSettings.getInstance().getCopyrightTime()}));
		
		stateText = (TextView) fragView.findViewById(R.id.text_ue_tracestate);
		nameText = (TextView) fragView.findViewById(R.id.text_ue_name);
		stateImage = (ImageView) fragView.findViewById(R.id.image_ue_tracestate);
		stateImage.setOnClickListener(this);
		
		versionCheckIcon = (ImageView) fragView.findViewById(R.id.iv_version_check);
		versionCheckIcon.setOnClickListener(this);
		
		refreshUeName();
		// Draws from the field rather than a default, so a recreated view keeps the trace state
		// the fragment already holds.
		updateTraceView(traceState);
		
		return fragView;
	}
	
	private BroadcastReceiver stateReceiver = null;
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Must match the registration made on the activity in onCreate.
		getActivity().unregisterReceiver(stateReceiver);
	}
	
	/**UE名接收器*/
	class UeNameReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter already admits only this action; the check ignores any other intent that
			// reaches the receiver.
			if(action.equals("broad_multi_state")){
				refreshUeName();
			}
		}
		
	}
}
