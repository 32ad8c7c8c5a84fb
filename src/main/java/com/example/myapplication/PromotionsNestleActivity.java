/*
 * Shows a brochure as a vertical list of slide images cached in a folder under the app's internal
 * files directory, and on request replaces that folder with slides fetched over HTTP. At start a
 * background thread lists the cached JPEGs, sorts them by slide number and hands them to the
 * adapter on the UI thread. The download menu item sets isDownloading, empties the list, deletes
 * the folder and starts downloadSlides, whose worker thread probes numbered file names index by
 * index, posts progress per index and finally shows what arrived. Tapping an image opens it in a
 * viewer app through a content URI.
 */
package com.example.myapplication;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PromotionsNestleActivity extends AppCompatActivity {

    private static final String TAG = "NestlePromo";
    /**
     * Subfolder of getFilesDir() holding the cached slides; each download deletes it whole and
     * refills it, so any other file placed there is lost.
     */
    private static final String NESTLE_DIR = "promo_nestle";
    /**
     * The formatted file name is appended unchanged, so the URL and the local file share the same
     * name.
     */
    private static final String BASE_URL = "https://catalogue-host.example/nestle/broshura/";
    /**
     * Tried in this order for each index, stopping at the first that downloads; index 3 gives
     * Slide3.JPG, Slide3.jpg, Slide03.JPG, Slide03.jpg, Slide_3.JPG, Slide_3.jpg, and from 10 up
     * the %d and %02d forms coincide.
     */
    private static final String[] FILE_PATTERNS = new String[] {
            "Slide%d.JPG","Slide%d.jpg",
            "Slide%02d.JPG","Slide%02d.jpg",
            "Slide_%d.JPG","Slide_%d.jpg"
    };
    /**
     * A pass starting at s probes s through s + 80, which is 81 indices, while the progress bar's
     * maximum and displayed count stop at 80.
     */
    private static final int MAX_SLIDES = 80;
    /**
     * Misses are only counted once some index has succeeded, so absent leading slides never end a
     * pass early.
     */
    private static final int ALLOWED_CONSECUTIVE_MISSES = 2; // stop after 2 consecutive missing indices

    private RecyclerView promoRecyclerView;
    private PromoImageAdapter promoImageAdapter;
    private ProgressBar progressBar;
    private TextView progressText;
    private Button btnBackToTopPromo;
    /**
     * Rejects a second download request and keeps a cache load that finishes late from replacing
     * the list mid-download; cleared only in the download's final UI callback.
     */
    private volatile boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        promoRecyclerView = findViewById(R.id.promoRecyclerView);
        promoRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        promoImageAdapter = new PromoImageAdapter(this::openImageInGallery);
        promoRecyclerView.setAdapter(promoImageAdapter);

        progressBar = findViewById(R.id.promoProgressBar);
        progressText = findViewById(R.id.promoProgressText);

        FastScrollerView fastScroller = findViewById(R.id.fastScrollerPromo);
        if (fastScroller != null) {
            fastScroller.attachTo(promoRecyclerView);
        }

        btnBackToTopPromo = findViewById(R.id.btnBackToTopPromo);
        if (btnBackToTopPromo != null) {
            btnBackToTopPromo.setOnClickListener(v -> promoRecyclerView.scrollToPosition(0));
        }

        // set title to Nestle brochure
        TextView title = findViewById(R.id.catalogue_title);
        if (title != null) {
            title.setText(getString(R.string.promotions_nestle));
        }

        setupMenu();

        // Auto-load cached slides only (no auto-download)
        loadCachedSlides();
    }

    private void setupMenu() {
        ImageView menuButton = findViewById(R.id.hamburger_menu);
        if (menuButton == null) {
            return;
        }
        menuButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.promotions_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                int id = item.getItemId();
                if (id == R.id.nav_catalogue) {
                    Intent intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task
                    // instead of stacking a new one; finish() then closes this screen too.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return true;
                } else if (id == R.id.nav_download) {
                    // A tap during a download is consumed without effect. The list is emptied
                    // before its files are deleted, and deletion finishes on this thread before
                    // the worker starts refilling the folder.
                    if (isDownloading) return true;
                    isDownloading = true;
                    promoImageAdapter.clear();
                    deleteNestleFolder();
                    downloadSlides();
                    return true;
                } else if (id == R.id.nav_promotions_bg) {
                    Intent intent = new Intent(this, PromotionsActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                } else if (id == R.id.nav_promotions_nestle) {
                    // stay here, reload cached
                    loadCachedSlides();
                    return true;
                } else if (id == R.id.nav_promotions_nestle_vtori) {
                    Intent intent = new Intent(this, PromotionsNestleVtoriActivity.class);
                    startActivity(intent);
                    finish();
                    return true;
                }
                return false;
            });
            popup.show();
        });
    }

    private void loadCachedSlides() {
        // The result is posted back and dropped if a download has started meanwhile or the
        // activity is closing.
        new Thread(() -> {
            File dir = new File(getFilesDir(), NESTLE_DIR);
            List<File> images = new ArrayList<>();
            if (dir.exists()) {
                // Matches .jpg or .jpeg in any case; listFiles returns null on an I/O error, which
                // leaves the list empty.
                File[] files = dir.listFiles((d, name) -> {
                    String lower = name.toLowerCase();
                    return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
                });
                if (files != null) {
                    // Files are ordered by the slide number in their name, so Slide2.jpg comes
                    // before Slide10.jpg, as a download lists them.
                    Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt("0" + f.getName().replaceAll("\\D", ""))));
                    images.addAll(Arrays.asList(files));
                }
            }
            runOnUiThread(() -> {
                if (!isDownloading && !isFinishing() && !isDestroyed()) {
                    displayImages(images);
                }
            });
        }).start();
    }

    private void deleteNestleFolder() {
        File dir = new File(getFilesDir(), NESTLE_DIR);
        if (dir.exists()) {
            deleteRecursive(dir);
        }
    }

    /**
     * Depth-first, because File.delete does not remove a directory that still has children.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) deleteRecursive(c);
            }
        }
        // Graceful: ignore result but still attempt
        f.delete();
    }

    private void downloadSlides() {
        // Called from the menu listener on the UI thread, so this setup runs at once, before the
        // worker below starts.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setMax(MAX_SLIDES);
            progressBar.setProgress(0);
            progressText.setText("Изтегляне на файлове");
        });

        new Thread(() -> {
            File dir = new File(getFilesDir(), NESTLE_DIR);
            if (!dir.exists()) dir.mkdirs();

            List<File> downloaded = new ArrayList<>();

            // First try start at 1
            boolean anySuccess = attemptDownloadRange(dir, 1, downloaded);

            // Decide if we should (re)try with base 0
            if (!anySuccess && downloaded.isEmpty()) {
                Log.d(TAG, "No slides starting at 1. Trying starting at 0.");
                // Appends to the same list; the progress count restarts at 1 because it is
                // measured from the new start index.
                attemptDownloadRange(dir, 0, downloaded);
            }

            runOnUiThread(() -> {
                // Cleared before the finishing check so the flag never stays set once the worker
                // ends; an empty result shows the toast and still passes the empty list on.
                isDownloading = false;
                if (isFinishing() || isDestroyed()) return;
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                if (downloaded.isEmpty()) {
                    Toast.makeText(this, "Няма налични изображения (проверете реалните имена на файловете)", Toast.LENGTH_LONG).show();
                }
                displayImages(downloaded);
            });
        }).start();
    }

    // Attempts a range; returns true if at least one file got downloaded; appends downloaded files to 'downloaded'
    private boolean attemptDownloadRange(File dir, int startIndex, List<File> downloaded) {
        // An index is a hit when one of its names returns HTTP 200 with a non-empty file. Before
        // the first hit nothing stops the loop, so a pass that never succeeds sends 81 × 6 = 486
        // requests, each bounded by the 7-second timeouts.
        int consecutiveMisses = 0;
        boolean anySuccess = false;
        for (int i = startIndex; i <= startIndex + MAX_SLIDES; i++) {
            boolean gotOneForIndex = false;
            for (String pattern : FILE_PATTERNS) {
                String fileName = String.format(pattern, i);
                File outFile = new File(dir, fileName);
                String url = BASE_URL + fileName;
                int status = downloadImageDetailed(url, outFile);
                // A 200 with an empty body leaves a zero-length file, which fails this check and
                // is deleted below.
                if (status == HttpURLConnection.HTTP_OK && outFile.exists() && outFile.length() > 0) {
                    gotOneForIndex = true;
                    anySuccess = true;
                    downloaded.add(outFile);
                    Log.d(TAG, "Downloaded " + fileName + " size=" + outFile.length());
                    break; // next index
                }
                // Remove empty file left by failed attempt
                if (outFile.exists() && outFile.length() == 0) outFile.delete();
            }
            // From start 0, index 80 would show 81, hence the clamp; from start 1, index i shows
            // as i up to 80.
            final int progressVal = i - startIndex + 1; // 1-based, clamped to MAX_SLIDES below
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                progressBar.setProgress(Math.min(progressVal, MAX_SLIDES));
                progressText.setText(getString(R.string.download_progress, Math.min(progressVal, MAX_SLIDES), MAX_SLIDES));
            });
            // Example: slides 1 to 12 succeed, 13 and 14 both miss, and the loop ends after 14; a
            // lone gap such as 13 missing with 14 present resets the count.
            if (!gotOneForIndex) {
                if (anySuccess) {
                    consecutiveMisses++;
                    if (consecutiveMisses >= ALLOWED_CONSECUTIVE_MISSES) {
                        break; // stop early
                    }
                }
            } else {
                consecutiveMisses = 0;
            }
        }
        return anySuccess;
    }

    // Detailed download: returns HTTP status, or -1 on exception with any partial file removed
    private int downloadImageDetailed(String urlStr, File dest) {
        // Connect and read timeouts are 7000 ms each; non-200 responses return before the output
        // file is opened, so they leave no file.
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "PromoCatalogue/1.0 (Android)");
            conn.setRequestProperty("Accept", "image/jpeg,image/*;q=0.8,*/*;q=0.5");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HTTP " + code + " for " + urlStr);
                return code;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.d(TAG, "Error downloading " + urlStr + " : " + e.getMessage());
            dest.delete();
            return -1;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            // Runs on every path, early returns included, and close failures are ignored.
            if (conn != null) conn.disconnect();
        }
    }

    private void displayImages(List<File> images) {
        promoImageAdapter.submitFiles(images);
    }

    @Override
    protected void onDestroy() {
        if (promoRecyclerView != null) {
            promoRecyclerView.setAdapter(null); // clear adapter to release references
        }
        if (promoImageAdapter != null) {
            promoImageAdapter.dispose();
        }
        super.onDestroy();
    }

    private void openImageInGallery(File imageFile) {
        try {
            // The authority is the package name plus .fileprovider; getUriForFile throws for a
            // file outside the provider's configured paths, and that, like having no viewer app,
            // ends in the error toast.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            Intent intent = buildGalleryIntent(contentUri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.image_open_error), Toast.LENGTH_SHORT).show();
        }
    }

    private Intent buildGalleryIntent(Uri contentUri) {
        // The read grant lets the receiving app open the content URI, and copying the intent
        // carries data, type and grant into the Photos variant, which is used only when it
        // resolves; otherwise the untargeted intent lets the system pick a viewer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent photosIntent = new Intent(intent);
        photosIntent.setPackage("com.google.android.apps.photos");
        PackageManager pm = getPackageManager();
        if (photosIntent.resolveActivity(pm) != null) {
            return photosIntent;
        }
        return intent;
    }
}
