package app.ftp.plan;

import android.content.Context;

import com.ue.port.util.AppPaths;

import app.base.util.AppLog;
import app.base.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The test history: one JSON object per run (Times, PingDelay, FtpDownQos, FtpUpQos, BwtDownQos,
 * BwtUpQos), oldest first, kept in AppPaths.getTestHistoryFile. getAll always returns the same
 * array, so a list built on it sees later adds and clear.
 */
public class HistoryDao {
    private final String tag = HistoryDao.class.getSimpleName();
    private static HistoryDao instance = null;
    private Context context = null;
    private JSONArray history = null;

    private HistoryDao(Context context) {
        this.context = context;
        history = new JSONArray();
        try {
            String text = FileUtil.readText(AppPaths.getTestHistoryFile(context));
            if (text != null && text.trim().length() > 0) {
                history = new JSONArray(text);
            }
        } catch (Exception ex) {
            AppLog.error(tag, "loadHistory", ex);
        }
    }

    public static synchronized HistoryDao getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDao(context.getApplicationContext());
        }
        return instance;
    }

    public JSONArray getAll() {
        return history;
    }

    public synchronized void add(JSONObject item) {
        history.put(item);
        FileUtil.writeText(AppPaths.getTestHistoryFile(context), history.toString());
    }

    public synchronized void clear() {
        while (history.length() > 0) {
            history.remove(0);
        }
        FileUtil.writeText(AppPaths.getTestHistoryFile(context), history.toString());
    }
}
