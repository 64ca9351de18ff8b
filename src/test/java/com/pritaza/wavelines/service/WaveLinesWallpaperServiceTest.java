/*
 * Robolectric tests for the live wallpaper. Each test seeds WaveLinesApp's themeStore and
 * settings, passes a bitmap to Host.showWallpaper, then advances the main looper with runFor and
 * reads colours off that bitmap. Together they check that the engine draws the theme chosen in
 * settings, animates only while visible, follows changes to the setting and to stored themes once
 * the pager shows them, and draws the first stored theme on a fresh install. The last test checks
 * that after the engine is destroyed, a long press in the gallery starts the system live-wallpaper
 * picker.
 */
package com.pritaza.wavelines.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import androidx.recyclerview.widget.RecyclerView;

import com.pritaza.wavelines.Host;
import com.pritaza.wavelines.R;
import com.pritaza.wavelines.activity.ThemeActivity;
import com.pritaza.wavelines.app.WaveLinesApp;

import app.wave.lines.theme.Theme;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveLinesWallpaperServiceTest {

    /**
     * Uses Theme's full constructor with fixed settings so only the colours differ between test
     * themes; the second array is zero-filled and the same length as colors.
     */
    private static Theme theme(int... colors) {
        return new Theme(false, true, false, 4, 2, 0.1f, 2f, 0f, 0.2f, 0f, 0, colors,
                new int[colors.length]);
    }

    /**
     * Samples every fourth pixel in both directions, giving 30 by 50 samples on a 120 by 200
     * frame, which is enough to find solid theme colours.
     */
    private static Set<Integer> colorsOf(Bitmap frame) {
        Set<Integer> colors = new HashSet<>();
        for (int x = 0; x < frame.getWidth(); x += 4) {
            for (int y = 0; y < frame.getHeight(); y += 4) colors.add(frame.getPixel(x, y));
        }
        return colors;
    }

    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void drawsTheWallpapersThemeAnimatedWhileVisibleAndSwitchesWithTheSetting()
            throws Exception {
        // The store already holds theme 1, so these two become ids 2 and 3; setting 2 picks the
        // red and blue theme.
        WaveLinesApp.themeStore.saveTheme(theme(Color.RED, Color.BLUE));
        WaveLinesApp.themeStore.saveTheme(theme(Color.GREEN, Color.YELLOW));
        WaveLinesApp.settings.setWallpaperThemeId(2);
        Bitmap frame = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        WallpaperService.Engine engine = Host.showWallpaper(frame);

        assertTrue(colorsOf(frame).contains(Color.RED));
        assertTrue(colorsOf(frame).contains(Color.BLUE));
        Bitmap shown = frame.copy(Bitmap.Config.ARGB_8888, false);
        runFor(200);
        assertFalse(shown.sameAs(frame));

        // While hidden, 200 ms of looper time leaves the frame unchanged.
        engine.onVisibilityChanged(false);
        shown = frame.copy(Bitmap.Config.ARGB_8888, false);
        runFor(200);
        assertTrue(shown.sameAs(frame));

        engine.onVisibilityChanged(true);
        // With the wallpaper visible again, switching the setting to 3 shows green and removes red
        // within 100 ms.
        WaveLinesApp.settings.setWallpaperThemeId(3);
        runFor(100);
        assertTrue(colorsOf(frame).contains(Color.GREEN));
        assertFalse(colorsOf(frame).contains(Color.RED));
    }

    @Test
    public void drawsTheWallpapersThemeAsEditedOnceThePagerShowsItAgain() throws Exception {
        WaveLinesApp.themeStore.saveTheme(theme(Color.RED, Color.BLUE));
        WaveLinesApp.settings.setWallpaperThemeId(2);
        Bitmap frame = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        Host.showWallpaper(frame);

        // Theme 2, the wallpaper's theme, is rewritten in the store. The new colours appear in the
        // frame after the pager opens at index 1.
        WaveLinesApp.themeStore.updateTheme(2, theme(Color.CYAN, Color.MAGENTA));
        Host.follow(new Intent(RuntimeEnvironment.getApplication(), ThemeActivity.class)
                .putExtra("theme_index", 1));
        runFor(100);
        assertTrue(colorsOf(frame).contains(Color.CYAN));
        assertFalse(colorsOf(frame).contains(Color.RED));
    }

    @Test
    public void aNewInstallDrawsTheStoresFirstTheme() throws Exception {
        Bitmap frame = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        Host.showWallpaper(frame);
        // With nothing seeded, the frame contains the first colour of store theme 1.
        assertTrue(colorsOf(frame).contains(WaveLinesApp.themeStore.getTheme(1).colors[0]));
    }

    @Test
    public void onceTheEngineIsDestroyedALongPressInTheGalleryAsksForThePickerAgain()
            throws Exception {
        WallpaperService.Engine engine = Host.showWallpaper(
                Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888));
        RecyclerView grid = Host.launch().findViewById(R.id.themes);
        // While the engine is alive, a long press starts no activity. After onDestroy, the same
        // long press starts ACTION_CHANGE_LIVE_WALLPAPER.
        grid.getChildAt(0).performLongClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        engine.onDestroy();
        grid.getChildAt(0).performLongClick();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
