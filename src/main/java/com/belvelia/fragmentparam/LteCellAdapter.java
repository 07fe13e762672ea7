/*
 * Shows a list of CellRecord objects as rows of time, band, frequency, earfcn, pci, rssi, rsrp and
 * rsrq, with a read-only RSRP bar. getView builds a row and its holder once, stores the holder in
 * the row's tag, and reuses both when the list view passes the row back. It then fills the texts
 * for that position and sets the bar style by position.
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

public class LteCellAdapter extends BaseAdapter {

	private Context context = null;
	/**
	 * Starts empty; setItems keeps the caller's list by reference, so the rows show whatever that
	 * list holds when the view redraws, and nothing here signals a change.
	 */
	private List<CellRecord> items = null;

	public LteCellAdapter(Context ctx){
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
		// Positions past the end give null, and getView then leaves the row's views as they were.
		if(pos >= items.size())
			return null;
		return items.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0, so ids do not tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LteCellHolder tag = null;
		
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.listview_item_ltecells, null);
			tag = new LteCellHolder();
			tag.timeView = (TextView)view.findViewById(R.id.tv_time);
			tag.bandView = (TextView)view.findViewById(R.id.tv_band);
			tag.freqView = (TextView)view.findViewById(R.id.tv_freq);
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
		}else {
			// Reused rows take their holder from the tag.
			tag = (LteCellHolder)view.getTag();
		}
		// the first row is the main cell and gets its own bar style, set on every use of the row
		tag.rsrpBar.setProgressDrawable(context.getDrawable(position==0?R.drawable.seebar_maincells:R.drawable.seebar_othercells));
		
		CellRecord rec = getItem(position);
		if(rec != null){
			tag.timeView.setText(rec.time);
			tag.bandView.setText(rec.band);
			tag.freqView.setText(rec.frequency);
			tag.earfcnView.setText(rec.earfcn);
			tag.pciView.setText(rec.pci);
			tag.rssiView.setText(rec.rssi);
			tag.rsrpView.setText(rec.rsrp);
			tag.rsrqView.setText(rec.rsrq);
			// The bar is hidden for an empty rsrp; otherwise the text must parse as an int, and it
			// is passed to ScreenUtils.toProgress together with -30 and -140.
			if(rec.rsrp != null && !"".equals(rec.rsrp)){
				tag.rsrpBar.setVisibility(View.VISIBLE);
				tag.rsrpBar.setProgress((int) ScreenUtils.toProgress(Integer.parseInt(rec.rsrp), -30, -140));
			}else {
				tag.rsrpBar.setVisibility(View.GONE);
			}
		}
		
		return view;
	}
	
	private class LteCellHolder {
		TextView timeView, bandView, freqView, earfcnView, pciView, rssiView, rsrpView, rsrqView;
		SeekBar rsrpBar;
	}
}
