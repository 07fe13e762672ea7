/*
 * Shows the bundled userprivacy.html asset in a WebView that is built in code and added to the
 * my_info layout's content frame. onDestroy detaches the WebView and destroys it; both fields are
 * set in onCreate through setupWebView.
 */
package com.ue.port.mainview;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sparklite.test.R;

public class PrivacyPolicyActivity extends Activity {
    private FrameLayout contentLayout;
    private WebView webView;

    private void setupWebView() {
        contentLayout = (FrameLayout) findViewById(R.id.layout_fmme_content);
        // Built with the application context. Setting a plain WebViewClient keeps clicked links
        // loading inside this view instead of handing them to another app.
        webView = new WebView(getApplicationContext());
        ViewGroup.LayoutParams webParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webParams);
        webView.setWebViewClient(new WebViewClient());
        contentLayout.addView(webView);
        webView.loadUrl("file:///android_asset/userprivacy.html");//读取Asset文件夹下的html
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_info);
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is removed from its frame before destroy is called on it.
        contentLayout.removeAllViews();
        webView.destroy();
    }
}
