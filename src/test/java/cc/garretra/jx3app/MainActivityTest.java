package cc.garretra.jx3app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** 起 MainActivity，像网页那样调用它挂上的 JX3Native；更新服务器是本机 127.0.0.1 上的 HttpServer。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Fixed payload served at /files/app.apk; its length is the expected size, and the downloaded
     * cache file must equal these bytes.
     */
    private static final byte[] APK = "apk-bytes-for-test".getBytes(StandardCharsets.UTF_8);
    private static HttpServer server;
    private static String base;
    /**
     * Written by the test thread and read on server handler threads, hence volatile; null makes
     * version.json answer HTTP 500.
     */
    private static volatile String manifest;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; base is built from the real port once the server is
        // running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.json", ex -> {
            if (manifest == null) reply(ex, 500, new byte[0]);
            else reply(ex, 200, manifest.getBytes(StandardCharsets.UTF_8));
        });
        // /hop/6 → 5 → … → 1 → /files/app.apk：六次跳转，都是相对地址
        server.createContext("/hop/", ex -> {
            // Dropping the five characters of "/hop/" leaves the step number, so /hop/6 gives 6.
            int n = Integer.parseInt(ex.getRequestURI().getPath().substring(5));
            // Locations are relative: from /hop/2, "1" resolves to /hop/1, and from /hop/1,
            // "../files/app.apk" resolves to /files/app.apk.
            ex.getResponseHeaders().set("Location", n > 1 ? String.valueOf(n - 1) : "../files/app.apk");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        server.createContext("/files/app.apk", ex -> reply(ex, 200, APK));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set in @BeforeClass, so it is already in place when any test builds the activity.
        System.setProperty("jx3.version_url", base + "/version.json");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        // HEAD still gets the full Content-Length but no body, so a size check sees APK.length
        // without downloading.
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(code, -1);
        } else {
            // HttpServer treats a length of 0 as chunked, so an empty body is sent with -1,
            // meaning no body.
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /**
     * The announced URL is /hop/6, so both the HEAD size check and the download must follow all
     * six redirects. The changelog holds a blank line and a space-padded entry.
     */
    private static String announce(int code) {
        return "{\"android_code\":" + code + ",\"android_version\":\"1.1\",\"android_url\":\"" + base
                + "/hop/6\",\"android_date\":\"2026-12-01\",\"android_changelog\":\"修复登录\\n\\n  新增图鉴 \\n\"}";
    }

    private MainActivity activity;
    private WebView webView;
    private boolean progressSeen;

    /**
     * Builds a fresh activity through setup() and caches it and its WebView for await(). Returns
     * the interface registered as JX3Native, cast to UpdateBridge.
     */
    private UpdateBridge start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        return (UpdateBridge) shadowOf(webView).getJavascriptInterface("JX3Native");
    }

    /** 逐个跑主线程任务，直到网页回调 fn 被调用；返回它收到的 JSON */
    private JSONObject await(String fn) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A twenty-second limit, after which the test fails with "no call to" plus the callback
        // name.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // When idle, sleeping gives the bridge's background work time to post its next task.
            if (main.isIdle()) {
                Thread.sleep(10);
                continue;
            }
            main.runOneTask();
            // Only the last script evaluated by each task is checked, so an earlier one from the
            // same task is not seen.
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js == null) continue;
            if (js.startsWith("window.__onUpdateProgress")) progressSeen = true;
            String head = "window." + fn + " && window." + fn + "(";
            if (js.startsWith(head)) {
                // The call looks like window.fn && window.fn("..."). Cutting the head and the
                // final ")" leaves a string literal; wrapping it in brackets lets JSONArray
                // unescape it before it is parsed as an object.
                String literal = js.substring(head.length(), js.length() - 1);
                return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
            }
        }
        throw new AssertionError("no call to " + fn);
    }

    private void assertFails(String fn, String msg) throws Exception {
        JSONObject result = await(fn);
        assertFalse(result.getBoolean("ok"));
        assertEquals(msg, result.getString("msg"));
    }

    @Test
    public void startAttachesBridgeThatReportsManifestVersion() {
        assertEquals("{\"code\":1,\"name\":\"1.0\"}", start().getVersion());
    }

    @Test
    public void checkUpdateReportsManifestAndPackageSize() throws Exception {
        manifest = announce(2);
        start().checkUpdate();
        JSONObject info = await("__onUpdateInfo");
        assertTrue(info.getBoolean("ok"));
        assertEquals(2, info.getInt("code"));
        assertEquals("1.1", info.getString("name"));
        assertEquals(base + "/hop/6", info.getString("url"));
        assertEquals("2026-12-01", info.getString("date"));
        // Entries are trimmed and blank lines dropped, so the padded " 新增图鉴 " line becomes "新增图鉴".
        assertEquals("[\"修复登录\",\"新增图鉴\"]", info.getJSONArray("changelog").toString());
        // HEAD 跟着六次相对跳转拿到安装包大小
        assertEquals(APK.length, info.getLong("size"));
    }

    @Test
    public void checkUpdateReportsNoVersionAndServerError() throws Exception {
        manifest = announce(0);
        UpdateBridge bridge = start();
        bridge.checkUpdate();
        assertFails("__onUpdateInfo", "还没有可用的新版本，请稍后再试");

        // With no manifest, the server returns 500, which must surface as an HTTP 500 message.
        manifest = null;
        bridge.checkUpdate();
        assertFails("__onUpdateInfo", "检查更新失败：HTTP 500");
    }

    @Test
    public void downloadRejectsEmptyOrUnannouncedUrl() throws Exception {
        manifest = announce(2);
        UpdateBridge bridge = start();
        bridge.downloadAndInstall("");
        assertFails("__onUpdateDone", "下载地址为空");

        // Rejected because it differs from the URL the manifest announced, even though it is on
        // the same server.
        bridge.downloadAndInstall(base + "/files/other.apk");
        assertFails("__onUpdateDone", "下载失败：下载地址与版本清单不符");
    }

    @Test
    public void downloadAsksForInstallPermissionThenStartsInstaller() throws Exception {
        manifest = announce(2);
        UpdateBridge bridge = start();
        bridge.downloadAndInstall(base + "/hop/6");
        JSONObject denied = await("__onUpdateDone");
        assertFalse(denied.getBoolean("ok"));
        assertTrue(denied.getString("msg").startsWith("请先允许本应用「安装未知应用」"));
        // Without install permission, the bridge fails and opens the unknown-sources settings for
        // this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cc.garretra.jx3app", settings.getDataString());

        // Granting the permission and clearing progressSeen makes the second attempt prove on its
        // own that progress was reported.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        progressSeen = false;
        bridge.downloadAndInstall(base + "/hop/6");
        JSONObject done = await("__onUpdateDone");
        assertTrue(done.getBoolean("ok"));
        assertEquals("已开始安装", done.getString("msg"));
        assertTrue(progressSeen);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The installer must receive a FileProvider content URI with read permission granted, and
        // the cached jx3upd.apk must match APK byte for byte.
        assertTrue(view.getDataString().startsWith("content://cc.garretra.jx3app.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "jx3upd.apk").toPath()));
    }
}
