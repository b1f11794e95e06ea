/*
 * Shows a titled full-screen WebView page. It reads optional "title" and "url" extras and falls
 * back to fixed defaults when they are absent, then wires the back button. Finally it loads the
 * page with JavaScript and DOM storage turned on.
 */
package com.github.kr328.clash.jisu.ui;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.kr328.clash.CloseActivityClickListener;
import com.github.metacubex.clash.meta.R;

/**
 * 代理中心：全屏 WebView，标题和地址可由 Intent 的 title / url 传入。
 */
public final class AgentWebActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jisu_webview);

        String title = getIntent().getStringExtra("title");
        // Only a missing extra takes the default; an empty string is kept.
        if (title == null) title = "代理中心";
        String url = getIntent().getStringExtra("url");
        if (url == null) url = "https://portal.example/agent/";

        ((TextView) findViewById(R.id.web_title)).setText(title);
        findViewById(R.id.btn_back)
                .setOnClickListener(new CloseActivityClickListener(9, this));

        WebView web = findViewById(R.id.web_view);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        web.loadUrl(url);
    }
}
