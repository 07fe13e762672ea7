package app.base.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetUtil {

    /**
     * Copies a bundled asset to destPath, making its folder first. A file already there is kept
     * (a saved test plan or history survives the copy at every start). A missing asset is logged.
     */
    public static boolean copyAsset(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        if (dest.exists()) {
            return true;
        }
        dest.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (Exception e) {
            Log.w("AssetUtil", "--copy failed:" + assetName + "--" + e);
            dest.delete();
            return false;
        }
    }
}
