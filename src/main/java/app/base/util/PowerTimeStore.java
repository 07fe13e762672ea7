package app.base.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/** Keeps the last trusted time (ms) in a config file, so a licence cannot outlive it by a turned-back clock. */
public class PowerTimeStore {
    private final File file;

    public PowerTimeStore(String path) {
        file = new File(path);
    }

    /** The stored time, or -1 when none is stored. */
    public long getTime() {
        try {
            return Long.parseLong(new String(Files.readAllBytes(file.toPath())).trim());
        } catch (IOException | NumberFormatException e) {
            return -1L;
        }
    }

    public void setTime(long time) {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(String.valueOf(time));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
