/*
 * Checks the three promotion brochure screens, which behave alike, each against its own cache
 * folder under the app's files directory. The four arrays are read by one screen index. open seeds
 * a folder with numbered slides plus a non-slide file, builds the screen and waits for its list.
 * The tests then list, download, tap, navigate or scroll, and check the folder's files, the
 * adapter, toasts and started intents.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubNetwork;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PromotionsTest extends AppTestBase {

    /**
     * Parallel to FOLDERS, TITLES and ITEMS: index i pairs a screen class with its folder, title
     * and menu item, so adding or reordering a screen means changing all four at the same index.
     */
    private static final Class<?>[] SCREENS =
            {PromotionsActivity.class, PromotionsNestleActivity.class, PromotionsNestleVtoriActivity.class};
    private static final String[] FOLDERS = {"promo", "promo_nestle", "promo_nestle_vtori"};
    private static final int[] TITLES = {R.string.promotions, R.string.promotions_nestle, R.string.promotions_nestle_vtori};
    private static final int[] ITEMS = {R.id.nav_promotions_bg, R.id.nav_promotions_nestle, R.id.nav_promotions_nestle_vtori};

    private static File folder(int screen) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), FOLDERS[screen]);
    }

    /** Opens the screen with these slides and a file that is no slide cached in its folder. */
    private static Activity open(int screen, int slides) throws Exception {
        folder(screen).mkdirs();
        for (int i = 1; i <= slides; i++) Files.write(new File(folder(screen), "Slide" + i + ".jpg").toPath(), image());
        // Image bytes under a non-slide name; since open then waits for exactly slides items, each
        // screen must skip this file by its name, not its content.
        Files.write(new File(folder(screen), "notes.txt").toPath(), image());
        Activity activity = Robolectric.buildActivity(SCREENS[screen].asSubclass(Activity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.promoRecyclerView);
        // A non-empty list must also have a laid-out child, which tap and the scroll tests use;
        // with zero slides no child ever appears, so only the count is awaited.
        runUntil(() -> list.getAdapter().getItemCount() == slides && (slides == 0 || list.getChildCount() > 0));
        return activity;
    }

    /** The slides' file names in the order the list shows them. */
    private static List<String> slides(Activity activity) {
        PromoImageAdapter adapter = (PromoImageAdapter) ((RecyclerView) activity.findViewById(R.id.promoRecyclerView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each position instead of reading the list's children,
            // because the list lays out only the slides that fit on screen.
            PromoImageAdapter.ImageViewHolder slide = adapter.createViewHolder(activity.findViewById(R.id.promoRecyclerView), 0);
            adapter.bindViewHolder(slide, i);
            names.add(slide.boundFile.getName());
        }
        return names;
    }

    private static Intent tap(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.promoRecyclerView);
        list.getChildAt(0).performClick();
        // Gives null when the click started no activity; each call also removes from Robolectric's
        // queue the intent it returns.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachScreenListsItsCachedSlidesInPageOrderUnderItsTitle() throws Exception {
        for (int screen = 0; screen < SCREENS.length; screen++) {
            Activity activity = open(screen, 10);
            // Plain string order would put Slide10.jpg second (Slide1, Slide10, Slide2, ...), so
            // these two checks together require page order, with Slide10.jpg at index 9.
            assertEquals(Arrays.asList("Slide1.jpg", "Slide2.jpg"), slides(activity).subList(0, 2));
            assertEquals("Slide10.jpg", slides(activity).get(9));
            assertEquals(activity.getString(TITLES[screen]),
                    ((TextView) activity.findViewById(R.id.catalogue_title)).getText().toString());
        }
    }

    @Test
    public void downloadReplacesCacheWithServerSlides() throws Exception {
        // The served names vary in case, zero padding and an underscore, and slides 4 and 5 are
        // missing. The folder must end up with exactly the three names as the server spells them:
        // Slide6.jpg, though served, is not saved, and the nine cached slides and notes.txt are
        // gone.
        serve("promotions/Slide1.JPG", image());
        serve("promotions/Slide02.jpg", image());
        serve("promotions/Slide_3.JPG", image());
        serve("promotions/Slide6.jpg", image());
        Activity activity = open(0, 9);
        tapMenu(activity, R.id.nav_download);
        RecyclerView list = activity.findViewById(R.id.promoRecyclerView);
        runUntil(() -> list.getAdapter().getItemCount() == 3);
        String[] saved = folder(0).list();
        // File.list has no fixed order, so it is sorted; by character code '0' < '1' < '_', which
        // gives the expected order.
        Arrays.sort(saved);
        assertEquals(Arrays.asList("Slide02.jpg", "Slide1.JPG", "Slide_3.JPG"), Arrays.asList(saved));
        assertEquals(View.GONE, activity.findViewById(R.id.promoProgressBar).getVisibility());
    }

    @Test
    public void downloadWithNoSlidesGivesToast() throws Exception {
        // Nothing is served under promotions, so no slide can be found, and the one cached slide
        // must not stay in the list either.
        Activity activity = open(0, 1);
        tapMenu(activity, R.id.nav_download);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Няма налични изображения (проверете реалните имена на файловете)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.promoRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void slideCutOffMidDownloadLeavesNoFile() throws Exception {
        // Slide1.jpg's body breaks off after a few bytes; Slide2.jpg comes whole.
        byte[] slide = image();
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/Slide1.jpg")) {
                // A length of 0 sends a chunked body of open length; writing 20 bytes and then
                // throwing leaves the client with a body that breaks off instead of ending.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(slide, 0, 20);
                exchange.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            boolean whole = path.endsWith("/Slide2.jpg");
            exchange.sendResponseHeaders(whole ? 200 : 404, whole ? slide.length : -1);
            if (whole) exchange.getResponseBody().write(slide);
            exchange.close();
        });
        host.start();
        StubNetwork.connectTo(host.getAddress().getPort());
        try {
            for (int screen = 0; screen < SCREENS.length; screen++) {
                Activity activity = open(screen, 0);
                tapMenu(activity, R.id.nav_download);
                runUntil(() -> activity.findViewById(R.id.promoProgressBar).getVisibility() == View.GONE);
                // Only Slide2.jpg may remain: the 20-byte part of Slide1.jpg must not be kept, and
                // the notes.txt that open wrote is gone too.
                assertEquals(Arrays.asList("Slide2.jpg"), Arrays.asList(folder(screen).list()));
            }
        } finally {
            host.stop(0);
        }
    }

    @Test
    public void nestleDownloadStepsOverOneGapAndStopsAtTwo() throws Exception {
        // Slide 3 is a single gap and is stepped over, but 5 and 6 are two missing in a row, so
        // the download ends there and Slide7.jpg, though served, is never saved: three slides, 1,
        // 2 and 4.
        for (int slide : new int[] {1, 2, 4, 7}) serve("nestle/broshura/Slide" + slide + ".jpg", image());
        Activity activity = open(1, 0);
        tapMenu(activity, R.id.nav_download);
        RecyclerView list = activity.findViewById(R.id.promoRecyclerView);
        runUntil(() -> list.getAdapter().getItemCount() == 3);
        String[] saved = folder(1).list();
        Arrays.sort(saved);
        assertEquals(Arrays.asList("Slide1.jpg", "Slide2.jpg", "Slide4.jpg"), Arrays.asList(saved));
    }

    @Test
    public void tappedSlideOpensInViewerOrGivesToast() throws Exception {
        for (int screen = 0; screen < SCREENS.length; screen++) {
            Intent view = tap(open(screen, 1));
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/*", view.getType());
            assertEquals("com.example.myapplication.fileprovider", view.getData().getAuthority());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }
        // From here Robolectric throws ActivityNotFoundException for an intent no installed
        // activity handles, so each tap must be caught by the screen, start nothing and show
        // image_open_error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (int screen = 0; screen < SCREENS.length; screen++) {
            ShadowToast.reset();
            assertNull(tap(open(screen, 1)));
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.image_open_error),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void menuOpensCatalogueAndOtherBrochures() throws Exception {
        for (int screen = 0; screen < SCREENS.length; screen++) {
            Activity activity = open(screen, 1);
            tapMenu(activity, R.id.nav_catalogue);
            // getNextStartedActivity removes what it returns, so each check sees only the intent
            // of the tap just before it, and tapping the screen's own item must start nothing.
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            for (int other = 0; other < SCREENS.length; other++) {
                tapMenu(activity, ITEMS[other]);
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (other == screen) {
                    assertNull(started);
                } else {
                    assertEquals(SCREENS[other].getName(), started.getComponent().getClassName());
                }
            }
        }
    }

    @Test
    public void disposedSlidesLeaveTheShownListEmpty() throws Exception {
        Activity activity = open(0, 12);
        RecyclerView list = activity.findViewById(R.id.promoRecyclerView);
        // Waits until the first slide has a height, that is, has been decoded and laid out, so an
        // empty list afterwards comes from dispose and not from slides that never showed.
        runUntil(() -> list.getChildAt(0).getHeight() > 0);
        ((PromoImageAdapter) list.getAdapter()).dispose();
        list.scrollBy(0, list.getHeight() * 3);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void fastScrollerAndBackToTopMoveTheList() throws Exception {
        for (int screen = 0; screen < SCREENS.length; screen++) {
            Activity activity = open(screen, 12);
            RecyclerView list = activity.findViewById(R.id.promoRecyclerView);
            LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
            View scroller = activity.findViewById(R.id.fastScrollerPromo);
            // A finger drags from the scroller's top to its bottom and stays there, moving as
            // fingers do. A slide has its height only once decoded, so the list may take several
            // moves to reach its last slides.
            long down = SystemClock.uptimeMillis();
            scroller.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 0, 0));
            float[] y = {0};
            runUntil(() -> {
                // Each check of the condition moves the finger 30 px further, held at the
                // scroller's last pixel row: with a 100 px scroller y runs 30, 60, 90, 99, 99 and
                // so on.
                y[0] = Math.min(y[0] + 30, scroller.getHeight() - 1);
                scroller.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 5, y[0], 0));
                return layout.findFirstVisibleItemPosition() >= 10;
            });
            scroller.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y[0], 0));
            activity.findViewById(R.id.btnBackToTopPromo).performClick();
            runUntil(() -> layout.findFirstVisibleItemPosition() == 0);
        }
    }
}
