package com.ue.port.base;

public class BasicListActivity {
}
