/*
 * Shares text to Sina Weibo by loading a share page in an embedded WebView. The title and link
 * come from this class's extras, or from Intent.EXTRA_TEXT when no title is given. composeUrl
 * URL-encodes them into a format string from resources. If no usable URL can be built, the
 * activity finishes instead of loading anything.
 */
package com.xiaomi.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xiaomi.xshare.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 
 * 对外接口： 参数1： WebShareActivity.SINA_SHARE_TITLE (分享的内容正文) 参数2：
 * WebShareActivity.SINA_SHARE_URL （分享的链接地址）
 */
public class WebShareActivity extends Activity {
    private WebView mShareWebView;

    public static final String SINA_SHARE_TITLE = "sina_share_title";
    public static final String SINA_SHARE_URL = "sina_share_url";

    /**
     * Simple holder passing the extracted title and link from extractTitleAndUrl to composeUrl.
     */
    public static class SINA_TITLE_AND_URL {
        public String title;
        public String url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SINA_TITLE_AND_URL sinaTitleAndUrl = extractTitleAndUrl();

        setContentView(R.layout.web_share);
        mShareWebView = (WebView) findViewById(R.id.share_webview);
        // The share page runs JavaScript and is laid out for a wide viewport.
        mShareWebView.getSettings().setJavaScriptEnabled(true);
        mShareWebView.getSettings().setUseWideViewPort(true);
        mShareWebView.setWebViewClient(new WebViewClient() {
            // webview内加载新链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link except about:blank is reloaded inside this WebView; returning true
                // stops the default handling, so navigation never leaves the app.
                if (!url.equalsIgnoreCase("about:blank")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        String url = composeUrl(sinaTitleAndUrl);
        if (url != null) {
            mShareWebView.loadUrl(composeUrl(sinaTitleAndUrl));
        } else {
            finish();
        }
    }

    private SINA_TITLE_AND_URL extractTitleAndUrl() {
        SINA_TITLE_AND_URL sinaTitleAndUrl = new SINA_TITLE_AND_URL();

        Intent intent = getIntent();
        sinaTitleAndUrl.title = intent.getStringExtra(SINA_SHARE_TITLE);
        // With a title but no SINA_SHARE_URL extra, url stays null, composeUrl returns null and
        // the activity finishes.
        if (sinaTitleAndUrl.title != null) {
            sinaTitleAndUrl.url = intent.getStringExtra(SINA_SHARE_URL);
        } else {
            // 用于兼容接口调用，当没有传title的时候，直接取EXTRA_TEXT
            sinaTitleAndUrl.title = intent.getStringExtra(Intent.EXTRA_TEXT);
            // 此时因为EXTRA_TEXT带上了URL，所以URL可以直接取空值
            sinaTitleAndUrl.url = "";
        }

        return sinaTitleAndUrl;
    }

    /**
     * Returns null when either part is null. Otherwise the title is encoded as UTF-8 and the link
     * with the platform default encoding, then both fill the two placeholders in order; for
     * example, the title "a b" becomes "a+b".
     */
    private String composeUrl(SINA_TITLE_AND_URL sinaTitleAndUrl) {
        String ret = null;
        if (sinaTitleAndUrl.title != null && sinaTitleAndUrl.url != null) {
            // 拼接URL的时候需要把 标题和 链接 都URL编码

            String temp = getString(R.string.url_share_to_sina);
            try {
                ret = String.format(temp,
                        URLEncoder.encode(sinaTitleAndUrl.title, "UTF-8"),
                        URLEncoder.encode(sinaTitleAndUrl.url));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return ret;
    }
}
