/*
 * Shows the event log in a list. The parent calls appendEvent for each type 2 command; the event
 * is stored in the shared EventRepository, and once the list exists the list is refreshed and
 * scrolled to the end.
 */
package com.ue.port.mainview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sparklite.test.R;

import app.base.util.AppLog;
import app.ftp.core.event.SkadbEvent;
import app.ftp.plan.EventRepository;

public class FragmentAdbEvent extends Fragment {
	private final String TAG = FragmentAdbEvent.class.getSimpleName();
	private EventListAdapter adapter = null;
	private ListView listView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View main = inflater.inflate(R.layout.main_adb_event, null);
		AppLog.info(TAG, "--date:" + System.currentTimeMillis());

		adapter = new EventListAdapter(getActivity());

		listView = (ListView) main.findViewById(R.id.listview_content);
		listView.setAdapter(adapter);
		return main;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	
	public void appendEvent(SkadbEvent command) {
		// The event is stored even before the view exists, so events that arrive early are still
		// kept.
		EventRepository.getInstance().addEvent(command, getActivity());
		if (null != adapter && null != listView) {
			adapter.notifyDataSetChanged();
			// Selecting the position equal to the count scrolls to the last row.
			listView.setSelection(adapter.getCount());
		}
	}

}
