package app.ftp;

public class FtpClientManager {
}
