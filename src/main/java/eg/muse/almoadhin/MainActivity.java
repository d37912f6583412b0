package eg.muse.almoadhin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * الـ WebView بيفتح https://appassets.local/... والطلبات دي بنعترضها في shouldInterceptRequest
 * ونرد عليها بالملف من assets (مع دعم Range).
 *
 * شبكة الأمان (fallback): عند أول فشل تحميل للصفحة الرئيسية على العنوان ده، بنحمّل
 * file:///android_asset/index.html مرة واحدة بدلها.
 */
public class MainActivity extends Activity {

    private static final String BASE = "https://appassets.local/";

    private WebView web;
    private QuranDownloader quran;
    private QuranServer quranHttp;
    private boolean fallbackUsed = false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        web = new WebView(this);

        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        st.setUseWideViewPort(true);
        st.setLoadWithOverviewMode(true);
        st.setCacheMode(WebSettings.LOAD_DEFAULT);
        st.setAllowFileAccess(false); // الصوت بيتخدم من assets مش file
        st.setTextZoom(100);
        st.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // محمّل القرآن وسيرفره المحلي
        quran = new QuranDownloader(getFilesDir());
        // If the server cannot be created, quranHttp stays null; quranBase then returns an empty
        // string and onDestroy skips closing it.
        try { quranHttp = new QuranServer(quran.root()); } catch (Exception e) { quranHttp = null; }
        // Registered before the first loadUrl, since an added interface becomes visible to scripts
        // only from the next page load.
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");

