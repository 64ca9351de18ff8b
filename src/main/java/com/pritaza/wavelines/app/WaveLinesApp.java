/*
 * Holds process-wide state set up once in onCreate: a theme store, settings and the screen density
 * that other classes multiply by to turn dp values into pixels. The toolbar helper makes a
 * layout's toolbar the activity's action bar when the layout has one.
 */
package com.pritaza.wavelines.app;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.wave.lines.theme.ThemeStore;

import app.wave.lines.settings.Settings;

import com.pritaza.wavelines.R;

public class WaveLinesApp extends Application {

    public static float density = 1f;
    public static final ThemeStore themeStore = new ThemeStore();
    public static final Settings settings = new Settings();

    public static void setupToolbar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
        }
    }

    public static void init(Context context) {
        themeStore.init(context);
        settings.init(context);

        // Read after the store and settings are set up; until init runs, density stays 1, so dp
        // sizes equal pixels.
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        init(this);
    }
}
