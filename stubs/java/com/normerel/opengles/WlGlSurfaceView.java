/*
 * Stand-in for the video player library's render surface: a plain SurfaceView the player is bound
 * to. No frames are drawn.
 */
package com.normerel.opengles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class WlGlSurfaceView extends SurfaceView {

    public WlGlSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
