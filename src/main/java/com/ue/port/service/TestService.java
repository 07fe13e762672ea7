package com.ue.port.service;

public class TestService {
}
