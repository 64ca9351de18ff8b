package com.pritaza.wavelines.service;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pritaza.wavelines.app.WaveLinesApp;

public class ThemeWallpaper {

    /**
     * Makes the theme the wallpaper's; while no wallpaper engine runs, the system's live wallpaper
     * picker is opened on this app's wallpaper.
     */
    public static void apply(Context context, long themeId) {
        WaveLinesApp.settings.setWallpaperThemeId(themeId);
        if (!WaveLinesWallpaperService.isEngineReady()) {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(context, WaveLinesWallpaperService.class));
            context.startActivity(intent);
        }
    }
}
