package app.base.util;

public class FileUtils {

    /** The file's text, or null when there is no such file. */
    public static String readFile(String path) {
        return FileUtil.readText(path);
    }
}
