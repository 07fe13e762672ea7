/*
 * Prepares the app's storage when run: it creates the directories AppPaths defines, copies four
 * bundled asset files into internal storage, records a status value in AppSettings and hands an
 * external UtilTools folder to DirUtil for cleaning.
 */
package com.ue.port.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import app.base.util.AssetUtil;
import app.base.util.DirUtil;
import app.base.util.ShellUtil;
import app.ftp.plan.AppSettings;

import java.io.File;

public class DirInitTask implements Runnable {

    private Context context;

    public DirInitTask(Context context, Handler mHandler) {
        this.context = context;
    }

    @Override
    public void run() {
        // mkdirs also creates missing parents, so the first external directory created here brings
        // the shared uemanager root into existence as well.
        File baseDir = new File(AppPaths.getInternalDir(context));
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        File versionDir = new File(AppPaths.getVersionDir(context));
        if (!versionDir.exists()) {
            versionDir.mkdirs();
        }
        File logDir = new File(AppPaths.getLogDir(context));
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
        File captureDir = new File(AppPaths.getCaptureDir(context));
        if (!captureDir.exists()) {
            captureDir.mkdirs();
        }
        File skLogDir = new File(AppPaths.getSkLogDir(context));
        if (!skLogDir.exists()) {
            skLogDir.mkdirs();
        }
        File testInfoDir = new File(AppPaths.getTestInfoDir(context));
        if (!testInfoDir.exists()) {
            testInfoDir.mkdirs();
        }
        File dataFileDir = new File(AppPaths.getDataFileDir(context));
        if(!dataFileDir.exists()) {
            dataFileDir.mkdirs();
        }
        // Copies run after the directories exist, because the test plan and both history files
        // target the testinfo directory created above.
        AssetUtil.copyAsset(context, "tcp.txt", AppPaths.getTcpFile(context));
        AssetUtil.copyAsset(context, "testplan.task", AppPaths.getTestPlanFile(context));
        AssetUtil.copyAsset(context,"testhistory.json",AppPaths.getTestHistoryFile(context));
        AssetUtil.copyAsset(context,"ftpservhistory.json",AppPaths.getFtpHistoryFile(context));
        AppSettings.getInstance().setStatus(ShellUtil.getStatus());
        // The folder cleaned here is outside the uemanager root and is passed to DirUtil together
        // with the argument 2.
        DirUtil.cleanDir(Environment.getExternalStorageDirectory().getAbsolutePath() + "/UtilTools/", 2);
    }
}
