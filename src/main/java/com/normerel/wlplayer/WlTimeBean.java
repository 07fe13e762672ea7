/*
 * Mutable pair of int second counts, current and total. The info listener forwards them under code
 * 2, and nothing checks that current stays within total.
 */
package com.normerel.wlplayer;

/**
 * Describe: 音视频时间实体
 */
public class WlTimeBean {
    private int currt_secds;
    private int total_secds;

    public int getCurrt_secds() {
        return currt_secds;
    }

    public int getTotal_secds() {
        return total_secds;
    }

    public void setCurrt_secds(int currt_secds) {
        this.currt_secds = currt_secds;
    }

    public void setTotal_secds(int total_secds) {
        this.total_secds = total_secds;
    }
}