        web.setBackgroundColor(0xFF0F3D2E);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null return from serveAsset lets the WebView fetch the request normally.
                return serveAsset(request);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failing top-level document counts; failed subresources are ignored, and
                // fallbackUsed limits the fallback to one time.
                if (request == null || !request.isForMainFrame() || fallbackUsed) return;
                String req = request.getUrl() == null ? "" : request.getUrl().toString();
                if (!req.startsWith(BASE)) return; // بس فشل صفحتنا
                fallbackUsed = true;
                WebSettings fs = view.getSettings();
                fs.setAllowFileAccess(true);
                fs.setAllowFileAccessFromFileURLs(true);
                view.loadUrl("file:///android_asset/index.html");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps BASE links in this WebView, where serveAsset answers them.
                if (url != null && url.startsWith(BASE)) return false;
                // اللي برّه يتفتح في المتصفح، مش هنا جنب AndroidBridge
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
                // true is returned even when no app handled the intent, so the navigation is
                // dropped rather than loaded here.
                return true;
            }
        });

        setContentView(web);

        // On recreation, such as after rotation, the saved back/forward history is restored
        // instead of reloading the start page.
        if (s != null) {
            web.restoreState(s);
        } else {
            web.loadUrl(BASE + "index.html");
        }
    }

    /** يطلع الملف من الـ APK لو الرابط على نفس الدومين، وإلا يرجّع null عشان الطلب يعدّي. */
    private WebResourceResponse serveAsset(WebResourceRequest request) {
        String url = request.getUrl() == null ? "" : request.getUrl().toString();
        if (!url.startsWith(BASE)) return null;

        String rel = url.substring(BASE.length());
        int q = rel.indexOf('?');
        if (q >= 0) rel = rel.substring(0, q);
        if (rel.isEmpty() || rel.endsWith("/")) rel = rel + "index.html";
        // A path containing .. is not opened from assets; null hands it back to the WebView.
        if (rel.contains("..")) return null;

        byte[] body;
        try {
            InputStream in = getAssets().open(rel);
            body = readAll(in);
        } catch (Exception e) {
            // A missing or unreadable asset gives an empty 404 instead of falling through to the
            // network.
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Accept-Ranges", "bytes");

        // The whole asset is held in memory, so a range is served by slicing this array.
        long total = body.length;
        String range = null;
        // The key's spelling in the header map is not fixed, so both lower and capitalised forms
        // are tried.
        if (request.getRequestHeaders() != null) {
            range = request.getRequestHeaders().get("range");
            if (range == null) range = request.getRequestHeaders().get("Range");
        }

        // رد جزئي لطلبات Range
        if (range != null && range.startsWith("bytes=")) {
            try {
                // Only the first range of a multi-range header is honoured. With total 1000:
                // bytes=200- gives 200..999, bytes=-100 gives 900..999, and bytes=0-4999 is
                // clamped below to 0..999.
                String spec = range.substring("bytes=".length()).split(",")[0].trim();
                String[] sp = spec.split("-", -1);
                long start, end;
                if (sp[0].isEmpty()) {                       // آخر N بايت
                    long n = Long.parseLong(sp[1]);
                    start = Math.max(0, total - n);
                    end = total - 1;
                } else {
                    start = Long.parseLong(sp[0]);
                    end = sp[1].isEmpty() ? total - 1 : Long.parseLong(sp[1]);
                }
                if (end >= total) end = total - 1;
                // An inverted range, or one starting past the end (start 1500 with end clamped to
                // 999), throws, and like any parse error drops through to the full 200 response
                // below.
                if (start > end) throw new IllegalArgumentException("bad range");

                // The end is inclusive, so 900..999 sends 100 bytes with Content-Range "bytes
                // 900-999/1000".
                int len = (int) (end - start + 1);
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                byte[] part = new byte[len];
                System.arraycopy(body, (int) start, part, 0, len);
                return new WebResourceResponse(mimeOf(rel), null, 206, "Partial Content",
                        headers, new ByteArrayInputStream(part));
            } catch (Exception ignored) {
                // نكمّل بالرد الكامل لو الـ Range مش مفهوم
            }
        }

        // Content-Length is only set on the full response; the partial one carries Content-Range
        // instead.
        headers.put("Content-Length", String.valueOf(total));
        return new WebResourceResponse(mimeOf(rel), null, 200, "OK",
                headers, new ByteArrayInputStream(body));
    }

    /**
     * Picks a Content-Type from the lowercased file extension; anything not listed is sent as
     * application/octet-stream.
     */
    static String mimeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".woff2")) return "font/woff2";
        return "application/octet-stream";
    }

    /**
     * Reads the stream to its end into one array and closes it even when a read fails, so callers
     * need not close it.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            in.close();
        }
    }

    /** جسر الجافاسكريبت: حفظ ملف صوت من الأصول في مجلد الموسيقى، والتحكم في تحميل القرآن. */
    public class Bridge {
        /**
         * Copies an asset into Music/المؤذن. On API 29 and up it inserts a MediaStore row with
         * RELATIVE_PATH and writes through its URI, which needs no storage permission; below that
         * it writes straight to the public Music folder once WRITE_EXTERNAL_STORAGE is granted.
         * Returns OK|location, PERM when permission was just requested, or ERR|reason.
         */
        @JavascriptInterface
        public String saveEpisode(String assetPath, String fileName) {
            InputStream in = null;
            try {
                in = getAssets().open(assetPath);
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
                    v.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_MUSIC + "/المؤذن");
                    Uri u = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
                    if (u == null) { in.close(); return "ERR|insert"; }
                    OutputStream o = getContentResolver().openOutputStream(u);
                    // copy closes both streams itself, including the MediaStore output stream.
                    copy(in, o);
                    return "OK|Music/المؤذن";
                } else {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The page receives PERM and has to call saveEpisode again after the user
                        // answers the permission prompt.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                        in.close();
                        return "PERM";
                    }
                    File dir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MUSIC), "المؤذن");
                    if (!dir.exists()) dir.mkdirs();
                    File out = new File(dir, fileName);
                    // Comparing canonical paths keeps a fileName containing separators or .. from
                    // landing outside the folder; the trailing separator stops a sibling folder
                    // whose name merely starts with the same text from matching.
                    String basePath = dir.getCanonicalPath() + File.separator;
                    if (!out.getCanonicalPath().startsWith(basePath)) {
                        in.close();
                        return "ERR|name";
                    }
                    copy(in, new FileOutputStream(out));
                    return "OK|" + out.getAbsolutePath();
                }
            } catch (Exception e) {
                // in may already be closed by copy; a second close is harmless inside this catch.
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                return "ERR|" + e.getMessage();
            }
        }

        // ── سيرفر القرآن المحلي: المتصفح يشغّل من http://127.0.0.1/... ──
        @JavascriptInterface public String quranBase() {
            // An empty string tells the page the server is not available.
            return quranHttp == null ? "" : "http://127.0.0.1:" + quranHttp.port();
        }

        // ── قارئ قرآن: تحميل كل السور لفولدر خاص للقارئ ──
        @JavascriptInterface public String quranStart(String reciter, String baseUrl, String sizesCsv) {
            // The CSV is turned into 114 size slots; any exception is turned into ERR|message,
            // like the downloader's own errors.
            try { return quran.start(reciter, baseUrl, QuranDownloader.parseSizes(sizesCsv)); }
            catch (Exception e) { return "ERR|" + e.getMessage(); }
        }
        @JavascriptInterface public String quranPause(String reciter) {
            try { quran.pause(reciter); } catch (Exception e) {} return "OK";
        }
        @JavascriptInterface public String quranCancel(String reciter) {
            try { quran.cancel(reciter); } catch (Exception e) {} return "OK";
        }
        @JavascriptInterface public String quranStatus(String reciter, String sizesCsv) {
            try { return quran.status(reciter, QuranDownloader.parseSizes(sizesCsv)); }
            catch (Exception e) {
                // Same JSON shape as QuranDownloader.status with state none and zero counts, so
                // the page can parse the reply in every case.
                return "{\"state\":\"none\",\"done\":0,\"total\":" + QuranDownloader.TOTAL
                     + ",\"bytes\":0,\"totalBytes\":0,\"failed\":0,\"freeMb\":0,\"error\":\"\",\"has\":\"\"}";
            }
        }
        @JavascriptInterface public long quranFreeMb() {
            // Whole MiB, rounded down: 1,610,612,736 usable bytes report 1536.
            return getFilesDir().getUsableSpace() / (1024L * 1024L);
        }

        /**
         * Closes both streams in every case, each in its own try so a failing close of one still
         * closes the other.
         */
        private void copy(InputStream in, OutputStream out) throws Exception {
            try {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) > 0) out.write(b, 0, n);
            } finally {
                try { in.close(); } catch (Exception ignored) {}
                try { out.close(); } catch (Exception ignored) {}
            }
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history so onCreate can restore it instead of reloading index.html.
        if (web != null) web.saveState(outState);
    }

    @Override public void onBackPressed() {
        // Back steps through the page history first and leaves the activity only when there is
        // nothing to go back to.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        // Closes the server before destroying the WebView; web is nulled so the null checks in
        // onSaveInstanceState and onBackPressed hold afterwards.
        if (quranHttp != null) quranHttp.close();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
