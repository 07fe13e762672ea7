package com.ue.port.setting.iperf;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.sparklite.test.R;

import app.base.util.ToastUtil;

/**
 * Base of the setting items: a dialog over the host fragment, built from getLayoutId() when the
 * item is created. initView() fills it then; the save button closes it only when saveDetailInfo()
 * accepts the fields, the cancel button closes it at once.
 */
public abstract class BaseSettingFragment {

	protected Fragment fragment;
	protected Context context;
	protected View rootView;
	protected BaseClickListener clickListener = new BaseClickListener();
	private Dialog dialog;

	public BaseSettingFragment(Fragment fragment) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		rootView = LayoutInflater.from(context).inflate(getLayoutId(), null);
		dialog = new Dialog(context, R.style.Translucent_NoTitle);
		dialog.setContentView(rootView);
		initView();
	}

	protected abstract int getLayoutId();

	protected abstract void initView();

	protected abstract boolean saveDetailInfo();

	/**
	 * True, with a toast naming the field, when the field is empty.
	 */
	protected boolean validateField(EditText edit, int nameId) {
		if (edit.getText().toString().trim().length() == 0) {
			ToastUtil.showMessage(context, context.getString(R.string.setting_field_empty, context.getString(nameId)));
			return true;
		}
		return false;
	}

	public void show() {
		dialog.show();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	/**
	 * A file or folder picked for this item by a browser started with requestCode.
	 */
	public void onFileSelected(int requestCode, String path) {
	}

	protected class BaseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_button_save:
				if (saveDetailInfo()) {
					dialog.dismiss();
				}
				break;
			case R.id.ll_button_cancel:
				dialog.dismiss();
				break;
			}
		}
	}
}
