package app.ftp.plan;

public enum TaskType {
    iperf, mftpdl, mftpul, multi, ping
}
