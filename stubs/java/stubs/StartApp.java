package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start in its host, Robolectric, which stands in for the phone: MainActivity is
 * launched through the manifest's launcher intent, with StubServer serving stubs/data and
 * StubNetwork set. It prints what the screen shows after the update check and after the menu's
 * JSON download. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StubServer server = new StubServer(new File("stubs/data"))) {
            StubNetwork.connectTo(server.port());
            Activity activity = launch();
            TextView banner = activity.findViewById(R.id.tvUpdateBanner);
            runMainLoopUntil(() -> banner.getVisibility() == View.VISIBLE);
            System.out.println("Banner: " + banner.getText());

            activity.findViewById(R.id.hamburger_menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.nav_download_json));
            RecyclerView grid = activity.findViewById(R.id.recyclerView);
            runMainLoopUntil(() -> grid.getAdapter().getItemCount() > 0);
            for (String article : cells(grid, R.id.textId, R.id.textName, R.id.textVendor)) {
                System.out.println("Article: " + article);
            }
        }
    }

    /** MainActivity as Android opens it: the launcher intent that the manifest declares. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Lets the main thread run, as on the phone, until done holds (at most ten seconds). */
    public static void runMainLoopUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Each cell of the grid as the adapter binds it: the given text views joined by " | ". */
    @SuppressWarnings("unchecked")
    public static List<String> cells(RecyclerView grid, int... textViewIds) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) grid.getAdapter();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder cell = adapter.createViewHolder(grid, 0);
            adapter.bindViewHolder(cell, i);
            StringBuilder text = new StringBuilder();
            for (int id : textViewIds) {
                if (text.length() > 0) text.append(" | ");
                text.append(((TextView) cell.itemView.findViewById(id)).getText());
            }
            cells.add(text.toString());
        }
        return cells;
    }
}
