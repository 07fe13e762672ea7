/*
 * Six constants; ordinal() follows declaration order, so reordering changes it.
 */
package app.ftp.plan;

public enum TaskType {
    bwt, iperf, mftpdl, mftpul, multi, ping
}
