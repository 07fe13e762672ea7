package app.ftp;

public interface FileListCallback {
}
