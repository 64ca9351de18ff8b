/*
 * Shows the stored themes in a grid of two or three columns and keeps that column count across
 * launches. The count comes from settings in onCreate, can change by pinch or by the column
 * dialog, and is saved back in onDestroy. onResume and addTheme reload through loadThemes, which
 * queries the theme store on a background task and swaps the cursor into the adapter. The progress
 * view's visibility is the flag for a query in flight. A tap opens ThemeActivity at the tapped
 * position, and a long press applies that theme as wallpaper.
 */
package com.pritaza.wavelines.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pritaza.wavelines.R;
import com.pritaza.wavelines.app.WaveLinesApp;
import com.pritaza.wavelines.service.ThemeWallpaper;

import wave.lines.core.adapter.ThemeAdapter;
import app.wave.lines.theme.Theme;

public class GalleryActivity extends AppCompatActivity {
	private ThemeAdapter themeAdapter;
	private GridLayoutManager layoutManager;
	private View progressView;

	@SuppressLint("ClickableViewAccessibility")
	private void enablePinchToZoom(RecyclerView recyclerView) {
		// The pinch distance needed is 16 times WaveLinesApp.density, rounded; at a density of 2.0
		// that is 32.
		final int threshold = Math.round(WaveLinesApp.density * 16);
		final ScaleGestureDetector gestureDetector =
			new ScaleGestureDetector(this,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Returning false leaves the detector's previous span and time as the
						// baseline, so small moves add up until both limits pass. With a threshold
						// of 32, spreading the fingers by 40 over 250 ms gives dv = 40 and steps
						// from 3 columns to 2.
						if (detector.getTimeDelta() > 200L) {
							float dv = detector.getCurrentSpan()
								- detector.getPreviousSpan();
							if (Math.abs(dv) > threshold) {
								int currentSpanCount = layoutManager.getSpanCount();
								// Pinching in (dv < 0) adds a column and spreading removes one.
								// Clamping means spreading at 2 columns stays at 2, so nothing
								// changes and false is returned.
								int newSpanCount = clampSpanCount(
									dv < 0 ? currentSpanCount + 1 : currentSpanCount - 1);
								if (newSpanCount != currentSpanCount) {
									setSpanCount(newSpanCount);
									return true;
								}
							}
						}
						return false;
					}
				});
		recyclerView.setOnTouchListener(
			new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					// Returning false lets the RecyclerView still handle the same touches for
					// scrolling and item clicks.
					return false;
				}
			});
	}

	private void addTheme() {
		WaveLinesApp.themeStore.saveTheme(
			new Theme());
		// Passing true makes the query run even while another is in flight, and scrolls to the
		// last position once it is bound.
		loadThemes(true);
	}

	private void showColumnPicker() {
		final int[] values =
			getResources().getIntArray(R.array.span_count_values);
		new AlertDialog.Builder(this)
			.setTitle(R.string.how_many_columns)
			.setItems(
				R.array.span_count_names,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped name, so span_count_names and
						// span_count_values must list their entries in the same order.
						setSpanCount(values[which]);
					}
				})
			.show();
	}

	private static int clampSpanCount(int value) {
		// Forces any value into 2..3; for example, 1 becomes 2 and 5 becomes 3.
		return Math.min(3, Math.max(2, value));
	}

	@SuppressLint("StaticFieldLeak")
	private void loadThemes(final boolean scrollToEnd) {
		// The visible progress view marks a query in flight; later calls are dropped until it
		// finishes, except an added theme's, whose query runs after it.
		if (!scrollToEnd && progressView.getVisibility() == View.VISIBLE) return;
		progressView.setVisibility(View.VISIBLE);

		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				return WaveLinesApp.themeStore.queryThemes();
			}

			@Override
			protected void onPostExecute(Cursor c) {
				// No cursor is bound to an activity that is finishing: it is closed, and the
				// progress view stays as it is.
				if (isFinishing()) {
					// The cursor is closed here because it was never handed to the adapter.
					if (c != null) c.close();
					return;
				}
				progressView.setVisibility(View.GONE);
				if (c != null) {
					themeAdapter.swapCursor(c);
					// Scrolling to the end shows the last row after an added theme.
					if (scrollToEnd) layoutManager.scrollToPosition(c.getCount() - 1);
				}
			}
		}.execute();
	}

	private void setSpanCount(int spanCount) {
		layoutManager.setSpanCount(spanCount);
		// Rebinding every item lets them lay out again for the new column width.
		themeAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.activity_gallery);
		// The app state is set up before settings and themeStore are read below and in later
		// callbacks.
		WaveLinesApp.init(this);

		setTitle(R.string.gallery);
		layoutManager =
			new GridLayoutManager(this,
				clampSpanCount(WaveLinesApp.settings.getSpanCount()));
		RecyclerView recyclerView = findViewById(R.id.themes);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		themeAdapter = new ThemeAdapter();
		themeAdapter.setOnThemeClickListener(
			new ThemeAdapter.OnThemeClickListener() {
				@Override
				public boolean onThemeLongClick(
					View view, long id, int position) {
					ThemeWallpaper.apply(GalleryActivity.this, id);
					// Rebinding after apply lets items that show the wallpaper state redraw.
					themeAdapter.notifyDataSetChanged();
					return true;
				}

				@Override
				public void onThemeClick(View view, long id, int position) {
					ThemeActivity.openAtIndex(view.getContext(), position);
				}
			});
		recyclerView.setAdapter(themeAdapter);
		enablePinchToZoom(recyclerView);
		findViewById(R.id.add_theme).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addTheme();
				}
			});
		// progressView is only read by loadThemes, which first runs from onResume after onCreate
		// has finished.
		progressView = findViewById(R.id.progress_view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_gallery, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Swapping in null unbinds the adapter's cursor, and the column count is stored for the
		// next onCreate to read.
		themeAdapter.swapCursor(null);
		WaveLinesApp.settings.saveSpanCount(layoutManager.getSpanCount());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.change_layout:
				showColumnPicker();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadThemes(false);
	}
}
