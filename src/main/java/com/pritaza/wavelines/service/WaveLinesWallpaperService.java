/*
 * Live wallpaper whose engine paints the wave renderer each frame with the theme chosen in
 * settings. The engine listens to the shared preferences from its creation until onDestroy and
 * reapplies the theme on every change. A static flag tells other code whether an engine has had
 * its surface sized.
 */
package com.pritaza.wavelines.service;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import app.wave.draw.WaveLinesRenderer;

import com.pritaza.wavelines.app.WaveLinesApp;

public class WaveLinesWallpaperService extends AnimatedWallpaperService {

    /**
     * Static, so it is shared by every engine: any engine that sizes its surface sets it, and any
     * destroyed engine clears it, even if another engine is still running.
     */
    private static boolean engineReady = false;

    public static boolean isEngineReady() {
        return engineReady;
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WaveEngine();
    }

    private class WaveEngine extends FrameEngine {

        private final WaveLinesRenderer waveRenderer = new WaveLinesRenderer();
        private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                        // Runs for any key, not only the theme id, so each preference change
                        // reloads the theme.
                        updateTheme();
                    }
                };

        WaveEngine() {
            // Registered here and unregistered in onDestroy; the two must stay paired, or the
            // listener outlives the engine.
            WaveLinesApp.settings.preferences().registerOnSharedPreferenceChangeListener(prefsListener);
            updateTheme();
        }

        private void updateTheme() {
            // Going back to 32 ms undoes any slow-frame growth from the previous theme.
            resetFrameDelay();
            waveRenderer.setConfig(WaveLinesApp.themeStore.getTheme(WaveLinesApp.settings.getWallpaperThemeId()));
        }

        @Override
        protected void drawFrame(Canvas canvas, long time) {
            waveRenderer.drawFrame(canvas, time);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            waveRenderer.setSize(width, height);
            engineReady = true;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            WaveLinesApp.settings.preferences().unregisterOnSharedPreferenceChangeListener(prefsListener);
            engineReady = false;
        }
    }
}
