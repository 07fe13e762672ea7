package com.ue.port.setting.iperf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.sparklite.test.R;

import app.ftp.plan.ConfigKeys;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows of the multi task's MultiList: the task type and a switch that sets the entry's
 * TaskEnable in place; the plan is written when the multi item is saved.
 */
public class TaskListAdapter extends BaseAdapter{

	private LayoutInflater inflater;
	private JSONArray tasks = new JSONArray();

	public TaskListAdapter(Context context){
		inflater = LayoutInflater.from(context);
	}

	public void setData(JSONArray tasks){
		this.tasks = tasks != null ? tasks : new JSONArray();
	}

	@Override
	public int getCount() {
		return tasks.length();
	}

	@Override
	public JSONObject getItem(int position) {
		return tasks.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listview_item_task, null);
		}
		final JSONObject task = getItem(position);
		Switch enableSwitch = (Switch) convertView.findViewById(R.id.sw_task_enable);
		((TextView) convertView.findViewById(R.id.tv_task_type)).setText(task.optString(ConfigKeys.TaskType.name()));
		enableSwitch.setOnCheckedChangeListener(null);
		enableSwitch.setChecked(task.optBoolean(ConfigKeys.TaskEnable.name()));
		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					task.put(ConfigKeys.TaskEnable.name(), isChecked);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}
}
