package com.normerel.opengles;

public class WlGlSurfaceView {
}
