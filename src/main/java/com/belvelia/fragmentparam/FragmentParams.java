/*
 * CellInfoManager gets this fragment's handler and is stepped by updateTask, which calls update
 * once a second while the fragment is resumed and not hidden. Results come back as messages, and
 * the handler draws them into root. The four adapters are given the manager's lists once, in
 * onCreateView, so each snapshot only tells them to refresh. The location service starts only if
 * setLocationVisible(true) came before onCreate. root being null marks the view as gone, and the
 * handler and setLocationVisible both check it.
 */
package com.belvelia.fragmentparam;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belvelia.service.GpsServiceBinder;
import com.belvelia.service.LocationService;

import java.util.Locale;

/**
 * The Params tab: the serving LTE and NR cells, the CDMA values when there are any, the LTE and NR
 * cell histories and neighbour lists, and optionally the GPS location. While the tab is shown the
 * cell parameters are collected once a second; each snapshot arrives as message 112.
 */
public class FragmentParams extends Fragment {

	private static final int MSG_CELLS = 112;
	/**
	 * Handled with a Location in msg.obj.
	 */
	private static final int MSG_LOCATION = 111;

	/**
	 * Read in onCreate, so it decides whether the location service starts.
	 */
	private boolean locationVisible = false;
	private CellInfoManager cellManager = null;
	private GpsServiceBinder locationBinder = null;
	private View root = null;
	private LteCellAdapter lteAdapter = null;
	private NrCellAdapter nrAdapter = null;
	private NeighboringCellAdapter lteNeighborAdapter = null;
	private NeighboringCellRssiAdapter nrNeighborAdapter = null;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive between onDestroyView and onDestroy are dropped, because the
			// views no longer exist.
			if (root == null)
				return;
			switch (msg.what) {
			case MSG_CELLS:
				showCells();
				break;
			case MSG_LOCATION:
				Location loc = (Location) msg.obj;
				// Locale.US keeps the decimal point a '.', so 31.2304 and 121.4737 show as
				// "31.230400, 121.473700".
				setText(R.id.tv_location, String.format(Locale.US, "%.6f, %.6f", loc.getLatitude(), loc.getLongitude()));
				break;
			default:
				break;
			}
		}
	};

	// Collects a snapshot now and again a second later, as long as the tab is shown.
	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			// Removing any pending copy first means that runs coming from both onResume and
			// onHiddenChanged still leave a single loop.
			handler.removeCallbacks(this);
			// When the fragment is paused or hidden, the run does not repost, so the loop ends by
			// itself.
			if (isResumed() && !isHidden()) {
				cellManager.update();
				handler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Shows or hides the location row; may be called before the view exists.
	 */
	public void setLocationVisible(boolean visible) {
		locationVisible = visible;
		if (root != null)
			root.findViewById(R.id.ll_location).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is created before onCreateView, which reads its lists.
		cellManager = new CellInfoManager(getActivity(), handler);
		if (locationVisible) {
			locationBinder = new GpsServiceBinder(getActivity(), handler, LocationService.class);
			locationBinder.start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.main_params, container, false);
		lteAdapter = new LteCellAdapter(getActivity());
		lteAdapter.setItems(cellManager.getLteHistory());
		((ListView) root.findViewById(R.id.lv_lte_history)).setAdapter(lteAdapter);
		nrAdapter = new NrCellAdapter(getActivity());
		nrAdapter.setItems(cellManager.getNrHistory());
		((ListView) root.findViewById(R.id.lv_nr_history)).setAdapter(nrAdapter);
		lteNeighborAdapter = new NeighboringCellAdapter(getActivity());
		lteNeighborAdapter.setItems(cellManager.getLteCells());
		((ListView) root.findViewById(R.id.lv_lte_cells)).setAdapter(lteNeighborAdapter);
		nrNeighborAdapter = new NeighboringCellRssiAdapter(getActivity());
		nrNeighborAdapter.setItems(cellManager.getNrCells());
		((ListView) root.findViewById(R.id.lv_nr_cells)).setAdapter(nrNeighborAdapter);
		setLocationVisible(locationVisible);
		// Shows the last snapshot at once instead of the layout's defaults.
		showCells();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTask.run();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Called on both hide and show: on show it restarts the loop, and on hide it only removes
		// the pending run.
		updateTask.run();
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(updateTask);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		root = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any queued snapshot, location message and pending updateTask before the manager is
		// released.
		handler.removeCallbacksAndMessages(null);
		if (locationBinder != null)
			locationBinder.stop();
		cellManager.release();
	}

	private void showCells() {
		CellRecord lte = cellManager.getLatestServing();
		setText(R.id.tv_lte_mcc, lte.mcc);
		setText(R.id.tv_lte_mnc, lte.mnc);
		setText(R.id.tv_lte_band, lte.band);
		setText(R.id.tv_lte_earfcn, lte.earfcn);
		setText(R.id.tv_lte_freq, lte.frequency);
		setText(R.id.tv_lte_pci, lte.pci);
		setText(R.id.tv_lte_rsrp, lte.rsrp);
		setText(R.id.tv_lte_rsrq, lte.rsrq);
		setText(R.id.tv_lte_sinr, lte.sinr);
		setText(R.id.tv_lte_rssi, lte.rssi);

		CellRecord nr = cellManager.getLatestNr();
		setText(R.id.tv_nr_band, nr.band);
		// The NR ARFCN is kept in CellRecord's earfcn field.
		setText(R.id.tv_nr_arfcn, nr.earfcn);
		setText(R.id.tv_nr_freq, nr.frequency);
		setText(R.id.tv_nr_pci, nr.pci);
		// NR signal values come from the nr-prefixed fields, not from rsrp, rsrq and sinr.
		setText(R.id.tv_nr_rsrp, nr.nrRsrp);
		setText(R.id.tv_nr_rsrq, nr.nrRsrq);
		setText(R.id.tv_nr_sinr, nr.nrSinr);

		ServingCellParams cdma = cellManager.getServingParams();
		// The CDMA block is hidden whenever getServingParams returns null.
		root.findViewById(R.id.ll_cdma).setVisibility(cdma != null ? View.VISIBLE : View.GONE);
		if (cdma != null) {
			setText(R.id.tv_dbm, cdma.dbm);
			setText(R.id.tv_cdma_dbm, cdma.cdmaDbm);
			setText(R.id.tv_cdma_ecio, cdma.cdmaEcio);
			setText(R.id.tv_evdo_dbm, cdma.evdoDbm);
			setText(R.id.tv_evdo_ecio, cdma.evdoEcio);
			setText(R.id.tv_evdo_snr, cdma.evdoSnr);
		}

		lteAdapter.notifyDataSetChanged();
		nrAdapter.notifyDataSetChanged();
		lteNeighborAdapter.notifyDataSetChanged();
		nrNeighborAdapter.notifyDataSetChanged();
	}

	// An empty value shows as "-"
	private void setText(int id, String value) {
		((TextView) root.findViewById(id)).setText(value == null || "".equals(value) ? "-" : value);
	}
}
