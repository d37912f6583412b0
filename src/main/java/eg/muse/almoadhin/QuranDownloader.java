/*
 * Downloads a reciter's 114 surah files into its own folder under filesDir/quran, using one Runner
 * per reciter id that feeds a pool of three worker threads, and reports progress as a JSON string
 * for the page. Whether a surah is complete is judged only against byte sizes supplied by the
 * caller: a final file counts as done when its length equals the expected size. Each file is
 * written to a .part file, resumed with an HTTP Range request when partly present, and renamed
 * once its length matches. start, pause, cancel and status share the runners and lastError maps,
 * and start waits for a paused or cancelled Runner to finish before launching a new one.
 */
package eg.muse.almoadhin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * محمّل مستمر لتلاوة كاملة = 114 سورة، لفولدر مخصوص لكل قارئ.
 *
 *  - كل سورة بتتكتب في <ملف>.part لحد ما الحجم يظبط، ولما تخلص بنعمل rename.
 *    وبنكمّل من الـ .part بـ HTTP Range بدل ما نعيد من الأول.
 *  - الملفات دي بتعيش في filesDir (داخلي).
 *  - الحكم "خلصت ولا لأ" بيعتمد على الأحجام المعروفة المرسلة من المتصفح.
 *  - بنفحص المساحة المتاحة قبل ما نبدأ التحميل.
 */
public class QuranDownloader {

    /**
     * Also fixes the length of every sizes array and the file names 001.mp3 to 114.mp3.
     */
    public static final int TOTAL = 114;
    private static final int WORKERS = 3;          // تحميل متوازي، ملف كامل لكل خيط
    private static final int TRIES = 3;            // محاولات لكل سورة
    private static final long MARGIN = 150L * 1024L * 1024L; // سيب 150 ميجا كهامش

    private final File root;
    /**
     * Holds at most one Runner per reciter id; a finished Runner stays here so status can read
     * endedByPause, until start replaces it or cancel removes it.
     */
    private final Map<String, Runner> runners = new ConcurrentHashMap<>();
    /**
     * Message written when a surah runs out of tries; start and cancel clear it, and status shows
     * it only when the state is not done or downloading.
     */
    private final Map<String, String> lastError = new ConcurrentHashMap<>();

    public QuranDownloader(File filesDir) {
        this.root = new File(filesDir, "quran");
        if (!root.exists()) root.mkdirs();
    }

    public File root() { return root; }

    // ── أدوات مساعدة ──────────────────────────────────────────
    public File dirOf(String reciterId) { return new File(root, safe(reciterId)); }

