/*
 * Builds the app's file and directory paths from two roots: a uemanager folder at the external
 * storage root and one inside the app's private files directory, with a few paths placed directly
 * in the files directory. Each getter composes its result from another getter, so changing a root
 * moves every path derived from it. execCommand runs an external program and returns its standard
 * output.
 */
package com.ue.port.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AppPaths {
    /**
     * Root for shared files; the capture, log, Play, sklog, datafile and version paths hang off
     * it, and their Context argument is not used.
     */
    public static String getExternalDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/uemanager";
    }

    /**
     * Concatenating the File from getFilesDir uses its path string, so a files directory F yields
     * F/uemanager.
     */
    public static String getInternalDir(Context context) {
        return context.getFilesDir() + "/uemanager";
    }

    /**
     * Some directory getters end in a slash and some do not; getUpdatePolicyFile and
     * getInstallApkFile rely on the version directory's trailing slash when they append a bare
     * file name.
     */
    public static String getCaptureDir(Context context) {
        return String.format("%s/capture/", getExternalDir());
    }

    public static String getLogDir(Context context) {
        return String.format("%s/log/", getExternalDir());
    }

    public static String getPlayDir(Context context) {
        return String.format("%s/Play/", getExternalDir());
    }

    public static String getSkLogDir(Context context) {
        return String.format("%s/sklog/", getExternalDir());
    }

    public static String getDataFileDir(Context context) {
        return String.format("%s/datafile", getExternalDir());
    }

    /**
     * Test info lives in internal storage: with files directory F it is F/uemanager/testinfo, so
     * the FTP history file below becomes F/uemanager/testinfo/ftpservhistory.json.
     */
    public static String getTestInfoDir(Context context) {
        return String.format("%s/testinfo", getInternalDir(context));
    }

    public static String getFtpHistoryFile(Context context) {
        return String.format("%s/ftpservhistory.json", getTestInfoDir(context));
    }

    public static String getTestPlanFile(Context context) {
        return String.format("%s/testplan.task", getTestInfoDir(context));
    }

    public static String getTcpFile(Context context) {
        return String.format("%s/tcp.txt", getInternalDir(context));
    }

    public static String getConfigFile(Context context) {
        return String.format("%s/maepy.cfg", getInternalDir(context));
    }

    public static String getTestHistoryFile(Context context) {
        return String.format("%s/testhistory.json", getTestInfoDir(context));
    }

    /**
     * Unlike the other internal paths this one sits directly in the files directory, not under
     * uemanager, giving F/tcpdump and, through getTcpdumpPath, F/tcpdump/tcpdump.
     */
    public static String getTcpdumpDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/tcpdump";
    }

    public static String getInternalFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getTcpdumpPath(Context context) {
        return getTcpdumpDir(context) + "/tcpdump";
    }

    public static String getTempDir(Context context) {
        return getInternalDir(context) + "/temp";
    }

    /**
     * Executables sit directly in the files directory F, so the iperf, iperf3, daemon and client
     * paths are F/iperf, F/iperf3, F/daemon and F/client.
     */
    public static String getExecDir(Context context) {
        return getInternalFilesPath(context);
    }

    public static String getBinaryPath(Context context) {
        return getExecDir(context) + "/iperf";
    }

    public static String getNativeToolPath(Context context) {
        return getExecDir(context) + "/iperf3";
    }

    public static String getDaemonPath(Context context) {
        return getExecDir(context) + "/daemon";
    }

    public static String getClientPath(Context context) {
        return getExecDir(context) + "/client";
    }

    public static String getVersionDir(Context context) {
        return getExternalDir() + "/version/";
    }

    public static String getUpdatePolicyFile(Context context) {
        return getVersionDir(context) + "UpdatePolicy.json";
    }

    public static String getInstallApkFile(Context context) {
        return getVersionDir(context) + "install.apk";
    }

    /**
     * Returns the whole standard output as text, or null if starting or reading fails; standard
     * error is not read.
     */
    public static String execCommand(String command) {
        Process process = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and starts the program
            // directly without a shell, so pipes or redirection in the string are not interpreted.
            process = Runtime.getRuntime().exec(command);
            reader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(reader);
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();
            int read;
            // Reads in 4096-character chunks until read reports end of stream with -1, which
            // happens once the process closes its output.
            while ((read = bufferedReader.read(buffer)) > 0) {
                output.append(buffer, 0, read);
            }
            // The finally block still runs after this return value is computed, closing the
            // streams and destroying the process.
            return output.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleanup failures are swallowed so they cannot replace the returned output or the
            // null result.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable t) {
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Throwable t) {
            }
            if (process != null) {
                try {
                    process.destroy();
                } catch (Throwable t) {
                }
            }
        }
        return null;
    }
}
