package app.base.util;

public class IpUtil {
    private static final String PART = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    /**
     * True for a dotted IPv4 address: four decimal parts of 0..255, e.g. "192.168.1.10".
     */
    public static boolean isValid(String ip) {
        return ip.matches(PART + "(\\." + PART + "){3}");
    }
}
