package com.feiyang.grid.jni;

public class BaseSite {
}
