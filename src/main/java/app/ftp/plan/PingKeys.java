/*
 * Three constants; ordinal() follows declaration order, so reordering changes it.
 */
package app.ftp.plan;

public enum PingKeys {
    MaxResponseTime, PacketSize_B, TestInterval
}
