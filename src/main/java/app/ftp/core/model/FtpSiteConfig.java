package app.ftp.core.model;

import java.io.Serializable;

/**
 * An FTP server's connection details and start path, handed to the FTP browser in an Intent.
 * The browser always lists in passive mode, so passive is not kept.
 */
public class FtpSiteConfig implements Serializable {
    private final String host;
    private final int port;
    private final String username;
    private final String password;
    private final String path;

    public FtpSiteConfig(String host, int port, String username, String password, String path, boolean passive) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.path = path;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getPath() {
        return path;
    }
}
