package com.ue.port.service;

public class CenterService {
}
