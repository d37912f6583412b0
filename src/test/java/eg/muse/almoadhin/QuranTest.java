/*
 * Exercises surah download, resume, pause, cancel and error reporting through AndroidBridge
 * methods, with a QuranServer over a cache folder of generated files standing in as the remote
 * host, and then checks the activity's own local playback server. Before each test, every surah
 * file is written with seeded random bytes, and the sizes are joined into a comma string that is
 * passed to quranStart and quranStatus. After each test the host server is closed. Downloads run
 * in the background, so the tests poll quranStatus through waitFor until the JSON reports the
 * wanted state.
 */
package eg.muse.almoadhin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** تحميل السور وتشغيلها، من خلال AndroidBridge؛ سيرفر التلاوات هنا QuranServer على فولدر ملفات متولّدة. */
@RunWith(RobolectricTestRunner.class)
public class QuranTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own activity.
     */
    private final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    private File hostDir;
    private QuranServer host;
    /**
     * base is the host's URL; sizes starts empty and is filled in host().
     */
    private String base, sizes = "";

    @Before public void host() throws Exception {
        hostDir = new File(app.getCacheDir(), "host");
        hostDir.mkdirs();
        // The fixed seed gives identical bytes on every run, and the sizes differ per surah: surah
        // 1 has 1020 bytes and surah 114 has 3280.
        Random r = new Random(1);
        for (int n = 1; n <= QuranDownloader.TOTAL; n++) {
            byte[] b = new byte[1000 + 20 * n];
            r.nextBytes(b);
            Files.write(new File(hostDir, QuranDownloader.name(n)).toPath(), b);
            // A comma goes only between entries, giving "1020,1040,..." with TOTAL entries.
            sizes += (n > 1 ? "," : "") + b.length;
        }
        host = new QuranServer(hostDir);
        base = "http://127.0.0.1:" + host.port();
    }

    @After public void stop() { host.close(); }

    private String call(String name, String... args) throws Exception { return (String) Start.bridge(app, name, args); }

    private String waitFor(String id, String state) throws Exception {
        String s = "";
        // Polls up to 400 times at 50 ms, about 20 seconds, looking for the quoted state key and
        // value in the JSON.
        for (int i = 0; i < 400 && !s.contains("\"state\":\"" + state + "\""); i++) {
            Thread.sleep(50);
            s = call("quranStatus", id, sizes);
        }
        // If polling times out, the last status becomes the assertion message.
        assertTrue(s, s.contains("\"state\":\"" + state + "\""));
        return s;
    }

    private byte[] hosted(int n) throws Exception { return Files.readAllBytes(new File(hostDir, QuranDownloader.name(n)).toPath()); }
    /**
     * Downloads land under filesDir/quran/<id>/, with names from QuranDownloader.name.
     */
    private File mine(String id, int n) { return new File(app.getFilesDir(), "quran/" + id + "/" + QuranDownloader.name(n)); }

    @Test public void downloadsAllSurahsAndReportsIt() throws Exception {
        String none = call("quranStatus", "r", sizes);
        // Before any start the state is none, and free space is still reported as non-zero.
        assertTrue(none, none.startsWith("{\"state\":\"none\"") && !none.contains("\"freeMb\":0,")); // فولدر القارئ لسه مش موجود
        assertEquals("OK", call("quranStart", "r", base, sizes));
        String s = waitFor("r", "done");
        long total = 0;
        for (String n : sizes.split(",")) total += Long.parseLong(n);
        // Both the count and the byte totals must match: 114 of 114, with bytes equal to the sum
        // of all sizes.
        assertTrue(s, s.contains("\"done\":114,\"total\":114,\"bytes\":" + total + ",\"totalBytes\":" + total));
        // has lists the downloaded surah numbers in order, from 1 through 114.
        assertTrue(s, s.contains("\"has\":\"1,2,3,") && s.endsWith(",113,114\"}"));
        assertArrayEquals(hosted(114), Files.readAllBytes(mine("r", 114).toPath()));
        assertTrue((Long) Start.bridge(app, "quranFreeMb") > 0);
    }

    @Test public void resumesFromPartWithRangeAndRefusesWhenSpaceIsShort() throws Exception {
        mine("r", 1).getParentFile().mkdirs();
        // A 500-byte .part file of zeros stands for an interrupted download of surah 1.
        Files.write(new File(mine("r", 1).getPath() + ".part").toPath(), new byte[500]);
        assertEquals("OK", call("quranStart", "r", base, sizes));
        waitFor("r", "done");
        byte[] want = hosted(1);
        Arrays.fill(want, 0, 500, (byte) 0);   // الأصفار اللي كانت في الـ .part فضلت: اتكمّل بـ Range
        assertArrayEquals(want, Files.readAllBytes(mine("r", 1).toPath()));

        // A size list that adds up to more than the free space is refused at once with
        // ERR|STORAGE|.
        assertTrue(call("quranStart", "big", base, "999999999999999").startsWith("ERR|STORAGE|"));
    }

    @Test public void pausesAndGoesOnLater() throws Exception {
        assertEquals("OK", call("quranStart", "r", base, sizes));
        // The pause comes right after start, so the paused status must not yet show all 114
        // surahs.
        assertEquals("OK", call("quranPause", "r"));
        String s = waitFor("r", "paused");
        assertTrue(s, !s.contains("\"done\":114"));
        // The sleep gives the worker time to stop before the download is started again.
        Thread.sleep(300);
        assertEquals("OK", call("quranStart", "r", base, sizes));
        waitFor("r", "done");
    }

    @Test public void cancelDeletesTheFiles() throws Exception {
        call("quranStart", "r", base, sizes);
        waitFor("r", "done");
        assertEquals("OK", call("quranCancel", "r"));
        waitFor("r", "none");
        // Cancel leaves the reader's folder in place but empty.
        assertEquals(0, mine("r", 1).getParentFile().list().length);
    }

    @Test public void missingSurahsEndInError() throws Exception {
        // With surah 5 gone from the host, its request gets 404, so 113 surahs finish and the
        // state ends as error.
        new File(hostDir, QuranDownloader.name(5)).delete();
        call("quranStart", "r", base, sizes);
        String s = waitFor("r", "error");
        assertTrue(s, s.contains("\"done\":113") && s.contains("\"error\":\"مش نزلت 1 سورة"));
    }

    // ── سيرفر التشغيل المحلي ──

    private HttpURLConnection get(String path, String range) throws Exception {
        // quranBase is the activity's own playback server, not the test host.
        HttpURLConnection c = (HttpURLConnection) new URL(call("quranBase") + path).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    @Test public void playsDownloadedSurahsWithRanges() throws Exception {
        File f = mine("r", 1);
        f.getParentFile().mkdirs();
        byte[] all = hosted(1);
        // The file is written where the downloader would put it, then played back.
        Files.write(f.toPath(), all);

        HttpURLConnection c = get("/r/001.mp3", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("audio/mpeg", c.getContentType());
        assertArrayEquals(all, c.getInputStream().readAllBytes());
        c = get("/r/001.mp3", "bytes=0-99");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 0-99/" + all.length, c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOf(all, 100), c.getInputStream().readAllBytes());
        c = get("/r/001.mp3", "bytes=-100");
        assertArrayEquals(Arrays.copyOfRange(all, all.length - 100, all.length), c.getInputStream().readAllBytes());
        // An inverted range falls back to the whole file with 200.
        assertEquals(200, get("/r/001.mp3", "bytes=9-1").getResponseCode());

        assertEquals(404, get("/r/002.mp3", null).getResponseCode());
        // The reader's folder is a directory, not a regular file, so it gets 404.
        assertEquals(404, get("/r", null).getResponseCode());
        // This file sits in filesDir, outside the quran folder.
        Files.write(new File(app.getFilesDir(), "secret").toPath(), all);
        int port = Integer.parseInt(call("quranBase").substring("http://127.0.0.1:".length()));
        // A raw socket sends the path exactly as written, with its dot segment.
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream o = s.getOutputStream();
            o.write("GET /../secret HTTP/1.1\r\n\r\n".getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            // readAllBytes returns because the server closes the connection after answering.
            assertTrue(new String(in.readAllBytes(), "ISO-8859-1").startsWith("HTTP/1.1 404"));
        }
    }
}
