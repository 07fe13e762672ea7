package app.base.util;

import android.content.Context;
import android.os.Handler;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.GetObjectRequest;

import java.io.File;

/**
 * One object-store bucket: a subclass names its endpoint, bucket and keys; this class moves files
 * to and from it with the OSS client. The system property {@link #ENDPOINT_PROPERTY}, when set,
 * points every bucket at that endpoint instead (an object store on this machine for runs and tests).
 */
public abstract class OssConfig {
    private static final String TAG = OssConfig.class.getSimpleName();
    public static final String ENDPOINT_PROPERTY = "oss.endpoint";
    /** Sent to the upload handler when an upload ends: arg1 is 1 on success, 0 on failure, obj the object key. */
    public static final int MSGID_UPLOAD_RESULT = 121;

    public OssConfig(Context context) {
    }

    public abstract String getAccessKeyId();

    public abstract String getAccessKeySecret();

    public abstract String getBucket();

    public abstract String getEndpoint();

    private OSS createClient() {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null || endpoint.isEmpty()) {
            endpoint = getEndpoint();
        }
        return new OSSClientBuilder().build(endpoint, getAccessKeyId(), getAccessKeySecret());
    }

    /** Fetches the object key into localPath; true when it arrived. Blocks: call it off the main thread. */
    public boolean download(String key, String localPath) {
        OSS client = createClient();
        try {
            File localFile = new File(localPath);
            localFile.getParentFile().mkdirs();
            client.getObject(new GetObjectRequest(getBucket(), key), localFile);
            return true;
        } catch (Exception e) {
            AppLog.info(TAG, "--download " + key + " failed: " + e.getMessage());
            return false;
        } finally {
            client.shutdown();
        }
    }

    /** Puts localFile at prefix + targetName on a background thread, then reports to handler. */
    public void upload(Context context, final String localFile, final String prefix, final String targetName, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String key = prefix + targetName;
                boolean ok = false;
                OSS client = createClient();
                try {
                    client.putObject(getBucket(), key, new File(localFile));
                    ok = true;
                    AppLog.info(TAG, "--uploaded " + localFile + " to " + key);
                } catch (Exception e) {
                    AppLog.info(TAG, "--upload " + localFile + " failed: " + e.getMessage());
                } finally {
                    client.shutdown();
                }
                if (handler != null) {
                    handler.obtainMessage(MSGID_UPLOAD_RESULT, ok ? 1 : 0, 0, key).sendToTarget();
                }
            }
        }).start();
    }
}
