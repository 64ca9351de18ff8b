/*
 * Checks that a theme survives a trip through JSON with all its settings, and that text failing to
 * parse as a full theme throws JSONException.
 */
package app.wave.lines.theme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void jsonRoundTripKeepsEverySetting() throws Exception {
        Theme theme = new Theme(true, false, true, 7, 3, 0.35f, 2.5f, 0.4f, 0.12f, 0.015f, 45,
                new int[] {0xff102030, 0xff405060}, new int[] {0, 6});
        Theme copy = new Theme(theme.toJson());

        // Comparing the two JSON strings checks every setting at once, including both arrays.
        assertEquals(theme.toJson(), copy.toJson());
        assertEquals(0.35f, copy.amplitude, 0f);
        assertArrayEquals(new int[] {0, 6}, copy.strokeWidths);
    }

    @Test
    public void textThatIsNoThemeThrows() {
        // The second text is valid JSON but lacks every other key, so the JSON constructor fails
        // on the first missing getter.
        for (String text : new String[] {"not json", "{\"lineCount\": 4}"}) {
            try {
                new Theme(text);
                fail(text);
            } catch (JSONException expected) {
            }
        }
    }
}
