package app.base.util;

public class FileUtils {
}
