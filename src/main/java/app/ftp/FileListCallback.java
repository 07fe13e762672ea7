package app.ftp;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Receives the listing asked of FtpClientManager; files is null when the connection, login or
 * listing failed, and replyCode is the server's last reply.
 */
public interface FileListCallback {
    void onFileList(int replyCode, FTPFile[] files);
}
