package com.belvelia.networkinfo;

public class NetUsage {
}
