/*
 * Wraps a WlPlayer and an inflated layout, turning player callbacks into Handler messages that
 * update the views. createView inflates the layout, captures the views and calls initPlay, which
 * builds the player on the surface view and registers its listeners. Each listener posts a Message
 * whose what code tells the handler which event it carries. TSInit launches a companion app, waits
 * one second, then initialises the player with libPath and the given id. play, pause, TSSetBG and
 * TSUninit then drive the player and views.
 */
package com.normerel.wlplayer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.normerel.opengles.WlGlSurfaceView;

import d.e.a.b_2;
import d.e.a.c_2;
import d.e.a.e_2;
import d.e.a.f;
import d.e.a.g;
import d.e.a.j;
import d.e.b.a_2;

/**
 * Plain holder for the player and its views, not a framework component. createView must run
 * first: it sets mContext, the views and wlPlayer, which the other methods use without null
 * checks.
 */
public class TSVideoPlayActivity {
    private static String TAG = "TSVideoPlayActivity";
    private Context mContext = null;
    private WlPlayer wlPlayer = null;

    private String libPath = "";
    private WlGlSurfaceView surfaceview;

    private ProgressBar progressBar = null;
    private TextView tvTime = null;
    private SeekBar seekBar = null;
    private RelativeLayout mRelativeLayout = null;

    private ImageView ivPause;

    private boolean ispause = false;
    private boolean isSeek = false;
    private int position = 0;

    /**
     * Built with no Looper argument, so messages are handled on the thread that created this
     * object. This lets listener callbacks touch views there. Codes: 1 load state, 2 WlTimeBean, 3
     * error text, 4 Bitmap, 5 WlTestInfoBean.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    // obj is the boxed boolean from onLoad, and the cast unboxes it. A null or
                    // non-Boolean obj under code 1 would throw here.
                    boolean isload = (boolean) msg.obj;
                    if (isload) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    break;

                case 3:
                    //加载失败
                    String devmsg = (String) msg.obj;
                    break;

                case 4:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    break;

                case 5:
                    break;
            }
        }
    };

    private Intent toolIntent = null;

    /**
     * libPath is used twice: once when initPlay binds the player to the surface, and again in
     * TSInit.
     */
    public TSVideoPlayActivity(String libPath) {
        this.libPath = libPath;
    }

    /**
     * Returns 1 when a player exists and init was requested, 0 before createView. The tool
     * launch and its one-second sleep come before wlPlayer.TSInit, so this call blocks at least a
     * second.
     */
    public int TSInit(int ssid) {
        Log.e(TAG, "TSInit: " + ssid);
        if (wlPlayer != null) {
            TSStartTool();
            wlPlayer.TSInit(libPath, ssid);
            return 1;
        } else {
            return 0;
        }
    }

