/*
 * Hosts one task fragment at a time inside the task content area and switches between them on
 * broadcasts. The map ties task types 9 and 17 to their fragments. A "com.taskjar.change"
 * broadcast picks the fragment for its taskType, shows it if it differs from the current one, and
 * forwards the operation and port to it. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.ue.port.mainview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sparklite.test.R;
import com.ue.port.base.BaseFragment;

import app.base.util.AppLog;

import java.util.HashMap;

/**任务容器*/
public class FragmentTaskJar extends BaseFragment {
	private final String tag = FragmentTaskJar.class.getSimpleName();
	
	private HashMap<Integer, BaseTaskJarFragment> fragments = null;
	
	private int currentTaskType = -1;
	
	private void initFragments(){
		fragments = new HashMap<Integer, BaseTaskJarFragment>();
		fragments.put(9, new FragmentHttpweb());
		fragments.put(17, new FragmentVideoPlayer());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskjar.change");
		getActivity().registerReceiver(taskJarReceiver, filter);
		
		initFragments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.main_taskjar_content, null);
		
		currentTaskType = 9;
		// Both fragments are passed to showFragment, 17 first and then the current type 9, so 9 is
		// the last one shown when the view is created.
		showFragment(R.id.view_taskjarcontent, fragments.get(17));
		
		showFragment(R.id.view_taskjarcontent, fragments.get(currentTaskType));
		
		return fragView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(taskJarReceiver);
	}
	
	BroadcastReceiver taskJarReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras read as -1. A taskType not in the map, such as -1, makes the
			// broadcast do nothing beyond the log line.
			int taskType = intent.getIntExtra("taskType", -1);
			int operation = intent.getIntExtra("coltrolType", -1);
			int port = intent.getIntExtra("serverPort", -1);
			AppLog.d(tag, "--onReceive controlType:"+operation+"--taskType:"+taskType+"--port:"+port);
			if(fragments.containsKey(taskType)){
				// The fragment is switched only when the type changes, but runTask runs on every
				// matching broadcast. A repeated broadcast for the same type therefore reruns the
				// task on the fragment already shown.
				if(taskType!=currentTaskType){
					currentTaskType = taskType;
					showFragment(R.id.view_taskjarcontent, fragments.get(currentTaskType));
				}
				
				fragments.get(currentTaskType).runTask(operation, port);
			}
			
		}
	};
}
