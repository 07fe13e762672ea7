/*
 * Builds the same neighbour rows as NeighboringCellAdapter, with the same layout, holder reuse and
 * LTE-to-NR fallbacks for rsrp and rsrq, except that the rssi column is filled from nrSinr.
 */
package com.belvelia.fragmentparam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import app.base.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class NeighboringCellRssiAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * setItems keeps the caller's list by reference, and nothing here signals a change; the rows
	 * follow the list when the view redraws.
	 */
	private List<CellRecord> items = null;

	public NeighboringCellRssiAdapter(Context ctx){
		context = ctx;
		items = new ArrayList<CellRecord>();
	}

	public void setItems(List<CellRecord> records){
		items = records;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CellRecord getItem(int pos) {
		// Positions past the end give null, and getView then leaves the row untouched.
		if(pos >= items.size())
			return null;
		return items.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		NeighboringCellRssiHolder tag = null;

		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.listview_item_neighboring, null);
			tag = new NeighboringCellRssiHolder();
			tag.earfcnView = (TextView)view.findViewById(R.id.tv_earfcn);
			tag.pciView = (TextView)view.findViewById(R.id.tv_pci);
			tag.rssiView = (TextView)view.findViewById(R.id.tv_rssi);
			tag.rsrpView = (TextView)view.findViewById(R.id.tv_rsrp);
			tag.rsrqView = (TextView)view.findViewById(R.id.tv_rsrq);
			tag.rsrpBar = (SeekBar)view.findViewById(R.id.sb_rsrp);
			// the bar only displays the level, so touches are swallowed
			tag.rsrpBar.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}

				});
			view.setTag(tag);
		} else {
			tag = (NeighboringCellRssiHolder) view.getTag();
		}

		CellRecord rec = getItem(position);
		if (rec != null) {
			tag.earfcnView.setText(rec.earfcn);
			tag.pciView.setText(rec.pci);
			// The rssi view is filled from nrSinr, not from rssi.
			tag.rssiView.setText(rec.nrSinr);
			// An empty LTE rsrp falls back to nrRsrp, so "" and "-100" show -100.
			final String rsrp = "".equals(rec.rsrp)?rec.nrRsrp:rec.rsrp;
			tag.rsrpView.setText(rsrp);
			tag.rsrqView.setText(("".equals(rec.rsrq) ? rec.nrRsrq : rec.rsrq));
			// The bar is hidden for an empty level; otherwise the text must parse as an int before
			// going to ScreenUtils.toProgress with -30 and -140.
			if (rsrp != null && !"".equals(rsrp)) {
				tag.rsrpBar.setVisibility(View.VISIBLE);
				tag.rsrpBar.setProgress((int) ScreenUtils.toProgress(Integer.parseInt(rsrp), -30, -140));
			} else {
				tag.rsrpBar.setVisibility(View.GONE);
			}
		}

		return view;
	}



	private class NeighboringCellRssiHolder {
		TextView earfcnView, pciView, rssiView, rsrpView, rsrqView;
		SeekBar rsrpBar;
	}
}
