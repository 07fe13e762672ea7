package app.base.util;

public class IpUtil {
}
