/*
 * Lets the user walk local storage from the external storage root and pick one file, which is
 * returned as a file Uri with RESULT_OK. Tapping a directory appends its name to currentPath and
 * lists it again synchronously through loadPath. Tapping a file ends the activity with that file's
 * path. A path that does not exist shows a toast and closes the activity.
 */
package com.ue.port.setting.browser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.sparklite.test.R;
import com.ue.port.base.BasicListActivity;

import app.base.util.AppLog;
import app.base.util.ToastUtil;

import java.io.File;

/**
 * 本地文件浏览
 */
public class FileBrowse extends BasicListActivity {
    private FileAdapter adapter = null;
    private ProgressDialog progressDialog = null;
    /**
     * Absolute path of the listed directory. Each directory tap extends it, and nothing here
     * shortens it.
     */
    private String currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new BrowseHandler();

        adapter = new FileAdapter(getApplicationContext());
        setListAdapter(adapter);

        loadPath(currentPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        File file = adapter.getItem(position);
        if (file.isDirectory()) {
            // E.g. "/storage/emulated/0" and a tapped "Download" give
            // "/storage/emulated/0/Download".
            currentPath = String.format("%s/%s", currentPath, file.getName());
            loadPath(currentPath);
        } else {
            returnSelectedFile(file.getPath());
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    class BrowseHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // what 1 carries a File[] in obj to show. what 2 reports a missing path and closes the
            // activity.
            switch (msg.what) {
                case 1:
                    dismissProgress();
                    adapter.setFiles((File[]) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    ToastUtil.showToast(getApplicationContext(), R.string.setting_ftp_filenotexist);
                    finish();
                    break;
            }
        }
    }

    private void loadPath(final String path) {
        File f = new File(path);
        if (f.exists()) {
            // listFiles() returns null when the path is not a listable directory, and the adapter
            // then shows an empty list.
            adapter.setFiles(f.listFiles());
            adapter.notifyDataSetChanged();
        } else {
            ToastUtil.showToast(getApplicationContext(), R.string.setting_ftp_filenotexist);
            finish();
        }
    }

    private void returnSelectedFile(String path) {
        AppLog.d(FileBrowse.class.getSimpleName(), "--file:" + path);
        Intent intent = new Intent();
        intent.setData(Uri.fromFile(new File(path)));
        // The caller reads the chosen file from the result Intent's data Uri.
        setResult(RESULT_OK, intent);
        finish();
    }
}
