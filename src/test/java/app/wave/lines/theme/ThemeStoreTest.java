package app.wave.lines.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.pritaza.wavelines.app.WaveLinesApp;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeStoreTest {

    private final ThemeStore store = WaveLinesApp.renderer;

    private int count() {
        Cursor cursor = store.queryThemes();
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void jsonRoundTripKeepsEverySetting() throws Exception {
        Theme theme = new Theme(true, false, true, 7, 3, 0.35f, 2.5f, 0.4f, 0.12f, 0.015f, 45,
                new int[] {0xff102030, 0xff405060}, new int[] {0, 6});
        Theme copy = new Theme(theme.toJson());

        assertEquals(theme.toJson(), copy.toJson());
        assertEquals(0.35f, copy.amplitude, 0f);
        assertArrayEquals(new int[] {0, 6}, copy.strokeWidths);
    }

    @Test
    public void textThatIsNoThemeThrows() {
        for (String text : new String[] {"not json", "{\"lineCount\": 4}"}) {
            try {
                new Theme(text);
                fail(text);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void storeStartsWithOneThemeAndAddsUpdatesAndDeletes() {
        assertEquals(1, count());
        assertEquals(1, store.getFirstThemeId());

        Theme theme = new Theme(new int[] {0xffff0000, 0xff00ff00});
        store.saveTheme(theme);
        assertEquals(2, count());
        assertEquals(theme.toJson(), store.getTheme(2).toJson());

        Theme edited = new Theme(new int[] {0xff0000ff, 0xffffff00});
        store.updateTheme(2, edited);
        assertEquals(edited.toJson(), store.getTheme(2).toJson());

        store.deleteTheme(1);
        assertEquals(1, count());
        assertEquals(2, store.getFirstThemeId());
        assertNull(store.getTheme(1));
    }
}
