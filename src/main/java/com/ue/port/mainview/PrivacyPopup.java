/*
 * Shows a privacy-policy page from the app's bundled assets in a popup sized to four fifths of the
 * screen, over a dimmed mask from the ScreenMask base. The constructor inflates the popup and
 * builds and loads the WebView at once, before show is called. Every dismissal runs the dismiss
 * listener, which hides the mask again. The confirm button records that the policy was read and
 * releases the popup; the cancel button releases it and finishes the activity.
 */
package com.ue.port.mainview;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.sparklite.test.R;
import com.ue.port.base.ScreenMask;
import com.ue.port.util.PrefsStore;

import app.base.util.ScreenUtils;

public class PrivacyPopup extends ScreenMask {
    private Activity activity = null;
    private PopupWindow popupWindow = null;
    private FrameLayout contentLayout;
    private PrivacyClickListener clickListener = null;
    private WebView webView;
    private View rootView = null;


    public PrivacyPopup(Activity activity) {
        this.activity = activity;
        clickListener = new PrivacyClickListener();
        initPopup();
    }

    /**
     * A showing popup is dismissed first, which fires onDismiss and hides the mask. The WebView is
     * then detached and destroyed, also when the popup was already closed (by back). initWebView
     * runs only from the constructor, so after this the instance has no page to show. Failures are
     * printed and ignored.
     */
    private void releaseContent() {
        try {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            contentLayout.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPopup() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.my_info_popup, null);

        popupWindow = new PopupWindow(rootView);

        // Width comes from ScreenUtils.getScreenWidth and height from the display metrics; both
        // are cut to 4/5 with integer math, so a 1080×1920 screen gives an 864×1536 popup.
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHeight = ScreenUtils.getDisplayMetrics(activity).heightPixels;

        popupWindow.setWidth(screenWidth * 4 / 5);
        popupWindow.setHeight(screenHeight * 4 / 5);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(false);
        popupWindow.setInputMethodMode(16);
        // The listener is set before any show, so closing through removeMaskView or releaseContent
        // also removes the mask that show put up.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                hideMask(activity);
            }
        });
        Button confirm = (Button) rootView.findViewById(R.id.bt_privacy_dong);
        confirm.setOnClickListener(clickListener);
        Button cancel = (Button) rootView.findViewById(R.id.bt_privacy_cancle);
        cancel.setOnClickListener(clickListener);

        initWebView();

    }

    private void initWebView() {
        // 网页内容容器
        contentLayout = (FrameLayout) rootView.findViewById(R.id.layout_fmme_content);
        // The WebView is built on the application context, not the activity; its MATCH_PARENT
        // params make it fill the content frame it is added to before the page loads.
        webView = new WebView(activity.getApplicationContext());
        ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);        // webview 布局参数
        webView.setLayoutParams(webParams);      //将布局参数设置给webview
        webView.setWebViewClient(new WebViewClient());
        contentLayout.addView(webView);     //添加webView到布局中
        webView.loadUrl("file:///android_asset/userprivacy.html");  //加载网页
    }



    /**
     * Only dismisses: unlike hide, the WebView stays alive, so show can open the same page again.
     * Returns true when a showing popup was closed and false when none was showing.
     */
    public boolean removeMaskView() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    public void hide(){
        releaseContent();
    }

    /**
     * The mask goes up before the popup opens, and the dismiss listener takes it down; the freshly
     * inflated layout serves only as the anchor passed to showAtLocation, centred with no offset.
     */
    public void show(){
        View parent = LayoutInflater.from(activity).inflate(R.layout.main_activity, null);
        showDimmedMask(activity);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    class PrivacyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Declining releases the popup and finishes the host activity without recording
                // anything.
                case R.id.bt_privacy_cancle:
                    releaseContent();
                    activity.finish();
                    break;

                case R.id.bt_privacy_dong:
                    // Accepting records the read flag in PrefsStore, then releases the popup and
                    // its WebView but leaves the activity open.
                    PrefsStore.getInstance(activity).setPrivacyPolicyRead();
                    releaseContent();
                    break;
                default:
                    break;
            }
        }

    }
}
