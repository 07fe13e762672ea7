package app.base.util;

import java.io.File;

public class DirUtil {

    /** Deletes the files under dirPath last changed more than keepDays days ago. */
    public static void cleanDir(String dirPath, int keepDays) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        long limit = System.currentTimeMillis() - keepDays * 24L * 3600 * 1000;
        for (File file : files) {
            if (file.isDirectory()) {
                cleanDir(file.getAbsolutePath(), keepDays);
            } else if (file.lastModified() < limit) {
                file.delete();
            }
        }
    }
}
