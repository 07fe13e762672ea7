/*
 * Twenty constants; ordinal() follows declaration order, so inserting or reordering shifts later
 * values.
 */
package app.ftp.plan;

public enum SettingKeys {
    Address, Anonymous, DownloadTime, FTPProtocol, FTPSite, File, FilePath, FileSize, Name, NoFlowTimeout, Pass, Passive, Port, ServerAry, StorePath, Thread, UploadSchema, UploadTime, UploadTimeout, User
}
