/*
 * Keeps themes in one SQLite table, each row holding an autoincrement id and the theme's JSON.
 * init must run before any other instance method, since they all go through the helper it creates.
 * Reads rebuild Theme objects with fromCursor, and writes store toJson output. Ids are handed out
 * by the database and are what callers pass back to getTheme, updateTheme and deleteTheme.
 */
package app.wave.lines.theme;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import org.json.JSONException;

/**
 * The stored themes: one row a theme, its settings kept as the JSON that sharing sends.
 */
public class ThemeStore {

    private static final String TABLE = "themes";
    private static final String JSON = "json";

    private SQLiteOpenHelper helper;

    public void init(Context context) {
        // The application context lets the helper outlive whatever component called init. The
        // database is opened lazily on the first getReadableDatabase or getWritableDatabase call.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "themes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + BaseColumns._ID
                        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + JSON + " TEXT NOT NULL)");
                // The app always keeps at least one theme.
                db.insert(TABLE, null, toValues(new Theme()));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static ContentValues toValues(Theme theme) {
        ContentValues values = new ContentValues();
        values.put(JSON, theme.toJson());
        return values;
    }

    /**
     * The theme at the cursor's row, or null where its JSON can't be read.
     */
    public static Theme fromCursor(Cursor cursor) {
        try {
            // A row whose JSON doesn't parse gives null. A cursor lacking the json column still
            // throws IllegalArgumentException from getColumnIndexOrThrow, which is not caught
            // here.
            return new Theme(cursor.getString(cursor.getColumnIndexOrThrow(JSON)));
        } catch (JSONException e) {
            return null;
        }
    }

    public Cursor queryThemes() {
        // Rows come in ascending id order, oldest first. The caller owns the returned cursor and
        // must close it.
        return helper.getReadableDatabase().query(TABLE, null, null, null, null, null,
                BaseColumns._ID);
    }

    /**
     * The theme of that id, or null where there is none.
     */
    public Theme getTheme(long id) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null,
                BaseColumns._ID + " = ?", new String[] {String.valueOf(id)}, null, null, null);
        try {
            // An unknown id gives an empty cursor, so moveToFirst is false and the result is null.
            // The cursor is closed in either case.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public long getFirstThemeId() {
        Cursor cursor = queryThemes();
        try {
            // The first row is the lowest id. An empty table gives 0.
            return cursor.moveToFirst()
                    ? cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)) : 0;
        } finally {
            cursor.close();
        }
    }

    public void saveTheme(Theme theme) {
        helper.getWritableDatabase().insert(TABLE, null, toValues(theme));
    }

    public void updateTheme(long id, Theme theme) {
        helper.getWritableDatabase().update(TABLE, toValues(theme), BaseColumns._ID + " = ?",
                new String[] {String.valueOf(id)});
    }

    public void deleteTheme(long id) {
        helper.getWritableDatabase().delete(TABLE, BaseColumns._ID + " = ?",
                new String[] {String.valueOf(id)});
    }
}
