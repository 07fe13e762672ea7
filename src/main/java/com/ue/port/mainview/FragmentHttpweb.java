/*
 * A task page that hosts a view built by HttpWebManager and maps runTask codes onto the manager: 0
 * uninitialises it, 1 initialises its client with param, and other codes are ignored.
 */
package com.ue.port.mainview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.network.libhttpweb.HttpWebManager;
import com.sparklite.test.R;

import app.base.util.AppLog;

public class FragmentHttpweb extends BaseTaskJarFragment {
	private final String TAG = FragmentHttpweb.class.getSimpleName();
	private HttpWebManager httpWeb = null;
	
	@Override
	public void runTask(int code, int param) {
		AppLog.info(TAG, "--stateChange HttpWeb:" + code);
		// The manager exists only after onCreateView, so calls made earlier do nothing.
		if (0 == code) {
			if (null != httpWeb) {
				httpWeb.uninit();
			}
		} else if (1 == code) {
			if (null != httpWeb) {
				httpWeb.initClient(param);
			}
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.info(TAG, "--onCreateView FragmentHttpweb--");
		// A new manager is built on every view creation and given the app data directory, the
		// parent of the files directory.
		httpWeb = new HttpWebManager(getActivity().getFilesDir().getParent());
		View view = httpWeb.createView(inflater);
		httpWeb.setBackground(getActivity().getResources().getColor(R.color.bgColor));
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
