package app.base.util;

public class CallUtil {
}
