package com.ue.port.mainview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sparklite.test.R;
import com.ue.port.util.AppPaths;
import com.ue.port.util.LicenseChecker;

import app.base.util.AppLog;
import app.base.util.AssetUtil;
import app.base.util.DeviceInfo;
import app.base.util.ShellUtil;

import app.ftp.plan.AppSettings;

import java.io.File;

public class AboutFragment extends Fragment implements View.OnClickListener {
    private final String logTag = AboutFragment.class.getSimpleName();
    private TextView copyrightView;

    private AboutHandler handler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on the thread that runs onCreate, the main thread, so messages from CopyTask are
        // handled there.
        handler = new AboutHandler();

        // Asset copying and shell commands run off the main thread; the thread is not stopped when
        // the fragment goes away.
        Thread copy = new Thread(new CopyTask());
        copy.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_about, null);

        String szVersion = DeviceInfo.getVersionName(getActivity());
        // Keeps the version up to its second dot, so 2.3.15 becomes 2.3 and is shown as v2.3; with
        // fewer than two dots indexOf returns -1 and substring throws.
        String szPV = szVersion.substring(0, szVersion.indexOf(".", szVersion.indexOf(".") + 1));

        ((TextView) view.findViewById(R.id.tv_about_version)).setText(String.format("v%s", szPV));
        ((TextView) view.findViewById(R.id.tv_port_imei)).setText(DeviceInfo.getImei(getActivity()));

        copyrightView = (TextView) view.findViewById(R.id.tv_port_grant);

        view.findViewById(R.id.my_port_tools).setOnClickListener(this);
        view.findViewById(R.id.my_privacy_policy).setOnClickListener(this);
        // Starts from the stored licence flag; CopyTask may redraw the text later through the
        // handler.
        showCopyright(AppSettings.getInstance().isLicensed());
        return view;
    }

    private void showCopyright(boolean checkResult) {
        try {
            if(checkResult) {
                copyrightView.setText(String.format(this.getString(R.string.main_copyright_timeinfo), AppSettings.getInstance().getLicenseTime()));
            }
            else {
                copyrightView.setText(this.getString(R.string.main_copyright_faild));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;

        switch (view.getId()) {
            case R.id.my_port_tools:
                // Port tools open only when the stored licence time is not empty; otherwise the
                // tap does nothing.
                if(!"".equals(AppSettings.getInstance().getLicenseTime())) {
                    intent = new Intent(getActivity(), PortActivity.class);
                }
                break;
            case R.id.my_privacy_policy:
                intent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                break;
            default:
                //do nothing
                break;
        }
        if (intent != null)  {
            startActivity(intent);
        }
    }

    private class AboutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    break;
                case 1:
                    AppLog.info(logTag, "--Myselft handler 1--");
                    showCopyright((Boolean) msg.obj);
                    break;
            }
        }
    }


    private class CopyTask implements Runnable {
        @Override
        public void run() {
            try {
                // The whole task, including the licence check and the handler message, runs only
                // while assets are not yet marked as copied; after that it does nothing.
                if (!AppSettings.getInstance().isAssetsCopied()) {
                    File tmpDir = new File(AppPaths.getTempDir(getContext()));
                    if (!tmpDir.exists()) {
                        tmpDir.mkdirs();
                    }

                    AssetUtil.copyAsset(getContext(), "usb_rndis_diag.sh", getContext().getFilesDir() + "/usb_rndis_diag.sh");
                    AssetUtil.copyAsset(getContext(), "usb_diag_adb.sh", getContext().getFilesDir() + "/usb_diag_adb.sh");
                    AssetUtil.copyAsset(getContext(), "tcpdump", AppPaths.getTcpdumpPath(getContext()));
                    AssetUtil.copyAsset(getContext(), "mos8ksample.wav", AppPaths.getTempDir(getContext()) + "/mos8kSample.wav");
                    AssetUtil.copyAsset(getContext(), "mos16ksample.wav", AppPaths.getTempDir(getContext()) + "/mos16kSample.wav");
                    AssetUtil.copyAsset(getContext(), "mos48ksample.wav", AppPaths.getTempDir(getContext()) + "/mos48kSample.wav");

                    // Root status is stored in the settings; file modes are set only when it is
                    // true.
                    AppSettings.getInstance().setRooted(ShellUtil.checkRoot());
                    if(AppSettings.getInstance().isRooted()) {
                        ShellUtil.execShellCommand("chmod 755 " + AppPaths.getBinaryPath(getContext()));
                        ShellUtil.execShellCommand("chmod 755 " + AppPaths.getNativeToolPath(getContext()));
                        ShellUtil.execShellCommand("chmod 755 " + AppPaths.getDaemonPath(getContext()));
                        ShellUtil.execShellCommand("chmod 755 " + AppPaths.getClientPath(getContext()));

                        ShellUtil.execCommand("chmod 755 " + AppPaths.getTempDir(getContext()));
                        ShellUtil.execCommand("chmod 644 " + AppPaths.getTempDir(getContext()) + "/mos8kSample.wav");
                        ShellUtil.execCommand("chmod 644 " + AppPaths.getTempDir(getContext()) + "/mos16kSample.wav");
                        ShellUtil.execCommand("chmod 644 " + AppPaths.getTempDir(getContext()) + "/mos48kSample.wav");
                        ShellUtil.execShellCommand("chmod 755 " + getContext().getFilesDir() + "/usb_rndis_diag.sh");
                        ShellUtil.execShellCommand("chmod 755 " + getContext().getFilesDir() + "/usb_diag_adb.sh");
                        ShellUtil.execShellCommand("chmod 755 " + AppPaths.getTcpdumpPath(getContext()));

                        // Also makes a native library in the app's library directory executable.
                        ShellUtil.execCommand("chmod 755 " + getContext().getApplicationInfo().nativeLibraryDir + "/libSSATUSXX.so");
                    }
                    // The flag is set once copying and file modes are done, so a failure before
                    // this point is retried on a later launch.
                    AppSettings.getInstance().setAssetsCopied(true);
                    LicenseChecker liTool = new LicenseChecker();
                    liTool.checkLicense(AboutFragment.this.getActivity());
                    // Posts what 1 with the trace flag boxed as a Boolean, which AboutHandler
                    // casts back.
                    handler.obtainMessage(1, liTool.isTraceOpen()).sendToTarget();
                }
            } catch (Exception e) {
                // Any failure, including a null getContext() after detaching, is printed; the flag
                // stays unset, so the next launch tries again.
                e.printStackTrace();
            }
        }
    }


}
