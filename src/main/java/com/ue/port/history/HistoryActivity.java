/*
 * Screen that lists past test results through HistoryAdapter, which reads them from HistoryDao,
 * with one button that clears the stored history and another that closes the screen.
 */
package com.ue.port.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sparklite.test.R;
import com.ue.port.base.BasicFragmentActivity;

import app.ftp.plan.HistoryDao;

@SuppressLint("HandlerLeak")
public class HistoryActivity extends BasicFragmentActivity {
    private ListView historyList = null;
    private HistoryAdapter historyAdapter = null;

    class HistoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Handler mHandler = new HistoryHandler();

        setContentView(R.layout.main_history);

        // The adapter reads all history once, here, using the application context.
        historyAdapter = new HistoryAdapter(getApplication());
        historyList = (ListView)findViewById(R.id.lv_historylist);
        historyList.setAdapter(historyAdapter);

        ImageView deleteView = (ImageView)findViewById(R.id.iv_history_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryDao.getInstance(getApplicationContext()).clear();
                // Redraws the list from the array the adapter already holds; the adapter does not
                // query HistoryDao again at this point.
                historyAdapter.notifyDataSetChanged();
            }
        });

        ImageView closeView = (ImageView)findViewById(R.id.iv_setting_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes the activity; onDestroy adds nothing beyond the base class.
                HistoryActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
