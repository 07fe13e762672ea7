/*
 * Validates a license file in internal storage and reports the outcome as an integer code.
 * checkLicense may refresh the file by download, checks its version against the native BaseSite
 * library, decodes it with BaseSite.Exchange, then checks product, device id and expiry in that
 * order, enabling tracing if the function list asks for it.
 */
package com.ue.port.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.feiyang.grid.jni.BaseSite;

import app.base.util.DeviceInfo;
import app.base.util.FileUtils;
import app.base.util.AppLog;
import app.base.util.PowerTimeStore;
import app.ftp.plan.AppSettings;
import app.ftp.plan.ConfigKey;
import app.ftp.plan.FunctionKey;
import app.ftp.plan.PowerFunctionKey;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class LicenseChecker {
    private final String TAG = LicenseChecker.class.getSimpleName();
    private String libPath = null;
    private String limitDate = "";
    /**
     * Only ever set to true, by a traceopen entry in a valid license, and it stays true across
     * later checks.
     */
    private boolean traceEnabled = false;

    /**
     * The limit string is expected as yyyyMMdd: 235959 is appended, so the license holds through
     * 23:59:59 of that day, and a malformed value fails to parse and returns false.
     */
    private boolean isWithinLimitTime(Context context, String limitStr) {
        SimpleDateFormat simpleFormater = new SimpleDateFormat("yyyyMMddHHmmss");
        // 将时间点存储到本地，用于以后授权过期的时间判断

        PowerTimeStore timeStore = new PowerTimeStore(AppPaths.getConfigFile(context));
        // 获取当前时间与授权过期时间比较
        long year = -1L;
        // The field and AppSettings receive the limit string before parsing, even when it later
        // fails to parse.
        limitDate = limitStr;
        AppSettings.getInstance().setLimitDate(limitDate);

        try {
            if (DeviceInfo.isSparkLite(context)) {
                year = DeviceInfo.getDeviceTime();
            }
            // 未取到时间时使用本地存储的时间
            if (year < 0) {
                year = timeStore.getTime();
            }
            // When no device time is read, the time saved by an earlier check acts as a floor, so
            // setting the system clock back does not move the checked time earlier.
            if (year < System.currentTimeMillis()) {
                year = System.currentTimeMillis();
            }
            timeStore.setTime(year);

            Date limitDate = simpleFormater.parse(limitStr + "235959");// 授权过期时间
            Date date = new Date(year);// 获取当前时间
            return limitDate.getTime() > date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Codes: 0 for a valid license and also for content that reads as null or empty; 2 version
     * mismatch; 3 malformed JSON, including a missing function list; 4 wrong product; 5 device id
     * mismatch; 6 missing or expired limit.
     */
    public int checkLicense(Context context) {
        libPath = AppPaths.getInternalDir(context)+ "/libsystem.wd";
        String localId=DeviceInfo.getLocalId(context);

        AppLog.info(TAG,"--local:"+localId+"--dev:"+DeviceInfo.getDeviceId());
        File libFile=new File(libPath);
        //若为SparkLite，则从OSS获取授权文件
        if(DeviceInfo.isSparkLite(context)) {
            try {
                PrefsStore prefsStore=PrefsStore.getInstance(context);
                String checkTime = prefsStore.getLastPowerTime();
                // A fresh copy is fetched when the file is missing, no fetch time is stored, or
                // the last fetch is over 15 days old: 15 * 24 * 3600 * 1000 = 1,296,000,000 ms,
                // which fits in an int.
                if (!libFile.exists() || checkTime == null || "".equals(checkTime) || System.currentTimeMillis() - Long.parseLong(checkTime) > 15 * 24 * 3600 *1000) {

                    new SparkLiteOssConfig(context).download(String.format("%s/%s",localId ,"libsystem.wd"), libPath);
                    // The fetch time is recorded only if the download returns without throwing;
                    // any exception, including a non-numeric stored time, skips it and falls
                    // through to the existing file.
                    prefsStore.setLastPowerTime(String.valueOf(System.currentTimeMillis()));
                }
            }catch (Exception e){
                e.printStackTrace();

            }
        }

        String content = FileUtils.readFile(libPath);
        if (content == null || "".equals(content)) {
            return 0;
        } else {
            BaseSite base = new BaseSite();
            int v1 = base.GetLibVersion();
            int v2 = base.GetFileVersion(content);
            // The version is compared before decoding, so a file built for a different library
            // version stops here with code 2.
            if (v1 != v2) {
                AppLog.info(TAG,"--v1:"+v1+"--v2:"+v2);
                return 2;// 版本号不对
            }

            content = base.Exchange(content);
            try {
                JSONObject json = new JSONObject(content);
                if (json.has(ConfigKey.ProductKey.name())&&"SparkLite".equals(json.getString(ConfigKey.ProductKey.name()))) {


                    if((json.has(ConfigKey.DeviceId.name()) && localId.equals(json.getString(ConfigKey.DeviceId.name())))) {

                        if (json.has(ConfigKey.LimitTime.name()) && isWithinLimitTime(context, json.getString(ConfigKey.LimitTime.name()))) {
                            JSONArray array = json
                                    .getJSONArray(PowerFunctionKey.powerfunction.name());
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    if(array.getString(i).equals(FunctionKey.traceopen.name())){
                                        traceEnabled = true;
                                        AppSettings.getInstance().setTraceOpen(traceEnabled);
                                    }else if(array.getString(i).equals(FunctionKey.udptest.name())){

                                    }else{

                                    }
                                }
                            }
                            return 0;
                        } else {
                            return 6;// 授权已过期
                        }

                    }else{
                       return 5;
                    }


                } else {
                    return 4;// 验证失败
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 3;
    }

    public boolean isTraceOpen() {
        return traceEnabled;
    }
}
