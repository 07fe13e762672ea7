package app.ftp.core.model;

public class FtpSiteConfig {
}
