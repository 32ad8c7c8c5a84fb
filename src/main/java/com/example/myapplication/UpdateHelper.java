/*
 * Fetches a JSON version record from a given endpoint on a background thread, compares its
 * versionCode with the installed app's version code, and answers through CheckListener on the main
 * thread. updateNow then hands the announced APK URL to the system as a view intent. get performs
 * the plain HTTP request with timeouts and reuses ArticleRepository.readText for the body.
 */
package com.example.myapplication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update checker for the newest version, a JSON object such as
 * {"versionCode": 2, "versionName": "1.1", "apkUrl": "https://…/app.apk"}, and compares its code
 * with the installed one.
 */
public final class UpdateHelper {

    private UpdateHelper() {}

    public static class CheckResult {
        /** True only when the announced version code is higher than the installed one. */
        public boolean updateAvailable;
        /** Empty, never null, when the answer names no version. */
        public String versionName = "";
        public String apkUrl;
    }

    public interface CheckListener {
        void onResult(CheckResult result);

        void onError(String message);
    }

    /** Runs the request off the main thread and answers on it. */
    public static void check(Context context, String endpoint, CheckListener listener) {
        // Only the application context is used on the worker thread, so the caller's context is
        // not held while the request runs.
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject answer = new JSONObject(get(endpoint));
                long installed = PackageInfoCompat.getLongVersionCode(
                        app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
                CheckResult result = new CheckResult();
                // getLong throws when versionCode is missing, which sends the check to onError;
                // example: installed 1 and announced 2 gives true, announced 1 gives false.
                result.updateAvailable = answer.getLong("versionCode") > installed;
                result.versionName = answer.optString("versionName");
                // optString yields an empty string when apkUrl is absent, so the field is never
                // null after a successful check.
                result.apkUrl = answer.optString("apkUrl");
                main.post(() -> listener.onResult(result));
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                main.post(() -> listener.onError(message));
            }
        }).start();
    }

    /** The system downloads and installs the APK from its URL. */
    public static void updateNow(Context context, String apkUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
        // Needed when the context is not an activity, since starting an activity from another
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static String get(String endpoint) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            int code = conn.getResponseCode();
            // The text "HTTP " plus the code reaches the listener's onError unchanged.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                return ArticleRepository.readText(in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
