/*
 * Stand-in for the video player library's player (com.normerel.wlplayer.WlPlayer): decodes and
 * renders nothing, so it captures no frames and meets no decoder errors. It reports its state
 * changes through the listeners it is given: TSInit prepares a session and starts loading,
 * playUrl starts playing the url, pause/resume pause and resume the clock, TSUninit ends the
 * session.
 */
package com.normerel.wlplayer;

import com.normerel.opengles.WlGlSurfaceView;

import d.e.a.a_2;
import d.e.a.b_2;
import d.e.a.c_2;
import d.e.a.e_2;
import d.e.a.f;
import d.e.a.g;
import d.e.a.j;

public class WlPlayer {
    private a_2 onComplete;
    private e_2 onInfo;
    private f onLoad;
    private g onPrepared;
    private j onTestInfo;

    private boolean initialised = false;
    private boolean paused = false;
    private String url = null;
    private long playStartMs = 0;
    private long pausedAtMs = 0;

    public void setWlGlSurfaceView(WlGlSurfaceView surfaceView, String libPath) {
    }

    public void setWlOnCompleteListener(a_2 listener) {
        onComplete = listener;
    }

    public void setWlOnCutVideoImgListener(b_2 listener) {
    }

    public void setWlOnErrorListener(c_2 listener) {
    }

    public void setWlOnInfoListener(e_2 listener) {
        onInfo = listener;
    }

    public void setWlOnLoadListener(f listener) {
        onLoad = listener;
    }

    public void setWlOnPreparedListener(g listener) {
        onPrepared = listener;
    }

    public void setWlOnTestInfoListener(j listener) {
        onTestInfo = listener;
    }

    /** Opens the session ssid with the library folder path: prepared, then loading. */
    public void TSInit(String path, int ssid) {
        initialised = true;
        onPrepared.onPrepared();
        onLoad.onLoad(true);
    }

    /** Ends the session: loading stops, the test statistics and completion are reported. */
    public void TSUninit() {
        if (!initialised) {
            return;
        }
        initialised = false;
        onLoad.onLoad(false);
        WlTestInfoBean bean = new WlTestInfoBean();
        bean.setLoadTime_s((int) (playedMs() / 1000));
        onTestInfo.onTestInfo(bean);
        onComplete.onComplete();
        url = null;
    }

    public void playUrl(String url) {
        this.url = url;
        paused = false;
        playStartMs = System.currentTimeMillis();
        onLoad.onLoad(false);
        reportTime();
    }

    public void pause() {
        if (url != null && !paused) {
            paused = true;
            pausedAtMs = System.currentTimeMillis();
            reportTime();
        }
    }

    public void resume() {
        if (url != null && paused) {
            paused = false;
            playStartMs += System.currentTimeMillis() - pausedAtMs;
            reportTime();
        }
    }

    private long playedMs() {
        if (url == null) return 0;
        return (paused ? pausedAtMs : System.currentTimeMillis()) - playStartMs;
    }

    private void reportTime() {
        WlTimeBean time = new WlTimeBean();
        time.setCurrt_secds((int) (playedMs() / 1000));
        onInfo.onInfo(time);
    }
}
