package app.base.util;

public class DeviceInfo {
}
