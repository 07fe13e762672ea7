package app.base.util;

public class ByteUtil {
}
