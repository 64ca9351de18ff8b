/*
 * Edits one stored theme. onCreate loads it from saved instance state or, failing that, from the
 * theme store by the intent's id, and finishes when neither yields a theme. applyTheme copies the
 * theme's flags and numbers into switches and seek bars, and its color and stroke-width arrays
 * into two lists plus a row of swatch views. Each edit rebuilds a Theme from the widgets with
 * buildTheme and hands it to the preview. The colors list, strokeWidths list and colorsLayout
 * children stay index-aligned, and selectedIndex picks the swatch the lower sliders edit.
 */
package com.pritaza.wavelines.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.pritaza.wavelines.R;
import com.pritaza.wavelines.app.WaveLinesApp;
import com.pritaza.wavelines.widget.ThemePreview;

import app.wave.lines.theme.Theme;

import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends AppCompatActivity
{
    /**
     * One ARGB color per swatch, at the same index as its stroke width in strokeWidths and its
     * view in colorsLayout.
     */
    private final ArrayList<Integer> colors = new ArrayList<>();
    private final ArrayList<Integer> strokeWidths = new ArrayList<>();
    /**
     * Attached to the hue, saturation, value and stroke-width sliders. Any progress change,
     * programmatic ones included, writes back into the selected color, so updateColorSliders
     * detaches it while it positions these sliders.
     */
    private final SeekBar.OnSeekBarChangeListener colorChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            updateColorFromSliders();
            updateHsvLabels();
            updatePreview();
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };
    /**
     * Shared by all eight shape sliders. Whichever bar moved, every label is refreshed using the
     * same scale factors as buildTheme, so amplitude progress 150 shows 1.5 and growth progress 25
     * shows 0.025.
     */
    private final SeekBar.OnSeekBarChangeListener labelChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            linesLabel.setText(String.format(linesFormat, linesSeek.getProgress()));
            wavesLabel.setText(String.format(wavesFormat, wavesSeek.getProgress()));
            amplitudeLabel.setText(String.format(amplitudeFormat, amplitudeSeek.getProgress() / 100.0F));
            oscillationLabel.setText(String.format(oscillationFormat, oscillationSeek.getProgress() / 10.0F));
            updateShiftLabel();
            speedLabel.setText(String.format(speedFormat, speedSeek.getProgress() / 100.0F));
            growthLabel.setText(String.format(growthFormat, growthSeek.getProgress() / 1000.0F));
            rotationLabel.setText(String.format(rotationFormat, rotationSeek.getProgress()));
            updatePreview();
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
    };
    /**
     * The shift label depends on the coupled switch as well as the shift slider, so it is
     * refreshed on every toggle.
     */
    private final CompoundButton.OnCheckedChangeListener toggleChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            updatePreview();
            updateShiftLabel();
        }
    };
    /**
     * Theme store key of the edited theme. A value below 1 means there is nothing to save:
     * saveTheme skips it, and confirmDiscard sets it to -1.
     */
    private long id;
    private ThemePreview preview;
    private SwitchCompat coupled;
    private SwitchCompat uniform;
    private SwitchCompat shuffle;
    private TextView linesLabel;
    private String linesFormat;
    private SeekBar linesSeek;
    private TextView wavesLabel;
    private String wavesFormat;
    private SeekBar wavesSeek;
    private TextView amplitudeLabel;
    private String amplitudeFormat;
    private SeekBar amplitudeSeek;
    private TextView oscillationLabel;
    private String oscillationFormat;
    private SeekBar oscillationSeek;
    private TextView shiftLabel;
    private String shiftRandomText;
    private String shiftText;
    private SeekBar shiftSeek;
    private TextView speedLabel;
    private String speedFormat;
    private SeekBar speedSeek;
    private TextView growthLabel;
    private String growthFormat;
    private SeekBar growthSeek;
    private TextView rotationLabel;
    private String rotationFormat;
    private SeekBar rotationSeek;
    private HorizontalScrollView colorsScroll;
    private LinearLayout colorsLayout;
    /**
     * Position of the swatch shown in the lower sliders; it must stay within colors, strokeWidths
     * and the children of colorsLayout.
     */
    private int selectedIndex;
    private TextView hueLabel;
    private String hueFormat;
    private SeekBar hueSeek;
    private TextView saturationLabel;
    private String saturationFormat;
    private SeekBar saturationSeek;
    private TextView valueLabel;
    private String valueFormat;
    private SeekBar valueSeek;
    private TextView strokeWidthLabel;
    private String strokeWidthFormat;
    private SeekBar strokeWidthSeek;

    /**
     * Boxes each int into the list; it is used for stroke widths as well as colors.
     */
    private static void addAllColors(ArrayList<Integer> result, int[] colors)
    {
        for (int color : colors) result.add(color);
    }

    private static int[] toIntArray(List<Integer> list)
    {
        int size = list.size();
        int[] array = new int[size];
        for (int i = 0; i < size; ++i) array[i] = list.get(i);
        return array;
    }

    /**
     * Always rotates from the untouched src, so slider moves do not add up: moving to 30 and then
     * to 40 gives 40 degrees from the source, not 70. Only the shorter list's length is processed.
     */
    private static void rotateHues(ArrayList<Integer> src, ArrayList<Integer> dst, int angleDiff)
    {
        int sz = Math.min(src.size(), dst.size());
        for (int i = 0; i < sz; ++i)
            dst.set(i, rotateHue(src.get(i), angleDiff));
    }

    /**
     * The hue wraps through the modulo, so a hue of 350 rotated by 30 gives 380 % 360 = 20.
     * HSVToColor without an alpha argument returns a fully opaque color.
     */
    private static int rotateHue(int color, int angleDiff)
    {
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        hsv[0] = (hsv[0] + angleDiff) % 360;
        return Color.HSVToColor(hsv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        WaveLinesApp.setupToolbar(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bindViews();
        // A theme restored from state keeps in-progress edits across recreation, and selectedIndex
        // comes back with it.
        Theme theme = null;
        if (savedInstanceState != null)
        {
            theme = savedInstanceState.getParcelable("theme");
            id = savedInstanceState.getLong("id");
            selectedIndex = savedInstanceState.getInt("selected_color");
        } else
            selectedIndex = 0;
        // Saved state is used only when it has both a theme and a positive id. Otherwise the
        // intent's "id" extra, defaulting to -1, is looked up in the store when it is positive.
        if (theme == null || id < 1L)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                id = intent.getLongExtra("id", -1L);
                if (id > 0L)
                    theme = WaveLinesApp.themeStore.getTheme(id);
            }
        }
        // Without a theme there is nothing to edit, and return skips applyTheme, which would
        // otherwise fail on missing data.
        if (theme == null)
        {
            finish();
            return;
        }
        applyTheme(theme);
    }

    /**
     * Looks up every widget and wires the listeners. Label format strings are read once here and
     * reused on each slider change. The color slider listener is attached last, after all four
     * color sliders exist.
     */
    private void bindViews()
    {
        preview = findViewById(R.id.preview);
        preview.setDensity(1f);
        // Tapping the preview opens PreviewActivity with a theme built from the current, unsaved
        // widget state.
        preview.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PreviewActivity.start(v.getContext(), buildTheme());
            }
        });
        coupled = findViewById(R.id.coupled);
        coupled.setOnCheckedChangeListener(toggleChangeListener);
        uniform = findViewById(R.id.uniform);
        uniform.setOnCheckedChangeListener(toggleChangeListener);
        shuffle = findViewById(R.id.shuffle);
        shuffle.setOnCheckedChangeListener(toggleChangeListener);
        linesLabel = findViewById(R.id.lines_label);
        linesFormat = getString(R.string.lines);
        linesSeek = findViewById(R.id.lines);
        linesSeek.setOnSeekBarChangeListener(labelChangeListener);
        wavesLabel = findViewById(R.id.waves_label);
        wavesFormat = getString(R.string.waves);
        wavesSeek = findViewById(R.id.waves);
        wavesSeek.setOnSeekBarChangeListener(labelChangeListener);
        amplitudeLabel = findViewById(R.id.amplitude_label);
        amplitudeFormat = getString(R.string.amplitude);
        amplitudeSeek = findViewById(R.id.amplitude);
        amplitudeSeek.setOnSeekBarChangeListener(labelChangeListener);
        oscillationLabel = findViewById(R.id.oscillation_label);
        oscillationFormat = getString(R.string.oscillation);
        oscillationSeek = findViewById(R.id.oscillation);
        oscillationSeek.setOnSeekBarChangeListener(labelChangeListener);
        shiftLabel = findViewById(R.id.shift_label);
        shiftRandomText = getString(R.string.shift_random);
        shiftText = getString(R.string.shift);
        shiftSeek = findViewById(R.id.shift);
        shiftSeek.setOnSeekBarChangeListener(labelChangeListener);
        speedLabel = findViewById(R.id.speed_label);
        speedFormat = getString(R.string.speed);
        speedSeek = findViewById(R.id.speed);
        speedSeek.setOnSeekBarChangeListener(labelChangeListener);
        growthLabel = findViewById(R.id.growth_label);
        growthFormat = getString(R.string.growth);
        growthSeek = findViewById(R.id.growth);
        growthSeek.setOnSeekBarChangeListener(labelChangeListener);
        rotationLabel = findViewById(R.id.rotation_label);
        rotationFormat = getString(R.string.rotation);
        rotationSeek = findViewById(R.id.rotation);
        rotationSeek.setOnSeekBarChangeListener(labelChangeListener);
        colorsScroll = findViewById(R.id.colors_scroll);
        colorsLayout = findViewById(R.id.colors);
        hueLabel = findViewById(R.id.hue_label);
        hueFormat = getString(R.string.hue);
        hueSeek = findViewById(R.id.hue);
        saturationLabel = findViewById(R.id.saturation_label);
        saturationFormat = getString(R.string.saturation);
        saturationSeek = findViewById(R.id.saturation);
        valueLabel = findViewById(R.id.value_label);
        valueFormat = getString(R.string.value);
        valueSeek = findViewById(R.id.value);
        strokeWidthLabel = findViewById(R.id.stroke_width_label);
        strokeWidthFormat = getString(R.string.stroke_width);
        strokeWidthSeek = findViewById(R.id.stroke_width);
        setColorSeekListeners(colorChangeListener);
        bindColorButtons();
    }

    /**
     * The list-changing actions refresh the preview right after editing. The two dialog actions
     * refresh it themselves when their input is applied.
     */
    private void bindColorButtons()
    {
        findViewById(R.id.add_color).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                addRandomColor();
                updatePreview();
            }
        });
        findViewById(R.id.remove_color).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                removeSelectedColor();
                updatePreview();
            }
        });
        findViewById(R.id.duplicate_color).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                duplicateSelectedColor();
                updatePreview();
            }
        });
        findViewById(R.id.shift_left).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                shiftColorLeft();
                updatePreview();
            }
        });
        findViewById(R.id.shift_right).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                shiftColorRight();
                updatePreview();
            }
        });
        findViewById(R.id.enter_color).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showEnterColorDialog();
            }
        });
        findViewById(R.id.rotate_hue).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showRotateHueDialog();
            }
        });
    }

    /**
     * At least one swatch is always kept. The selection moves to the left neighbour, or stays at 0
     * when the first swatch is removed. For example, removing index 2 of three swatches selects
     * index 1.
     */
    private void removeSelectedColor()
    {
        if (colorsLayout.getChildCount() > 1)
        {
            colorsLayout.removeViewAt(selectedIndex);
            colors.remove(selectedIndex);
            strokeWidths.remove(selectedIndex);
            if (selectedIndex > 0) --selectedIndex;
            updateColorSliders();
        }
    }

    /**
     * The copy is appended at the end rather than beside the original, and addColor selects it.
     */
    private void duplicateSelectedColor()
    {
        addColor(colors.get(selectedIndex), strokeWidths.get(selectedIndex));
    }

    private void setColorSeekListeners(SeekBar.OnSeekBarChangeListener listener)
    {
        hueSeek.setOnSeekBarChangeListener(listener);
        saturationSeek.setOnSeekBarChangeListener(listener);
        valueSeek.setOnSeekBarChangeListener(listener);
        strokeWidthSeek.setOnSeekBarChangeListener(listener);
    }

    /**
     * Color.parseColor accepts #RRGGBB, #AARRGGBB and color names. The OR forces full opacity, so
     * "#80FF0000" becomes 0xFFFF0000.
     */
    private void applyHexInput(String hex)
    {
        try
        {
            int color = Color.parseColor(hex);
            color |= 0xff000000;
            setSelectedColor(color);
            updatePreview();
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e)
        {
            // An unparseable or empty entry is reported and leaves the selected color unchanged.
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the list entry and the swatch, then re-derives the slider positions from the new
     * color. The listener is detached while it does so, so this does not recurse.
     */
    private void setSelectedColor(int color)
    {
        colors.set(selectedIndex, color);
        colorsLayout.getChildAt(selectedIndex).setBackgroundColor(color);
        updateColorSliders();
    }

    /**
     * Hue progress is used directly as degrees, while saturation and value are divided by 100. The
     * stroke width is stored before the color. Because setSelectedColor re-reads the sliders from
     * the RGB result, rounding may nudge them slightly.
     */
    private void updateColorFromSliders()
    {
        float[] hsv = new float[3];
        hsv[0] = hueSeek.getProgress();
        hsv[1] = saturationSeek.getProgress() / 100f;
        hsv[2] = valueSeek.getProgress() / 100f;
        int color = Color.HSVToColor(hsv);
        strokeWidths.set(selectedIndex, strokeWidthSeek.getProgress());
        setSelectedColor(color);
    }

    /**
     * Seek bar progress is the theme value times a fixed factor, and buildTheme divides by the
     * same factor. Rounding applies, so an amplitude of 0.456 becomes 46 and reads back as 0.46.
     */
    private void applyTheme(Theme theme)
    {
        coupled.setChecked(theme.alignedStart);
        uniform.setChecked(theme.evenSpacing);
        shuffle.setChecked(theme.randomColorStart);
        linesSeek.setProgress(theme.lineCount);
        wavesSeek.setProgress(theme.waveCount);
        amplitudeSeek.setProgress(Math.round(theme.amplitude * 100));
        oscillationSeek.setProgress(Math.round(theme.phaseSpeed * 10));
        shiftSeek.setProgress(Math.round(theme.startShift * 100));
        speedSeek.setProgress(Math.round(theme.scrollSpeed * 100));
        growthSeek.setProgress(Math.round(theme.driftSpeed * 1000));
        rotationSeek.setProgress(theme.rotation);
        // Appends to the lists, which are still empty when onCreate calls this on a fresh activity
        // instance.
        addAllColors(colors, theme.colors);
        addAllColors(strokeWidths, theme.strokeWidths);
        // Clearing first makes the swatch row match colors one-to-one before the views are
        // inflated in list order.
        colorsLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (Integer color : colors)
            addColorView(inflater, color);
        // Needs selectedIndex inside colors. After recreation it is the restored index and must
        // match the restored theme's colors.
        updateColorSliders();
        updatePreview();
    }

    /**
     * Moves the selected color and its stroke width one place left, and the selection follows it.
     */
    private void shiftColorLeft()
    {
        if (selectedIndex > 0)
        {
            swapColors(selectedIndex, selectedIndex - 1);
            --selectedIndex;
            updateSelectionMarkers();
        }
    }

    /**
     * The bound is the last swatch index, so the rightmost swatch cannot move further right.
     */
    private void shiftColorRight()
    {
        if (selectedIndex < colorsLayout.getChildCount() - 1)
        {
            swapColors(selectedIndex, selectedIndex + 1);
            ++selectedIndex;
            updateSelectionMarkers();
        }
    }

    /**
     * Snapshots the colors first so the dialog slider always rotates from the same starting point.
     * OK keeps the rotated colors, since its null listener only dismisses, while Cancel copies the
     * snapshot back. Stroke widths are untouched.
     */
    @SuppressLint("InflateParams")
    private void showRotateHueDialog()
    {
        final ArrayList<Integer> original = new ArrayList<>(colors);
        View view = getLayoutInflater().inflate(R.layout.dialog_rotate_hue, null);
        // This local slider shadows the hueSeek field; only the dialog's slider drives the
        // rotation.
        SeekBar hueSeek = view.findViewById(R.id.hue);
        hueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                rotateHues(original, colors, progress);
                refreshColorBackgrounds();
                updateColorSliders();
                updatePreview();
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        new AlertDialog.Builder(this).setTitle(R.string.rotate_hue).setView(view)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(
                android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Restores each color from the snapshot by index, then redraws the
                        // swatches, sliders and preview.
                        int sz = colors.size();
                        for (int i = 0; i < sz; ++i) colors.set(i, original.get(i));
                        refreshColorBackgrounds();
                        updateColorSliders();
                        updatePreview();
                    }
                }
        ).show().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Writes a theme rebuilt from the widgets, so unapplied dialog input is not included.
     */
    private void saveTheme()
    {
        if (id > 0L) WaveLinesApp.themeStore.updateTheme(id, buildTheme());
    }

    /**
     * Swaps list entries and swatch backgrounds but leaves the views in place. Click listeners
     * find their index with indexOfChild at click time, so they stay correct.
     */
    private void swapColors(int i, int j)
    {
        int color = colors.get(i);
        colors.set(i, colors.get(j));
        colors.set(j, color);
        int strokeWidth = strokeWidths.get(i);
        strokeWidths.set(i, strokeWidths.get(j));
        strokeWidths.set(j, strokeWidth);
        colorsLayout.getChildAt(i).setBackgroundColor(colors.get(i));
        colorsLayout.getChildAt(j).setBackgroundColor(colors.get(j));
    }

    /**
     * Redraws every swatch from colors. It is used after bulk edits such as hue rotation and
     * assumes the two counts match.
     */
    private void refreshColorBackgrounds()
    {
        int count = colorsLayout.getChildCount();
        for (int i = 0; i < count; ++i)
            colorsLayout.getChildAt(i).setBackgroundColor(colors.get(i));
    }

    /**
     * Converts the selected color to HSV and rounds it onto the sliders. For example, saturation
     * 0.456 goes to progress 46 and value 1.0 to progress 100. It finishes by moving the selection
     * marker.
     */
    private void updateColorSliders()
    {
        int color = colors.get(selectedIndex);
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);
        // Detach listeners so setting the sliders does not write back into the color list
        setColorSeekListeners(null);
        hueSeek.setProgress(Math.round(hsv[0]));
        saturationSeek.setProgress(Math.round(hsv[1] * 100));
        valueSeek.setProgress(Math.round(hsv[2] * 100));
        strokeWidthSeek.setProgress(strokeWidths.get(selectedIndex));
        updateHsvLabels();
        setColorSeekListeners(colorChangeListener);
        updateSelectionMarkers();
    }

    /**
     * Uses the same scaling as updateColorFromSliders, so value progress 75 shows 0.75 and hue
     * progress shows whole degrees.
     */
    private void updateHsvLabels()
    {
        hueLabel.setText(String.format(hueFormat, hueSeek.getProgress()));
        saturationLabel.setText(String.format(saturationFormat, saturationSeek.getProgress() / 100f));
        valueLabel.setText(String.format(valueFormat, valueSeek.getProgress() / 100f));
        strokeWidthLabel.setText(String.format(strokeWidthFormat, strokeWidthSeek.getProgress()));
    }

    private void updatePreview()
    {
        preview.setTheme(buildTheme());
    }

    /**
     * A shift of 0 while coupled is off shows the random-shift text. Otherwise the value is
     * formatted, so progress 25 shows 0.25.
     */
    private void updateShiftLabel()
    {
        float progress = shiftSeek.getProgress() / 100f;
        shiftLabel.setText(
                progress == 0f && !coupled.isChecked() ? shiftRandomText : String.format(shiftText, progress));
    }

    /**
     * Each swatch is treated as an ImageView. The selected one gets the ic_selected image, and
     * resource 0 clears the image on all the others.
     */
    private void updateSelectionMarkers()
    {
        int count = colorsLayout.getChildCount();
        for (int i = 0; i < count; ++i)
        {
            ImageView marker = (ImageView) colorsLayout.getChildAt(i);
            marker.setImageResource(i == selectedIndex ? R.drawable.ic_selected : 0);
        }
    }

    /**
     * Divides each progress by the factor applyTheme multiplied by. The color and stroke-width
     * lists are copied into new arrays, so the returned theme does not share the lists.
     */
    private Theme buildTheme()
    {
        return new Theme(coupled.isChecked(), uniform.isChecked(), shuffle.isChecked(),
                linesSeek.getProgress(), wavesSeek.getProgress(), amplitudeSeek.getProgress() / 100f,
                oscillationSeek.getProgress() / 10f, shiftSeek.getProgress() / 100f, speedSeek.getProgress() / 100f,
                growthSeek.getProgress() / 1000f, rotationSeek.getProgress(), toIntArray(colors),
                toIntArray(strokeWidths));
    }

    /**
     * The swatch looks up its own index when clicked instead of capturing one, so removals and
     * swaps do not leave it pointing at the wrong entry.
     */
    private void addColorView(LayoutInflater inflater, int color)
    {
        final View colorView = inflater.inflate(R.layout.item_color, colorsLayout, false);
        colorView.setBackgroundColor(color);
        colorView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                selectedIndex = colorsLayout.indexOfChild(colorView);
                updateColorSliders();
            }
        });
        colorsLayout.addView(colorView);
    }

    /**
     * The new color is chosen near the currently selected one, with stroke width 0.
     */
    private void addRandomColor()
    {
        addColor(Theme.randomColorNear(colors.get(selectedIndex)), 0);
    }

    /**
     * The index is read before the view is added, so it is the new last position, for example 3
     * when three swatches exist. The scroll is posted 100 ms later so it runs once the row has
     * laid out the new swatch.
     */
    private void addColor(int color, int strokeWidth)
    {
        LayoutInflater inflater = getLayoutInflater();
        int index = colorsLayout.getChildCount();
        addColorView(inflater, color);
        colors.add(color);
        strokeWidths.add(strokeWidth);
        selectedIndex = index;
        updateColorSliders();
        colorsScroll.postDelayed(new Runnable()
        {
            public void run()
            {
                colorsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 100L);
    }

    /**
     * Setting id to -1 makes any later saveTheme call a no-op, and finish leaves without going
     * through onBackPressed.
     */
    private void confirmDiscard()
    {
        new AlertDialog.Builder(this).setTitle(R.string.discard_changes)
                .setMessage(R.string.sure_to_discard_changes)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        id = -1L;
                        finish();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Prefills the field with the color's RGB part in hex with the alpha masked off, so 0xFF3366CC
     * shows "#3366CC".
     */
    @SuppressLint("InflateParams")
    private void showEnterColorDialog()
    {
        View view = getLayoutInflater().inflate(R.layout.dialog_enter_color, null);
        final EditText field = view.findViewById(R.id.color);
        field.setText(String.format("#%06X", colors.get(selectedIndex) & 0x00FFFFFF));
        new AlertDialog.Builder(this).setTitle(R.string.enter_color).setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        applyHexInput(field.getText().toString());
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Saves before the superclass handles the back press, so edits are stored on the way out.
     */
    @Override
    public void onBackPressed()
    {
        saveTheme();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.activity_editor, menu);
        return true;
    }

    /**
     * Home saves and then falls through to the superclass handling. Cancel is consumed here and
     * only asks for confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                saveTheme();
                break;
            case R.id.cancel:
                confirmDiscard();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the current widget state as a theme, together with the id and the selection, which
     * onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("theme", buildTheme());
        outState.putLong("id", id);
        outState.putInt("selected_color", selectedIndex);
    }
}
