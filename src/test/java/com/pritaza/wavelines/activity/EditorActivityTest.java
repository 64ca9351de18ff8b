/*
 * Drives EditorActivity under Robolectric against the app's real theme store. Each test saves a
 * known theme, opens the editor on its id, and then checks the editor's views and the stored
 * theme. The theme the preview draws is read by reflection. The tests cover the switches and
 * sliders, colour editing, hex entry, hue rotation, saving on back or home, discarding on cancel,
 * keeping edits across recreation, and a full-screen preview of unsaved edits.
 */
package com.pritaza.wavelines.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritaza.wavelines.Host;
import com.pritaza.wavelines.R;
import com.pritaza.wavelines.app.WaveLinesApp;

import app.wave.lines.theme.Theme;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /**
     * Fully opaque ARGB colours. Their hues are 0, 120 and 240, and white has saturation 0 and
     * value 1.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Id of the theme the last open() saved. The other helpers and the store reads in each test
     * use it.
     */
    private long id;

    @Test
    public void loadsTheThemeByIdAndClosesWithoutOne() throws Exception {
        Activity editor = open();
        assertFalse(editor.isFinishing());
        assertTrue(((CompoundButton) editor.findViewById(R.id.coupled)).isChecked());
        assertFalse(((CompoundButton) editor.findViewById(R.id.uniform)).isChecked());
        assertTrue(((CompoundButton) editor.findViewById(R.id.shuffle)).isChecked());
        int[] seeks = {R.id.lines, R.id.waves, R.id.amplitude, R.id.oscillation, R.id.shift,
                R.id.speed, R.id.growth, R.id.rotation, R.id.hue, R.id.saturation, R.id.stroke_width};
        int[] progress = {6, 3, 25, 15, 40, 5, 12, 90, 0, 100, 1};
        for (int i = 0; i < seeks.length; ++i) {
            assertEquals(progress[i], seek(editor, seeks[i]).getProgress());
        }
        assertEquals("Lines: 6", text(editor, R.id.lines_label));
        assertEquals("Amplitude: 0.25", text(editor, R.id.amplitude_label));
        assertEquals("Shift: 0.40", text(editor, R.id.shift_label));
        assertEquals("Growth: 0.012", text(editor, R.id.growth_label));
        assertEquals("Rotation: 90°", text(editor, R.id.rotation_label));
        assertEquals("Stroke width: 1", text(editor, R.id.stroke_width_label));
        assertEquals(3, ((LinearLayout) editor.findViewById(R.id.colors)).getChildCount());

        Intent noId = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class);
        // With no id extra, or with id + 1 (no row has it yet, since the saved row has the highest
        // id), the editor is expected to finish at once.
        assertTrue(Host.follow(noId).isFinishing());
        assertTrue(Host.follow(noId.putExtra("id", id + 1)).isFinishing());
    }

    @Test
    public void switchesAndSlidersUpdateLabelsAndPreview() throws Exception {
        Activity editor = open();
        ((CompoundButton) editor.findViewById(R.id.uniform)).performClick();
        // The uniform switch flipped evenSpacing, and the preview is expected to pick up both
        // changes without saving.
        seek(editor, R.id.lines).setProgress(10);
        assertEquals("Lines: 10", text(editor, R.id.lines_label));
        Theme shown = previewed(editor);
        assertTrue(shown.evenSpacing);
        assertEquals(10, shown.lineCount);

        seek(editor, R.id.shift).setProgress(0);
        assertEquals("Shift: 0.00", text(editor, R.id.shift_label));
        ((CompoundButton) editor.findViewById(R.id.coupled)).performClick();
        // With coupled off, the label reads "random" and alignedStart is false, while startShift
        // keeps the 0 set just before.
        assertEquals("Shift: random", text(editor, R.id.shift_label));
        assertFalse(previewed(editor).alignedStart);
        assertEquals(0f, previewed(editor).startShift, 0f);
    }

    @Test
    public void editsColours() throws Exception {
        Activity editor = open();
        LinearLayout swatches = editor.findViewById(R.id.colors);
        // Swatch 1 is green, so the hue slider shows 120. Setting saturation to 0 then turns it
        // white, and its stroke width goes from 2 to 7.
        swatches.getChildAt(1).performClick();
        assertEquals("Hue: 120°", text(editor, R.id.hue_label));
        seek(editor, R.id.saturation).setProgress(0);
        seek(editor, R.id.stroke_width).setProgress(7);
        assertEquals("Stroke width: 7", text(editor, R.id.stroke_width_label));
        // The shifts, duplicate and add are only checked through their outcome below: white moved
        // to the front, a second white with stroke 7, and a fifth colour with stroke 0.
        click(editor, R.id.shift_right, R.id.shift_right, R.id.shift_left, R.id.shift_left,
                R.id.shift_left, R.id.duplicate_color, R.id.add_color);
        editor.onBackPressed();
        Theme saved = WaveLinesApp.themeStore.getTheme(id);
        assertEquals(5, saved.colors.length);
        assertArrayEquals(new int[] {WHITE, RED, BLUE, WHITE}, Arrays.copyOf(saved.colors, 4));
        assertArrayEquals(new int[] {7, 1, 3, 7, 0}, saved.strokeWidths);
        float[] hsv = new float[3];
        Color.colorToHSV(saved.colors[4], hsv);
        // These bounds are what Theme.randomColorNear gives for white: saturation 0 plus at most
        // 0.2, and value 1 minus at most 0.2.
        assertTrue(hsv[1] <= 0.2f && hsv[2] >= 0.8f);

        editor = open(id);
        // Five removals on five colours are expected to leave one, so the editor must refuse to
        // remove the last colour.
        click(editor, R.id.remove_color, R.id.remove_color, R.id.remove_color, R.id.remove_color,
                R.id.remove_color);
        editor.onBackPressed();
        saved = WaveLinesApp.themeStore.getTheme(id);
        assertArrayEquals(new int[] {0}, saved.strokeWidths);
        assertEquals(1, saved.colors.length);
    }

    @Test
    public void entersAColourAndRejectsAnUnparseableOne() throws Exception {
        Activity editor = open();
        ((LinearLayout) editor.findViewById(R.id.colors)).getChildAt(2).performClick();
        // Swatch 2 is blue, so the dialog opens with "#0000FF". Entering "#008000", green at half
        // value, moves the hue label to 120.
        AlertDialog dialog = openDialog(editor, R.id.enter_color);
        EditText field = dialog.findViewById(R.id.color);
        assertEquals("#0000FF", field.getText().toString());
        field.setText("#008000");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hue: 120°", text(editor, R.id.hue_label));
        assertEquals(0xFF008000, previewed(editor).colors[2]);

        // An invalid hex digit and empty text are each expected to show one toast and leave the
        // colour as it was.
        for (String entry : new String[] {"#12345G", ""}) {
            int toasts = ShadowToast.shownToastCount();
            dialog = openDialog(editor, R.id.enter_color);
            ((EditText) dialog.findViewById(R.id.color)).setText(entry);
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        }
        editor.onBackPressed();
        assertArrayEquals(new int[] {RED, GREEN, 0xFF008000},
                WaveLinesApp.themeStore.getTheme(id).colors);
    }

    @Test
    public void rotatesHuesAndCancelRestoresThem() throws Exception {
        Activity editor = open();
        AlertDialog dialog = openDialog(editor, R.id.rotate_hue);
        ((SeekBar) dialog.findViewById(R.id.hue)).setProgress(120);
        // A rotation of 120 maps red 0 to 120 green, green to 240 blue, and blue to 360, which
        // wraps to 0 red. Cancel is expected to restore the original colours.
        assertArrayEquals(new int[] {GREEN, BLUE, RED}, previewed(editor).colors);
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(new int[] {RED, GREEN, BLUE}, previewed(editor).colors);

        dialog = openDialog(editor, R.id.rotate_hue);
        ((SeekBar) dialog.findViewById(R.id.hue)).setProgress(60);
        ((SeekBar) dialog.findViewById(R.id.hue)).setProgress(240);
        // The rotation is measured from the colours as they were when the dialog opened, not added
        // up. 60 then 240 gives 240, not 300: red becomes blue, green becomes red and blue becomes
        // green.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hue: 240°", text(editor, R.id.hue_label));
        // A stroke-width change after the rotation must not touch the saved colours.
        seek(editor, R.id.stroke_width).setProgress(5);
        editor.onBackPressed();
        assertArrayEquals(new int[] {BLUE, RED, GREEN}, WaveLinesApp.themeStore.getTheme(id).colors);
    }

    @Test
    public void backSavesCancelDiscardsAndRecreateKeepsEdits() throws Exception {
        Activity editor = open();
        seek(editor, R.id.waves).setProgress(7);
        shadowOf(editor).clickMenuItem(R.id.cancel);
        // The confirmation discards the 7 waves, so back afterwards leaves the stored 3.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(new ComponentName(editor, ThemeActivity.class),
                ((EditorActivity) editor).getSupportParentActivityIntent().getComponent());
        editor.onBackPressed();
        assertEquals(3, WaveLinesApp.themeStore.getTheme(id).waveCount);

        ActivityController<EditorActivity> controller = Robolectric.buildActivity(
                EditorActivity.class, intent(id)).setup();
        seek(controller.get(), R.id.waves).setProgress(7);
        ((LinearLayout) controller.get().findViewById(R.id.colors)).getChildAt(2).performClick();
        // Recreation is expected to keep the unsaved waves and the selected swatch (blue, hue 240)
        // without writing to the store until home is pressed.
        editor = controller.recreate().get();
        assertEquals(7, seek(editor, R.id.waves).getProgress());
        assertEquals("Waves: 7", text(editor, R.id.waves_label));
        assertEquals("Hue: 240°", text(editor, R.id.hue_label));
        assertEquals(3, WaveLinesApp.themeStore.getTheme(id).waveCount);
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertEquals(7, WaveLinesApp.themeStore.getTheme(id).waveCount);
        assertEquals(new ComponentName(editor, ThemeActivity.class),
                ((EditorActivity) editor).getSupportParentActivityIntent().getComponent());
    }

    @Test
    public void tapOnPreviewShowsTheUnsavedThemeUntilTapped() throws Exception {
        Activity editor = open();
        seek(editor, R.id.lines).setProgress(9);
        // The tap starts PreviewActivity with the edited theme as a Parcelable "theme" extra, so
        // it shows 9 lines while the store still holds 6.
        editor.findViewById(R.id.preview).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(9, ((Theme) started.getParcelableExtra("theme")).lineCount);
        Activity preview = Host.follow(started);
        assertEquals(PreviewActivity.class, preview.getClass());
        assertNull(((PreviewActivity) preview).getSupportActionBar());
        assertEquals(9, previewed(preview, R.id.theme_view).lineCount);
        preview.findViewById(R.id.theme_view).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(6, WaveLinesApp.themeStore.getTheme(id).lineCount);
    }

    private Activity open() throws Exception {
        // Settings chosen to be checked by the tests: switches true, false, true and distinct
        // slider values. Stroke widths 1, 2 and 3 tell the colours apart.
        WaveLinesApp.themeStore.saveTheme(new Theme(true, false, true, 6, 3, 0.25f, 1.5f, 0.4f,
                0.05f, 0.012f, 90, new int[] {RED, GREEN, BLUE}, new int[] {1, 2, 3}));
        Cursor cursor = WaveLinesApp.themeStore.queryThemes();
        // queryThemes orders by id, so the last row is the theme just saved.
        cursor.moveToLast();
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        cursor.close();
        return open(id);
    }

    private static Activity open(long id) throws Exception {
        return Host.follow(intent(id));
    }

    private static Intent intent(long id) {
        return new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("id", id);
    }

    private static SeekBar seek(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private static AlertDialog openDialog(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button posted to the main looper before the test checks the result.
        Host.settle();
    }

    private static Theme previewed(Activity activity) throws Exception {
        return previewed(activity, R.id.preview);
    }

    private static Theme previewed(Activity activity, int view) throws Exception {
        // Reads the view's private renderer and that renderer's private config by their field
        // names, so renaming either field breaks these tests.
        Field renderer = activity.findViewById(view).getClass().getDeclaredField("renderer");
        renderer.setAccessible(true);
        Object drawer = renderer.get(activity.findViewById(view));
        Field config = drawer.getClass().getDeclaredField("config");
        config.setAccessible(true);
        return (Theme) config.get(drawer);
    }
}
