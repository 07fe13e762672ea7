package app.base.util;

public class NetUtil {
}
