/*
 * Drives MainActivity under Robolectric and checks, through its WebViewClient and the
 * AndroidBridge interface, several behaviours. These are how the packaged page and its audio asset
 * are served with byte ranges, which requests are refused or left to the WebView, and the single
 * fallback to file assets on a main-frame error. They also cover link handling, back navigation,
 * the URL kept across recreate, the local server closing on destroy, and saving an episode on new
 * and old SDK levels. Each test gets a fresh activity from the field initializer and uses Start's
 * helpers to reach the WebView, fake requests and call bridge methods by name.
 */
package eg.muse.almoadhin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/** الصفحة والـ WebView والحفظ، من خلال MainActivity زي ما Robolectric بيشغّله. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the origin the activity serves its assets from; requests to other hosts are not
     * intercepted.
     */
    private static final String BASE = "https://appassets.local/";
    /**
     * setup() runs create, start and resume, so the WebView and its client exist before any test
     * body runs.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();

    private WebView web() { return Start.web(app.get()); }
    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }

    /**
     * A null range sends no Range header, so the full-response path is taken. Every request here
     * is marked as main-frame.
     */
    private WebResourceResponse get(String url, String range) {
        Map<String, String> h = new HashMap<>();
        if (range != null) h.put("Range", range);
        return client().shouldInterceptRequest(web(), Start.request(url, h, true));
    }

    /**
     * These reference bytes are read straight from the assets and compared with what the client
     * serves.
     */
    private byte[] episode() throws Exception { return app.get().getAssets().open("episodes/01.mp3").readAllBytes(); }

    @Test public void opensThePageAndServesItsEpisode() throws Exception {
        // Start.shown also records the loaded URL in the WebView history.
        assertEquals(BASE + "index.html", Start.shown(web()));
        WebResourceResponse page = get(BASE + "index.html", null);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("saveEpisode('episodes/01.mp3'"));
        WebResourceResponse mp3 = get(BASE + "episodes/01.mp3", "bytes=0-99");
        assertEquals(206, mp3.getStatusCode());
        assertEquals("audio/mpeg", mp3.getMimeType());
        // The range 0-99 is inclusive and yields exactly 100 bytes.
        assertArrayEquals(Arrays.copyOf(episode(), 100), mp3.getData().readAllBytes());
    }

    @Test public void servesAssetsWithRangesAndRefusesTheRest() throws Exception {
        byte[] all = episode();
        int n = all.length;
        WebResourceResponse r = get(BASE + "episodes/01.mp3", null);
        assertEquals(200, r.getStatusCode());
        // The full response carries a Content-Length equal to the asset size.
        assertEquals(String.valueOf(n), r.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(all, r.getData().readAllBytes());

        r = get(BASE + "episodes/01.mp3", "bytes=100-");
        assertEquals("bytes 100-" + (n - 1) + "/" + n, r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(all, 100, n), r.getData().readAllBytes());
        // A suffix range returns the last 100 bytes.
        r = get(BASE + "episodes/01.mp3", "bytes=-100");
        assertEquals(206, r.getStatusCode());
        assertArrayEquals(Arrays.copyOfRange(all, n - 100, n), r.getData().readAllBytes());
        // With an end past the size, n-10 up to n-1 remains, which is 10 bytes.
        r = get(BASE + "episodes/01.mp3", "bytes=" + (n - 10) + "-" + (n + 500));   // النهاية بتتقص على الحجم
        assertEquals(10, r.getData().readAllBytes().length);

        // Inverted and unparsable ranges fall back to 200 with the whole asset.
        assertEquals(200, get(BASE + "episodes/01.mp3", "bytes=50-10").getStatusCode());
        assertEquals(200, get(BASE + "episodes/01.mp3", "bytes=x-").getStatusCode());
        // A missing asset inside the origin gets 404, while dot segments and foreign hosts get
        // null, which leaves the WebView to handle them.
        assertEquals(404, get(BASE + "nothing.html", null).getStatusCode());
        assertNull(get(BASE + "episodes/../index.html", null));
        assertNull(get("https://example.org/index.html", null));
        // The query string is ignored, and the bare origin maps to the HTML page.
        assertEquals("text/html", get(BASE + "index.html?v=2", null).getMimeType());
        assertEquals("text/html", get(BASE, null).getMimeType());
    }

    @Test public void fallsBackOnceAndOnlyForItsOwnMainPage() {
        WebView w = web();
        // An error for another host, and one for a non-main-frame request of the page, both leave
        // the loaded page as it is.
        client().onReceivedError(w, Start.request("https://example.org/", new HashMap<>(), true), Start.error());
        client().onReceivedError(w, Start.request(BASE + "index.html", new HashMap<>(), false), Start.error());
        assertEquals(BASE + "index.html", shadowOf(w).getLastLoadedUrl());

        client().onReceivedError(w, Start.request(BASE + "index.html", new HashMap<>(), true), Start.error());
        assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
        assertTrue(w.getSettings().getAllowFileAccess());

        // After the origin is loaded again, a second main-frame error does not switch a second
        // time, because the fallback happens once.
        w.loadUrl(BASE + "index.html");
        client().onReceivedError(w, Start.request(BASE + "index.html", new HashMap<>(), true), Start.error());
        assertEquals(BASE + "index.html", shadowOf(w).getLastLoadedUrl());
    }

    @Test public void keepsItsOwnLinksAndOpensOthersOutside() {
        // False means the WebView loads a same-origin link itself. True means the activity handled
        // it by starting an ACTION_VIEW intent.
        assertFalse(client().shouldOverrideUrlLoading(web(), BASE + "other.html"));
        assertTrue(client().shouldOverrideUrlLoading(web(), "https://example.org/"));
        assertEquals(BASE + "index.html", shadowOf(web()).getLastLoadedUrl());   // مش جنب AndroidBridge
        Intent out = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/", out.getDataString());
    }

    @Test public void goesBackKeepsStateAndStopsTheServerOnClose() throws Exception {
        // Each shown call adds a history entry, so back navigation has somewhere to go.
        Start.shown(web());
        web().loadUrl(BASE + "other.html");   // رابط جوّه الصفحة، الـ WebView بيحمّله بنفسه
        Start.shown(web());
        // recreate destroys and rebuilds the activity; the current URL must come back from the
        // saved state.
        app.recreate();
        assertEquals(BASE + "other.html", web().getUrl());

        // The first back press returns to index.html in history. The second, with nothing left,
        // finishes the activity.
        app.get().onBackPressed();
        assertEquals(BASE + "index.html", web().getUrl());
        assertFalse(app.get().isFinishing());
        app.get().onBackPressed();
        assertTrue(app.get().isFinishing());

        // The port is taken from the quranBase URL that the bridge returns.
        int port = Uri.parse((String) Start.bridge(app.get(), "quranBase")).getPort();
        new Socket("127.0.0.1", port).close();
        app.pause().stop().destroy();
        // After destroy the connection must be refused; a successful connect is turned into a
        // failure.
        try { new Socket("127.0.0.1", port).close(); throw new AssertionError("still listening"); }
        catch (ConnectException closed) { }
    }

    @Test public void savesTheEpisodeThroughMediaStore() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.get().getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver routes anything written to the URI with id 1 into this buffer, which
        // is the URI the first inserted row receives here.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), saved);

        // The answer is OK| followed by the relative folder that was used.
        assertEquals("OK|Music/المؤذن", Start.bridge(app.get(), "saveEpisode", "episodes/01.mp3", "01.mp3"));
        assertArrayEquals(episode(), saved.toByteArray());
        assertEquals("Music/المؤذن", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // A missing asset gives an answer starting with ERR|.
        assertTrue(((String) Start.bridge(app.get(), "saveEpisode", "nope.mp3", "nope.mp3")).startsWith("ERR|"));
    }

    @Test public void savesTheEpisodeToMusicBelowSdk29AfterThePermission() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 28 to reach the branch that writes directly to the Music folder.
        // The finally block restores it so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // Without the write permission the bridge answers PERM instead of writing.
            assertEquals("PERM", Start.bridge(app.get(), "saveEpisode", "episodes/01.mp3", "01.mp3"));
            shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String ok = (String) Start.bridge(app.get(), "saveEpisode", "episodes/01.mp3", "01.mp3");
            assertTrue(ok, ok.startsWith("OK|") && ok.endsWith("Music/المؤذن/01.mp3"));
            // After OK| comes the absolute file path, which is read back and compared.
            assertArrayEquals(episode(), Files.readAllBytes(new File(ok.substring(3)).toPath()));
            // A file name containing a dot-segment path is refused with ERR|name.
            assertEquals("ERR|name", Start.bridge(app.get(), "saveEpisode", "episodes/01.mp3", "../x.mp3"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
