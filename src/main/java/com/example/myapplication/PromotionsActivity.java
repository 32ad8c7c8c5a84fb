/*
 * Shows the promotion brochure as a vertical list of slide images stored under files/promo, and
 * can replace them by probing a web folder for numbered slide names. On start and on the reload
 * item, loadCachedSlides scans the folder on a worker thread and posts the sorted files to the
 * adapter. The download item clears the list, deletes the folder and runs downloadSlides, whose
 * worker calls attemptDownloadRange and posts progress and the final list. isDownloading links the
 * two paths: it blocks a second download and makes a cache scan that finishes during a download
 * drop its result. Tapping a slide hands the file to an image viewer through a FileProvider URI.
 */
package com.example.myapplication;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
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

/**
 * Same brochure viewer as PromotionsNestleVtoriActivity, for the general promotions brochure with
 * its own folder and base URL.
 */
public class PromotionsActivity extends AppCompatActivity {

    private static final String PROMO_DIR = "promo";
    private static final String BASE_URL = "https://catalogue-host.example/promotions/";
    /**
     * Tried in this order for each index; for index 3 they give Slide3.JPG, Slide3.jpg,
     * Slide03.JPG, Slide03.jpg, Slide_3.JPG and Slide_3.jpg. The padded pair differs from the
     * plain pair only below 10.
     */
    private static final String[] FILE_PATTERNS = new String[] {
            "Slide%d.JPG","Slide%d.jpg",
            "Slide%02d.JPG","Slide%02d.jpg",
            "Slide_%d.JPG","Slide_%d.jpg"
    };
    /**
     * Slides are probed only at indices 1 to 25 inclusive; this also sets the progress bar
     * maximum.
     */
    private static final int MAX_SLIDES = 25;
    /**
     * Only misses after the first hit count, so a brochure whose slides start at 4 is still found;
     * misses before any hit never stop the loop.
     */
    private static final int ALLOWED_CONSECUTIVE_MISSES = 2;

    private RecyclerView promoRecyclerView;
    private PromoImageAdapter promoImageAdapter;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * True from the tap that starts a download until that download's final UI callback; the
     * download item and the cache scan's result both consult it.
     */
    private volatile boolean isDownloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        promoRecyclerView = findViewById(R.id.promoRecyclerView);
        promoRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter calls openImageInGallery with the file of the tapped slide.
        promoImageAdapter = new PromoImageAdapter(this::openImageInGallery);
        promoRecyclerView.setAdapter(promoImageAdapter);

        progressBar = findViewById(R.id.promoProgressBar);
        progressText = findViewById(R.id.promoProgressText);

        FastScrollerView fastScroller = findViewById(R.id.fastScrollerPromo);
        // These views are optional in the layout; when one is missing, its feature is skipped
        // instead of failing.
        if (fastScroller != null) {
            fastScroller.attachTo(promoRecyclerView);
        }

        Button btnBackToTopPromo = findViewById(R.id.btnBackToTopPromo);
        if (btnBackToTopPromo != null) {
            btnBackToTopPromo.setOnClickListener(v -> promoRecyclerView.scrollToPosition(0));
        }

        TextView title = findViewById(R.id.catalogue_title);
        if (title != null) {
            title.setText(getString(R.string.promotions));
        }

        // autoload local cache
        loadCachedSlides();

