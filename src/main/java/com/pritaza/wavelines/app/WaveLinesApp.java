package com.pritaza.wavelines.app;

import android.app.Application;

import androidx.appcompat.app.c;
import androidx.appcompat.widget.Toolbar;

import app.wave.lines.theme.ThemeStore;

import app.wave.lines.settings.Settings;

import com.pritaza.wavelines.R;

public class WaveLinesApp extends Application {

    public static float density = 1f;
    public static final ThemeStore renderer = new ThemeStore();
    public static final Settings settings = new Settings();

    public static void setupToolbar(c activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.C(toolbar);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        renderer.init(this);
        settings.init(this);

        density = getResources().getDisplayMetrics().density;
    }
}
