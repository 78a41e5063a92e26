package cc.garretra.jx3app;

import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * 主界面。
 *
 * 在 BridgeActivity 打开后挂上 JS 桥（UpdateBridge），
 * 供网页用原生能力检查 / 下载 / 安装新版。
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 基类 onCreate 之后 Bridge 才就绪，再挂桥
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) {
            wv.addJavascriptInterface(new UpdateBridge(this, wv), "JX3Native");
        }
    }
}
