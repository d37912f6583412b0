/*
 * Serves the files under a root folder over HTTP on the loopback address, with one daemon thread
 * per connection, and answers with 200 for the whole file or 206 for a single byte range. The
 * constructor binds a free port and starts the accept loop at once, so port() can be used right
 * after construction. close() ends that loop because accept() then throws and isClosed() turns
 * true. answer() reads the request line and headers, checks that the path stays inside root,
 * builds headers from range() and streams the chosen bytes in 32 KB chunks.
 */
package eg.muse.almoadhin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * سيرفر HTTP صغير على 127.0.0.1 بيشغّل السور اللي اتحملت في فولدر القرآن.
 *
 *  - الصفحة بتطلب quranBase() + "/<القارئ>/NNN.mp3" والـ <audio> بيبعت Range عشان يقدّم ويأخّر.
 *  - الملف بيتبعت حتة حتة من الديسك، مش بيتقري كله في الذاكرة (السورة عشرات الميجات).
 *  - أي مسار فيه ".." أو بيطلع برّه الفولدر = 404.
 */
public class QuranServer {

    private final File root;
    private final ServerSocket server;

    public QuranServer(File root) throws Exception {
        // The canonical form resolves dot segments and symlinks, so the containment test in
        // answer() compares against a fully resolved prefix.
        this.root = root.getCanonicalFile();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")); // بورت فاضي
        daemon(new Runnable() { @Override public void run() { acceptLoop(); } }, "quran-http");
    }

    public int port() { return server.getLocalPort(); }

    /** يقفل السيرفر ويسيب البورت. */
    public void close() {
        try { server.close(); } catch (Exception ignored) {}
    }

    /**
     * Daemon threads do not keep the JVM alive, so the process can exit while the server or a
     * transfer is still running.
     */
    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        // Once close() runs, accept() throws and the exception is swallowed; this check then ends
        // the loop, while other accept errors just go round again.
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                daemon(new Runnable() { @Override public void run() { answer(s); } }, "quran-http-conn");
            } catch (Exception e) { /* السيرفر اتقفل */ }
        }
    }

    private void answer(Socket s) {
        // The try-with-resources closes the socket after every answer, which matches the
        // Connection: close header sent back.
        try (Socket sock = s) {
            // ISO-8859-1 maps each byte to exactly one char, so the header bytes are read without
            // any decoding loss.
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
            String line = in.readLine();
            if (line == null) return;
            String[] req = line.split(" ");
            String range = null, h;
            // Headers are read up to the blank line. The name match ignores case, and if several
            // Range headers arrive the last one wins.
            while ((h = in.readLine()) != null && !h.isEmpty()) {
                if (h.toLowerCase().startsWith("range:")) range = h.substring(6).trim();
            }
            OutputStream out = sock.getOutputStream();
            // The query string is cut off. A request line with no path gives an empty path, which
            // does not name a regular file and so gets 404.
            String path = req.length > 1 ? req[1].split("\\?")[0] : "";
            File f = new File(root, path);
            // Three tests must pass: no ".." in the raw path, the target is a regular file, and
            // its canonical path starts with root plus a separator. For example, /r/001.mp3 under
            // root /x/quran resolves to /x/quran/r/001.mp3 and is accepted, while a symlink that
            // leads outside root fails the last test.
            if (path.contains("..") || !f.isFile()
                    || !f.getCanonicalPath().startsWith(root.getPath() + File.separator)) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
                return;
            }

            // By default the whole file is sent: for a total of 1000 bytes, start is 0 and end is
            // 999.
            long total = f.length(), start = 0, end = total - 1;
            long[] r = range(range, total);
            if (r != null) { start = r[0]; end = r[1]; }
            StringBuilder hd = new StringBuilder("HTTP/1.1 ").append(r != null ? "206 Partial Content" : "200 OK");
            hd.append("\r\nContent-Type: ").append(MainActivity.mimeOf(f.getName()));
            // The range is inclusive, so bytes 0-99 gives a Content-Length of 100.
            hd.append("\r\nContent-Length: ").append(end - start + 1);
            if (r != null) hd.append("\r\nContent-Range: bytes ").append(start).append('-').append(end).append('/').append(total);
            // The wildcard origin lets a page served from another origin read these responses.
            hd.append("\r\nAccept-Ranges: bytes\r\nAccess-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n");
            out.write(hd.toString().getBytes("ISO-8859-1"));
            // req[0] always exists because splitting a non-null line yields at least one element.
            // HEAD gets the headers only.
            if ("HEAD".equals(req[0])) return;

            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(start);
                byte[] b = new byte[32768];
                long left = end - start + 1;
                int n;
                // Each read is capped at the bytes still left, so the last chunk stops exactly at
                // end. Reaching end of file (-1) stops the loop early.
                while (left > 0 && (n = raf.read(b, 0, (int) Math.min(b.length, left))) > 0) {
                    out.write(b, 0, n);
                    left -= n;
                }
            }
            out.flush();
        } catch (Exception ignored) {
            // العميل قفل في النص (الـ <audio> بيعمل كده كتير لما يقدّم)
        }
    }

    /** بيقرا الـ Range زي MainActivity.serveAsset بالظبط: {بداية، نهاية}، أو null للرد الكامل. */
    private static long[] range(String range, long total) {
        // Only the bytes= unit is understood. A missing or different header means the whole file
        // is sent.
        if (range == null || !range.startsWith("bytes=")) return null;
        try {
            // Only the first of several comma-separated ranges is used. The -1 limit keeps an
            // empty side, so "bytes=100-" gives ["100", ""].
            String[] sp = range.substring("bytes=".length()).split(",")[0].trim().split("-", -1);
            long start, end;
            if (sp[0].isEmpty()) {                       // آخر N بايت
                // A suffix range counts from the end: a total of 1000 with bytes=-100 gives
                // 900-999. A suffix longer than the file starts at 0.
                start = Math.max(0, total - Long.parseLong(sp[1]));
                end = total - 1;
            } else {
                start = Long.parseLong(sp[0]);
                end = sp[1].isEmpty() ? total - 1 : Long.parseLong(sp[1]);
            }
            // An end past the file is trimmed: a total of 1000 with 990-1500 gives 990-999.
            if (end >= total) end = total - 1;
            // An inverted range such as 9-1 gives null, as does a start at or past the end of the
            // file, so the caller sends the whole file with 200.
            return start > end ? null : new long[]{start, end};
        } catch (Exception e) {
            // Number format errors and a missing part after the dash also land here.
            return null;                                 // مش مفهوم: الرد الكامل
        }
    }
}
