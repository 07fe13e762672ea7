package com.ue.port.setting.iperf;

public class BwtSettingItem {
}
