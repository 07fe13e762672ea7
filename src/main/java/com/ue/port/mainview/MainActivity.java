/*
 * Main screen, usable only after permissions are granted. onCreate makes the handler and requests
 * permissions. onPermissionsGranted then builds the tab menu, starts a directory setup thread that
 * is given the handler, copies the default test plan if it is missing, and schedules the privacy
 * popup if it has not been read. Tabs are fragments kept in a map keyed by radio button id.
 * showTab swaps them in through switchFragment and passes whether the new tab lies left of the
 * current one.
 */
package com.ue.port.mainview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.belvelia.fragmentparam.FragmentParams;
import com.belvelia.networkinfo.FragmentNetInfo;
import com.sparklite.test.R;
import com.ue.port.base.PermissionActivity;
import com.ue.port.util.AppPaths;
import com.ue.port.util.DirInitTask;
import com.ue.port.util.PrefsStore;

import app.ftp.plan.AppSettings;

import app.base.util.AppLog;
import app.base.util.AssetUtil;
import app.base.util.ShellUtil;
import app.base.util.ToastUtil;

import java.io.File;
import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class MainActivity extends PermissionActivity {
	private final String tag = MainActivity.class.getSimpleName();

	/**
	 * Null until initMenu runs, so showTab and the stop methods need permissions granted first.
	 * The adb entry is cast to FragmentAdb by stopAdbServer and stopCenterService.
	 */
	private HashMap<Integer, Fragment> fragments = null;
	/**
	 * Starts at 0, which matches no menu id, so isTabAfter counts it as index 0 on the first
	 * showTab.
	 */
	private int currentTab;
	private int[] menuIds;

	/**
	 * Returns true when tab2 sits left of tab1 in menuIds. An id not found counts as index 0.
	 * Example: test at 0 and netinfo at 3, so isTabAfter(netinfo, test) is true.
	 */
	private boolean isTabAfter(int tab1, int tab2){
		int tab1Idx = 0;
		int tab2Idx = 0;
		for(int i = 0; i< menuIds.length; i++){
			if(menuIds[i] == tab1){
				tab1Idx = i;
			}
			if(menuIds[i] == tab2){
				tab2Idx = i;
			}
		}
		
		return tab2Idx < tab1Idx;
	}
	
	
	/**
	 * Copies the bundled testplan.task only when the plan file is missing, creating its directory
	 * first, so an existing plan is never overwritten. The chmod runs only when AppSettings
	 * reports root.
	 */
	private void ensureTestPlan(){
    	File planFile = new File(AppPaths.getTestPlanFile(getApplicationContext()));
		if(!planFile.exists()){
			AppLog.log(tag, "--test plan not exists--");
			File testPlanInfoDir = new File(AppPaths.getTestInfoDir(getApplicationContext()));
			if(!testPlanInfoDir.exists()){
				testPlanInfoDir.mkdirs();
			}
			
			AssetUtil.copyAsset(getApplicationContext(), "testplan.task", AppPaths.getTestPlanFile(getApplicationContext()));
			if (AppSettings.getInstance().isRooted()) {
				ShellUtil.exec("chmod 777 " + AppPaths.getTestPlanFile(getApplicationContext()));
			}
		}
		
		
	}

	private MainHandler mainHandler = null;
	/**
	 * Created in onCreate on the main thread, so these cases may touch views. Codes: 5 shows or
	 * hides the port tab from a Boolean; 1 stores a license string; 2 turns a result code into a
	 * toast; 12 opens the privacy popup. Other codes are ignored.
	 */
	class MainHandler extends  Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 5:
					if(msg.obj != null) {
						RadioButton rb = (RadioButton) findViewById(R.id.rb_menu_port);
						rb.setVisibility(((Boolean) msg.obj) ? View.VISIBLE : View.GONE);
					}
					else {
						AppLog.log("HasTask", "--Port is null-");
					}
					break;
				case 1:
					// String.valueOf turns a null obj into the text "null", and that text is what
					// gets stored.
					String lic = String.valueOf(msg.obj);
					AppSettings.getInstance().setLicense(lic);
					break;
				case 2: {
					int result = (int) msg.obj;
					int[] message = {R.string.main_license_success,
							R.string.main_lic_file_null,
							R.string.main_lic_version_faild,
							R.string.main_lic_check_faild,
							R.string.main_lic_product_faild,
							R.string.main_lic_imei_disabled,
							R.string.main_lic_time_disabled};
					// Results 1 to 6 pick the matching text. Zero, negative values and 7 or more
					// fall back to index 1, so even 0 never shows the success text. Example:
					// result 3 shows main_lic_check_faild, and result 9 shows main_lic_file_null.
					int idx = (result <= 0 || result >= message.length) ? 1 : result;
					Toast.makeText(getApplicationContext(), message[idx], Toast.LENGTH_LONG).show();
					break;
				}
				case 12:
				{
					showPrivacyPopup();
					break;
				}
			}
		}
	}

	/**
	 * The layout must be set before any showTab call. Showing adb, then taskjar, then test leaves
	 * test as currentTab. The params and netinfo fragments are shown only when their buttons are
	 * picked.
	 */
	private void initMenu(){
		setContentView(R.layout.main_activity);
		menuIds = new int[]{R.id.rb_menu_test,
				R.id.rb_menu_params,
				R.id.rb_menu_adb,
				R.id.rb_menu_netinfo,
				R.id.rb_menu_taskjar};
		fragments = new HashMap<Integer, Fragment>();
		FragmentParams paramsFrag = new FragmentParams();
		paramsFrag.setLocationVisible(true);
		this.fragments.put(R.id.rb_menu_params, paramsFrag);
		this.fragments.put(R.id.rb_menu_taskjar, new FragmentTaskJar());
		this.fragments.put(R.id.rb_menu_netinfo, new FragmentNetInfo());
		this.fragments.put(R.id.rb_menu_test, new FragmentTest());
		this.fragments.put(R.id.rb_menu_adb, new FragmentAdb());
		this.showTab(R.id.rb_menu_adb);
		this.showTab(R.id.rb_menu_taskjar);
		this.showTab(R.id.rb_menu_test);
		RadioGroup topMenu = (RadioGroup) findViewById(R.id.view_top_menu);
		topMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final RadioGroup radioGroup, int id) {
				showTab(id);
			}
		});
	}
	
	/**
	 * Ids without a fragment, such as the port button, are ignored and leave currentTab unchanged.
	 */
	public void showTab(int tabId){
		if(this.fragments.containsKey(tabId)){
			this.switchFragment(R.id.view_content, this.fragments.get(tabId), isTabAfter(currentTab, tabId));
			currentTab = tabId;
		}
	}

	public void stopAdbServer() {
		if(this.fragments.containsKey(R.id.rb_menu_adb)){
			((FragmentAdb)this.fragments.get(R.id.rb_menu_adb)).stopServer();
		}
	}


	public void stopCenterService() {
		if(this.fragments.containsKey(R.id.rb_menu_adb)){
			((FragmentAdb)this.fragments.get(R.id.rb_menu_adb)).stopCenterService();
		}
	}

	private PrivacyPopup privacyPopup = null;
	private void showPrivacyPopup(){
		if (privacyPopup == null){
			privacyPopup = new PrivacyPopup(this);
		}
		privacyPopup.show();
	}

	/**
	 * Starts at -1, so the first press is always far outside the 1500 ms window and only shows the
	 * toast.
	 */
	private long lastBackTime = -1;

	@Override
	public void onBackPressed() {
		// Back finishes when the popup's removeMaskView returns true, or when this press comes
		// within 1500 ms of the last recorded one. Otherwise it records the time and asks for one
		// more press.
		if(((null != privacyPopup) && privacyPopup.removeMaskView())
				|| System.currentTimeMillis() - lastBackTime < 1500) {
			finish();
		} else {
			lastBackTime = System.currentTimeMillis();
			ToastUtil.showMessage(getApplicationContext(), R.string.app_onemore2out);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made before permissions are requested, because onPermissionsGranted posts to it.
		mainHandler = new MainHandler();
		checkAndRequestPermissions();
	}

	@Override
	public void onPermissionsGranted() {
		initMenu();
		AppLog.log(tag, "--result:"+AppPaths.execCommand("service call iphonesubinfo 1"));
		//创建文件夹
		new Thread(new DirInitTask(getApplicationContext(), mainHandler)).start();
		//创建任务列表
		ensureTestPlan();
		if(!PrefsStore.getInstance(getApplicationContext()).isPrivacyPolicyRead()){
			// Opened 600 ms later through the handler. showPrivacyPopup reuses one PrivacyPopup.
			mainHandler.sendEmptyMessageDelayed(12, 600);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The popup exists only if message 12 was handled, hence the null check.
		if(null != privacyPopup){
			privacyPopup.hide();
		}
	}
}