        // The cache load above runs on its own thread and posts back later, so wiring the menu
        // after it does not delay the listing.
        ImageView menuButton = findViewById(R.id.hamburger_menu);
        if (menuButton != null) {
            menuButton.setOnClickListener(v -> {
                PopupMenu popup = new PopupMenu(this, v);
                popup.getMenuInflater().inflate(R.menu.promotions_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();
                    if (id == R.id.nav_catalogue) {
                        Intent intent = new Intent(this, MainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP returns to a MainActivity already in the task
                        // and closes what lies above it, rather than creating another; finish then
                        // closes this screen as well.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                        return true;
                    } else if (id == R.id.nav_download) {
                        // Ignores repeat taps while a download runs. The flag is cleared only in
                        // the final UI callback of downloadSlides.
                        if (isDownloading) return true;
                        isDownloading = true;
                        // The list is emptied before the folder is deleted so no row keeps showing
                        // files that are about to disappear.
                        promoImageAdapter.clear();
                        // Deletion runs on the UI thread before the worker starts, so the worker
                        // always begins with an empty or missing folder.
                        deleteFolder();
                        downloadSlides();
                        return true;
                    } else if (id == R.id.nav_promotions_bg) {
                        // Reload cached
                        loadCachedSlides();
                        return true;
                    } else if (id == R.id.nav_promotions_nestle) {
                        // Switching brochures replaces this activity instead of stacking on top of
                        // it.
                        Intent intent = new Intent(this, PromotionsNestleActivity.class);
                        startActivity(intent);
                        finish();
                        return true;
                    } else if (id == R.id.nav_promotions_nestle_vtori) {
                        Intent intent = new Intent(this, PromotionsNestleVtoriActivity.class);
                        startActivity(intent);
                        finish();
                        return true;
                    }
                    // Unknown items return false so the menu handles them its own way.
                    return false;
                });
                popup.show();
            });
        }
    }

    private void loadCachedSlides() {
        new Thread(() -> {
            // Runs off the UI thread because listing and sorting the folder touches storage.
            File dir = new File(getFilesDir(), PROMO_DIR);
            List<File> images = new ArrayList<>();
            if (dir.exists()) {
                // Accepts .jpg and .jpeg in any letter case. A folder that doesn't exist yet gives
                // an empty list.
                File[] files = dir.listFiles((d, name) -> {
                    String lower = name.toLowerCase();
                    return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
                });
                // The sort key keeps only the digits of the name after a leading 0: Slide_07.jpg
                // gives "007", which is 7, and a name without digits gives "0", so it sorts first.
                if (files != null) {
                    // Ordering is by the slide number in the name, so Slide2.jpg sorts before
                    // Slide10.jpg.
                    Arrays.sort(files, Comparator.comparingInt(f -> Integer.parseInt("0" + f.getName().replaceAll("\\D", ""))));
                    images.addAll(Arrays.asList(files));
                }
            }
            // Views may only be touched on the UI thread, so the result is posted; the check
            // inside also skips a screen that is closing.
            runOnUiThread(() -> {
                // A download started since this scan makes the result stale, so it is dropped.
                if (!isDownloading && !isFinishing() && !isDestroyed()) {
                    displayImages(images);
                }
            });
        }).start();
    }

    private void deleteFolder() {
        // An absent folder needs no deletion, so a first download goes straight on.
        File dir = new File(getFilesDir(), PROMO_DIR);
        if (dir.exists()) {
            deleteRecursive(dir);
        }
    }

    private void deleteRecursive(File f) {
        // Children go first because File.delete fails on a non-empty directory.
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) deleteRecursive(c);
            }
        }
        f.delete();
    }

    private void downloadSlides() {
        // downloadSlides is called from the menu callback on the UI thread, so this block runs at
        // once, before the worker below starts.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            progressBar.setMax(MAX_SLIDES);
            progressBar.setProgress(0);
            progressText.setText("Изтегляне на файлове");
        });

        new Thread(() -> {
            File dir = new File(getFilesDir(), PROMO_DIR);
            // mkdirs recreates the folder that deleteFolder removed, so every output file below
            // has a parent.
            if (!dir.exists()) dir.mkdirs();

            // Filled only by the worker and read in the final callback, which is posted after
            // attemptDownloadRange returns, so the two never touch it at once.
            List<File> downloaded = new ArrayList<>();
            // There is no retry from index 0 here, so files numbered from 0 are never requested.
            attemptDownloadRange(dir, downloaded);

            runOnUiThread(() -> {
                // Reset before the finishing check so the flag cannot stay set after the activity
                // closes.
                isDownloading = false;
                if (isFinishing() || isDestroyed()) return;
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);

                // An empty result still goes on to displayImages, which clears the list.
                if (downloaded.isEmpty()) {
                    Toast.makeText(this, "Няма налични изображения (проверете реалните имена на файловете)", Toast.LENGTH_LONG).show();
                }
                displayImages(downloaded);
            });
        }).start();
    }

    private void attemptDownloadRange(File dir, List<File> downloaded) {
        int consecutiveMisses = 0;
        boolean anySuccess = false;
        // The bound equals MAX_SLIDES, so progress never exceeds the bar maximum and needs no
        // clamp.
        for (int i = 1; i <= MAX_SLIDES; i++) {
            // Becomes true when any pattern for this index yields a file; it decides whether the
            // miss counter grows or resets.
            boolean gotOneForIndex = false;
            // The first pattern returning a non-empty 200 wins, so each index yields at most one
            // file.
            for (String pattern : FILE_PATTERNS) {
                String fileName = String.format(pattern, i);
                File outFile = new File(dir, fileName);
                String url = BASE_URL + fileName;
                // Non-200 codes and -1 both count as misses; only the status and the file size
                // decide.
                int status = downloadImageDetailed(url, outFile);
                // A 200 with an empty body is treated as a miss.
                if (status == HttpURLConnection.HTTP_OK && outFile.exists() && outFile.length() > 0) {
                    gotOneForIndex = true;
                    anySuccess = true;
                    downloaded.add(outFile);
                    break;
                } else if (outFile.exists() && outFile.length() == 0) {
                    // Removes an empty body so a later cache scan does not list it as a slide.
                    outFile.delete();
                }
            }
            final int progressVal = i;
            // Posted after every index, hit or miss, so the bar advances one step per index while
            // names are probed.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                progressBar.setProgress(progressVal);
                progressText.setText(getString(R.string.download_progress, progressVal, MAX_SLIDES));
            });
            // Example: slides 1 to 9 exist and 10 and 11 miss, so the loop stops after 11. If
            // nothing is found at all, all 25 indices are probed, which is 150 requests.
            if (!gotOneForIndex) {
                // With nothing found yet the counter stays 0, and probing goes on to index 25.
                if (anySuccess) {
                    consecutiveMisses++;
                    if (consecutiveMisses >= ALLOWED_CONSECUTIVE_MISSES) {
                        break;
                    }
                }
            } else {
                consecutiveMisses = 0;
            }
        }
    }

    // Returns the HTTP status, or -1 on exception with any partial file removed
    private int downloadImageDetailed(String urlStr, File dest) {
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Both limits make a host that does not answer end in the exception path and -1
            // instead of blocking the worker.
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "PromoCatalogue/1.0 (Android)");
            conn.setRequestProperty("Accept", "image/jpeg,image/*;q=0.8,*/*;q=0.5");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Returned before the output stream is opened, so a non-200 answer creates no
                // file.
                return code;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            return HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            dest.delete();
            return -1;
        } finally {
            // Each close is guarded separately, so one failing close still lets the others run.
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            if (conn != null) conn.disconnect();
        }
    }

    private void displayImages(List<File> images) {
        // Null or empty input clears the list and hides progress, so a failed download or empty
        // cache leaves no old rows behind.
        if (images == null || images.isEmpty()) {
            promoImageAdapter.clear();
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            return;
        }
        promoImageAdapter.submitFiles(images);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Detached first so the RecyclerView drops its reference before the adapter is disposed.
        if (promoRecyclerView != null) {
            promoRecyclerView.setAdapter(null);
        }
        if (promoImageAdapter != null) {
            promoImageAdapter.dispose();
        }
        super.onDestroy();
    }

    /**
     * The authority is the package name plus .fileprovider and must equal the one the app's
     * FileProvider declares; the read grant on the intent then lets the viewer open the private
     * file.
     */
    private void openImageInGallery(File imageFile) {
        try {
            // getUriForFile throws when the file lies outside the provider's configured paths.
            // That case and a missing viewer both end in the toast.
            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            Intent intent = buildGalleryIntent(contentUri);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.image_open_error), Toast.LENGTH_SHORT).show();
        }
    }

    private Intent buildGalleryIntent(Uri contentUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The pinned copy is used only when an activity in that package resolves it; otherwise the
        // plain intent goes out with the same read grant.
        Intent photosIntent = new Intent(intent);
        // The copy constructor carried over the data, type and read-grant flag, so only the target
        // package differs.
        photosIntent.setPackage("com.google.android.apps.photos");
        PackageManager pm = getPackageManager();
        if (photosIntent.resolveActivity(pm) != null) {
            return photosIntent;
        }
        return intent;
    }
}
