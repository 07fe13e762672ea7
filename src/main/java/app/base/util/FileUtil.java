package app.base.util;

public class FileUtil {
}
