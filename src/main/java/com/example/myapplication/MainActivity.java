/*
 * Shows a grid catalogue of articles that the user can narrow with a search box, a vendor spinner
 * and a saved set of allowed vendors in a saved order. Articles come from ArticleRepository's
 * local JSON at startup and after each refresh. A refresh can run through the repository's own
 * download with progress, through a direct POST for the JSON, or through a per-article image fetch
 * on a worker thread. allArticles holds the loaded set, and filterArticles rebuilds
 * filteredArticles from it and passes it to the adapter. isDownloading is shared between the UI
 * thread and the image worker loop. Vendor choices, vendor order and column count persist in
 * private SharedPreferences, and the last update-check result decides whether the popup shows its
 * update entry.
 */
package com.example.myapplication;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    // URL of the update checker script
    private static final String UPDATE_ENDPOINT = "https://updates.example/catalogue/ver.php";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ArticleAdapter adapter;
    private EditText searchBox;
    private Spinner vendorSpinner;
    private ProgressBar downloadProgressBar;
    private TextView downloadProgressText;

    /**
     * The full loaded set that every filter and vendor list is built from; it is replaced by a new
     * list on each load and is never edited in place.
     */
    private List<Article> allArticles = new ArrayList<>();
    /**
     * Rebuilt as a new list on every filterArticles call, so the adapter only gets it through
     * updateData after construction.
     */
    private List<Article> filteredArticles = new ArrayList<>();
    private ArticleRepository repo;
    /**
     * The "Всички" value is the spinner entry that lifts the single-vendor restriction;
     * filterArticles compares against it with equals.
     */
    private String selectedVendor = "Всички";
    /**
     * Set true when a download starts; the image worker reads it at the top of each iteration, so
     * clearing it stops the loop before the next article.
     */
    private boolean isDownloading = false;
    private Button btnBackToTopPromo;

    // Cache last update check to optionally toggle menu visibility
    private UpdateHelper.CheckResult updateResult = null;

    // Preference keys for vendor and column selection
    private static final String PREF_SELECTED_VENDORS = "selected_vendors";
    /**
     * Both vendor keys store one comma-joined string, and the readers split it on commas.
     */
    private static final String PREF_COLUMN_COUNT = "column_count";
    private static final String PREF_VENDOR_ORDER = "vendor_order";
    private SharedPreferences sharedPreferences;
    /**
     * Initial value only; onCreate replaces it with the stored count, and the vendor dialog limits
     * new choices to 1 through 5.
     */
    private int columnCount = 3;

    /* ============================ CORE LIFECYCLE ============================ */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Use AppCompatDelegate to ensure consistent night mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // The night mode is set before super.onCreate so the activity is created with light mode
        // already in effect.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // One private preferences file holds the selected vendors, the vendor order and the column
        // count.
        sharedPreferences = getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        btnBackToTopPromo = findViewById(R.id.btnBackToTopPromo);
        // The button is optional in the layout. stopScroll halts any running fling first, so the
        // jump to position 0 is not carried away by the scroll that was already in progress.
        if (btnBackToTopPromo != null) {
            btnBackToTopPromo.setOnClickListener(v -> {
                if (recyclerView != null) {
                    recyclerView.stopScroll();
                    recyclerView.scrollToPosition(0);
                }
            });
        }

        TextView banner = findViewById(R.id.tvUpdateBanner);

        // Run update check; update the banner and record result
        UpdateHelper.check(this, UPDATE_ENDPOINT, new UpdateHelper.CheckListener() {
            @Override
            public void onResult(UpdateHelper.CheckResult r) {
                updateResult = r; // cache
                // Builds the banner text from the version, for example versionName "2.1" gives
                // "Има ъпдейт — v2.1 (виж менюто)", and the suffix is dropped when versionName is
                // empty.
                if (r.updateAvailable) {
                    String txt = "Има ъпдейт" + (r.versionName.isEmpty() ? "" : (" — v" + r.versionName)) + " (виж менюто)";
                    banner.setText(txt);
                    banner.setVisibility(View.VISIBLE);
                } else {
                    banner.setVisibility(View.GONE);
                }
                invalidateOptionsMenu(); // harmless even if we use a popup menu
            }

            @Override
            public void onError(String msg) {
                // On error updateResult keeps its earlier value, which is null if no check has
                // succeeded, so the popup's update item stays hidden.
                Toast.makeText(MainActivity.this, "Update check: " + msg, Toast.LENGTH_SHORT).show();
                invalidateOptionsMenu();
            }
        });

        // HAMBURGER BUTTON POPUP MENU setup
        ImageView hamburgerMenu = findViewById(R.id.hamburger_menu);
        // A new PopupMenu is inflated on every tap, so the update item's visibility reflects
        // updateResult at the moment of the tap.
        hamburgerMenu.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(MainActivity.this, v);
            popup.getMenuInflater().inflate(R.menu.drawer_menu, popup.getMenu());

            // Show/Hide the update item based on cached result
            Menu popupMenu = popup.getMenu();
            MenuItem updateItem = popupMenu.findItem(R.id.nav_in_update);
            if (updateItem != null) {
                // The item shows only when a result exists and reports an update.
                boolean show = (updateResult != null && updateResult.updateAvailable);
                updateItem.setVisible(show);
            }

            // Each known id is handled and returns true; unknown ids return false so the popup
            // does not treat them as consumed.
            popup.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();

                if (itemId == R.id.nav_download_json) {
                    startDownloadJson();
                    return true;
                } else if (itemId == R.id.nav_download_images) {
                    startDownloadImages();
                    return true;
                } else if (itemId == R.id.nav_vendor_select) {
                    showVendorSelectDialog();
                    return true;
                } else if (itemId == R.id.nav_promotions) {
                    Intent intent = new Intent(MainActivity.this, PromotionsActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.nav_promotions_nestle) {
                    Intent intent = new Intent(MainActivity.this, PromotionsNestleActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.nav_promotions_nestle_vtori) {
                    Intent intent = new Intent(MainActivity.this, PromotionsNestleVtoriActivity.class);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.nav_in_update) {
                    // Checks the cached result again before passing its apkUrl on, and falls back
                    // to a toast when there is nothing to install.
                    if (updateResult != null && updateResult.updateAvailable) {
                        UpdateHelper.updateNow(MainActivity.this, updateResult.apkUrl);
                    } else {
                        Toast.makeText(MainActivity.this, "Няма наличен ъпдейт!", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            });

            popup.show();
        });

        // RecyclerView/Adapter setup
        recyclerView = findViewById(R.id.recyclerView);
        // This spinner is hidden as soon as any download path starts.
        progressBar = findViewById(R.id.progressBar);

        // Get number of columns from SharedPreferences, default 3
        columnCount = sharedPreferences.getInt(PREF_COLUMN_COUNT, 3);

        // Use dynamic column count ONLY for products catalog
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, columnCount);
        recyclerView.setLayoutManager(gridLayoutManager);

        // The adapter starts with the initial empty list; later results reach it only through
        // updateData, because filterArticles swaps the list reference.
        adapter = new ArticleAdapter(this, filteredArticles);
        recyclerView.setAdapter(adapter);

        // The span lookup belongs to this manager, so it must be set again whenever a new manager
        // replaces it.
        configureSpanSizeLookup(gridLayoutManager);

        FastScrollerView fastScroller = findViewById(R.id.fastScrollerCatalog);
        // The fast scroller is optional; without it the grid still works.
        if (fastScroller != null) {
            fastScroller.attachTo(recyclerView);
        }

        // Data and UI element setup
        searchBox = findViewById(R.id.searchBox);
        vendorSpinner = findViewById(R.id.vendorSpinner);

        downloadProgressBar = findViewById(R.id.downloadProgressBar);
        downloadProgressText = findViewById(R.id.downloadProgressText);

        repo = new ArticleRepository();

        // Re-filters on every text change, and filterArticles reads the box's current text itself
        // rather than the CharSequence passed in.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterArticles();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Stop Download button setup
        Button stopButton = findViewById(R.id.stopButton);
        // Hidden until a download that can be stopped shows it.
        stopButton.setVisibility(View.GONE);
        stopButton.setOnClickListener(v -> {
            stopDownloadAndReload();
        });

        // Load local articles at startup
        List<Article> localArticles = repo.loadArticlesFromRawJson(this);
        // With no local data the lists stay empty and the spinner gets no adapter until a download
        // fills allArticles.
        if (!localArticles.isEmpty()) {
            allArticles = localArticles;
            setupVendorSpinner();
            filterArticles();
        }

        // Click on image => open QR dialog
        adapter.setOnImageClickListener((article, imageBitmap) -> showImageQrDialog(article, imageBitmap));
    }

    // Every grid item occupies a single span.
    private void configureSpanSizeLookup(GridLayoutManager glm) {
        // With every item taking one span, each row holds exactly columnCount items, for example 7
        // articles in 3 columns give rows of 3, 3 and 1.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
    }

    /* ============================ DOWNLOAD & REFRESH FLOW ============================ */

    private void startDownload() {
        // Re-fetch view refs if they are missing
        if (downloadProgressBar == null) {
            downloadProgressBar = findViewById(R.id.downloadProgressBar);
        }
        if (downloadProgressText == null) {
            downloadProgressText = findViewById(R.id.downloadProgressText);
        }

        // Resets the bar to 0 and clears the text so a previous run's numbers do not show.
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressText.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(0);
        downloadProgressText.setText("");
        progressBar.setVisibility(View.GONE);
        // This path sets the flag and shows the stop button, because stopDownloadAndReload can
        // cancel it through repo.requestStop.
        isDownloading = true;
        Button stopButton = findViewById(R.id.stopButton);
        stopButton.setVisibility(View.VISIBLE);

        repo.fetchAndDownloadArticles(this, new ArticleRepository.DownloadListener() {
            @Override
            public void onProgress(int current, int total) {
                // The max is reset on every callback so the bar scales to the reported total, for
                // example current 30 of total 120 fills a quarter.
                downloadProgressBar.setIndeterminate(false);
                downloadProgressBar.setMax(total);
                downloadProgressBar.setProgress(current);
                downloadProgressText.setText("Изтеглени: " + current + "/" + total);
            }

            @Override
            public void onCompleteFile(String fileName) {
            }
            @Override
            public void onComplete(List<Article> articles) {
                // The returned list replaces allArticles, then the spinner is rebuilt from its
                // vendors before filtering so both reflect the new data.
                isDownloading = false;
                downloadProgressBar.setVisibility(View.GONE);
                downloadProgressText.setVisibility(View.GONE);
                allArticles = articles;
                setupVendorSpinner();
                filterArticles();
                Toast.makeText(MainActivity.this, "Изтеглянето е завършено!", Toast.LENGTH_SHORT).show();
                // Both success and error end here, so the stop button is hidden either way.
                onDownloadComplete();
            }

            @Override
            public void onError(String error) {
                isDownloading = false;
                downloadProgressBar.setVisibility(View.GONE);
                downloadProgressText.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Грешка: " + error, Toast.LENGTH_LONG).show();
                onDownloadComplete();
            }
        });
    }

    private void stopDownloadAndReload() {
        // Acts only while a download is flagged. Clearing isDownloading also ends the image worker
        // loop, while requestStop signals the repository's own download.
        if (isDownloading && repo != null) {
            repo.requestStop();
            isDownloading = false;
            downloadProgressBar.setVisibility(View.GONE);
            downloadProgressText.setVisibility(View.GONE);
            Button stopButton = findViewById(R.id.stopButton);
            stopButton.setVisibility(View.GONE);
            // Reloads the stored JSON so the grid shows local data; if it is empty, the previous
            // allArticles stays on screen.
            List<Article> localArticles = repo.loadArticlesFromRawJson(MainActivity.this);
            if (!localArticles.isEmpty()) {
                allArticles = localArticles;
                setupVendorSpinner();
                filterArticles();
            }
            Toast.makeText(this, "Изтеглянето е спряно!", Toast.LENGTH_SHORT).show();
        }
    }

    private void onDownloadComplete() {
        Button stopButton = findViewById(R.id.stopButton);
        stopButton.setVisibility(View.GONE);
    }

    /* ============================ MENU ============================ */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's download action starts the repository download with progress.
        if (item.getItemId() == R.id.action_download) {
            startDownload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ============================ VENDOR/COLUMN SELECT ============================ */

    private void showVendorSelectDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.vendor_select_dialog);

        LinearLayout container = dialog.findViewById(R.id.vendor_checkbox_container);
        Button selectAllBtn = dialog.findViewById(R.id.select_all_button);
        Button deselectAllBtn = dialog.findViewById(R.id.deselect_all_button);
        Button okBtn = dialog.findViewById(R.id.vendor_select_ok);
        Spinner columnSpinner = dialog.findViewById(R.id.column_count_spinner);

        // The column choices offered are 1 through 5, and the spinner preselects the current
        // count.
        Integer[] columnOptions = {1, 2, 3, 4, 5};
        ArrayAdapter<Integer> columnAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, columnOptions);
        columnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        columnSpinner.setAdapter(columnAdapter);
        columnSpinner.setSelection(columnAdapter.getPosition(columnCount));

        // Collects distinct vendors in order of first appearance in allArticles.
        List<String> vendors = new ArrayList<>();
        for (Article art : allArticles) {
            if (!vendors.contains(art.vend)) vendors.add(art.vend);
        }

        // When nothing is saved, getSelectedVendors returns every vendor, so the first opening
        // shows all boxes checked.
        List<String> selected = getSelectedVendors();
        List<CheckBox> checkBoxes = new ArrayList<>();
        container.removeAllViews();

        for (String vendor : vendors) {
            CheckBox cb = new CheckBox(this);
            cb.setText(vendor);
            cb.setChecked(selected.contains(vendor));
            cb.setBackgroundResource(R.drawable.vendor_border);
            cb.setPadding(24, 12, 24, 12);
            container.addView(cb);
            checkBoxes.add(cb);
        }

        selectAllBtn.setOnClickListener(v -> {
            for (CheckBox cb : checkBoxes) cb.setChecked(true);
        });

        deselectAllBtn.setOnClickListener(v -> {
            for (CheckBox cb : checkBoxes) cb.setChecked(false);
        });

        okBtn.setOnClickListener(v -> {
            List<String> sel = new ArrayList<>();
            // Collects checked vendor names in display order.
            for (CheckBox cb : checkBoxes) if (cb.isChecked()) sel.add(cb.getText().toString());

            // An empty selection is saved as an empty string, which getSelectedVendors later reads
            // back as all vendors.
            saveSelectedVendors(sel);

            // The spinner's items are Integer values from columnOptions, so the cast matches the
            // adapter's type.
            int cols = (Integer) columnSpinner.getSelectedItem();
            // The count is saved and applied at once, and onCreate reads the saved value on the
            // next start.
            sharedPreferences.edit().putInt(PREF_COLUMN_COUNT, cols).apply();
            columnCount = cols;

            // Apply to catalog RecyclerView ONLY
            GridLayoutManager glm = new GridLayoutManager(this, columnCount);
            // A fresh manager with the new span count replaces the old one, so the span lookup is
            // attached again right after.
            recyclerView.setLayoutManager(glm);
            configureSpanSizeLookup(glm);

            // The order dialog opens with the raw selection, empty or not, before this dialog
            // closes.
            showVendorOrderDialog(sel);

            dialog.dismiss();
        });

        dialog.show();
    }

    /* ============================ VENDOR ORDER DIALOG ============================ */

    private void showVendorOrderDialog(List<String> selectedVendors) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_vendor_order);

        RecyclerView recycler = dialog.findViewById(R.id.recyclerVendorsOrder);
        Button btnSave = dialog.findViewById(R.id.btnSaveOrder);
        Button btnReset = dialog.findViewById(R.id.btnResetOrder);

        List<String> allVendors = new ArrayList<>();
        for (Article art : allArticles) {
            if (!allVendors.contains(art.vend)) allVendors.add(art.vend);
        }

        // An empty selection means all vendors take part in ordering.
        List<String> effectiveVendors = selectedVendors.isEmpty() ? allVendors : selectedVendors;

        // Starts from the saved order merged with the effective vendors.
        List<String> order = getVendorOrder(effectiveVendors);
        // The adapter works on this same list, so the reset handler below can edit it in place and
        // notify.
        VendorOrderAdapter orderAdapter = new VendorOrderAdapter(order);
        recycler.setAdapter(orderAdapter);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        // Only vertical drags reorder; swipe directions are 0, so onSwiped never has work to do.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                // Moves the item from the dragged holder's adapter position to the target's and
                // returns true so the drag continues.
                orderAdapter.onItemMove(vh.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int dir) {
            }
        });
        helper.attachToRecyclerView(recycler);
        // Lets the adapter start a drag through the helper instead of waiting for a long press.
        orderAdapter.setStartDragListener(helper::startDrag);

        // Saves the order, then rebuilds the spinner and re-filters so both the spinner order and
        // the grid sort follow it.
        btnSave.setOnClickListener(v -> {
            saveVendorOrder(orderAdapter.getCurrentOrder());
            setupVendorSpinner();
            filterArticles();
            dialog.dismiss();
        });

        // Restores first-appearance order restricted to the effective vendors. Nothing is stored
        // until Save is tapped.
        btnReset.setOnClickListener(v -> {
            List<String> defaultOrder = new ArrayList<>();
            for (Article art : allArticles)
                if (!defaultOrder.contains(art.vend) && effectiveVendors.contains(art.vend))
                    defaultOrder.add(art.vend);
            // Clears and refills the list the adapter already holds, rather than creating a new
            // list, so notifyDataSetChanged sees the change.
            order.clear();
            order.addAll(defaultOrder);
            orderAdapter.notifyDataSetChanged();
        });

        dialog.show();
    }

    /* ============================ SAVE/MANAGE VENDOR LISTS ============================ */

    private List<String> getSelectedVendors() {
        // Reads the comma-joined list, for example "A,B" becomes [A, B].
        String vendorsStr = sharedPreferences.getString(PREF_SELECTED_VENDORS, null);
        List<String> result = new ArrayList<>();
        // An empty string is treated the same as no saved value.
        if (vendorsStr != null && !vendorsStr.isEmpty()) {
            String[] arr = vendorsStr.split(",");
            Collections.addAll(result, arr);
        }
        // Falls back to all distinct vendors, so the result is empty only when allArticles has no
        // articles, which is the only case where callers' isEmpty checks pass.
        if (result.isEmpty()) {
            List<String> allVendors = new ArrayList<>();
            for (Article art : allArticles)
                if (!allVendors.contains(art.vend)) allVendors.add(art.vend);
            return allVendors;
        }
        return result;
    }

    private void saveSelectedVendors(List<String> vendors) {
        // Joins with commas and no trailing separator, for example [A, B, C] becomes "A,B,C" and
        // an empty list becomes "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vendors.size(); i++) {
            sb.append(vendors.get(i));
            if (i < vendors.size() - 1) sb.append(",");
        }
        sharedPreferences.edit().putString(PREF_SELECTED_VENDORS, sb.toString()).apply();
    }

    private List<String> getVendorOrder(List<String> selectedVendors) {
        // A non-empty argument is used as given; an empty one is replaced by a new list filled
        // with all distinct vendors.
        List<String> effectiveVendors = selectedVendors.isEmpty() ? new ArrayList<>() : selectedVendors;
        if (effectiveVendors.isEmpty()) {
            for (Article art : allArticles) if (!effectiveVendors.contains(art.vend)) effectiveVendors.add(art.vend);
        }

        String vendorOrderStr = sharedPreferences.getString(PREF_VENDOR_ORDER, null);
        List<String> order = new ArrayList<>();
        // Saved entries come first, keeping only effective vendors, then missing effective vendors
        // follow in their given order. For example, saved "C,A,X" with effective [A, B, C] gives
        // [C, A, B].
        if (vendorOrderStr != null && !vendorOrderStr.isEmpty()) {
            String[] arr = vendorOrderStr.split(",");
            for (String v : arr) if (effectiveVendors.contains(v)) order.add(v);
            for (String v : effectiveVendors) if (!order.contains(v)) order.add(v);
        } else {
            // With no saved order, the effective list's own order is used.
            order.addAll(effectiveVendors);
        }
        return order;
    }

    /**
     * Stored in the same comma-joined form that getVendorOrder splits.
     */
    private void saveVendorOrder(List<String> order) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < order.size(); i++) {
            sb.append(order.get(i));
            if (i < order.size() - 1) sb.append(",");
        }
        sharedPreferences.edit().putString(PREF_VENDOR_ORDER, sb.toString()).apply();
    }

    /* ============================ SPINNER & FILTER ============================ */

    private void setupVendorSpinner() {
        // The "Всички" entry is always first, at position 0.
        List<String> vendors = new ArrayList<>();
        vendors.add("Всички");
        List<String> allowed = getSelectedVendors();
        List<String> ordered = getVendorOrder(allowed);

        // Adds allowed vendors in the saved order, skipping duplicates.
        for (String v : ordered) if (!vendors.contains(v)) vendors.add(v);
        // Adds any allowed vendor from the articles that is not placed yet, so every allowed
        // vendor appears once.
        for (Article art : allArticles)
            if ((allowed.isEmpty() || allowed.contains(art.vend)) && !vendors.contains(art.vend))
                vendors.add(art.vend);

        ArrayAdapter<String> vendorAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, vendors);
        vendorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vendorSpinner.setAdapter(vendorAdapter);

        vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes the vendors list built in this call, which is the list the adapter
                // shows.
                selectedVendor = vendors.get(pos);
                filterArticles();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void filterArticles() {
        // The query is lower-cased and trimmed. An empty query matches every article, because
        // contains("") is true.
        String query = searchBox.getText().toString().toLowerCase().trim();
        List<String> allowed = getSelectedVendors();
        filteredArticles = new ArrayList<>();

        for (Article art : allArticles) {
            // An article must match the spinner choice, the allowed-vendor set, and the query in
            // name, id or vendor.
            boolean inSelectedVendor = selectedVendor.equals("Всички") || art.vend.equals(selectedVendor);
            boolean inAllowedVendors = allowed.isEmpty() || allowed.contains(art.vend);
            boolean search = art.name.toLowerCase().contains(query)
                    || art.id.toLowerCase().contains(query)
                    || art.vend.toLowerCase().contains(query);
            if (inSelectedVendor && inAllowedVendors && search) filteredArticles.add(art);
        }

        // Sorts by each vendor's position in the saved order. Vendors not in it get MAX_VALUE and
        // go last, and Integer.compare handles that value without the overflow a subtraction would
        // cause.
        List<String> vendorOrder = getVendorOrder(getSelectedVendors());
        // List.sort is stable, so articles of the same vendor keep their order from allArticles.
        // For example, order [C, A] with vendors A, C, B gives C, A, B.
        filteredArticles.sort((first, second) -> {
            int idxA = vendorOrder.indexOf(first.vend);
            int idxB = vendorOrder.indexOf(second.vend);
            if (idxA == -1) idxA = Integer.MAX_VALUE;
            if (idxB == -1) idxB = Integer.MAX_VALUE;
            return Integer.compare(idxA, idxB);
        });

        adapter.updateData(filteredArticles);
    }

    /* ============================ QR + FULLSCREEN DIALOG ============================ */

    private void showImageQrDialog(Article article, Bitmap imageBitmap) {
        // A fullscreen, untitled dialog shows the image, name, vendor and a QR code of the article
        // id.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_image_qr);

        // The content frame is the tap-to-close area around the views.
        FrameLayout root = dialog.findViewById(android.R.id.content);
        TextView vendor = dialog.findViewById(R.id.dialog_vendor);
        ImageView img = dialog.findViewById(R.id.dialog_image);
        TextView name = dialog.findViewById(R.id.dialog_name);
        ImageView qr = dialog.findViewById(R.id.dialog_qr);
        TextView code = dialog.findViewById(R.id.dialog_id);
        Button close = dialog.findViewById(R.id.dialog_close);

        vendor.setText(article.vend);
        img.setImageBitmap(imageBitmap);
        name.setText(article.name);

        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            // Encodes the article id as a 200 by 200 pixel QR code; any encoding failure leaves
            // the QR view empty instead of failing the dialog.
            Bitmap qrBmp = encoder.encodeBitmap(article.id, BarcodeFormat.QR_CODE, 200, 200);
            qr.setImageBitmap(qrBmp);
        } catch (Exception ex) {
            qr.setImageBitmap(null);
        }

        // The code line is formatted from the code_label string resource with the id as its
        // argument.
        code.setText(getString(R.string.code_label, article.id));

        close.setOnClickListener(v -> dialog.dismiss());
        root.setOnClickListener(v -> dialog.dismiss()); // tap edges to close

        dialog.show();
    }

    /* ============================ JSON & IMAGES DOWNLOADERS ============================ */

    private void startDownloadJson() {
        // Re-fetch view refs if they are missing
        if (downloadProgressBar == null) {
            downloadProgressBar = findViewById(R.id.downloadProgressBar);
        }
        if (downloadProgressText == null) {
            downloadProgressText = findViewById(R.id.downloadProgressText);
        }

        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressText.setVisibility(View.VISIBLE);
        // Indeterminate, because the response size is unknown while the JSON is fetched.
        downloadProgressBar.setIndeterminate(true);
        downloadProgressText.setText("Изтегляне на JSON...");
        progressBar.setVisibility(View.GONE);
        isDownloading = true;
        Button stopButton = findViewById(R.id.stopButton);
        // This path has no stop handling, so the stop button stays hidden even though
        // isDownloading is set.
        stopButton.setVisibility(View.GONE);

        // Android forbids network calls on the main thread, so the request runs on a new thread
        // and posts UI work back through runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL("https://catalog-api.example/catalogue/sys.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Sends a form-encoded POST whose only field is command=getArt.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                String body = "command=getArt";
                conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));

                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int read;
                try (InputStream in = conn.getInputStream();
                     InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    while ((read = reader.read(buf)) > 0) sb.append(buf, 0, read);
                } finally {
                    // The connection is released in finally even when reading fails.
                    conn.disconnect();
                }

                String jsonContent = sb.toString();
                // Calls the repository's saveRawJson by reflection with this activity as the
                // Context and the response text.
                Method m = repo.getClass().getDeclaredMethod("saveRawJson", Context.class, String.class);
                m.invoke(repo, this, jsonContent);

                // Back on the UI thread, reloads articles through loadArticlesFromRawJson and
                // rebuilds the spinner and the grid.
                runOnUiThread(() -> {
                    isDownloading = false;
                    downloadProgressBar.setVisibility(View.GONE);
                    downloadProgressText.setVisibility(View.GONE);
                    allArticles = repo.loadArticlesFromRawJson(MainActivity.this);
                    setupVendorSpinner();
                    filterArticles();
                    Toast.makeText(this, "Продукти изтеглени успешно!", Toast.LENGTH_SHORT).show();
                });

            } catch (Exception e) {
                // Any failure, whether HTTP, I/O or reflection, is reported with its message, and
                // the UI returns to idle.
                runOnUiThread(() -> {
                    isDownloading = false;
                    downloadProgressBar.setVisibility(View.GONE);
                    downloadProgressText.setVisibility(View.GONE);
                    Toast.makeText(this, "Грешка: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void startDownloadImages() {
        // Stops early without network, before any progress UI is shown.
        if (!isNetworkConnected()) {
            Toast.makeText(MainActivity.this, "Няма интернет връзка!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Re-fetch view refs if they are missing
        if (downloadProgressBar == null) {
            downloadProgressBar = findViewById(R.id.downloadProgressBar);
        }
        if (downloadProgressText == null) {
            downloadProgressText = findViewById(R.id.downloadProgressText);
        }

        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressText.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(0);
        downloadProgressText.setText("");
        progressBar.setVisibility(View.GONE);
        isDownloading = true;
        Button stopButton = findViewById(R.id.stopButton);
        stopButton.setVisibility(View.VISIBLE);

        // Images are keyed by article id, so local JSON must exist first; otherwise the progress
        // UI is reverted and the user is prompted.
        List<Article> localArticles = repo.loadArticlesFromRawJson(this);
        if (localArticles.isEmpty()) {
            isDownloading = false;
            stopButton.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);
            downloadProgressText.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, "Първо изтеглете Продукти!", Toast.LENGTH_SHORT).show();
            return;
        }

        // All vendors count as selected when the allowed list is empty or matches the distinct
        // vendor count. For example, 5 of 5 fetches for every stored article, while 3 of 5 fetches
        // only filteredArticles, which also reflects the search text and spinner.
        List<String> allowed = getSelectedVendors();
        List<String> allVendors = new ArrayList<>();
        for (Article art : allArticles)
            if (!allVendors.contains(art.vend)) allVendors.add(art.vend);
        boolean selectAll = (allowed.isEmpty() || allowed.size() == allVendors.size());

        List<Article> downloadList = selectAll ? localArticles : filteredArticles;

        new Thread(() -> {
            int total = downloadList.size();
            int success = 0;

            for (int i = 0; i < total; i++) {
                // Checks the stop flag before each article, so a stop ends the loop after the
                // current file.
                if (!isDownloading) break;
                Article art = downloadList.get(i);
                File imgFile = new File(getFilesDir(), art.id + ".png");
                // With all vendors selected, only missing images are fetched
                boolean needDownload = selectAll ? !imgFile.exists() : true;

                if (needDownload) {
                    try {
                        Method m = repo.getClass().getDeclaredMethod("downloadImage", Context.class, String.class, String.class, String.class);
                        m.setAccessible(true);
                        // Saves the image as "<id>.png" using the article's id and vId. success
                        // grows only when the call returns without throwing, and failures are
                        // silently skipped.
                        m.invoke(repo, this, art.id, art.vId, art.id + ".png");
                        success++;
                    } catch (Exception ignored) {
                    }
                }

                // Copies the count into an effectively final local so the posted lambda can
                // capture it.
                int progress = i + 1;
                runOnUiThread(() -> {
                    downloadProgressBar.setIndeterminate(false);
                    downloadProgressBar.setMax(total);
                    downloadProgressBar.setProgress(progress);
                    downloadProgressText.setText("Изтеглени снимки: " + progress + "/" + total);
                });
            }

            // Skipped existing files do not count as successes. For example, 100 articles with 80
            // already on disk and 20 fetched give the message "Свалени успешно: 20/100".
            int finalSuccess = success;
            runOnUiThread(() -> {
                downloadProgressBar.setVisibility(View.GONE);
                downloadProgressText.setVisibility(View.GONE);
                Button stopBtn = findViewById(R.id.stopButton);
                stopBtn.setVisibility(View.GONE);
                isDownloading = false;
                // A total of 0 shows no toast at all.
                if (finalSuccess == total && total > 0) {
                    Toast.makeText(MainActivity.this, "Свалянето успешно", Toast.LENGTH_SHORT).show();
                } else if (total > 0) {
                    Toast.makeText(MainActivity.this, "Свалени успешно: " + finalSuccess + "/" + total, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Returns true only when an active network exists and reports Wi-Fi, cellular or Ethernet
     * transport; any null along the way gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(net);
        return nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }
}
