package com.baidu.location;

public interface BDLocationListener {
}
