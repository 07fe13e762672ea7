package app.ftp.plan;

public class AppSettings {
    public static AppSettings getInstance() {
        return new AppSettings();
    }
}
