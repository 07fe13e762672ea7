package app.base.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Runs commands as separate processes. getStatus gives the exit status of the last command run.
 */
public class ShellUtil {
    private static int status = -1;

    private static String run(String[] command) {
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
            reader.close();
            status = process.waitFor();
        } catch (Exception e) {
            status = -1;
        }
        return output.toString();
    }

    /** Runs a command line through sh, so quoting and pipes work. */
    public static String exec(String command) {
        return run(new String[]{"sh", "-c", command});
    }

    /** Runs a program with its arguments split at spaces, without a shell. */
    public static String execCommand(String command) {
        return run(command.trim().split("\\s+"));
    }

    /** Runs a command line in a root shell. */
    public static String execShellCommand(String command) {
        return run(new String[]{"su", "-c", command});
    }

    /** True when an su binary is installed where rooted devices keep it. */
    public static boolean checkRoot() {
        String[] dirs = {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"};
        for (String dir : dirs) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static int getStatus() {
        return status;
    }
}
