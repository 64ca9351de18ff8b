/*
 * Robolectric tests that drive the theme gallery through its grid: each test first seeds
 * WaveLinesApp's static themeStore or settings, then launches the gallery and inspects the
 * RecyclerView's children, its GridLayoutManager span count and the intents the activity starts.
 * The setup must come before launch because the assertions depend on what the gallery finds when
 * it starts. grid and spanCount look up the grid and its column count. draw renders a laid-out
 * child into a bitmap so pixel colours can be read. pinch and event build a two-finger gesture
 * that changes the column count.
 */
package com.pritaza.wavelines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.pritaza.wavelines.Host;
import com.pritaza.wavelines.R;
import com.pritaza.wavelines.app.WaveLinesApp;

import app.wave.lines.theme.Theme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * NATIVE graphics mode makes View.draw produce real pixels, which the getPixel checks in the first
 * test depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    private static RecyclerView grid(Activity gallery) {
        return gallery.findViewById(R.id.themes);
    }

    /**
     * The cast assumes the grid's layout manager is a GridLayoutManager; any other manager would
     * throw ClassCastException here.
     */
    private static int spanCount(Activity gallery) {
        return ((GridLayoutManager) grid(gallery).getLayoutManager()).getSpanCount();
    }

    /**
     * Renders the view at its current laid-out size; a view with zero width or height would make
     * createBitmap throw, so call this only after layout.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void showsStoredThemesAsSquareThumbnailsWithTheWallpapersMarked() throws Exception {
        // Saving one theme yields two cells, so the store already holds one theme before the test.
        // Wallpaper id 2 then marks the second cell, which means ids run one above grid positions
        // in this setup.
        WaveLinesApp.themeStore.saveTheme(new Theme());
        WaveLinesApp.settings.setWallpaperThemeId(2);
        Activity gallery = Host.launch();
        RecyclerView grid = grid(gallery);

        assertEquals(2, grid.getChildCount());
        View plain = grid.getChildAt(0);
        View marked = grid.getChildAt(1);
        // A cell width of half the grid means two columns with the stored settings; equal width
        // and height makes each cell square.
        assertEquals(grid.getWidth() / 2, plain.getWidth());
        assertEquals(plain.getWidth(), plain.getHeight());
        assertFalse(plain.isSelected());
        assertTrue(marked.isSelected());
        int accent = ContextCompat.getColor(grid.getContext(), R.color.accent);
        // Pixel (1, 1) sits at the cell's edge: it must be the accent colour on the marked cell
        // and something else on the plain one. The plain cell's centre must not be 0, showing that
        // a thumbnail was drawn.
        assertNotEquals(accent, draw(plain).getPixel(1, 1));
        assertEquals(accent, draw(marked).getPixel(1, 1));
        assertNotEquals(0, draw(plain).getPixel(plain.getWidth() / 2, plain.getHeight() / 2));

        // A theme edited elsewhere is drawn anew when the gallery comes back.
        WaveLinesApp.themeStore.updateTheme(1, new Theme(new int[] {0xFF00FF00, 0xFF0000FF}));
        // Pausing and resuming through the instrumentation keeps the same activity, so the same
        // plain child view can be checked. isDirty shows it was invalidated after updateTheme(1,
        // ...) changed its theme.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(gallery);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(gallery);
        Host.settle();
        assertTrue(plain.isDirty());
    }

    @Test
    public void addThemeStoresOneAndScrollsToTheEnd() throws Exception {
        Activity gallery = Host.launch();
        // The store starts with one theme, so seven clicks should leave eight items; the grid is
        // settled after each click, before the next one.
        for (int i = 0; i < 7; ++i) {
            gallery.findViewById(R.id.add_theme).performClick();
            Host.settle();
        }

        RecyclerView grid = grid(gallery);
        assertEquals(8, grid.getAdapter().getItemCount());
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        // Position 7 is the eighth item, so the grid scrolled to the end. A first visible position
        // above 0 shows that the eight items did not all fit, so a scroll really happened.
        assertEquals(7, layout.findLastVisibleItemPosition());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void columnCountIsPickedPinchedSavedAndRestoredClamped() throws Exception {
        // The controller, rather than a plain launch, is kept so the activity can later be paused,
        // stopped and destroyed.
        ActivityController<GalleryActivity> controller =
                Robolectric.buildActivity(GalleryActivity.class).setup();
        Host.settle();
        Activity gallery = controller.get();
        shadowOf(gallery).clickMenuItem(R.id.change_layout);
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the second entry of the layout picker gives three columns.
        shadowOf(picker).clickOnItem(1);
        assertEquals(3, spanCount(gallery));

        // First pinch: the finger gap grows from 100 to 500, and the count drops from 3 to 2.
        // Second pinch: the gap shrinks from 600 to 300, and the count rises back to 3. A third
        // identical pinch leaves 3, which is the upper bound.
        pinch(grid(gallery), 300, 400, 100, 600);
        assertEquals(2, spanCount(gallery));
        pinch(grid(gallery), 100, 700, 250, 550);
        assertEquals(3, spanCount(gallery));
        pinch(grid(gallery), 100, 700, 250, 550);
        assertEquals(3, spanCount(gallery));

        // After destroy, a fresh launch still shows 3, so the count set by pinching was saved.
        controller.pause().stop().destroy();
        assertEquals(3, spanCount(Host.launch()));

        // Out-of-range saved values are clamped at launch: 7 comes back as 3 and 1 as 2, so the
        // allowed range here is two to three columns.
        WaveLinesApp.settings.saveSpanCount(7);
        assertEquals(3, spanCount(Host.launch()));
        WaveLinesApp.settings.saveSpanCount(1);
        assertEquals(2, spanCount(Host.launch()));
    }

    /** Two fingers moving from x1 and x2 to x3 and x4 on one row, 300 ms apart. */
    private static void pinch(View view, float x1, float x2, float x3, float x4) {
        // All events share this down time. Event times step 0, 300 and 600 ms, moving both fingers
        // through their midpoints to the final positions.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[2];
        // Pointer ids 0 and 1 stay fixed for the whole gesture so the receiver can track each
        // finger.
        for (int i = 0; i < 2; ++i) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
        }
        // With a count of 1, only the first pointer (at x1) is part of the event, even though the
        // arrays hold two.
        view.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, pointers, 1, x1, x2));
        // The pointer index 1 is shifted into the index bits, so this POINTER_DOWN reports the
        // second finger.
        view.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers, 2, x1, x2));
        // Example: 300→100 and 400→600 place the fingers at 200 and 500 at 300 ms.
        view.dispatchTouchEvent(event(down, down + 300, MotionEvent.ACTION_MOVE, pointers, 2,
                (x1 + x3) / 2, (x2 + x4) / 2));
        view.dispatchTouchEvent(event(down, down + 600, MotionEvent.ACTION_MOVE, pointers, 2,
                x3, x4));
        // The second finger lifts first, at its final position; the ACTION_UP with count 1 then
        // ends the gesture.
        view.dispatchTouchEvent(event(down, down + 600, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers, 2, x3, x4));
        view.dispatchTouchEvent(event(down, down + 600, MotionEvent.ACTION_UP, pointers, 1, x3, x4));
    }

    private static MotionEvent event(long down, long time, int action,
                                     MotionEvent.PointerProperties[] pointers, int count,
                                     float x1, float x2) {
        // Both arrays always hold two entries; count decides how many of them obtain reads.
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] xs = {x1, x2};
        for (int i = 0; i < 2; ++i) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // A fixed y of 200 keeps both fingers on one row, so the gap between them is purely
            // horizontal.
            coords[i].y = 200;
        }
        // The remaining arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0.
        return MotionEvent.obtain(down, time, action, count, pointers, coords, 0, 0, 1, 1, 0, 0,
                0, 0);
    }

    @Test
    public void tapOpensThePagerAtThatPosition() throws Exception {
        WaveLinesApp.themeStore.saveTheme(new Theme());
        Activity gallery = Host.launch();
        // Tapping the second cell must start ThemeActivity with theme_index 1, which is the grid
        // position and not the theme id.
        grid(gallery).getChildAt(1).performClick();

        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ThemeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("theme_index", -1));
    }

    @Test
    public void longPressMakesThatThemeTheWallpapersAndMovesTheMark() throws Exception {
        WaveLinesApp.themeStore.saveTheme(new Theme());
        Activity gallery = Host.launch();
        RecyclerView grid = grid(gallery);
        // performLongClick returns true when the long click is consumed. Afterwards, wallpaper id
        // 2 belongs to the second cell, and the selection mark moves off the first cell.
        assertTrue(grid.getChildAt(1).performLongClick());
        Host.settle();

        assertEquals(2, WaveLinesApp.settings.getWallpaperThemeId());
        assertFalse(grid.getChildAt(0).isSelected());
        assertTrue(grid.getChildAt(1).isSelected());
    }
}
