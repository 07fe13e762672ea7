package com.torvilin.toyshark;

public class g {
}
