/*
 * 替身：代替 Capacitor 的 Bridge，只有本应用调用的成员（见 BridgeActivity 的说明）。
 */
package com.getcapacitor;

import android.webkit.WebView;

public class Bridge {
    private final WebView webView;

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