    /**
     * Keeps only ASCII letters, digits, underscore and hyphen, so the id cannot add separators or
     * dots to the path; an id with none of those, such as "../", maps to the folder name
     * "reciter".
     */
    private static String safe(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') b.append(c);
        }
        return b.length() == 0 ? "reciter" : b.toString();
    }

    /** 001.mp3 ... 114.mp3 */
    public static String name(int n) {
        // Zero-pads to three digits: 7 gives 007.mp3, 42 gives 042.mp3, 114 gives 114.mp3.
        String p = n < 10 ? "00" : (n < 100 ? "0" : "");
        return p + n + ".mp3";
    }

    /** يحوّل "12345,67890,…" (بالترتيب) لمصفوفة أحجام بالمكان (index 0..113 = السورة 1..114). */
    public static long[] parseSizes(String csv) {
        // Missing trailing entries and entries that do not parse stay 0, which isDone and fetch
        // treat as an unknown size; entries past the 114th are ignored. Example: "100,x" gives
        // [100, 0, 0, …].
        long[] out = new long[TOTAL];
        if (csv == null) return out;
        String[] parts = csv.split(",");
        for (int i = 0; i < TOTAL && i < parts.length; i++) {
            try { out[i] = Long.parseLong(parts[i].trim()); } catch (Exception e) { out[i] = 0L; }
        }
        return out;
    }

    public File fileOf(String reciterId, int n) { return new File(dirOf(reciterId), name(n)); }

    /** الحجم اللي "اتحمل فعلاً" على الجهاز للقارئ ده (نهائية + أجزاء .part). */
    private long diskBytes(String reciterId, int n, long[] sizes) {
        // Counts both the final file and any .part, so a partly downloaded surah adds to the
        // reported progress.
        long total = 0;
        File f = fileOf(reciterId, n);
        if (f.exists()) total += f.length();
        File p = new File(dirOf(reciterId), name(n) + ".part");
        if (p.exists()) total += p.length();
        return total;
    }

    /**
     * A final file of the wrong length, or any file whose size slot is 0, is not done, so loop
     * queues it again.
     */
    private boolean isDone(String reciterId, int n, long[] sizes) {
        File f = fileOf(reciterId, n);
        // ملف موجود بالحجم الكامل المعروف = خلصت. من غير حجم معروف مش بتتحسب خالصة.
        if (f.exists()) {
            if (sizes[n - 1] > 0 && f.length() == sizes[n - 1]) return true;
        }
        return false;
    }

    // ── API من المتصفح ────────────────────────────────────────

    /** يبدأ تحميل السور الناقصة بس (الجاهزة بتتسكب). بيرجّع "OK" أو "ERR|سبب". */
    public synchronized String start(String reciterId, String baseUrl, long[] sizes) {
        // Synchronized so two concurrent calls cannot both create a Runner for the same id.
        Runner r = runners.get(reciterId);
        if (r != null && !r.finished && !r.paused && !r.stop) return "OK"; // شغّال أصلاً
        // لسه بيقف بعد إيقاف مؤقت أو إلغاء (والإلغاء لسه بيمسح): استنى يخلّص ونبدأ من جديد
        while (r != null && (!r.finished || (r.stop && runners.get(reciterId) == r))) sleep(100);
        // فحص المساحة
        long need = 0, have = 0;
        // Example: 900 MB expected with 300 MB already on disk leaves 600 MB, and the run is
        // refused unless at least 750 MB is free. With all sizes 0, or the files already covering
        // the total, no space check applies.
        for (int n = 1; n <= TOTAL; n++) {
            need += sizes[n - 1];
            have += diskBytes(reciterId, n, sizes);
        }
        File dir = dirOf(reciterId);
        if (!dir.exists()) dir.mkdirs();
        long remaining = Math.max(0, need - have);
        long free = dir.getUsableSpace();
        if (remaining > 0 && remaining + MARGIN > free) {
            // Reply format ERR|STORAGE|freeBytes|remainingBytes.
            return "ERR|STORAGE|" + free + "|" + remaining;
        }
        lastError.remove(reciterId);
        r = new Runner(reciterId, baseUrl, sizes);
        // Replaces any older finished Runner, so its endedByPause no longer affects status.
        runners.put(reciterId, r);
        r.start();
        return "OK";
    }

    /**
     * Only raises the flag; workers notice it between reads and before each attempt, leaving .part
     * files for a later start, and the Runner sets endedByPause when its loop ends.
     */
    public void pause(String reciterId) {
        Runner r = runners.get(reciterId);
        if (r != null && !r.finished) r.paused = true;
    }

    /** يلغي التحميل ويمسح ملفات القارئ ده. */
    public void cancel(String reciterId) {
        Runner r = runners.get(reciterId);
        // paused is set together with stop because the worker read loops and retry checks test
        // both flags.
        if (r != null) { r.paused = true; r.stop = true; }
        lastError.remove(reciterId);
        // امسح بعد ما ينتهي الخيط (بلاش تمسح ملف والخيط فاتح عليه)
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                if (r != null) {
                    // استنى الخيط يوقف (بحد أقصى ~30 ثانية)
                    for (int i = 0; i < 300 && !r.finished; i++) sleep(100);
                }
                File[] fs = dirOf(reciterId).listFiles();
                if (fs != null) for (File f : fs) f.delete();
                // The two-argument remove only drops this Runner, never one that start put in
                // afterwards.
                if (r != null) runners.remove(reciterId, r);
            }
        }, "qdl-cancel");
        t.setDaemon(true); t.start();
    }

    /**
     * حالة المحمّل للقارئ ده — JSON بسيط جاهز للكارت في المتصفح،
     * ومعاها المساحة الحرة بالميجا.
     */
    public String status(String reciterId, long[] sizes) {
        // Reads the disk on every call; done counts surahs whose final file matches its expected
        // size, and has lists their numbers, such as "1,2,114".
        Runner r = runners.get(reciterId);
        String state;
        int done = 0, failed = 0;
        long disk = 0, totalBytes = 0;
        StringBuilder has = new StringBuilder();
        for (int n = 1; n <= TOTAL; n++) {
            totalBytes += sizes[n - 1];
            disk += diskBytes(reciterId, n, sizes);
            if (isDone(reciterId, n, sizes)) { done++; if (has.length() > 0) has.append(","); has.append(n); }
        }
        // While the loop runs, state follows the paused flag; failed is reported only in this case
        // and is 0 otherwise.
        if (r != null && !r.finished) {
            state = r.paused ? "paused" : "downloading";
            failed = r.failed.get();
        } else {
            // Once the loop has ended, a run stopped by pause stays paused until all surahs are
            // done; otherwise the state comes from disk alone: done, none when nothing is stored,
            // or partial.
            if (r != null && r.endedByPause && done < TOTAL) {
                state = "paused";
            } else if (done >= TOTAL) {
                state = "done";
            } else if (done <= 0 && disk <= 0) {
                state = "none";
            } else {
                state = "partial";
            }
        }
        String err = lastError.get(reciterId);
        // A recorded error overrides paused, partial and none, but not done or downloading; when
        // it does not apply the error field is sent empty.
        if (err != null && !state.equals("done") && !state.equals("downloading")) state = "error";
        else err = "";
        long free = root.getUsableSpace(); // فولدر القارئ ممكن يكون لسه مش موجود
        StringBuilder j = new StringBuilder();
        j.append("{\"state\":\"").append(state).append("\"");
        j.append(",\"done\":").append(done);
        j.append(",\"total\":").append(TOTAL);
        j.append(",\"bytes\":").append(disk);
        j.append(",\"totalBytes\":").append(totalBytes);
        j.append(",\"failed\":").append(failed);
        j.append(",\"freeMb\":").append(free / (1024L * 1024L));
        j.append(",\"error\":\"").append(esc(err)).append("\"");
        // has holds only digits and commas, so it goes into the JSON without escaping.
        j.append(",\"has\":\"").append(has).append("\"}");
        return j.toString();
    }

    /**
     * Escapes quotes and backslashes and turns newlines into spaces so the message fits inside a
     * JSON string.
     */
    private static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c == '\n') b.append(' ');
            else b.append(c);
        }
        return b.toString();
    }

    // ══════════════════════════════════════════════════════════
    //  المحرّك — خيط لكل قارئ، تحميل متوازي بثلاثة خيوط أطفال
    // ══════════════════════════════════════════════════════════
    class Runner {
        /**
         * Each start call makes one Runner: a coordinator thread runs loop, which queues every
         * unfinished surah on a pool of WORKERS threads. The flags are volatile because bridge
         * threads set or read them while workers run; failed counts surahs that used up every try.
         */
        final String reciter;
        final String baseUrl;
        final long[] sizes;
        final AtomicInteger failed = new AtomicInteger(0);
        volatile boolean stop = false;
        volatile boolean paused = false;
        volatile boolean finished = false;
        volatile boolean endedByPause = false;
        Thread t;
        ExecutorService pool;

        Runner(String reciterId, String baseUrl, long[] sizes) {
            this.reciter = reciterId;
            // A null base URL becomes empty, so every fetch fails to build its URL and the surah
            // ends up counted in failed.
            this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
            this.sizes = sizes;
        }

        void start() {
            t = new Thread(new Runnable() { @Override public void run() { loop(); } }, "qdl-" + reciter);
            t.setDaemon(true);
            t.start();
        }

        void loop() {
            try {
                List<Integer> todo = new ArrayList<>();
                // The list is fixed once here; fetch still returns early for a surah whose final
                // file already has the right length.
                for (int n = 1; n <= TOTAL; n++) if (!isDone(reciter, n, sizes)) todo.add(n);
                // Returning here still runs the finally block, so an already complete reciter is
                // marked finished at once.
                if (todo.isEmpty()) return;
                pool = Executors.newFixedThreadPool(WORKERS);
                for (int i = 0; i < todo.size(); i++) {
                    final int n = todo.get(i);
                    pool.execute(new Runnable() { @Override public void run() { one(n); } });
                }
                // shutdown lets the queued tasks run; after a pause or stop each remaining task
                // returns at once from one, so the pool drains quickly.
                pool.shutdown();
                while (!pool.awaitTermination(1, TimeUnit.DAYS)) { /* استنى */ }
            } catch (Exception e) {
            } finally {
                // Set on every exit path because start, cancel and status all poll it.
                finished = true;
                // Cancel sets both flags, so only a plain pause is recorded as endedByPause.
                if (paused && !stop) endedByPause = true;
            }
        }

        /**
         * Tries a surah up to TRIES times, waiting 1.2 s and then 2.4 s between attempts; a pause
         * or stop ends it without counting a failure. Only the last failed attempt increments
         * failed and rewrites lastError with the running count.
         */
        void one(int n) {
            for (int attempt = 0; attempt < TRIES; attempt++) {
                if (stop || paused) return;
                try {
                    fetch(n);
                    return;
                } catch (Exception e) {
                    if (stop || paused) return;
                    if (attempt == TRIES - 1) {
                        failed.incrementAndGet();
                        lastError.put(reciter, "مش نزلت " + failed.get() + " سورة — جرّبي تاني");
                    } else {
                        sleep(1200L * (attempt + 1));
                    }
                }
            }
        }

        void fetch(int n) throws java.io.IOException {
            File dir = dirOf(reciter);
            if (!dir.exists()) dir.mkdirs();
            File finalFile = new File(dir, name(n));
            File part = new File(dir, name(n) + ".part");
            long want = sizes[n - 1];
            // Without a known size completion cannot be checked, so every attempt fails and the
            // surah is counted in failed.
            if (want <= 0) throw new java.io.IOException("no size for " + n);
            if (finalFile.exists()) {
                if (finalFile.length() == want) return; // خلصت
                // A final file of the wrong length is deleted and fetched again through the .part
                // path.
                finalFile.delete();
            }
            long have = part.exists() ? part.length() : 0;
            // A .part longer than expected is discarded and the download restarts from byte 0.
            if (have > want) { part.delete(); have = 0; }
            if (have == want) { // .part كامل، بس فات باقي الـ rename
                if (!part.renameTo(finalFile)) throw new java.io.IOException("rename failed");
                return;
            }
            HttpURLConnection c = null;
            InputStream in = null;
            FileOutputStream out = null;
            try {
                URL u = new URL(baseUrl + "/" + name(n));
                c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);
                c.setRequestProperty("User-Agent", "AlMoadhin/1.3");
                // Resumes from the next byte: with 4000 bytes in .part the request asks for
                // bytes=4000-.
                if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
                int code = c.getResponseCode();
                boolean append = false;
                // 206 appends to the .part; a plain 200 carries the whole file, so the .part is
                // overwritten from the start and written counts from 0.
                if (code == 206) append = true;
                else if (code != 200) throw new java.io.IOException("HTTP " + code);
                in = c.getInputStream();
                out = new FileOutputStream(part, append);
                byte[] b = new byte[32768];
                long written = append ? have : 0;
                while (!stop && !paused) {
                    int r = in.read(b);
                    if (r < 0) break;
                    out.write(b, 0, r);
                    written += r;
                    // Stops as soon as more bytes than expected arrive; the oversized .part is
                    // discarded by the have > want check on the next attempt.
                    if (written > want) throw new java.io.IOException("too big");
                }
                try { out.flush(); out.close(); } catch (Exception ignored) {}
                out = null;
                if (stop || paused) return; // وقّف في النص وسيب الـ .part للتكملة
                // A short stream ends as an error here, leaving the .part so the next attempt
                // resumes with a Range request.
                if (written != want) throw new java.io.IOException("size " + written + "/" + want);
                if (!part.renameTo(finalFile)) throw new java.io.IOException("rename failed");
            } finally {
                // Closes whatever is still open when an exception leaves the loop; out is already
                // null after the normal close above.
                try { if (out != null) { out.flush(); out.close(); } } catch (Exception ignored) {}
                try { if (in != null) in.close(); } catch (Exception ignored) {}
                try { if (c != null) c.disconnect(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Swallows interruption, so every wait built on it runs its full time even if the thread is
     * interrupted.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }
}
