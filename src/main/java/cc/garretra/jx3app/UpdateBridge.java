/*
 * Lets the web page in the WebView check for, download and install a newer Android package through
 * native code. JS calls land on the annotated public methods. The slow ones queue a task on one
 * background thread, which fetches the version manifest or the package through open, and every
 * result is posted back to the main thread as a call to a window callback. announcedUrl carries
 * the package address from a manifest read to the later download check; downloadAndInstall
 * re-reads the manifest when that address does not match. Installing uses a FileProvider content
 * URI, and on Android O and later it may first need the unknown-sources permission.
 */
package cc.garretra.jx3app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 原生检查更新 / 下载 / 安装 的桥（挂到 WebView 里供网页调用）。
 *
 * JS 侧暴露 window.JX3Native：
 *   - getVersion()           同步，返回 '{"code":n,"name":"…"}'
 *   - checkUpdate()          异步，完成后回调 window.__onUpdateInfo(jsonStr)
 *                            jsonStr: {"ok":true,"code":n,"name":"…","url":"…","date":"…","changelog":["…"],"size":n}
 *                                  或 {"ok":false,"msg":"…"}
 *   - downloadAndInstall(u)  异步下载安装包到缓存并拉起安装界面；进度回调 __onUpdateProgress({pct:n})
 *                            完成/失败回调 __onUpdateDone(resultJsonStr)：
 *                            {"ok":true,"msg":"…"} / {"ok":false,"msg":"…"}
 *   任务交给后台线程，回调一律 post 回主线程再执行 JS
 */
public class UpdateBridge {
    private static final String TAG = "JX3Update";
    // 版本清单：android_code / android_version / android_url / android_date / android_changelog
    private static final String VERSION_URL = System.getProperty("jx3.version_url", "https://updates.example/jx3-update/raw/master/version.json");
    private static final String UA = "jx3-mobile-app";
    /**
     * Both timeouts are in milliseconds and apply to every hop opened by open, HEAD probes
     * included.
     */
    private static final int TIMEOUT_CONNECT = 15000;
    private static final int TIMEOUT_READ = 20000;
    /**
     * A fixed name in the cache dir, so each download overwrites the previous package instead of
     * adding files.
     */
    private static final String APK_NAME = "jx3upd.apk";

