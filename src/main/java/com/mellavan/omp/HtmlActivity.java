/*
 * Opens the portal page in a WebView with JavaScript enabled, sending the access_token extra as a
 * Bearer Authorization header plus a platform header. Two buttons open GatherActivity and
 * HomeActivity.
 */
package com.mellavan.omp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录后的门户页面，使用登录得到的 access_token 打开
 */
public class HtmlActivity extends BaseActivity {

    private static final String PORTAL = "https://portal.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        Bundle extras = getIntent().getExtras();
        // With no extras or no token, the header becomes "Bearer " with nothing after it.
        String accessToken = extras == null ? "" : extras.getString("access_token", "");
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("platform", "android");
        // The headers go only with this first load; later navigations inside the page do not carry
        // them.
        webView.loadUrl(PORTAL, headers);
        findViewById(R.id.btn_gather).setOnClickListener(v -> startActivity(new Intent(this, GatherActivity.class)));
        findViewById(R.id.btn_home).setOnClickListener(v -> startActivity(new Intent(this, HomeActivity.class)));
    }
}
