/*
 * Three keys; ordinals follow declaration order, DeviceId 0 to ProductKey 2.
 */
package app.ftp.plan;

public enum ConfigKey {
    DeviceId, LimitTime, ProductKey
}
