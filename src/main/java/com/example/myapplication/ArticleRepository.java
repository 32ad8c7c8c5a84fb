/*
 * Downloads the article list from the catalogue API, stores the raw JSON in the app files
 * directory, then downloads each article's image next to it; on start the stored JSON is parsed
 * without any network. fetchAndDownloadArticles runs the whole sequence on a background thread and
 * reports progress, finished files, the final list or an error on the main thread. runId is shared
 * by that thread, report and requestStop. Each run captures its own number, so once another run
 * starts or a stop is requested, the old loop exits at its next article and its queued callbacks
 * are dropped.
 */
package com.example.myapplication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the catalogue API's raw JSON in the app files directory and fetches article images as
 * files/<id>.png.
 */
public class ArticleRepository {

    private static final String API_URL = "https://catalog-api.example/catalogue/sys.php";
    /** An article's image lies at images/<vId>/<id>.png on the catalogue host. */
    private static final String IMAGE_URL = "https://catalog-api.example/catalogue/images/%s/%s.png";
    private static final String JSON_FILE = "articles.json";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Bumped by every run and by requestStop; a run reports only while it still matches. */
    private volatile int runId;

    public interface DownloadListener {
        void onProgress(int current, int total);

        void onCompleteFile(String fileName);

        void onComplete(List<Article> articles);

        void onError(String message);
    }

    /**
     * A missing file, an unreadable one or text that is not a valid article array all give an
     * empty list, the same as an empty catalogue.
     */
    public List<Article> loadArticlesFromRawJson(Context context) {
        File file = new File(context.getFilesDir(), JSON_FILE);
        if (!file.exists()) return new ArrayList<>();
        try {
            return parseArticles(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Throws without writing when the text is not an articles array, so the stored one stays.
     * Returns the articles that it holds.
     */
    public List<Article> saveRawJson(Context context, String json) throws IOException, JSONException {
        List<Article> articles = parseArticles(json);
        // FileOutputStream truncates the old file, so the new text replaces the stored one as a
        // whole.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), JSON_FILE))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return articles;
    }

    /** Throws when the image can't be had; no partial file is left behind. */
    public void downloadImage(Context context, String id, String vId, String fileName) throws IOException {
        File dest = new File(context.getFilesDir(), fileName);
        // The format takes the vendor id first and the article id second, while the saved name
        // comes from fileName alone.
        HttpURLConnection conn = (HttpURLConnection) new URL(String.format(IMAGE_URL, vId, id)).openConnection();
        try {
            int code = conn.getResponseCode();
            // A non-200 answer throws before the destination is opened, so no file is created for
            // it.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            } catch (IOException e) {
                dest.delete();
                throw e;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Downloads and saves the JSON, then every article's image. An image the server lacks is
     * skipped; a failure of the JSON ends the run with onError.
     */
    public void fetchAndDownloadArticles(Context context, DownloadListener listener) {
        // Pre-increment gives this run a fresh number, which also ends any earlier run still
        // looping.
        final int run = ++runId;
        new Thread(() -> {
            try {
                List<Article> articles = saveRawJson(context, postCommand("getArt"));
                int total = articles.size();
                for (int i = 0; i < total; i++) {
                    // Checked before each image, so a stop takes effect within one download;
                    // example: run 3 is looping, requestStop makes runId 4, the check fails and
                    // the thread returns without onComplete.
                    if (run != runId) return;
                    String fileName = articles.get(i).id + ".png";
                    try {
                        downloadImage(context, articles.get(i).id, articles.get(i).vId, fileName);
                        report(run, () -> listener.onCompleteFile(fileName));
                    } catch (IOException ignored) {
                    }
                    // Progress is reported for every article, whether or not its image was found,
                    // so current runs from 1 to total.
                    int current = i + 1;
                    report(run, () -> listener.onProgress(current, total));
                }
                report(run, () -> listener.onComplete(articles));
            } catch (Exception e) {
                // A network error or JSON that does not parse lands here; the message falls back
                // to the exception text when it has none.
                report(run, () -> listener.onError(e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }).start();
    }

    public void requestStop() {
        runId++;
    }

    /**
     * The run number is compared again on the main thread, because a stop can come after a
     * callback was posted but before it runs.
     */
    private void report(int run, Runnable callback) {
        mainHandler.post(() -> {
            if (run == runId) callback.run();
        });
    }

    private static String postCommand(String command) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(API_URL).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            conn.getOutputStream().write(("command=" + command).getBytes(StandardCharsets.UTF_8));
            try (InputStream in = conn.getInputStream()) {
                return readText(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The whole stream as UTF-8 text. */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(in, body);
        return body.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
    }

    private static List<Article> parseArticles(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<Article> articles = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Only id is required: getString throws when it is missing and fails the whole parse,
            // while the other fields become empty strings when absent.
            articles.add(new Article(o.getString("id"), o.optString("name"), o.optString("vId"),
                    o.optString("vend"), o.optString("imageUrl")));
        }
        return articles;
    }
}
