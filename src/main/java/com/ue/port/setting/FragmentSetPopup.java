/*
 * Runs the test-plan settings screen. Six checkboxes turn the ping, mftp download, mftp upload,
 * bwt, iperf and multi tests on or off, a field sets the task interval, and a radio group picks a
 * max value or takes a custom one. onCreateView reads the starting state from the TaskPlanner
 * singleton. Every change is written back through TaskPlanner, and checkbox changes are then
 * saved. Tapping a row builds its BaseSettingFragment once and shows it, and onActivityResult
 * passes a picked file path to whichever FTP item is showing. EditTextHelper is created in
 * onCreate, attached to both fields, reports edits through onEditAction, and is released in
 * onDestroy.
 */
package com.ue.port.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sparklite.test.R;
import com.ue.port.setting.iperf.BaseSettingFragment;
import com.ue.port.setting.iperf.BwtSettingItem;
import com.ue.port.setting.iperf.MftpDownloadSettingItem;
import com.ue.port.setting.iperf.FtpUploadSetting;
import com.ue.port.setting.iperf.MultiTestSetting;
import com.ue.port.setting.iperf.PingSetting;
import com.ue.port.setting.iperf.IperfSettingFragment;

import app.base.util.AppLog;
import app.base.util.ToastUtil;
import app.ftp.plan.ConfigKeys;
import app.ftp.plan.task.EditActionListener;
import app.ftp.plan.task.EditTextHelper;
import app.ftp.plan.AppSettings;
import app.ftp.plan.TaskPlanner;

public class FragmentSetPopup extends Fragment implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, EditActionListener
{
	private final String logTag = FragmentSetPopup.class.getSimpleName();
	/**
	 * Calls onEditAction with the id of the edited field once it has been attached to that field.
	 */
	private EditTextHelper textHelper = null;
	/**
	 * Each item is built on the first tap of its row and kept, so later taps show the same
	 * instance.
	 */
	private PingSetting pingItem = null;
	private MftpDownloadSettingItem mftpDownloadItem = null;
	private FtpUploadSetting mftpUploadItem = null;
	private IperfSettingFragment iperfItem = null;
	private BwtSettingItem bwtItem = null;
	private MultiTestSetting multiItem = null;

	/**
	 * The rb_2000 option, whose label holds the custom max value while the edit field is shown in
	 * its place.
	 */
	private RadioButton autoMaxRadio = null;

	private CheckBox pingCheck = null;
	private CheckBox mftpDlCheck = null;
	private CheckBox mftpUlCheck = null;
	private CheckBox bwtCheck = null;
	private CheckBox iperfCheck = null;
	private CheckBox multiCheck = null;

