/*
 * Lays a full-screen translucent black view over an activity as a panel window, with its opacity
 * set by alpha, and takes it away again. At most one mask exists at a time: showMask removes any
 * earlier mask before adding a new one, and hideMask or the back key removes it.
 */
package com.ue.port.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

public class ScreenMask {
    private WindowManager windowManager = null;
    private View maskView = null;

    private void removeMaskView() {
        if(maskView != null) {
            windowManager.removeViewImmediate(maskView);
            // Cleared so that a second removal, from hideMask or the back key, does nothing.
            maskView = null;
        }
    }

    private void addMaskView(Activity parent, float alpha) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        params.width  = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.type     = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;

        maskView = new View(parent.getApplicationContext());
        // Alpha goes into the top byte of the ARGB colour with RGB left zero, giving black; 0.6
        // gives (int) 153.0 << 24, that is 0x99000000.
        maskView.setBackgroundColor((int) (alpha * 255) << 24);

        maskView.setFitsSystemWindows(false);
        // The back key removes the mask and consumes the event; other keys pass on.
        maskView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode ==KeyEvent.KEYCODE_BACK) {
                    removeMaskView();
                    return true;
                }
                return false;
            }
        });
        windowManager.addView(maskView, params);
    }

    protected void hideMask(Activity parent) {
        removeMaskView();
    }

    protected void showMask(Activity parent, float alpha) {
        // A mask already up is removed through the window manager it was added with; the new one
        // goes into the window manager of the activity passed now.
        removeMaskView();
        windowManager = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
        addMaskView(parent, alpha);
    }

    protected void showDimmedMask(Activity parent) {
        showMask(parent, 0.6f);
    }
}
