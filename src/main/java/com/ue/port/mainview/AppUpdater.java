package com.ue.port.mainview;

public class AppUpdater {
}
