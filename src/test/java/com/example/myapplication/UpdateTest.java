/*
 * Checks MainActivity's update check at launch against the served catalogue/ver.php. A newer
 * answer shows a banner and an install menu item, and a broken or missing answer gives a toast;
 * the remaining test checks that neither banner, menu item nor toast appears.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

public class UpdateTest extends AppTestBase {

    @Test
    public void newerVersionShowsBannerAndMenuItemThatInstalls() throws Exception {
        // The test expects a versionCode of 5 to count as newer than the app's own; versionName is
        // what the banner shows.
        serve("catalogue/ver.php",
                "{\"versionCode\": 5, \"versionName\": \"2.1\", \"apkUrl\": \"https://updates.example/app-2.1.apk\"}");
        Activity activity = launchMain();
        TextView banner = activity.findViewById(R.id.tvUpdateBanner);
        runUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Има ъпдейт — v2.1 (виж менюто)", banner.getText().toString());

        tapMenu(activity, R.id.nav_in_update);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install item opens apkUrl exactly as the answer gave it.
        assertEquals("https://updates.example/app-2.1.apk", install.getDataString());
    }

    @Test
    public void sameVersionHidesBannerAndMenuItem() throws Exception {
        // Threads that exist before launch are noted so that only those started since, the check's
        // among them, are joined below.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Activity activity = launchMain();
        // The check's thread ends once its answer is posted; then the main thread takes it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.tvUpdateBanner).getVisibility());
        // The install item's visibility is read from the popup that the hamburger button opens.
        activity.findViewById(R.id.hamburger_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse(popup.getMenu().findItem(R.id.nav_in_update).isVisible());
    }

    @Test
    public void unreachableOrBrokenAnswerGivesToast() throws Exception {
        serve("catalogue/ver.php", "<html>oops</html>");
        launchMain();
        runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Update check: "));

        // With ver.php gone from data's root the server answers 404, so the toast must give that
        // status.
        new java.io.File(data.getRoot(), "catalogue/ver.php").delete();
        ShadowToast.reset();
        launchMain();
        runUntil(() -> "Update check: HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
    }
}
