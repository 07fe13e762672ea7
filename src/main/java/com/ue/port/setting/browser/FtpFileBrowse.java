/*
 * Browses a remote FTP site given by the "ftpserver" intent extra and returns the chosen entry's
 * path. Each loadPath opens a new FtpClientManager, shows a spinner and requests the listing. The
 * result arrives through onFileList, which closes that client and posts the files to a Handler so
 * the adapter is refreshed on the thread that built it. A failed reply shows a connection toast
 * and closes the activity. The "browserType" extra decides whether directories can be entered and
 * whether the listing starts at the site's configured path.
 */
package com.ue.port.setting.browser;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.sparklite.test.R;
import com.ue.port.base.BasicListActivity;

import app.ftp.FileListCallback;
import app.ftp.FtpClientManager;

import app.base.util.AppLog;
import app.base.util.ToastUtil;
import app.ftp.core.model.FtpSiteConfig;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;

/**
 * FTP 文件浏览
 */
public class FtpFileBrowse extends BasicListActivity implements FileListCallback {
    /**
     * Replaced on every loadPath. onFileList closes the one that answered.
     */
    private FtpClientManager fileLoader = null;
    private FtpFileAdapter adapter = null;
    private ProgressDialog progressDialog = null;
    //FTP SERVER
    private FtpSiteConfig ftpServer = null;
    /**
     * Created in onCreate, so its messages run on the looper of the thread that ran onCreate.
     */
    private Handler handler = null;
    //当前路径
    private String currentPath = "";

    private int browserType = 1;//打开方式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new FtpBrowseHandler();

        adapter = new FtpFileAdapter(getApplicationContext());
        setListAdapter(adapter);

        if (getIntent().hasExtra("ftpserver"))
            ftpServer = (FtpSiteConfig) getIntent().getSerializableExtra("ftpserver");
        // Defaults to 1 when the extra is absent. Mode 2 starts at ftpServer.getPath(), so it
        // needs the ftpserver extra.
        browserType = getIntent().hasExtra("browserType") ? getIntent().getExtras().getInt("browserType") : 1;
        if (browserType == 2)
            currentPath = ftpServer.getPath();
        loadPath(currentPath);
        //执行异步方法
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
            FTPFile file = adapter.getItem(position);
            // Mode 1 descends into directories; otherwise only entries with getSize() > 0
            // can be picked. E.g. "" then "logs" gives "logs/", and picking "a.bin" there returns
            // "logs/a.bin".
            if (browserType == 1 && file.isDirectory()) {
                currentPath = currentPath + file.getName() + "/";

                loadPath(currentPath);
            } else if (file.getSize() > 0)
                returnSelectedFile(currentPath + file.getName());
        } catch (Exception ex) {
            // Any exception from the tap, such as one from a null item returned by getItem, is
            // printed and the tap has no effect.
            ex.printStackTrace();
        }
    }

    private void showProgress() {
        // The dialog is built once and reused for later loads. It cannot be cancelled by the user,
        // so it stays until a listing result dismisses it.
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getResources().getString(R.string.setting_ftp_loadding));
            progressDialog.setMax(50);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    class FtpBrowseHandler extends Handler {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // 1 holds the FTPFile[] to display, and 2 means the listing failed.
            switch (msg.what) {
                case 1:
                    dismissProgress();
                    adapter.setFiles((FTPFile[]) msg.obj);
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    ToastUtil.showToast(getApplicationContext(), R.string.setting_ftp_conectfaild);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onFileList(int replyCode, FTPFile[] files) {
        fileLoader.close();
        // Sends 2 when files is null or the reply code is not a positive completion (2xx).
        // Otherwise it sends 1 with the array.
        handler.obtainMessage(files == null || !FTPReply.isPositiveCompletion(replyCode) ? 2 : 1, files).sendToTarget();

    }

    public void loadPath(final String path) {
        showProgress();
        AppLog.d(TAG,"--path:" + path);
        // Connects with the site's host, port and credentials, and passes this activity as the
        // FileListCallback that receives the result.
        fileLoader = new FtpClientManager(ftpServer.getHost(), ftpServer.getPort(), 10,ftpServer.getUsername(), ftpServer.getPassword(), this);
        // The boolean is true only in mode 2.
        fileLoader.requestFileList(browserType == 2,path);
    }

    private void returnSelectedFile(String path) {
        AppLog.d(FtpFileBrowse.class.getSimpleName(), "--file:" + path);
        Intent intent = new Intent();
        // The remote path is wrapped as a file Uri in the result data, the same form FileBrowse
        // returns.
        intent.setData(Uri.fromFile(new File(path)));
        setResult(RESULT_OK, intent);
        finish();
    }
}
