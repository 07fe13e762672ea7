/*
 * Overrides OssConfig's credential, bucket and endpoint getters with fixed values that select the
 * versionupdate bucket; its endpoint uses https, unlike the other two OssConfig subclasses.
 */
package com.ue.port.util;

import android.content.Context;

import app.base.util.OssConfig;

public class VersionUpdateOssConfig extends OssConfig {

    public VersionUpdateOssConfig(Context context) {
        super(context);
    }

    @Override
    public String getAccessKeyId() {
        return "YOUR_ACCESS_KEY_ID";
    }

    @Override
    public String getAccessKeySecret() {
        return "YOUR_ACCESS_KEY_SECRET";
    }

    @Override
    public String getBucket() {
        return "versionupdate";
    }

    @Override
    public String getEndpoint() {
        return "https://oss-cn-shenzhen.aliyuncs.com";
    }
}
