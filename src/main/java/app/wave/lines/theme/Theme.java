/*
 * Holds one wave-lines theme's settings and moves them between forms. A theme can be built from
 * explicit settings, from random settings around given or random colours, from JSON text, or from
 * a Parcel. toJson and writeToParcel write the forms that the string constructor and CREATOR read
 * back. Every constructor ends in the full one, which also sizes the empty lines array. One static
 * Random serves the random constructors, randomColors and randomColorNear.
 */
package app.wave.lines.theme;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import app.wave.draw.WaveLinesRenderer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * The settings of one wave-lines theme. WaveLinesRenderer fills lines when it first draws it.
 */
public class Theme implements Parcelable {

    /**
     * Shared by every random constructor and by randomColorNear, so themes made one after another
     * draw from a single sequence.
     */
    private static final Random random = new Random();

    public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel in) {
            // Reads the fields in exactly the order writeToParcel writes them; changing either
            // order alone would shift every later value. Booleans come back from their 1 or 0 ints
            // through != 0.
            return new Theme(in.readInt() != 0, in.readInt() != 0, in.readInt() != 0,
                    in.readInt(), in.readInt(), in.readFloat(), in.readFloat(), in.readFloat(),
                    in.readFloat(), in.readFloat(), in.readInt(), in.createIntArray(),
                    in.createIntArray());
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };

    public final boolean alignedStart;
    public final boolean evenSpacing;
    public final boolean randomColorStart;
    public final int lineCount;
    public final int waveCount;
    public final float amplitude;
    public final float phaseSpeed;
    public final float startShift;
    public final float scrollSpeed;
    public final float driftSpeed;
    public final int rotation;
    public final int[] colors;
    public final int[] strokeWidths;
    /**
     * Neither toJson nor writeToParcel writes this array, so a copy made from JSON or a parcel
     * starts with lineCount empty slots again.
     */
    public final WaveLinesRenderer.WaveLine[] lines;

    public Theme(boolean alignedStart, boolean evenSpacing, boolean randomColorStart,
                 int lineCount, int waveCount, float amplitude, float phaseSpeed,
                 float startShift, float scrollSpeed, float driftSpeed, int rotation,
                 int[] colors, int[] strokeWidths) {
        this.alignedStart = alignedStart;
        this.evenSpacing = evenSpacing;
        this.randomColorStart = randomColorStart;
        this.lineCount = lineCount;
        this.waveCount = waveCount;
        this.amplitude = amplitude;
        this.phaseSpeed = phaseSpeed;
        this.startShift = startShift;
        this.scrollSpeed = scrollSpeed;
        this.driftSpeed = driftSpeed;
        this.rotation = rotation;
        // Both arrays are assigned as given, not copied, so the caller and this theme share their
        // contents.
        this.colors = colors;
        this.strokeWidths = strokeWidths;
        this.lines = new WaveLinesRenderer.WaveLine[lineCount];
    }

    /**
     * A theme of the given colours; the other settings are those of a new theme.
     */
    public Theme(int[] colors) {
        // nextInt(n) gives 0 to n-1, so a new theme has 4 to 12 lines, 1 to 4 waves, amplitude
        // 0.05 to 0.20, phase speed 0.5 to 2.5, start shift 0 to 1, scroll speed 0.02 to 0.20,
        // drift 0 to 0.020 and rotation 0 to 359. Its stroke widths are a zero-filled array as
        // long as colors.
        this(random.nextBoolean(), random.nextBoolean(), random.nextBoolean(),
                4 + random.nextInt(9), 1 + random.nextInt(4), (5 + random.nextInt(16)) / 100f,
                (5 + random.nextInt(21)) / 10f, random.nextInt(101) / 100f,
                (2 + random.nextInt(19)) / 100f, random.nextInt(21) / 1000f, random.nextInt(360),
                colors, new int[colors.length]);
    }

    /**
     * A new theme of two to five random colours.
     */
    public Theme() {
        this(randomColors(2 + random.nextInt(4)));
    }

    public Theme(String json) throws JSONException {
        this(new JSONObject(json));
    }

    private Theme(JSONObject json) throws JSONException {
        // A missing key or a value of the wrong type makes the getter throw JSONException, so JSON
        // that lacks any setting never yields a Theme.
        this(json.getBoolean("alignedStart"), json.getBoolean("evenSpacing"),
                json.getBoolean("randomColorStart"), json.getInt("lineCount"),
                json.getInt("waveCount"), (float) json.getDouble("amplitude"),
                (float) json.getDouble("phaseSpeed"), (float) json.getDouble("startShift"),
                (float) json.getDouble("scrollSpeed"), (float) json.getDouble("driftSpeed"),
                json.getInt("rotation"), toIntArray(json.getJSONArray("colors")),
                toIntArray(json.getJSONArray("strokeWidths")));
    }

    private static int[] randomColors(int count) {
        int[] colors = new int[count];
        for (int i = 0; i < count; ++i) {
            // Hue, saturation and value are each drawn over their full range, so a colour can come
            // out near black or near grey.
            colors[i] = Color.HSVToColor(new float[] {
                    random.nextFloat() * 360, random.nextFloat(), random.nextFloat()});
        }
        return colors;
    }

    /**
     * A colour within 30 degrees of hue and 0.2 of saturation and value of the given one.
     */
    public static int randomColorNear(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Adding 330 and a random 0 to 60, then taking % 360, shifts the hue by -30 to +30 and
        // keeps it non-negative. A hue of 10 lands between 340 and 40, wrapping past 0.
        hsv[0] = (hsv[0] + 330 + random.nextFloat() * 60) % 360;
        // The clamp keeps the result within 0 to 1, so a saturation of 0.1 gives 0 to 0.3 and
        // never a negative value.
        hsv[1] = Math.max(0, Math.min(1, hsv[1] - 0.2f + random.nextFloat() * 0.4f));
        hsv[2] = Math.max(0, Math.min(1, hsv[2] - 0.2f + random.nextFloat() * 0.4f));
        return Color.HSVToColor(hsv);
    }

    private static int[] toIntArray(JSONArray array) throws JSONException {
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; ++i) values[i] = array.getInt(i);
        return values;
    }

    private static JSONArray toJsonArray(int[] values) {
        JSONArray array = new JSONArray();
        for (int value : values) array.put(value);
        return array;
    }

    /**
     * JSONObject.put widens the float settings to double. The (float) casts in the JSON
     * constructor narrow each one back to the same float.
     */
    public String toJson() {
        try {
            return new JSONObject()
                    .put("alignedStart", alignedStart)
                    .put("evenSpacing", evenSpacing)
                    .put("randomColorStart", randomColorStart)
                    .put("lineCount", lineCount)
                    .put("waveCount", waveCount)
                    .put("amplitude", amplitude)
                    .put("phaseSpeed", phaseSpeed)
                    .put("startShift", startShift)
                    .put("scrollSpeed", scrollSpeed)
                    .put("driftSpeed", driftSpeed)
                    .put("rotation", rotation)
                    .put("colors", toJsonArray(colors))
                    .put("strokeWidths", toJsonArray(strokeWidths))
                    .toString();
        } catch (JSONException e) {
            // only thrown for NaN or infinite numbers, which no slider gives
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as 1 or 0 ints, in the order CREATOR reads them.
        dest.writeInt(alignedStart ? 1 : 0);
        dest.writeInt(evenSpacing ? 1 : 0);
        dest.writeInt(randomColorStart ? 1 : 0);
        dest.writeInt(lineCount);
        dest.writeInt(waveCount);
        dest.writeFloat(amplitude);
        dest.writeFloat(phaseSpeed);
        dest.writeFloat(startShift);
        dest.writeFloat(scrollSpeed);
        dest.writeFloat(driftSpeed);
        dest.writeInt(rotation);
        dest.writeIntArray(colors);
        dest.writeIntArray(strokeWidths);
    }
}
