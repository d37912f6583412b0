/*
 * Runs MainActivity under Robolectric as an interactive shell. Each stdin line is a command that
 * plays what the page or WebView would do, and its answer is printed to stdout until input ends or
 * quit arrives, after which the activity is destroyed. answer() splits a line into command and
 * argument and sends GET, ERROR, LINK, BACK and ROTATE to the WebViewClient or the activity; any
 * other word is called as an AndroidBridge method with '|'-separated arguments. The static helpers
 * here are shared with MainActivityTest and QuranTest.
 */
package eg.muse.almoadhin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * التشغيل: Robolectric هو الجهاز، والسطور اللي بتتكتب على standard input هي اللي الصفحة والـ WebView
 * كانوا هيعملوها (GET، ERROR، LINK، BACK، ROTATE، quit، أو اسم دالة في AndroidBridge).
 * اسمه مش بيخلّص بـ Test عشان surefire ما يشغّلوش؛ بيتشغّل بـ mvn -q test-compile exec:java.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The controller is kept so that ROTATE can recreate the activity and the end of run() can
     * destroy it.
     */
    private ActivityController<MainActivity> app;

    @Test public void run() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("loaded " + shown(web(app.get())));
        System.out.println("quranBase " + bridge(app.get(), "quranBase"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Blank lines are skipped. An exception from a command is printed as ERR and the loop
        // continues.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty()) continue;
            try { System.out.println(answer(line.trim())); }
            catch (Exception e) { System.out.println("ERR " + e); }
        }
        app.pause().stop().destroy();
        System.out.println("destroyed");
    }

    private String answer(String line) throws Exception {
        int sp = line.indexOf(' ');
        // "GET a.mp3 bytes=0-9" gives the command GET and the argument "a.mp3 bytes=0-9". A line
        // without a space gets an empty argument.
        String cmd = sp < 0 ? line : line.substring(0, sp), arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        // The WebView is fetched for each command because ROTATE replaces both the activity and
        // its WebView.
        WebView web = web(app.get());
        switch (cmd) {
            case "GET": {
                // The path and an optional Range value are split at the first space.
                String[] p = arg.split(" ", 2);
                Map<String, String> h = new HashMap<>();
                if (p.length > 1) h.put("Range", p[1]);
                WebResourceResponse r = shadowOf(web).getWebViewClient()
                        .shouldInterceptRequest(web, request("https://appassets.local/" + p[0], h, true));
                if (r == null) return "null";
                // The body is read fully only to report its length.
                return r.getStatusCode() + " " + r.getReasonPhrase() + " " + r.getMimeType() + " "
                        + r.getResponseHeaders() + " length=" + r.getData().readAllBytes().length;
            }
            case "ERROR":
                shadowOf(web).getWebViewClient().onReceivedError(web, request(arg, new HashMap<>(), true), error());
                return "loaded " + shown(web);
            case "LINK":
                boolean kept = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg);
                // This is null when the link stayed inside the WebView.
                Intent out = shadowOf(app.get()).getNextStartedActivity();
                return kept + " loaded " + shown(web) + (out == null ? "" : " opened outside " + out.getDataString());
            case "BACK":
                app.get().onBackPressed();
                return app.get().isFinishing() ? "finishing" : "back to " + web.getUrl();
            case "ROTATE":
                app.recreate();
                return "restored " + web(app.get()).getUrl() + " quranBase " + bridge(app.get(), "quranBase");
            default:
                // "quranPause r" calls quranPause with one argument. The -1 limit keeps trailing
                // empties, so "a|" gives two arguments, and an empty argument calls the
                // zero-argument method.
                return String.valueOf(bridge(app.get(), cmd, arg.isEmpty() ? new String[0] : arg.split("\\|", -1)));
        }
    }

    /** الـ WebView الحقيقي بيحط الصفحة اللي اتحملت في التاريخ؛ Robolectric ما بيعملش كده، فبنعمله هنا. */
    static String shown(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        WebHistoryItem now = web.copyBackForwardList().getCurrentItem();
        // An entry is added only when the last loaded URL differs from the current history item,
        // so repeated calls add no duplicates.
        if (url != null && (now == null || !url.equals(now.getUrl()))) shadowOf(web).pushEntryToHistory(url);
        return url;
    }

    /** الـ WebView اللي MainActivity حطّه بـ setContentView. */
    static WebView web(MainActivity a) {
        // The WebView is the first child of the content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** بينادي دالة في الجسر اللي اتضاف بـ addJavascriptInterface، زي ما الصفحة بتعمل. */
    static Object bridge(MainActivity a, String name, String... args) throws Exception {
        Object b = shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
        // A method is matched by name and argument count only, and the first public match is
        // invoked. If none matches, NoSuchMethodException is thrown with name/count.
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(b, (Object[]) args);
        }
        throw new NoSuchMethodException(name + "/" + args.length);
    }

    /** طلب زي اللي الـ WebView بيبعته للـ WebViewClient. */
    static WebResourceRequest request(String url, Map<String, String> headers, boolean mainFrame) {
        // Every fake request is a GET, never a redirect, and has no user gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Every call returns the same error code and the name-not-resolved description.
     */
    static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
