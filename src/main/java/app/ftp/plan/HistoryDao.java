package app.ftp.plan;

public class HistoryDao {
    public static HistoryDao getInstance(android.content.Context context) {
        return new HistoryDao();
    }
}
