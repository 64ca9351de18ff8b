package app.wave.lines.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the wallpaper's theme and the gallery's column count.
 */
public class Settings {

    private static final String WALLPAPER_THEME_ID = "wallpaper_theme_id";
    private static final String SPAN_COUNT = "span_count";

    private SharedPreferences preferences;

    public void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public SharedPreferences preferences() {
        return preferences;
    }

    /** Until a theme is chosen, the wallpaper's theme is a new store's first theme. */
    public long getWallpaperThemeId() {
        return preferences.getLong(WALLPAPER_THEME_ID, 1);
    }

    public void setWallpaperThemeId(long id) {
        preferences.edit().putLong(WALLPAPER_THEME_ID, id).apply();
    }

    public int getSpanCount() {
        return preferences.getInt(SPAN_COUNT, 2);
    }

    public void saveSpanCount(int spanCount) {
        preferences.edit().putInt(SPAN_COUNT, spanCount).apply();
    }
}
