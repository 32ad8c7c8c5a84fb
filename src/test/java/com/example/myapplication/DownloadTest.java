/*
 * Exercises MainActivity's catalogue downloads under Robolectric: the JSON download, the image
 * download, the combined toolbar download and stopping that run. Each test sets what the server
 * holds with serve, sometimes seeds stored JSON through repo, launches the activity, taps a menu
 * item and waits on a toast or view state. It then checks the grid, the progress views, the stored
 * JSON and the .png files in the app's files directory, which are the state the activity and these
 * checks share.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class DownloadTest extends AppTestBase {

    /**
     * A stored article whose id, C1, is none of the downloaded ones, so a test can tell whether
     * the screen and storage still hold the earlier data or the download's.
     */
    private static final String ONE_ARTICLE =
            "[{\"id\":\"C1\",\"name\":\"Сирене\",\"vId\":\"3\",\"vend\":\"Гама\",\"imageUrl\":\"\"}]";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A separate instance from the activity's; the tests rely on saveRawJson and
     * loadArticlesFromRawJson storing under app, so JSON saved here before launch is what the
     * activity starts with, and what it downloads can be read back here.
     */
    private final ArticleRepository repo = new ArticleRepository();

    private static boolean toastIs(String text) {
        // The literal is the receiver, so before any toast the latest text is null and this gives
        // false instead of throwing.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static Bitmap bitmapOf(View cell) {
        // Throws unless the cell's imageView holds a BitmapDrawable, so a cell without an image
        // must still hold one whose bitmap is null.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    /** The server has the images of A1 and B1, not of A2. */
    private void serveImagesButA2() throws Exception {
        serve("catalogue/images/1/A1.png", image());
        serve("catalogue/images/2/B1.png", image());
    }

    @Test
    public void jsonDownloadFillsSpinnerAndGrid() throws Exception {
        serve("articles.json", TWO_VENDORS);
        Activity activity = launchMain();
        tapMenu(activity, R.id.nav_download_json);
        runUntil(() -> toastIs("Продукти изтеглени успешно!"));
        assertEquals(Arrays.asList("A1", "A2", "B1"), ids(activity));
        assertEquals(3, ((android.widget.Spinner) activity.findViewById(R.id.vendorSpinner)).getCount());
        assertEquals(3, repo.loadArticlesFromRawJson(app).size());
        assertEquals(View.GONE, activity.findViewById(R.id.downloadProgressBar).getVisibility());
    }

    @Test
    public void jsonDownloadErrorsKeepStoredArticles() throws Exception {
        repo.saveRawJson(app, ONE_ARTICLE);
        Activity activity = launchMain();
        tapMenu(activity, R.id.nav_download_json);
        // Nothing is served as articles.json yet, so this first tap must fail; String.valueOf
        // turns a missing toast into "null", which never matches the error prefix.
        runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Грешка"));

        serve("articles.json", "<html>Service unavailable</html>");
        // Without the reset the first error's toast would end the next wait before the second
        // download has answered.
        ShadowToast.reset();
        tapMenu(activity, R.id.nav_download_json);
        runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Грешка"));
        assertEquals(Arrays.asList("C1"), ids(activity));
        assertEquals("C1", repo.loadArticlesFromRawJson(app).get(0).id);
    }

    @Test
    public void imageDownloadSavesWhatTheServerHas() throws Exception {
        Activity empty = launchMain();
        tapMenu(empty, R.id.nav_download_images);
        // Checked with no wait: with no stored JSON the refusal must come at once, before any
        // image is fetched.
        assertTrue(toastIs("Първо изтеглете Продукти!"));

        serveImagesButA2();
        repo.saveRawJson(app, TWO_VENDORS);
        Activity activity = launchMain();
        tapMenu(activity, R.id.nav_download_images);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());
        // Two of the three articles have an image on the server, so the count reads 2/3 and only
        // A1.png and B1.png are saved.
        runUntil(() -> toastIs("Свалени успешно: 2/3"));
        assertTrue(file("A1.png").length() > 0);
        assertTrue(file("B1.png").length() > 0);
        assertFalse(file("A2.png").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.stopButton).getVisibility());
    }

    @Test
    public void fullDownloadShowsArticlesWithTheirImages() throws Exception {
        serve("articles.json", TWO_VENDORS);
        serveImagesButA2();
        Activity activity = launchMain();
        shadowOf(activity).clickMenuItem(R.id.action_download);
        runUntil(() -> toastIs("Изтеглянето е завършено!"));
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The finish toast can come before the grid has laid out its three cells, so the test
        // waits for them before reading children.
        runUntil(() -> grid.getChildCount() == 3);
        assertEquals(Arrays.asList("A1", "A2", "B1"), ids(activity));
        assertNotNull(bitmapOf(grid.getChildAt(0)));
        assertNull(bitmapOf(grid.getChildAt(1)));
        assertEquals(View.GONE, activity.findViewById(R.id.stopButton).getVisibility());
    }

    @Test
    public void stopEndsTheRunAndReloadsStoredArticles() throws Exception {
        // C1 is stored first; the 100 articles read back before the stop show that the download
        // saved its JSON while images were still being fetched.
        repo.saveRawJson(app, ONE_ARTICLE);
        // Enough articles that the run is still fetching images when the stop comes.
        int total = 100;
        byte[] image = image();
        for (int i = 0; i < total; i++) serve("catalogue/images/1/P" + i + ".png", image);
        serve("articles.json", articles(total));
        Activity activity = launchMain();
        shadowOf(activity).clickMenuItem(R.id.action_download);
        TextView progress = activity.findViewById(R.id.downloadProgressText);
        runUntil(() -> progress.getText().length() > 0);

        // Takes the first run of digits before a slash: a text such as "Images 12/100" becomes 12,
        // the count the progress had shown.
        int shown = Integer.parseInt(progress.getText().toString().replaceAll("\\D*(\\d+)/.*", "$1"));
        int savedAtStop = images();
        java.util.List<String> stored = new java.util.ArrayList<>();
        for (Article article : repo.loadArticlesFromRawJson(app)) stored.add(article.id);
        activity.findViewById(R.id.stopButton).performClick();
        // The run ends after the image in progress; then what it posted reaches the main thread.
        runUntil(() -> !repositoryRuns());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(toastIs("Изтеглянето е спряно!"));
        assertEquals(View.GONE, activity.findViewById(R.id.downloadProgressBar).getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(total, stored.size());
        assertEquals(stored, ids(activity));
        int fetched = images();
        // At least as many images as the progress showed, at most one more than were saved at the
        // stop, since only the image in progress may still finish, and fewer than all 100.
        assertTrue(shown + " <= " + fetched + " <= " + savedAtStop + " + 1",
                shown <= fetched && fetched <= savedAtStop + 1 && fetched < total);
        // The saved files must be P0 up to P(fetched-1), so images are fetched in article order
        // with no gaps.
        for (int i = 0; i < fetched; i++) assertTrue(file("P" + i + ".png").exists());
    }

    /** How many article images are saved. */
    private int images() {
        return app.getFilesDir().list((dir, name) -> name.endsWith(".png")).length;
    }

    /** Whether a thread still runs the repository's code. */
    private static boolean repositoryRuns() {
        // Only frames whose class name equals ArticleRepository's exactly count; frames of its
        // nested classes, whose names carry a $ suffix, do not.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(ArticleRepository.class.getName())));
    }
}
