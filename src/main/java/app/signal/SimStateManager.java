package app.signal;

public class SimStateManager {
    public static SimStateManager getInstance(android.content.Context context) {
        return new SimStateManager();
    }
}
