/*
 * Mutable holder of a type code and six int playback statistics, each with a plain getter and
 * setter. In TSVideoPlayActivity, the test-info listener posts the bean to the handler and logs
 * all six statistics.
 */
package com.normerel.wlplayer;

public class WlTestInfoBean {

    /**
     * type is not read anywhere in TSVideoPlayActivity. Only the six counters appear in its log
     * line.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int downSize;
    private int downTime;

    /**
     * The _ms and _s suffixes are only part of the names. No field is converted into another here.
     */
    private int firstLoadTime_ms;
    private int loadTime_s;
    private int seekCount;
    private int loadCount;

    public int getDownSize() {
        return downSize;
    }

    public void setDownSize(int downSize) {
        this.downSize = downSize;
    }

    public int getDownTime() {
        return downTime;
    }

    public void setDownTime(int downTime) {
        this.downTime = downTime;
    }

    public int getFirstLoadTime_ms() {
        return firstLoadTime_ms;
    }

    public void setFirstLoadTime_ms(int firstLoadTime_ms) {
        this.firstLoadTime_ms = firstLoadTime_ms;
    }

    public int getLoadTime_s() {
        return loadTime_s;
    }

    public void setLoadTime_s(int loadTime_s) {
        this.loadTime_s = loadTime_s;
    }

    public int getSeekCount() {
        return seekCount;
    }

    public void setSeekCount(int seekCount) {
        this.seekCount = seekCount;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public void setLoadCount(int loadCount) {
        this.loadCount = loadCount;
    }
}
