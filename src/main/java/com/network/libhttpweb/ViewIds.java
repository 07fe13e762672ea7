/*
 * Holds int id constants for views. Those assigned inline are compile-time constants copied into
 * the classes that use them, so changing one requires recompiling its users.
 */
package com.network.libhttpweb;

/**
* @Description: Resource ids of views.
*/
public final class ViewIds {
public static final int bottom = 2131165216;
public static final int dns_tv = 2131165255;
public static final int dom_tv = 2131165256;
public static final int domready_tv = 2131165257;
public static final int end = 2131165259;
public static final int init_Btn = 2131165334;
public static final int left = 2131165355;
public static final int ll_1 = 2131165362;
public static final int ll_2 = 2131165363;
public static final int ll_3 = 2131165364;
public static final int ll_4 = 2131165365;
public static final int ll_tip;
public static final int rate_tv;
public static final int request_tv = 2131165454;
public static final int right = 2131165459;
public static final int start = 2131165490;
public static final int starttest_Btn = 2131165491;
public static final int tcp_tv = 2131165499;
public static final int top = 2131165528;
public static final int total_tv = 2131165530;
public static final int uninit_Btn = 2131165613;
public static final int url_et;
public static final int webview;
public static final int white_tv = 2131165635;

static {
// These four are set in the static block, so they are not compile-time constants and cannot be
// used as switch case labels, unlike the inline ones.
ll_tip = 2131165391;
rate_tv = 2131165427;
url_et = 2131165615;
webview = 2131165634;
}
}
