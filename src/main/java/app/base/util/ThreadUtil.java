package app.base.util;

public class ThreadUtil {
}
