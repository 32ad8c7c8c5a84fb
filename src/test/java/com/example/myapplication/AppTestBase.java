/*
 * Base class for the app's Robolectric tests. Before each test it writes a version record into a
 * temporary folder, starts a StubServer on that folder and passes the server's port to
 * StubNetwork.connectTo; after the test it closes the server. Subclasses add files with serve and
 * then drive the app through launchMain, runUntil, ids and tapMenu.
 */
package com.example.myapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.StartApp;
import stubs.StubNetwork;
import stubs.StubServer;

/** Each test gets its own stub server data folder; the update checker answers "same version". */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Three articles from two vendors, listed A1, B1, A2, so the articles of vendor Алфа (vId 1)
     * are not next to each other in the input.
     */
    static final String TWO_VENDORS = "["
            + "{\"id\":\"A1\",\"name\":\"Ябълков сок\",\"vId\":\"1\",\"vend\":\"Алфа\",\"imageUrl\":\"\"},"
            + "{\"id\":\"B1\",\"name\":\"Бял хляб\",\"vId\":\"2\",\"vend\":\"Бета\",\"imageUrl\":\"\"},"
            + "{\"id\":\"A2\",\"name\":\"Гроздов сок\",\"vId\":\"1\",\"vend\":\"Алфа\",\"imageUrl\":\"\"}]";

    /** Articles P0 to P(count - 1), all of vendor Алфа (vId 1). */
    static String articles(int count) {
        // Example: articles(2) builds [{"id":"P0",…},{"id":"P1",…}], with a comma before every
        // entry but the first; articles(0) gives [].
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < count; i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":\"P").append(i)
                    .append("\",\"name\":\"Продукт\",\"vId\":\"1\",\"vend\":\"Алфа\",\"imageUrl\":\"\"}");
        }
        return json.append("]").toString();
    }

    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        // Written before the server starts, so the file exists from the first request.
        serve("catalogue/ver.php", "{\"versionCode\": 1, \"versionName\": \"1.0\", \"apkUrl\": \"\"}");
        server = new StubServer(data.getRoot());
        StubNetwork.connectTo(server.port());
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Puts a file at this path on the stub server. */
    void serve(String path, String content) throws IOException {
        serve(path, content.getBytes(StandardCharsets.UTF_8));
    }

    void serve(String path, byte[] content) throws IOException {
        File file = new File(data.getRoot(), path);
        // Creates the folders a nested path needs, such as catalogue for catalogue/ver.php.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** A small real image file. */
    static byte[] image() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8 by 8 RGB image encoded as PNG by ImageIO, so the app can decode it as a real image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The ids that the catalogue grid shows. */
    static List<String> ids(Activity activity) {
        return StartApp.cells(activity.findViewById(R.id.recyclerView), R.id.textId);
    }

    static Activity launchMain() throws Exception {
        return StartApp.launch();
    }

    static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        StartApp.runMainLoopUntil(done);
    }

    /** Opens the screen's popup menu by its button and taps the item. */
    static PopupMenu tapMenu(Activity activity, int itemId) {
        activity.findViewById(R.id.hamburger_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fails the test if the item is hidden on this screen, then calls the menu's click
        // listener directly with that item instead of touching the popup.
        assertTrue(popup.getMenu().findItem(itemId).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return popup;
    }
}
