package app.ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;

/**
 * Lists one remote folder over FTP (commons-net, passive mode) on a worker thread and hands the
 * entries to the callback. close() ends the session.
 */
public class FtpClientManager {
    private final String host;
    private final int port;
    private final int timeoutSec;
    private final String user;
    private final String password;
    private final FileListCallback callback;
    private final FTPClient client = new FTPClient();

    public FtpClientManager(String host, int port, int timeoutSec, String user, String password, FileListCallback callback) {
        this.host = host;
        this.port = port;
        this.timeoutSec = timeoutSec;
        this.user = user;
        this.password = password;
        this.callback = callback;
    }

    /**
     * With dirOnly set only the folders of path are listed; an empty path lists the login folder.
     */
    public void requestFileList(final boolean dirOnly, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FTPFile[] files = null;
                try {
                    client.setConnectTimeout(timeoutSec * 1000);
                    client.connect(host, port);
                    if (FTPReply.isPositiveCompletion(client.getReplyCode()) && client.login(user, password)) {
                        client.enterLocalPassiveMode();
                        files = dirOnly ? client.listDirectories(path) : client.listFiles(path);
                    }
                } catch (IOException ex) {
                    files = null;
                }
                callback.onFileList(client.getReplyCode(), files);
            }
        }).start();
    }

    public void close() {
        try {
            if (client.isConnected()) {
                client.logout();
                client.disconnect();
            }
        } catch (IOException ignored) {
        }
    }
}