    private final Context ctx;
    private final WebView web;
    /**
     * One worker thread runs checks and downloads strictly in order, so two tasks never overlap or
     * write the cache file at the same time.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Posts to the main looper, because WebView methods such as evaluateJavascript must run on the
     * UI thread and pool tasks do not.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // 版本清单最近一次给出的安装包地址
    private volatile String announcedUrl;

    public UpdateBridge(Context ctx, WebView web) {
        this.ctx = ctx;
        this.web = web;
    }

    // ===== JS 接口（同步，立即返回）=====

    /** 当前版本：{"code":long,"name":"string"} */
    @JavascriptInterface
    public String getVersion() {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices have just the int
            // versionCode, widened to long so the JSON keeps the same shape.
            long code = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? pi.getLongVersionCode() : pi.versionCode;
            JSONObject o = new JSONObject();
            o.put("code", code);
            o.put("name", pi.versionName == null ? "" : pi.versionName);
            return o.toString();
        } catch (Exception e) {
            Log.w(TAG, "getVersion 失败：" + e);
            // Falls back to code 0 and an empty name, so the page still receives parseable JSON.
            return "{\"code\":0,\"name\":\"\"}";
        }
    }

    // ===== JS 接口（异步，结果经 evaluateJavascript 回调）=====

    /** 读版本清单，android_code > 0 且有下载地址时报出新版信息（含安装包大小） */
    @JavascriptInterface
    public void checkUpdate() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    JSONObject v = new JSONObject(httpGet(VERSION_URL));
                    int code = v.optInt("android_code", 0);
                    String name = v.optString("android_version", "");
                    String url = v.optString("android_url", "");
                    // A code of zero or below, or a missing android_url, is reported as "no new
                    // version" rather than as an error.
                    if (code <= 0 || url.isEmpty()) {
                        result = result(false, "还没有可用的新版本，请稍后再试");
                    } else {
                        // Remembered so that a later downloadAndInstall with this exact address
                        // passes without re-reading the manifest.
                        announcedUrl = url;
                        JSONObject o = new JSONObject();
                        o.put("ok", true);
                        o.put("code", code);
                        o.put("name", name);
                        o.put("url", url);
                        o.put("date", v.optString("android_date", ""));
                        o.put("changelog", changelogOf(v.opt("android_changelog")));
                        // Costs one extra HEAD request per check; a failed probe or an unknown
                        // length yields 0 rather than failing the whole check.
                        o.put("size", headSize(url));
                        result = o.toString();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "checkUpdate 失败：" + e);
                    result = result(false, "检查更新失败：" + brief(e));
                }
                // Exceptions such as a non-JSON manifest or an HTTP error from open were already
                // turned into an ok:false result, so this callback fires once per check.
                call("__onUpdateInfo", result);
            }
        });
    }

    /** 下载安装包到应用缓存目录，完成后拉起系统安装界面；地址须与版本清单给出的一致 */
    @JavascriptInterface
    public void downloadAndInstall(final String u) {
        // Checked on the calling thread and reported at once; call still posts the callback to the
        // main thread.
        if (u == null || u.isEmpty()) {
            call("__onUpdateDone", result(false, "下载地址为空"));
            return;
        }
        pool.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream fos = null;
                File apk = new File(ctx.getCacheDir(), APK_NAME);
                try {
                    // The address must match the remembered one or the one in a freshly read
                    // manifest; the second read happens only when the first comparison fails, e.g.
                    // when checkUpdate never ran and announcedUrl is still null.
                    if (!u.equals(announcedUrl) && !u.equals(manifestUrl())) {
                        throw new Exception("下载地址与版本清单不符");
                    }
                    conn = open(u, "GET");
                    // This is -1 when the server sends no length; total then stays non-positive,
                    // no progress is reported and only the final done callback arrives.
                    long total = conn.getContentLengthLong();
                    in = new BufferedInputStream(conn.getInputStream());
                    fos = new FileOutputStream(apk);
                    byte[] buf = new byte[65536];
                    long got = 0;
                    int n, lastPct = -1;
                    long lastAt = 0;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        got += n;
                        if (total > 0) {
                            // The integer percent truncates: with total 200000 and a first
                            // 65536-byte chunk, 6553600 / 200000 gives 32.
                            int pct = (int) (got * 100 / total);
                            // 节流：百分比变了且至少隔 150ms，或到 100% 才推一次，别灌爆 WebView
                            long now = System.currentTimeMillis();
                            // A changed percent is pushed only after more than 150 ms, except that
                            // 100 is pushed as soon as it is reached, so the bar can complete.
                            if (pct != lastPct && (now - lastAt > 150 || pct >= 100)) {
                                lastPct = pct;
                                lastAt = now;
                                progress(pct);
                            }
                        }
                    }
                    fos.flush();
                    // A 200 response with an empty body would otherwise hand an empty file to the
                    // installer.
                    if (apk.length() <= 0) throw new Exception("下载内容为空");
                    call("__onUpdateDone", install(apk));
                } catch (Exception e) {
                    Log.w(TAG, "downloadAndInstall 失败：" + e);
                    try {
                        // Removes a partial or rejected package so a later install never picks up
                        // half a download.
                        if (apk.exists()) apk.delete();
                    } catch (Exception ignore) {
                    }
                    call("__onUpdateDone", result(false, "下载失败：" + brief(e)));
                } finally {
                    close(fos);
                    close(in);
                    if (conn != null) conn.disconnect();
                }
            }
        });
    }

    // ===== 内部 =====

    /** 拉起系统安装界面。尚未获准安装未知应用时，先跳到设置页让用户授权。 */
    private String install(File apk) {
        // canRequestPackageInstalls exists only from Android O; older versions go straight to the
        // installer intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ctx.getPackageManager().canRequestPackageInstalls()) {
                try {
                    Intent grant = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + ctx.getPackageName()));
                    grant.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(grant);
                } catch (Exception e) {
                    Log.w(TAG, "打开未知来源授权页失败：" + e);
                }
                // The user's next tap runs downloadAndInstall again, so the package is fetched
                // anew before installing.
                return result(false, "请先允许本应用「安装未知应用」，然后点一次「立即更新」");
            }
        }
        try {
            // The authority must match a FileProvider declared for this package, otherwise
            // getUriForFile throws and the catch below reports it.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because ctx is used only as a Context, and the read grant lets
            // the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(intent);
            return result(true, "已开始安装");
        } catch (Exception e) {
            Log.w(TAG, "拉起安装界面失败：" + e);
            return result(false, "拉起安装界面失败：" + brief(e));
        }
    }

    // 手动处理重定向（最多 6 跳），兼容相对路径
    private HttpURLConnection open(String u, String method) throws Exception {
        String cur = u;
        // Seven passes: the first request plus up to six redirect hops; a seventh 3xx leaves the
        // loop and is reported as too many redirects.
        for (int i = 0; i <= 6; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            // With automatic following off, each 3xx returns here, so every hop gets the same
            // timeouts, User-Agent and method.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(TIMEOUT_CONNECT);
            c.setReadTimeout(TIMEOUT_READ);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestMethod(method);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null || loc.isEmpty()) throw new Exception("HTTP " + code + "（跳转地址为空）");
                // A Location not starting with "http" is resolved against the current URL, e.g.
                // "/files/app.apk" keeps the current scheme and host.
                cur = loc.startsWith("http") ? loc : new URL(new URL(cur), loc).toString();
                continue;
            }
            if (code >= 400) {
                c.disconnect();
                throw new Exception("HTTP " + code);
            }
            // Any status below 300 counts as success; the caller owns the open connection and must
            // disconnect it.
            return c;
        }
        throw new Exception("跳转次数过多");
    }

    private String httpGet(String u) throws Exception {
        HttpURLConnection c = open(u, "GET");
        InputStream in = null;
        try {
            in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            // The whole body is buffered in memory and decoded as UTF-8, which fits the small
            // manifest.
            return bos.toString("UTF-8");
        } finally {
            close(in);
            c.disconnect();
        }
    }

    // 重新读版本清单，返回其中的安装包地址（无新版时为空串）
    private String manifestUrl() throws Exception {
        JSONObject v = new JSONObject(httpGet(VERSION_URL));
        int code = v.optInt("android_code", 0);
        String url = v.optString("android_url", "");
        if (code <= 0 || url.isEmpty()) return "";
        // Also refreshes the remembered address, so a later download of the same URL skips this
        // read.
        announcedUrl = url;
        return url;
    }

    private long headSize(String u) {
        HttpURLConnection c = null;
        try {
            c = open(u, "HEAD");
            long s = c.getContentLengthLong();
            // An unknown length (-1) maps to 0, the same value a failed request gives, so the page
            // cannot tell the two apart.
            return s > 0 ? s : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * The generated JS checks that window.fn exists before calling it, so a page without that
     * callback does not throw.
     */
    private void call(final String fn, final String json) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (web == null) return;
                // json 已用 quote 包成 JS 字符串字面量，安全传入
                web.evaluateJavascript("window." + fn + " && window." + fn + "(" + JSONObject.quote(json) + ")", null);
            }
        });
    }

    /**
     * The percent is an int, so it is spliced straight into the JS object literal without quoting.
     */
    private void progress(final int pct) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                if (web == null) return;
                web.evaluateJavascript("window.__onUpdateProgress && window.__onUpdateProgress({pct:" + pct + "})", null);
            }
        });
    }

    // 更新日志：JSON 数组直接收下，若是以换行分隔的字符串也拆成数组
    private JSONArray changelogOf(Object raw) {
        JSONArray out = new JSONArray();
        // An array is returned as it is; null, numbers or objects give the empty array.
        if (raw instanceof JSONArray) return (JSONArray) raw;
        if (raw instanceof String) {
            // For example "fix A\n\n  fix B " becomes ["fix A","fix B"], since lines are trimmed
            // and blank ones dropped.
            for (String l : ((String) raw).split("\n")) {
                String t = l.trim();
                if (!t.isEmpty()) out.put(t);
            }
        }
        return out;
    }

    /**
     * Builds the {"ok","msg"} shape used by the done callback and by checks that find no version
     * or fail.
     */
    private String result(boolean ok, String msg) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", ok);
            o.put("msg", msg);
            return o.toString();
        } catch (Exception e) {
            // put declares a checked JSONException; this literal keeps the same shape if it is
            // ever thrown.
            return "{\"ok\":false,\"msg\":\"状态组装失败\"}";
        }
    }

    /**
     * An exception without a message is shown by its simple class name, so the text shown is never
     * empty.
     */
    private String brief(Exception e) {
        String m = e.getMessage();
        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;
    }

    /**
     * Close failures are swallowed so that cleanup in finally blocks cannot replace the result
     * already computed.
     */
    private void close(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignore) {
        }
    }
}
