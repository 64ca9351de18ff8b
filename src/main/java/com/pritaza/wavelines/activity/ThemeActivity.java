/*
 * Pages through the stored themes, with menu actions to add, duplicate, delete, share or set a
 * theme as wallpaper. It also imports themes from incoming SEND and VIEW intents carrying JSON,
 * plain text or an image. Changes end in loadThemes, which queries the store on a background task
 * and binds the cursor to the pager at a given index; -1 means past the end. The progress view's
 * visibility is the busy flag shared by loadThemes and importImage. On Lollipop and above, a pager
 * tap toggles immersive mode; below that, a tap opens PreviewActivity. onPause closes the cursor
 * and stops redrawing, and onResume reloads and restarts both.
 */
package com.pritaza.wavelines.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.palette.graphics.Palette;

import com.pritaza.wavelines.R;
import com.pritaza.wavelines.app.WaveLinesApp;
import com.pritaza.wavelines.service.ThemeWallpaper;
import com.pritaza.wavelines.widget.ThemePagerView;

import app.wave.draw.ScaledBitmapLoader;
import app.wave.lines.theme.Theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class ThemeActivity extends AppCompatActivity {
	private ThemePagerView themePager;
	private MenuItem setThemeMenuItem;
	private View mainLayout;
	private View progressView;

	// Only set on Lollipop and above.
	private View decorView;
	// Whether the system bars are currently hidden.
	private boolean uiHidden = false;

	private void addNewTheme() {
		saveAndApplyTheme(new Theme());
	}

	private void saveAndApplyTheme(Theme theme) {
		WaveLinesApp.themeStore.saveTheme(theme);
		// Loading with -1 skips the busy check and binds at the end of the list.
		loadThemes(-1);
	}

	private void extractPalette(Bitmap bitmap) {
		// The six swatch colors are collected in this order, those missing are dropped, and the
		// rest become a new saved theme.
		Palette.from(bitmap).generate(
			new Palette.PaletteAsyncListener() {
				@Override
				public void onGenerated(Palette palette) {
					// 0 is the default when a swatch is missing.
					applyColors(removeZeroColors(new int[] {
						palette.getVibrantColor(0),
						palette.getDarkVibrantColor(0),
						palette.getLightVibrantColor(0),
						palette.getMutedColor(0),
						palette.getDarkMutedColor(0),
						palette.getLightMutedColor(0),
					}));
				}
			});
	}

	@SuppressLint("StaticFieldLeak")
	private void importImage(final Context context, final Uri uri) {
		if (uri == null) return;
		// While a load or another import is running, this import is dropped.
		if (progressView.getVisibility() == View.VISIBLE) return;
		progressView.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// Runs off the main thread and passes 512 as the loader's size argument.
				return ScaledBitmapLoader.loadScaledBitmap(context, uri, 512);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				progressView.setVisibility(View.GONE);
				// A bitmap that can't be loaded shows the toast, and the themes that onResume
				// skipped while the import ran are loaded.
				if (bitmap == null) {
					Toast.makeText(context, R.string.error_importing_theme,
						Toast.LENGTH_SHORT).show();
					refreshThemes();
					return;
				}
				// The progress view is already hidden here; the palette's result goes on to
				// saveAndApplyTheme, which reloads with -1.
				extractPalette(bitmap);
			}
		}.execute();
	}

	private void applyColors(int[] colors) {
		saveAndApplyTheme(new Theme(colors));
	}

	private void confirmDelete(final long themeId) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.delete_theme)
			.setMessage(R.string.sure_to_delete_theme)
			.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTheme(themeId);
					}
				})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private void deleteTheme(long themeId) {
		// Always keep at least one theme.
		if (themePager.getCount() < 2) return;

		// After the delete, the pager reloads at its current index.
		WaveLinesApp.themeStore.deleteTheme(themeId);
		refreshThemes();

		// If the deleted theme was the wallpaper, switch the wallpaper to
		// another theme.
		if (WaveLinesApp.settings.getWallpaperThemeId() == themeId) {
			// The store's first theme takes over as wallpaper, and the icon is updated for the
			// page now shown.
			WaveLinesApp.settings.setWallpaperThemeId(WaveLinesApp.themeStore.getFirstThemeId());
			refreshCurrentMenuIcon();
		}
	}

	private void duplicateTheme(long themeId) {
		// The theme read by id is passed back to saveTheme, and the pager then loads at the end.
		saveAndApplyTheme(WaveLinesApp.themeStore.getTheme(themeId));
	}

	private static String readTextFromUri(ContentResolver contentResolver, Uri uri) {
		if (uri == null) return null;
		try (InputStream inputStream = contentResolver.openInputStream(uri)) {
			if (inputStream == null) return null;
			// The bytes are decoded at once, so a character split between two reads stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int byteCount;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((byteCount = inputStream.read(buffer)) > 0) {
				bytes.write(buffer, 0, byteCount);
			}
			return bytes.toString("UTF-8");
		} catch (IOException ignored) {
			// Any read failure, including a missing file, gives null, which the caller reports as
			// a failed import.
			return null;
		}
	}

	private static int[] removeZeroColors(int[] colors) {
		// Nonzero colors are packed to the front, then copied into an array of exactly that
		// length; {a, 0, b} becomes {a, b}. A color whose int value is 0 is dropped as well.
		int[] tempColors = new int[colors.length];
		int index = 0;
		for (int color: colors) {
			if (color != 0) tempColors[index++] = color;
		}
		int[] cleanColors = new int[index];
		System.arraycopy(tempColors, 0, cleanColors, 0, index);
		return cleanColors;
	}

	private void handleIncomingIntent(Intent intent) {
		String action = intent.getAction();
		if (!Intent.ACTION_SEND.equals(action)
			&& !Intent.ACTION_VIEW.equals(action)) return;

		// Make sure this is only executed once.
		intent.setAction(null);
		if (!importFromIntent(intent)) {
			// A false result covers an unknown type, a missing stream or text, and JSON that fails
			// to parse.
			Toast.makeText(this, R.string.error_importing_theme,
				Toast.LENGTH_SHORT).show();
		}
	}

	private boolean importFromIntent(Intent intent) {
		String mimeType = intent.getType();
		if (mimeType == null) return false;
		// Image imports run in the background, so true only means one was started; a load failure
		// shows the toast when it ends.
		if (mimeType.startsWith("image/")) {
			// A null URI makes importImage return at once, and false brings the error toast.
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			importImage(this, uri);
			return uri != null;
		} else if (!("application/json".equals(mimeType)
				|| "text/plain".equals(mimeType))) return false;
		// Inline text is tried first; otherwise the text is read from the intent's data URI.
		String json = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (json == null) {
			json = readTextFromUri(getContentResolver(), intent.getData());
			if (json == null) return false;
		}
		try {
			// Theme(String) throws JSONException on bad input, which becomes false.
			saveAndApplyTheme(new Theme(json));
			return true;
		} catch (JSONException ignored) {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupSystemUiListener() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
		decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(
			new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					// With the fullscreen flag cleared the bars are visible, so the layout flags
					// are restored and the action bar and main layout come back. Otherwise both
					// are hidden. uiHidden records the state for the next tap.
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						decorView.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
						setActionBarVisible(true);
						mainLayout.setVisibility(View.VISIBLE);
						uiHidden = false;
					} else {
						setActionBarVisible(false);
						mainLayout.setVisibility(View.INVISIBLE);
						uiHidden = true;
					}
				}
			});
		// The layout flags let content draw behind the bars from the start; setupWindowInsets pads
		// the main layout to clear them.
		decorView.setSystemUiVisibility(
			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	private void setupPager() {
		themePager.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tap toggles the bars; setSystemUiHidden returns false only below
					// Lollipop or without a decor view, and then the preview opens instead.
					if (!setSystemUiHidden(uiHidden)) {
						PreviewActivity.start(view.getContext(),
							WaveLinesApp.themeStore.getTheme(themePager.getSelectedThemeId()));
					}
				}
			});

		final String formatString =
			getString(R.string.themes);
		themePager.setOnChangeListener(
			new ThemePagerView.OnChangeListener() {
				@Override
				public void onThemeChanged(int index, long id) {
					// The format gets a 1-based position and the count, so index 0 of 4 themes
					// shows 1 and 4.
					setTitle(String.format(formatString, index + 1, themePager.getCount()));
					updateSetIcon(id);
				}
			});
	}

	private void setupWindowInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(mainLayout,
			new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					if (insets.hasSystemWindowInsets()) {
						v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
							insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
					}
					// Consuming the insets keeps them from being applied again below the main
					// layout.
					return insets.consumeSystemWindowInsets();
				}
			});
	}

	private void refreshThemes() {
		// Reloads while keeping the page that is selected now.
		loadThemes(themePager.getSelectedIndex());
	}

	@SuppressLint("StaticFieldLeak")
	private void loadThemes(final int position) {
		// A load is already running; a stored theme's load still runs after it.
		if (position != -1 && progressView.getVisibility() == View.VISIBLE) return;
		progressView.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				return WaveLinesApp.themeStore.queryThemes();
			}

			@Override
			protected void onPostExecute(Cursor c) {
				// The activity is going away; the cursor is only closed.
				if (isFinishing()) {
					if (c != null) c.close();
					return;
				}

				// Hide the progress bar.
				progressView.setVisibility(View.GONE);
				if (c != null) {
					// With -1 the pager gets an index one past the last row; for 5 themes it gets
					// 5.
					themePager.bindCursor(c, position == -1 ? c.getCount() : position);
					syncWallpaperSelection();
				}
			}
		}.execute();
	}

	private void setAsWallpaper(long themeId, MenuItem menuItem) {
		ThemeWallpaper.apply(this, themeId);
		// The icon switches to set without reading back what apply did.
		menuItem.setIcon(R.drawable.ic_wallpaper_set);
	}

	// Toggles the system bars: hides them when shown, shows them when hidden.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean setSystemUiHidden(boolean hidden) {
		if (decorView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

		int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		// Showing (hidden == true) uses only the layout flags, so the bars come back; the
		// visibility listener then updates uiHidden.
		if (!hidden) {
			newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		decorView.setSystemUiVisibility(newUiOptions);
		return true;
	}

	private void setActionBarVisible(boolean visible) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (visible) actionBar.show();
			else actionBar.hide();
		}
	}

	private void shareTheme(long themeId) {
		Intent shareIntent = new Intent();
		// The JSON goes out as EXTRA_TEXT with type application/json, which is the form
		// importFromIntent reads back.
		shareIntent.setType("application/json");
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT,
			WaveLinesApp.themeStore.getTheme(themeId).toJson());
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_theme)));
	}

	public static void openAtIndex(Context context, int index) {
		Intent intent = new Intent(context, ThemeActivity.class);
		intent.putExtra("theme_index", index);
		context.startActivity(intent);
	}

	private void refreshCurrentMenuIcon() {
		updateSetIcon(themePager.getSelectedThemeId());
	}

	private void updateSetIcon(long themeId) {
		// Pager changes can fire before onCreateOptionsMenu has stored the menu item.
		if (setThemeMenuItem == null) return;
		setThemeMenuItem.setIcon(WaveLinesApp.settings.getWallpaperThemeId() == themeId
			? R.drawable.ic_wallpaper_set : R.drawable.ic_wallpaper_unset);
	}

	private void syncWallpaperSelection() {
		long wallpaperThemeId = WaveLinesApp.settings.getWallpaperThemeId();
		// When the selected page is the wallpaper theme, 0 and then the same id are written, so
		// the stored value changes and ends where it started.
		if (themePager.getSelectedThemeId() == wallpaperThemeId) {
			WaveLinesApp.settings.setWallpaperThemeId(0);
			WaveLinesApp.settings.setWallpaperThemeId(wallpaperThemeId);
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_theme);

		themePager = findViewById(R.id.themes);
		mainLayout = findViewById(R.id.main_layout);
		progressView = findViewById(R.id.progress_view);
		findViewById(R.id.edit_theme).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ThemeActivity.this, EditorActivity.class);
					intent.putExtra("id", themePager.getSelectedThemeId());
					startActivity(intent);
				}
			});
		setupPager();
		setupWindowInsets();
		setupSystemUiListener();

		Intent intent = getIntent();
		if (intent != null) {
			int themeIndex = intent.getIntExtra("theme_index", -1);
			// A missing extra gives -1, which leaves the selection alone; the index is set before
			// any cursor is bound.
			if (themeIndex > -1) themePager.setSelectedIndex(themeIndex);
			// Called after the pager and progress view are set up, since imports use both.
			handleIncomingIntent(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_theme, menu);
		setThemeMenuItem = menu.findItem(R.id.set_theme);
		// The icon can only be set once the menu item exists.
		refreshCurrentMenuIcon();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The selected id is read once and passed to whichever action is picked.
		final long selectedThemeId = themePager.getSelectedThemeId();
		switch (item.getItemId()) {
			case R.id.add_theme:
				addNewTheme();
				return true;

			case R.id.delete_theme:
				confirmDelete(selectedThemeId);
				return true;

			case R.id.duplicate_theme:
				duplicateTheme(selectedThemeId);
				return true;

			case R.id.set_theme:
				setAsWallpaper(selectedThemeId, item);
				return true;

			case R.id.share_theme:
				shareTheme(selectedThemeId);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The cursor closed here is replaced when onResume calls refreshThemes.
		themePager.closeCursor();

		// Stop wave renderer.
		themePager.stopRedraw();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshThemes();

		// Start wave renderer.
		themePager.startRedraw();
	}
}