	private EditText taskIntervalEdit = null;
	private EditText autoMaxEdit = null;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Created here rather than in onCreateView, so it exists before the fields are attached to
		// it.
		textHelper = new EditTextHelper(this);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// With a null parent, the root's layout params are not resolved against the container.
		View view = inflater.inflate(R.layout.main_setpopup, null);

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_setting_ping);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.ll_setting_mftpdl);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.ll_setting_mftpul);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.ll_setting_bwt);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.ll_setting_iperf);
		layout.setOnClickListener(this);

		layout = (LinearLayout) view.findViewById(R.id.ll_setting_multi);
		layout.setOnClickListener(this);

		ImageView closeView = (ImageView) view.findViewById(R.id.iv_setting_close);
		closeView.setOnClickListener(this);

		pingCheck = (CheckBox) view.findViewById(R.id.cb_test_ping);
		mftpDlCheck = (CheckBox) view.findViewById(R.id.cb_test_mftpdl);
		mftpUlCheck = (CheckBox) view.findViewById(R.id.cb_test_mftpul);
		bwtCheck = (CheckBox) view.findViewById(R.id.cb_test_bwt);
		iperfCheck = (CheckBox) view.findViewById(R.id.cb_test_iperf);
		multiCheck = (CheckBox) view.findViewById(R.id.cb_test_multi);

		taskIntervalEdit = (EditText) view.findViewById(R.id.et_set_taskinterval);
		autoMaxEdit = (EditText) view.findViewById(R.id.et_set_automax);

		// parseBoolean gives false for null or any text other than "true" (any case), so a missing
		// setting shows as unchecked.
		pingCheck.setChecked(Boolean.parseBoolean(TaskPlanner.getInstance(getActivity())
				.getPingValue(ConfigKeys.TaskEnable.name())));
		mftpDlCheck.setChecked(Boolean.parseBoolean(TaskPlanner.getInstance(getActivity())
				.getMftpDlValue(ConfigKeys.TaskEnable.name())));
		mftpUlCheck.setChecked(Boolean.parseBoolean(TaskPlanner.getInstance(getActivity())
				.getMftpUlValue(ConfigKeys.TaskEnable.name())));
		bwtCheck.setChecked(Boolean.parseBoolean(TaskPlanner.getInstance(getActivity()).getBwtValue(
				ConfigKeys.TaskEnable.name())));
		iperfCheck.setChecked(Boolean.parseBoolean(TaskPlanner.getInstance(getActivity())
				.getIperfValue(ConfigKeys.TaskEnable.name())));
		multiCheck.setChecked(Boolean.parseBoolean(TaskPlanner.getInstance(getActivity())
				.getMultiValue(ConfigKeys.TaskEnable.name())));

		taskIntervalEdit.setText(String.valueOf(TaskPlanner.getInstance(getActivity())
				.getTaskInterval()));
		// Puts the cursor after the existing digits.
		taskIntervalEdit.setSelection(taskIntervalEdit.getText().length());
		textHelper.attach(taskIntervalEdit);

		// Listeners are attached only after the stored states are applied, so restoring them does
		// not write back or save.
		pingCheck.setOnCheckedChangeListener(this);
		mftpDlCheck.setOnCheckedChangeListener(this);
		mftpUlCheck.setOnCheckedChangeListener(this);
		bwtCheck.setOnCheckedChangeListener(this);
		iperfCheck.setOnCheckedChangeListener(this);
		multiCheck.setOnCheckedChangeListener(this);
		// This must run before the next line, because it assigns autoMaxRadio and may relabel it
		// with the stored custom value.
		setupMaxValueGroup(view);
		autoMaxEdit.setText(autoMaxRadio.getText().toString());
		textHelper.attach(autoMaxEdit);
		return view;
	}

	private void setupMaxValueGroup(View view)
	{
		RadioGroup group = (RadioGroup) view.findViewById(R.id.rg_maxValue);
		autoMaxRadio = (RadioButton) view.findViewById(R.id.rb_2000);
		// Example: a stored 300 checks rb_300. A stored 750 falls to default: rb_2000 is checked
		// and labelled "750", the radio is hidden and the edit field is shown, which then receives
		// "750".
		int maxValue = TaskPlanner.getInstance(getActivity()).getMaxValue();

		switch (maxValue) {
		case 100:
			((RadioButton) view.findViewById(R.id.rb_100)).setChecked(true);
			break;

		case 300:
			((RadioButton) view.findViewById(R.id.rb_300)).setChecked(true);
			break;

		case 500:
			((RadioButton) view.findViewById(R.id.rb_500)).setChecked(true);
			break;

		case 1000:
			((RadioButton) view.findViewById(R.id.rb_1000)).setChecked(true);
			break;

		default:
			// a custom value is edited in place of the last option
			((RadioButton) view.findViewById(R.id.rb_2000)).setChecked(true);
			autoMaxRadio.setText(String.valueOf(TaskPlanner.getInstance(getActivity())
					.getMaxValue()));
			autoMaxRadio.setVisibility(View.GONE);
			autoMaxEdit.setVisibility(View.VISIBLE);
			break;
		}
		// The listener is added after the initial check, so showing the stored value does not
		// write it again.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Each preset writes its own number. rb_2000 writes the edit field only when it is
				// non-empty, so an empty field keeps the previous max.
				switch (checkedId) {
				case R.id.rb_100:
					TaskPlanner.getInstance(getActivity()).setMaxValue(100);
					break;

				case R.id.rb_300:
					TaskPlanner.getInstance(getActivity()).setMaxValue(300);
					break;

				case R.id.rb_500:
					TaskPlanner.getInstance(getActivity()).setMaxValue(500);
					break;

				case R.id.rb_1000:
					TaskPlanner.getInstance(getActivity()).setMaxValue(1000);
					break;

				case R.id.rb_2000:
					if (autoMaxEdit.getText().length() > 0) {
						TaskPlanner.getInstance(getActivity()).setMaxValue(
								Integer.parseInt(autoMaxEdit.getText().toString()));
					}
					break;
				}
				// Swaps the custom radio and its edit field to match the new choice.
				updateMaxValueViews(checkedId);
			}
		});
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		textHelper.release();
	}

	@Override public void onClick(View view)
	{
		// Stays null for the close button or an unknown id, so nothing is shown.
		BaseSettingFragment item = null;
		switch (view.getId()) {
		case R.id.ll_setting_ping:
			if (pingItem == null) pingItem = new PingSetting(this);
			item = pingItem;
			break;

		case R.id.ll_setting_mftpdl:
			if (mftpDownloadItem == null)
				mftpDownloadItem = new MftpDownloadSettingItem(this);
			item = mftpDownloadItem;
			break;

		case R.id.ll_setting_mftpul:
			if (mftpUploadItem == null)
				mftpUploadItem = new FtpUploadSetting(this);
			item = mftpUploadItem;
			break;

		case R.id.ll_setting_bwt:
			if (bwtItem == null) bwtItem = new BwtSettingItem(this);
			item = bwtItem;
			break;

		case R.id.ll_setting_iperf:
			if (iperfItem == null) iperfItem = new IperfSettingFragment(this);
			item = iperfItem;
			break;

		case R.id.ll_setting_multi:
			if (multiItem == null) multiItem = new MultiTestSetting(this);
			item = multiItem;
			break;

		case R.id.iv_setting_close:
			item = null;
			// Closes the hosting activity and so this screen.
			getActivity().finish();
			break;
		}
		if (item != null) item.show();
	}

	@Override public void onCheckedChanged(CompoundButton checkBox,
			boolean checked)
	{
		// The callback fires after the box has already toggled, so setting !checked restores the
		// previous state. Doing it quietly keeps this method from running again and showing a
		// second toast.
		if (AppSettings.getInstance().isTesting()) {
			ToastUtil.show(getActivity(), R.string.test_testting_cantsave);

			switch (checkBox.getId()) {
			case R.id.cb_test_ping:
				setCheckedQuietly(pingCheck, !checked);
				break;

			case R.id.cb_test_mftpdl:
				setCheckedQuietly(mftpDlCheck, !checked);
				break;

			case R.id.cb_test_mftpul:
				setCheckedQuietly(mftpUlCheck, !checked);
				break;

			case R.id.cb_test_bwt:
				setCheckedQuietly(bwtCheck, !checked);
				break;

			case R.id.cb_test_iperf:
				setCheckedQuietly(iperfCheck, !checked);
				break;

			case R.id.cb_test_multi:
				setCheckedQuietly(multiCheck, !checked);
				break;
			}
			return;
		}

		switch (checkBox.getId()) {
		case R.id.cb_test_ping:
			TaskPlanner.getInstance(getActivity()).setPingValue(ConfigKeys.TaskEnable.name(), checked);
			break;

		case R.id.cb_test_mftpdl:
			TaskPlanner.getInstance(getActivity()).setMftpDlValue(ConfigKeys.TaskEnable.name(), checked);
			break;

		case R.id.cb_test_mftpul:
			TaskPlanner.getInstance(getActivity()).setMftpUlValue(ConfigKeys.TaskEnable.name(), checked);
			break;

		// bwt and iperf tests exclude each other
		case R.id.cb_test_bwt:
			// Only a newly checked box clears the other test, both in storage and on screen.
			// Unchecking leaves the other test as it is.
			TaskPlanner.getInstance(getActivity()).setBwtValue(ConfigKeys.TaskEnable.name(), checked);
			if (checked) {
				TaskPlanner.getInstance(getActivity()).setIperfValue(ConfigKeys.TaskEnable.name(), false);
				// Done quietly so the iperf case does not run and write bwt again.
				setCheckedQuietly(iperfCheck, false);
			}
			break;

		case R.id.cb_test_iperf:
			TaskPlanner.getInstance(getActivity()).setIperfValue(ConfigKeys.TaskEnable.name(), checked);
			if (checked) {
				TaskPlanner.getInstance(getActivity()).setBwtValue(ConfigKeys.TaskEnable.name(), false);
				// Done quietly for the same reason, so the bwt case does not run.
				setCheckedQuietly(bwtCheck, false);
			}
			break;

		case R.id.cb_test_multi:
			TaskPlanner.getInstance(getActivity()).setMultiValue(ConfigKeys.TaskEnable.name(), checked);
			break;
		}
		// One save covers every write above, including both writes in the bwt/iperf case. The
		// testing branch returns before reaching it, so nothing is saved there.
		TaskPlanner.getInstance(getActivity()).save();
	}

	private void setCheckedQuietly(CheckBox checkBox, boolean checked)
	{
		// Detaching the listener first stops the programmatic change from calling
		// onCheckedChanged. This object is then reattached as the listener.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override public void onEditAction(int viewId)
	{
		switch (viewId) {
		case R.id.et_set_taskinterval:
			// Text that does not parse, such as an empty field, is caught and printed, and the
			// stored interval stays unchanged.
			try {
				TaskPlanner.getInstance(getActivity()).setTaskInterval(
						Integer.parseInt(taskIntervalEdit.getText().toString()));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;

		case R.id.et_set_automax:
			// An empty field is ignored. Otherwise the value is stored and read back into the
			// rb_2000 label, so the radio shows it when the field is hidden again.
			if (autoMaxEdit.getText().length() > 0) {
				TaskPlanner.getInstance(getActivity()).setMaxValue(
						Integer.parseInt(autoMaxEdit.getText().toString()));
				autoMaxRadio.setText(String.valueOf(TaskPlanner
						.getInstance(getActivity()).getMaxValue()));
			}
			break;
		}
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		AppLog.debug(logTag, "--onActivityResult--requestCode:" + requestCode
				+ "--resultCode:" + resultCode);

		// RESULT_OK is a static Activity constant, reached here through the instance.
		if (resultCode == getActivity().RESULT_OK) {
			BaseSettingFragment currentItem = null;
			// Only the two FTP items take file results. If both are showing, the download item is
			// checked first and gets the result.
			if (mftpDownloadItem != null && mftpDownloadItem.isShowing())
				currentItem = mftpDownloadItem;
			else if (mftpUploadItem != null && mftpUploadItem.isShowing())
				currentItem = mftpUploadItem;
			if (currentItem != null) {
				Uri uri = data.getData();
				// Passes the request code on with the path part of the returned Uri.
				currentItem.onFileSelected(requestCode, uri.getPath());
			}
		}
	}

	private void updateMaxValueViews(int checkedId)
	{
		// Choosing rb_2000 puts the edit field where the radio was. Any other choice shows the
		// radio again and hides the field.
		if (checkedId == R.id.rb_2000) {
			autoMaxRadio.setVisibility(View.GONE);
			autoMaxEdit.setVisibility(View.VISIBLE);
		} else {
			autoMaxRadio.setVisibility(View.VISIBLE);
			autoMaxEdit.setVisibility(View.GONE);
		}
	}
}
