/*
 * Shows one web page in a WebView under a title bar, taking optional "title" and "url" extras and
 * falling back to a bundled privacy policy asset. onCreate wires the on-screen back button to
 * onBackPressed, turns JavaScript off, keeps every navigation inside the same view and loads the
 * chosen address. Back first steps through the page history before closing, and onDestroy releases
 * the view.
 */
package com.zenmevik;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 承载网页的简洁 Activity —— 默认显示本地隐私政策页面。
 *
 * 跳转方式（title / url 均可选）：
 *   Intent i = new Intent(this, WebViewActivity.class);
 *   i.putExtra("url",   "https://...");
 *   i.putExtra("title", "...");
 *   startActivity(i);
 *
 * 注意：
 *   1) 不开启 JS，不嵌 JS Bridge；
 *   2) 返回键：网页可后退时先 goBack，否则关闭本页；
 *   3) 本页销毁时同时销毁 WebView。
 */
public class WebViewActivity extends AppCompatActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String title = getIntent().getStringExtra("title");
        // A missing or empty title falls back to the privacy policy heading.
        if (title == null || title.isEmpty()) title = "隐私政策";

        TextView tvTitle = findViewById(R.id.webview_title);
        // The null checks let the activity run with a layout that lacks the title or back button.
        if (tvTitle != null) tvTitle.setText(title);

        View btnBack = findViewById(R.id.webview_btn_back);
        // The on-screen back button follows the same history-first rule as the system back key.
        if (btnBack != null) btnBack.setOnClickListener(v -> onBackClicked(v));

        webView = findViewById(R.id.webview);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(false);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            // 所有跳转都在本 WebView 内加载
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
                // Loading in the same view and returning true keeps links from opening an outside
                // app. Both overloads are handled so newer and older platform versions behave
                // alike.
                view.loadUrl(request.getUrl().toString());
                return true;
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) url = "file:///android_asset/privacy_policy.html";
        // 指向 codebuddy.work 或 tcloudbaseapp.com 的地址一律改用本地 asset
        if (url.contains("app.codebuddy.work") || url.contains("tcloudbaseapp.com")) {
            url = "file:///android_asset/privacy_policy.html";
        }
        webView.loadUrl(url);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // WebView 内可后退时先后退，否则关闭本页
        if (webView != null && webView.canGoBack()) {
            // Steps back one page in the view's history instead of closing the activity.
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // The view is destroyed before super.onDestroy so its resources are released while the
        // activity is torn down.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
