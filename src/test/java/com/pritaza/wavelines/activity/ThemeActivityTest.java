/*
 * Robolectric tests for ThemeActivity, the theme pager. Each test reaches the screen either by
 * tapping a gallery cell (open) or by resolving an incoming intent to its handler (receive), then
 * works the toolbar menu, touch gestures and dialogs. Results are read back from WaveLinesApp's
 * themeStore as a cursor-ordered id array, from settings, from the title built by R.string.themes
 * with a position and a count, and from intents and toasts caught by Robolectric shadows. Time is
 * moved by hand with idleFor on the main looper and ShadowSystemClock, so animations and delayed
 * UI changes are checked deterministically.
 */
package com.pritaza.wavelines.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.wave.lines.theme.Theme;

import com.pritaza.wavelines.Host;
import com.pritaza.wavelines.R;
import com.pritaza.wavelines.app.WaveLinesApp;
import com.pritaza.wavelines.widget.ThemePagerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    /**
     * This application gives shadowOf access to started activities, the package manager and the
     * content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeSelectsTheNextThemeDrawnAnimatedWhileResumed() throws Exception {
        // Together with the store's starting theme, addThemes(2) yields three ids; the pager opens
        // at position 0.
        long[] ids = addThemes(2);
        ThemeActivity activity = open(0);
        ThemePagerView pager = activity.findViewById(R.id.themes);
        // The bitmap is sized to the pager and passed to Host.showSurface. Later checks compare
        // its contents across simulated time.
        Bitmap frame = Bitmap.createBitmap(pager.getWidth(), pager.getHeight(),
                Bitmap.Config.ARGB_8888);
        Host.showSurface(pager, frame);

        // A leftward drag from x 200 to 60 within 40 ms moves the pager forward one page.
        touch(pager, 0, MotionEvent.ACTION_DOWN, 200);
        touch(pager, 10, MotionEvent.ACTION_MOVE, 180);
        touch(pager, 20, MotionEvent.ACTION_MOVE, 60);
        touch(pager, 40, MotionEvent.ACTION_UP, 60);
        // The clock advances 300 ms and the looper runs 20 ms. After that, the title reads
        // position 2 of 3 and the selected id is ids[1].
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        idleFor(20);
        assertEquals(activity.getString(R.string.themes, 2, 3), activity.getTitle().toString());
        assertEquals(ids[1], pager.getSelectedThemeId());

        // The frame changes over 100 ms while resumed, showing that it animates. After onPause,
        // the same 100 ms leaves it unchanged.
        Bitmap before = frame.copy(Bitmap.Config.ARGB_8888, false);
        idleFor(100);
        assertFalse(frame.sameAs(before));

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        before = frame.copy(Bitmap.Config.ARGB_8888, false);
        idleFor(100);
        assertTrue(frame.sameAs(before));
    }

    @Test
    public void addThemeStoresAndSelectsIt() throws Exception {
        ThemeActivity activity = open(0);
        // From the single starting theme, an add gives two; the new, last id is selected and the
        // title reads 2 of 2.
        click(activity, R.id.add_theme);
        long[] ids = ids();
        assertEquals(2, ids.length);
        assertEquals(ids[1], ((ThemePagerView) activity.findViewById(R.id.themes)).getSelectedThemeId());
        assertEquals(activity.getString(R.string.themes, 2, 2), activity.getTitle().toString());
    }

    @Test
    public void deleteThemeAfterConfirmKeepsOneAndMovesTheWallpaper() throws Exception {
        long[] ids = addThemes(2);
        // The wallpaper is set to the second of the three themes.
        WaveLinesApp.settings.setWallpaperThemeId(ids[1]);
        ThemeActivity activity = open(0);

        // Deleting the first theme leaves the wallpaper on ids[1]. Deleting the wallpaper theme
        // next moves the setting to ids[2], the only theme left, and the title reads 1 of 1. A
        // third delete leaves that last theme in the store.
        delete(activity);
        assertNull(WaveLinesApp.themeStore.getTheme(ids[0]));
        assertEquals(ids[1], WaveLinesApp.settings.getWallpaperThemeId());

        delete(activity);
        assertNull(WaveLinesApp.themeStore.getTheme(ids[1]));
        assertEquals(ids[2], WaveLinesApp.settings.getWallpaperThemeId());
        assertEquals(activity.getString(R.string.themes, 1, 1), activity.getTitle().toString());

        delete(activity);
        assertNotNull(WaveLinesApp.themeStore.getTheme(ids[2]));
    }

    @Test
    public void duplicateThemeStoresACopyAndSelectsIt() throws Exception {
        ThemeActivity activity = open(0);
        click(activity, R.id.duplicate_theme);
        long[] ids = ids();
        assertEquals(2, ids.length);
        // The copy is compared through toJson, so every field that serialises must match the
        // original.
        assertEquals(WaveLinesApp.themeStore.getTheme(ids[0]).toJson(),
                WaveLinesApp.themeStore.getTheme(ids[1]).toJson());
        assertEquals(ids[1], ((ThemePagerView) activity.findViewById(R.id.themes)).getSelectedThemeId());
    }

    @Test
    public void setThemeMakesItTheWallpaperAndMarksTheIcon() throws Exception {
        long[] ids = addThemes(1);
        // open(1) shows the second theme, which is not yet the wallpaper, so the set_theme icon
        // starts as the unset drawable.
        ThemeActivity activity = open(1);
        assertEquals(R.drawable.ic_wallpaper_unset, icon(activity));

        click(activity, R.id.set_theme);
        assertEquals(ids[1], WaveLinesApp.settings.getWallpaperThemeId());
        assertEquals(R.drawable.ic_wallpaper_set, icon(activity));
    }

    @Test
    public void shareThemeSendsItsJson() throws Exception {
        ThemeActivity activity = open(0);
        click(activity, R.id.share_theme);
        // The share must arrive as a chooser wrapping an ACTION_SEND of type application/json
        // whose text is the only theme's JSON.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        assertEquals(WaveLinesApp.themeStore.getTheme(ids()[0]).toJson(),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importStoresTheSentThemeAndRejectsUnreadableText() throws Exception {
        Theme sent = new Theme();
        // receive resolves the intent through the package manager, so this also checks that an
        // application/json ACTION_SEND reaches ThemeActivity.
        ThemeActivity activity = receive(new Intent(Intent.ACTION_SEND).setType("application/json")
                .putExtra(Intent.EXTRA_TEXT, sent.toJson()));
        long[] ids = ids();
        assertEquals(2, ids.length);
        assertEquals(sent.toJson(), WaveLinesApp.themeStore.getTheme(ids[1]).toJson());
        assertEquals(activity.getString(R.string.themes, 2, 2), activity.getTitle().toString());

        Uri uri = Uri.parse("content://com.example.files/theme.json");
        // A content URI served by the shadow resolver supplies the JSON bytes; an ACTION_VIEW of
        // it as text/plain must import a third theme.
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(sent.toJson().getBytes("UTF-8")));
        receive(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain"));
        ids = ids();
        assertEquals(3, ids.length);
        assertEquals(sent.toJson(), WaveLinesApp.themeStore.getTheme(ids[2]).toJson());

        // Text that does not parse shows the import error toast and adds nothing, so the count
        // stays at 3.
        receive(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "not a theme"));
        assertEquals(app.getString(R.string.error_importing_theme),
                ShadowToast.getTextOfLatestToast());
        assertEquals(3, ids().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importImageMakesAThemeOfItsColoursOrShowsTheError() throws Exception {
        // Builds a 16 by 8 image whose left half is one colour and right half another. The
        // resulting theme must hold exactly these two colours, in that order.
        int[] pixels = new int[16 * 8];
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = i % 16 < 8 ? 0xFFF80000 : 0xFF000080;
        }
        Bitmap image = Bitmap.createBitmap(pixels, 16, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri uri = Uri.parse("content://com.example.files/image.png");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(bytes));

        receive(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri));
        long[] ids = ids();
        assertEquals(2, ids.length);
        assertArrayEquals(new int[] {0xFFF80000, 0xFF000080},
                WaveLinesApp.themeStore.getTheme(ids[1]).colors);

        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(new byte[] {1, 2, 3}));
        ThemeActivity activity = receive(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri));
        assertEquals(app.getString(R.string.error_importing_theme),
                ShadowToast.getTextOfLatestToast());
        // A failed image import still lands in ThemeActivity, with the pager unchanged at two
        // themes.
        assertEquals(2, ((ThemePagerView) activity.findViewById(R.id.themes)).getCount());
        // Clearing the toasts means the next check can only pass on a new error, caused by a send
        // with no EXTRA_STREAM.
        ShadowToast.reset();
        receive(new Intent(Intent.ACTION_SEND).setType("image/png"));
        assertEquals(app.getString(R.string.error_importing_theme),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, ids().length);
    }

    @Test
    public void tapHidesTheBarsAndControlsAndTheNextTapShowsThem() throws Exception {
        ThemeActivity activity = open(0);
        ThemePagerView pager = activity.findViewById(R.id.themes);
        View controls = activity.findViewById(R.id.main_layout);
        View decor = activity.getWindow().getDecorView();

        // The tap sets the fullscreen and hide-navigation flags together. The action bar and
        // controls are checked only after 500 ms of looper time.
        tap(pager);
        int hide = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hide, decor.getSystemUiVisibility() & hide);
        idleFor(500);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.INVISIBLE, controls.getVisibility());

        tap(pager);
        assertEquals(0, decor.getSystemUiVisibility() & hide);
        idleFor(500);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void editThemeOpensTheEditorOnTheSelectedTheme() throws Exception {
        long[] ids = addThemes(1);
        ThemeActivity activity = open(1);
        // The editor must start on EditorActivity with the selected theme's id in the long extra
        // "id". Following that intent must give an activity that is not finishing.
        activity.findViewById(R.id.edit_theme).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, EditorActivity.class), intent.getComponent());
        assertEquals(ids[1], intent.getLongExtra("id", 0));
        assertFalse(Host.follow(intent).isFinishing());
    }

    /**
     * Saves count default themes and returns every id in the store, including ones saved earlier.
     * With the single starting theme seen in these tests, addThemes(2) returns three ids.
     */
    private static long[] addThemes(int count) {
        for (int i = 0; i < count; ++i) {
            WaveLinesApp.themeStore.saveTheme(new Theme());
        }
        return ids();
    }

    /**
     * Reads column 0 in cursor order, indexed by cursor position, so ids[i] matches grid and pager
     * position i as the tests use it. The cursor is closed afterwards.
     */
    private static long[] ids() {
        Cursor cursor = WaveLinesApp.themeStore.queryThemes();
        long[] ids = new long[cursor.getCount()];
        while (cursor.moveToNext()) {
            ids[cursor.getPosition()] = cursor.getLong(0);
        }
        cursor.close();
        return ids;
    }

    /**
     * Reaches the pager the way a user does: launch the gallery, tap child index, then follow the
     * intent it started. index must be a laid-out child of the grid.
     */
    private ThemeActivity open(int index) throws Exception {
        RecyclerView grid = Host.launch().findViewById(R.id.themes);
        grid.getChildAt(index).performClick();
        return (ThemeActivity) Host.follow(shadowOf(app).getNextStartedActivity());
    }

    /**
     * The target is whichever activity the package manager resolves for the intent, made explicit
     * by class name. If nothing matches, info is null and this throws; if another class handles
     * it, the cast fails.
     */
    private ThemeActivity receive(Intent intent) throws Exception {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return (ThemeActivity) Host.follow(intent);
    }

    /**
     * The menu is read from the toolbar with id action_bar, the bar the activity uses as its
     * action bar.
     */
    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /**
     * performIdentifierAction runs the item's action as a tap would, then the UI is settled so
     * stored changes are visible.
     */
    private static void click(Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        Host.settle();
    }

    /**
     * Returns the resource id the set_theme icon was created from, which tells the set drawable
     * from the unset one.
     */
    private static int icon(Activity activity) {
        return shadowOf(menu(activity).findItem(R.id.set_theme).getIcon()).getCreatedFromResId();
    }

    /**
     * Confirms the delete by pressing the positive button of the most recent dialog.
     */
    private static void delete(Activity activity) {
        click(activity, R.id.delete_theme);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    private static void touch(View view, long time, int action, float x) {
        // A single-pointer event at y 100 with down time 0. It is recycled after dispatch because
        // obtain takes events from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        // Down and up 50 ms apart at the same x count as a tap, not a drag.
        touch(view, 0, MotionEvent.ACTION_DOWN, 100);
        touch(view, 50, MotionEvent.ACTION_UP, 100);
    }

    /**
     * Runs the main-looper tasks that fall due within millis of simulated time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
