/*
 * 替身：代替 Capacitor 的 BridgeActivity，只有本应用调用的成员。
 * Capacitor 的 Android 库只以 Gradle 源码发布（npm @capacitor/android），
 * 其 androidx 资源 Debian 的 aapt 链接不了（卡在 android:lStar），故在此以最简形式代之。
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(webView);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
