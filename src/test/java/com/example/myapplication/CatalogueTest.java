/*
 * Robolectric tests of the catalogue screen. Each stores a JSON article list through the real
 * ArticleRepository, launches the main activity and checks the grid ids, the vendor spinner, the
 * saved preferences and the dialogs. They cover search, vendor filtering, vendor selection and
 * ordering with its drag handle, the image dialog, scrolling and the menu entries for the three
 * brochures. Preferences live in app_prefs under column_count, selected_vendors and vendor_order,
 * and a relaunch reads them back.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CatalogueTest extends AppTestBase {

    private Activity launchWith(String json) throws Exception {
        // Saving through the repository writes the same articles.json the activity loads, so no
        // network is needed.
        new ArticleRepository().saveRawJson(org.robolectric.RuntimeEnvironment.getApplication(), json);
        return launchMain();
    }

    private static List<String> spinnerEntries(Activity activity) {
        Spinner spinner = activity.findViewById(R.id.vendorSpinner);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) entries.add((String) spinner.getItemAtPosition(i));
        return entries;
    }

    private static SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("app_prefs", 0);
    }

    @Test
    public void launchShowsStoredArticlesInSavedColumns() throws Exception {
        Activity empty = launchMain();
        RecyclerView grid = empty.findViewById(R.id.recyclerView);
        // No stored file means an empty grid, and with no saved column count the grid has 3
        // columns.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Saved before the second launch, so that launch reads 2 columns.
        prefs(empty).edit().putInt("column_count", 2).apply();
        Activity activity = launchWith(TWO_VENDORS);
        grid = activity.findViewById(R.id.recyclerView);
        // The input order is A1, B1, A2, yet the grid groups the ids by vendor, with Алфа first.
        assertEquals(Arrays.asList("A1", "A2", "B1"), ids(activity));
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The first spinner entry stands for all vendors and is followed by each vendor.
        assertEquals(Arrays.asList("Всички", "Алфа", "Бета"), spinnerEntries(activity));
    }

    @Test
    public void searchMatchesNameIdOrVendorInAnyCase() throws Exception {
        Activity activity = launchWith(TWO_VENDORS);
        EditText search = activity.findViewById(R.id.searchBox);
        // Upper-case СОК matches both juice names, so the search ignores case.
        search.setText("СОК");
        assertEquals(Arrays.asList("A1", "A2"), ids(activity));
        // Matches the id B1 in lower case; the next check matches by vendor name.
        search.setText("b1");
        assertEquals(Arrays.asList("B1"), ids(activity));
        search.setText("бета");
        assertEquals(Arrays.asList("B1"), ids(activity));
        search.setText("");
        assertEquals(3, ids(activity).size());
    }

    @Test
    public void vendorSpinnerPicksOneVendorOrAll() throws Exception {
        Activity activity = launchWith(TWO_VENDORS);
        Spinner spinner = activity.findViewById(R.id.vendorSpinner);
        // Position 2 is Бета; the grid updates only after the main loop runs, hence the wait.
        spinner.setSelection(2);
        runUntil(() -> ids(activity).size() == 1);
        assertEquals(Arrays.asList("B1"), ids(activity));
        spinner.setSelection(0);
        runUntil(() -> ids(activity).size() == 3);
    }

    @Test
    public void vendorSelectSavesChoiceAndColumnsThenOpensOrder() throws Exception {
        Activity activity = launchWith(TWO_VENDORS);
        tapMenu(activity, R.id.nav_vendor_select);
        Dialog select = ShadowDialog.getLatestDialog();
        ViewGroup boxes = select.findViewById(R.id.vendor_checkbox_container);
        // One checkbox per vendor.
        assertEquals(2, boxes.getChildCount());
        select.findViewById(R.id.deselect_all_button).performClick();
        assertFalse(((CheckBox) boxes.getChildAt(0)).isChecked());
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        ((Spinner) select.findViewById(R.id.column_count_spinner)).setSelection(3);
        // Spinner position 3 stands for 4 columns, as the checks below show; OK then saves both
        // choices.
        select.findViewById(R.id.vendor_select_ok).performClick();

        assertFalse(select.isShowing());
        assertEquals("Бета", prefs(activity).getString("selected_vendors", null));
        assertEquals(4, prefs(activity).getInt("column_count", 0));
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // OK opens the order dialog next, and it lists only the one selected vendor.
        Dialog order = ShadowDialog.getLatestDialog();
        RecyclerView rows = order.findViewById(R.id.recyclerVendorsOrder);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void savedVendorChoicesAreReadBackAndEmptyMeansAll() throws Exception {
        Activity activity = launchWith(TWO_VENDORS);
        // A saved order naming a vendor that is gone keeps only the vendors still there.
        prefs(activity).edit().putString("selected_vendors", "Алфа").putString("vendor_order", "Гама,Бета,Алфа")
                .putInt("column_count", 2).apply();
        // Relaunched so the saved preferences are read at start.
        activity = launchMain();
        assertEquals(Arrays.asList("Всички", "Алфа"), spinnerEntries(activity));
        // Only Алфа is selected, so B1 is hidden.
        assertEquals(Arrays.asList("A1", "A2"), ids(activity));

        tapMenu(activity, R.id.nav_vendor_select);
        Dialog select = ShadowDialog.getLatestDialog();
        ViewGroup boxes = select.findViewById(R.id.vendor_checkbox_container);
        assertTrue(((CheckBox) boxes.getChildAt(0)).isChecked());
        assertFalse(((CheckBox) boxes.getChildAt(1)).isChecked());
        // Deselecting every vendor means every vendor.
        select.findViewById(R.id.deselect_all_button).performClick();
        select.findViewById(R.id.vendor_select_ok).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSaveOrder).performClick();
        assertEquals("", prefs(activity).getString("selected_vendors", null));
        // The column count left untouched stays as saved.
        assertEquals(2, prefs(activity).getInt("column_count", 0));
        assertEquals(Arrays.asList("Всички", "Бета", "Алфа"), spinnerEntries(activity));
        // The saved order Гама, Бета, Алфа survives as Бета, Алфа and sets the grid order.
        assertEquals(Arrays.asList("B1", "A1", "A2"), ids(activity));
    }

    @Test
    public void vendorOrderDragSavesAndResetRestores() throws Exception {
        Activity activity = launchWith(TWO_VENDORS);
        tapMenu(activity, R.id.nav_vendor_select);
        ShadowDialog.getLatestDialog().findViewById(R.id.vendor_select_ok).performClick();
        Dialog order = ShadowDialog.getLatestDialog();
        RecyclerView rows = order.findViewById(R.id.recyclerVendorsOrder);
        // Rows are laid out on the main loop, so the drag waits until both exist.
        runUntil(() -> rows.getChildCount() == 2);

        // Drag the first row by its handle below the second.
        View handle = rows.getChildAt(0).findViewById(R.id.dragHandle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Eight moves of 10 pixels carry the handle 80 pixels down, and each step lets the main
        // loop run so the drag is processed.
        for (int step = 1; step <= 8; step++) {
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y + step * 10, 0));
            runUntil(() -> true);
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + 80, 0));
        // getCurrentOrder reflects the drop before anything is saved.
        assertEquals(Arrays.asList("Бета", "Алфа"), ((VendorOrderAdapter) rows.getAdapter()).getCurrentOrder());

        order.findViewById(R.id.btnSaveOrder).performClick();
        // The order is saved as vendor names joined by commas.
        assertEquals("Бета,Алфа", prefs(activity).getString("vendor_order", null));
        assertEquals(Arrays.asList("Всички", "Бета", "Алфа"), spinnerEntries(activity));
        assertEquals(Arrays.asList("B1", "A1", "A2"), ids(activity));

        tapMenu(activity, R.id.nav_vendor_select);
        ShadowDialog.getLatestDialog().findViewById(R.id.vendor_select_ok).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        RecyclerView againRows = again.findViewById(R.id.recyclerVendorsOrder);
        // Reopening shows the saved order, and reset then restores Алфа, Бета.
        assertEquals(Arrays.asList("Бета", "Алфа"), ((VendorOrderAdapter) againRows.getAdapter()).getCurrentOrder());
        again.findViewById(R.id.btnResetOrder).performClick();
        assertEquals(Arrays.asList("Алфа", "Бета"), ((VendorOrderAdapter) againRows.getAdapter()).getCurrentOrder());
    }

    @Test
    public void imageTapOpensQrDialogThatCloses() throws Exception {
        Activity activity = launchWith(TWO_VENDORS);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The first cell is A1 of vendor Алфа.
        grid.getChildAt(0).findViewById(R.id.imageView).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Алфа", ((TextView) dialog.findViewById(R.id.dialog_vendor)).getText().toString());
        assertEquals("Ябълков сок", ((TextView) dialog.findViewById(R.id.dialog_name)).getText().toString());
        // The id is shown after the Код: prefix.
        assertEquals("Код: A1", ((TextView) dialog.findViewById(R.id.dialog_id)).getText().toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.dialog_qr)).getDrawable());
        dialog.findViewById(R.id.dialog_close).performClick();
        assertFalse(dialog.isShowing());

        grid.getChildAt(1).findViewById(R.id.imageView).performClick();
        Dialog edge = ShadowDialog.getLatestDialog();
        // A click on the dialog's content area also dismisses it.
        edge.findViewById(android.R.id.content).performClick();
        assertFalse(edge.isShowing());
    }

    @Test
    public void backToTopAndFastScrollerMoveTheGrid() throws Exception {
        // 90 articles give enough rows to scroll.
        Activity activity = launchWith(articles(90));
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        View scroller = activity.findViewById(R.id.fastScrollerCatalog);
        long now = SystemClock.uptimeMillis();
        // A press at the bottom of the fast scroller jumps the grid past item 60.
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, scroller.getHeight() - 1, 0));
        runUntil(() -> layout.findFirstVisibleItemPosition() > 60);

        // The catalogue layout uses the same btnBackToTopPromo id as the brochure screens.
        activity.findViewById(R.id.btnBackToTopPromo).performClick();
        runUntil(() -> layout.findFirstVisibleItemPosition() == 0);
    }

    @Test
    public void menuOpensTheThreeBrochures() throws Exception {
        Activity activity = launchMain();
        int[] items = {R.id.nav_promotions, R.id.nav_promotions_nestle, R.id.nav_promotions_nestle_vtori};
        Class<?>[] screens = {PromotionsActivity.class, PromotionsNestleActivity.class, PromotionsNestleVtoriActivity.class};
        for (int i = 0; i < items.length; i++) {
            tapMenu(activity, items[i]);
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // activity started by that tap.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
