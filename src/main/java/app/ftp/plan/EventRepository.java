package app.ftp.plan;

public class EventRepository {
    public static EventRepository getInstance() {
        return new EventRepository();
    }
}
