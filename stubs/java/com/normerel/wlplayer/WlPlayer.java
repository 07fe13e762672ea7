package com.normerel.wlplayer;

public class WlPlayer {
}