    public void TSSetBG(int color) {
        mRelativeLayout.setBackgroundColor(color);
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launchable activity, so the
     * launch is skipped. The one-second sleep still runs either way.
     */
    public void TSStartTool() {
        toolIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.sword.video");
        // the tool app may not be installed
        if (toolIntent != null) {
            mContext.startActivity(toolIntent);
        }

        // The sleep blocks whichever thread called TSInit for a full second. If interrupted, it
        // only prints the trace and returns early, without restoring the interrupt flag.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void TSUninit() {
        Log.e(TAG, "TSUninit");
        // Before createView there is no player, so the call does nothing.
        if (wlPlayer != null) {
            wlPlayer.TSUninit();
        }
    }

    /**
     * surfaceview must already be set, because the new player is bound to it here.
     * createView assigns it just before calling this.
     */
    public void initPlay() {
        if (wlPlayer != null) {
            wlPlayer = null;
        }
        // The new player replaces any earlier one. Every listener below is registered on this
        // instance only.
        wlPlayer = new WlPlayer();
        Log.e(TAG, "lib: " + libPath);
        wlPlayer.setWlGlSurfaceView(surfaceview, libPath);

        // The error code is logged, but only the message text reaches the handler, under code 3.
        wlPlayer.setWlOnErrorListener(new c_2() {
            @Override
            public void onError(int code, String msg) {
                a_2.a("code:" + code + ",msg:" + msg);
                Message message = Message.obtain();
                message.obj = msg;
                message.what = 3;
                handler.sendMessage(message);
            }
        });

        wlPlayer.setWlOnPreparedListener(new g() {
            @Override
            public void onPrepared() {
                a_2.a("starting......");
            }
        });

        // Each load state change becomes a code 1 message, so the progress bar is shown while
        // loading and hidden after.
        wlPlayer.setWlOnLoadListener(new f() {
            @Override
            public void onLoad(boolean load) {
                a_2.a("loading ......>>>   " + load);
                Message message = Message.obtain();
                message.what = 1;
                message.obj = load;
                handler.sendMessage(message);
            }
        });

        // Time updates go to the handler as code 2 with the WlTimeBean as obj.
        wlPlayer.setWlOnInfoListener(new e_2() {
            @Override
            public void onInfo(WlTimeBean timeBean) {
                Message message = Message.obtain();
                message.what = 2;
                message.obj = timeBean;
                handler.sendMessage(message);
            }
        });

        wlPlayer.setWlOnCompleteListener(new d.e.a.a_2() {
            @Override
            public void onComplete() {
                a_2.a("complete .....................");

            }
        });
        wlPlayer.setWlOnCutVideoImgListener(new b_2() {
            public void onCutVideoImg(Bitmap bitmap) {
                Message message = Message.obtain();
                message.what = 4;
                message.obj = bitmap;
                handler.sendMessage(message);
            }
        });

        // The bean is posted first and then logged. The log reads six counters but not the type.
        wlPlayer.setWlOnTestInfoListener(new j() {
            @Override
            public void onTestInfo(WlTestInfoBean bean) {
                Message message = Message.obtain();
                message.what = 5;
                message.obj = bean;
                handler.sendMessage(message);

                a_2.a("testinfo: " + bean.getSeekCount() + ", " + bean.getDownSize()
                        + ", " + bean.getDownTime() + ", " + bean.getFirstLoadTime_ms()
                        + ", " + bean.getLoadCount() + ", " + bean.getLoadTime_s());
            }
        });
    }

    public void pause(View view) {
        if (wlPlayer != null) {

            // The flag flips before the player is called. ispause starts false, so the first tap
            // pauses and shows the play icon, and the second resumes and shows the pause icon.
            // Nothing here is tied to playback state, so a pause or resume from elsewhere would
            // leave the flag out of step.
            ispause = !ispause;
            if (ispause) {
                wlPlayer.pause();
                ivPause.setImageResource(R.drawable.ic_play_play);
            } else {
                wlPlayer.resume();
                ivPause.setImageResource(R.drawable.ic_play_pause);
            }

        }
    }

    public void play(String url) {
        Log.e(TAG, "pathurl: " + url);
        // No null check: the URL goes straight to the player. Progress then comes back only
        // through the listeners set in initPlay.
        wlPlayer.playUrl(url);
    }

    public View createView(LayoutInflater layoutInflater) {

        mContext = layoutInflater.getContext();
        // With a null root, the layout's root LayoutParams are ignored until the caller attaches
        // the returned view.
        View view = layoutInflater.inflate(R.layout.tsvideoplay, null);
        mRelativeLayout = view.findViewById(R.id.rl_videoplay);
        ivPause = (ImageView) view.findViewById(R.id.iv_pause);

        surfaceview = (WlGlSurfaceView) view.findViewById(R.id.surfaceview);
        progressBar = view.findViewById(R.id.pb_loading);
        tvTime = view.findViewById(R.id.tv_time);
        seekBar = view.findViewById(R.id.seekbar);

        // Must run after surfaceview is assigned above, because initPlay binds the new player to
        // it.
        initPlay();

        return view;
    }
}
