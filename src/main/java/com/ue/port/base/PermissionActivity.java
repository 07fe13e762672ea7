/*
 * Asks for a fixed set of five runtime permissions and hands control to the subclass through
 * onPermissionsGranted. checkAndRequestPermissions calls it at once when all are already held;
 * otherwise it requests them with code 1, and onRequestPermissionsResult calls it when that answer
 * arrives, even if some were denied, after showing a toast.
 */
package com.ue.port.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.sparklite.test.R;

import app.base.util.AppLog;
import app.base.util.ToastUtil;

public abstract class PermissionActivity extends BasicFragmentActivity{
    private String[] requiredPermissions = new String[]
            {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

    /**
     * Returns true only if every permission is granted, and true for an empty array; once ret is
     * false, && skips the remaining checkSelfPermission calls.
     */
    private boolean hasAllPermissions(String[] permissions) {
        boolean ret = true;
        for(String permission : permissions) {
            ret = ret && (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission));
        }
        return ret;
    }

    public abstract void onPermissionsGranted();

    public void checkAndRequestPermissions() {
        if (!hasAllPermissions(requiredPermissions)) {
            ActivityCompat.requestPermissions(this, requiredPermissions, 1);
        }
        else {
            onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1) {
            boolean anyDenied = false;
            // Results are only inspected when both arrays have the same length; otherwise
            // anyDenied stays false and no toast is shown.
            if(permissions.length == grantResults.length) {
                for(int i = 0; i < grantResults.length; i++) {
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        AppLog.info("Permission" , "--No Granted:" + permissions[i]);
                        anyDenied = true;
                    }
                }
            }
            if(anyDenied) {
                ToastUtil.show(this.getApplicationContext(), R.string.app_tip_permission);
            }
            this.onPermissionsGranted();
        }
    }
}
