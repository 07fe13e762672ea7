/*
 * checkForUpdate runs fetchNewerVersion on a new thread and posts its three-way result back
 * through a main-looper handler. The result is null for a failure, "" for up to date, or otherwise
 * a version name. A version name leads to offerInstall, whose dialog starts the package installer
 * on the downloaded apk through a FileProvider URI.
 */
package com.ue.port.mainview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;
import android.widget.Toast;

import com.sparklite.test.R;
import com.ue.port.util.AppPaths;
import com.ue.port.util.VersionUpdateOssConfig;

import app.base.util.AppLog;
import app.base.util.FileUtil;
import app.dialog.MessageDialog;

import java.io.File;

import org.json.JSONObject;

/** Version check: fetches UpdatePolicy.json from the version-update bucket; for a newer versionCode downloads install.apk and offers to install it. */
public class AppUpdater {
	private final String TAG = AppUpdater.class.getSimpleName();
	private static final String POLICY_KEY = "UpdatePolicy.json";
	private static final String APK_KEY = "install.apk";

	private Context context = null;
	/**
	 * Bound to the main looper, so the result is handled on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AppUpdater(Context context) {
		this.context = context;
	}

	/** The icon stays disabled while a check runs. */
	public void checkForUpdate(final ImageView icon) {
		icon.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String newVersion = fetchNewerVersion();
				handler.post(new Runnable() {
					@Override
					public void run() {
						icon.setEnabled(true);
						// A null result shows the failure toast, "" shows the up-to-date toast,
						// and any other text opens the install dialog.
						if (newVersion == null) {
							Toast.makeText(context, R.string.port_version_failed, Toast.LENGTH_SHORT).show();
						} else if ("".equals(newVersion)) {
							Toast.makeText(context, R.string.port_version_latest, Toast.LENGTH_SHORT).show();
						} else {
							offerInstall(newVersion);
						}
					}
				});
			}
		}).start();
	}

	/** The newer version's name once its apk is downloaded, "" when the app is up to date, null on failure. */
	private String fetchNewerVersion() {
		VersionUpdateOssConfig oss = new VersionUpdateOssConfig(context);
		String policyPath = AppPaths.getUpdatePolicyFile(context);
		// If the policy file cannot be downloaded, the result is null and the failure toast shows.
		if (!oss.download(POLICY_KEY, policyPath)) {
			return null;
		}
		try {
			JSONObject policy = new JSONObject(FileUtil.readText(policyPath));
			int localCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			AppLog.info(TAG, "--policy:" + policy + "--local:" + localCode);
			// An equal code counts as up to date: with remote 12 and local 12 the result is "".
			if (policy.getInt("versionCode") <= localCode) {
				return "";
			}
			// The apk is downloaded only when the remote versionCode is higher.
			if (!oss.download(APK_KEY, AppPaths.getInstallApkFile(context))) {
				return null;
			}
			// Without a versionName, the code is shown instead, for example "13".
			return policy.optString("versionName", String.valueOf(policy.getInt("versionCode")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void offerInstall(String versionName) {
		MessageDialog.Builder builder = new MessageDialog.Builder(context);
		builder.setTitle(R.string.app_tip);
		builder.setMessage(String.format(context.getString(R.string.port_version_install), versionName));
		builder.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The authority must match the one the FileProvider is declared with, or
				// getUriForFile throws.
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
						new File(AppPaths.getInstallApkFile(context))), "application/vnd.android.package-archive");
				// NEW_TASK allows a non-activity context to start the installer, and the read
				// grant lets it open the content URI.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		// With a null listener, Cancel only closes the dialog.
		builder.setNegativeButton(R.string.app_cancel, null);
		builder.create().show();
	}
}
