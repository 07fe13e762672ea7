package app.util;

public class TelephonyUtil {
}
