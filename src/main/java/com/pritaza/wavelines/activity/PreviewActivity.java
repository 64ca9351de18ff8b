/*
 * Shows one theme full screen and closes on a tap. start packs the Parcelable theme under the
 * "theme" extra, and onCreate reads it back into the ThemePreview. On Lollipop and above, the
 * window lays out behind transparent status and navigation bars.
 */
package com.pritaza.wavelines.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.pritaza.wavelines.R;
import com.pritaza.wavelines.widget.ThemePreview;

import app.wave.lines.theme.Theme;

public class PreviewActivity extends AppCompatActivity {
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void applyFullscreenFlags(Window window) {
		// Below Lollipop, no flags are set and the bars keep their normal colors.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

		int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		window.getDecorView().setSystemUiVisibility(systemUiFlags);
		window.setStatusBarColor(Color.TRANSPARENT);
		window.setNavigationBarColor(Color.TRANSPARENT);
	}

	public static void start(Context context, Theme theme) {
		Intent intent = new Intent(context, PreviewActivity.class);
		intent.putExtra("theme", theme);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		applyFullscreenFlags(getWindow());
		setContentView(R.layout.activity_preview);

		ThemePreview themeView = findViewById(R.id.theme_view);
		themeView.setTheme(
			getIntent().getExtras().getParcelable("theme"));
		themeView.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
	}
}
