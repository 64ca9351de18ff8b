/*
 * Shows each row of a ThemeStore cursor as a ThemeView thumbnail, marking as selected the row
 * whose id equals the wallpaper theme id in settings. swapCursor replaces the data, and binding
 * positions the cursor on each row before reading it. Each holder stores its row's id so that taps
 * and long presses report it, along with the adapter position, to one shared listener.
 */
package wave.lines.core.adapter;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.wave.lines.theme.ThemeStore;

import com.pritaza.wavelines.app.WaveLinesApp;
import com.pritaza.wavelines.widget.ThemeView;

/**
 * The gallery's thumbnails: one ThemeView a stored theme, the wallpaper's theme selected.
 */
public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {

    private Cursor cursor;
    private OnThemeClickListener listener;

    public void setOnThemeClickListener(OnThemeClickListener listener) {
        this.listener = listener;
    }

    /**
     * The new cursor is in place before the old one is closed, and the adapter then redraws every
     * row. Passing null empties the list, since getItemCount treats a null cursor as zero rows.
     */
    public void swapCursor(Cursor cursor) {
        Cursor old = this.cursor;
        this.cursor = cursor;
        if (old != null) {
            old.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ThemeView view = new ThemeView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor is shared by every row, so it must be moved to this position before each
        // read.
        cursor.moveToPosition(position);
        // Kept in the holder so a later click reports the id bound here without touching the
        // cursor again.
        holder.id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        // fromCursor gives null for a row with unreadable JSON, so setTheme can receive null.
        holder.themeView.setTheme(ThemeStore.fromCursor(cursor));
        // The wallpaper id is read from settings on every bind, so a change there shows once rows
        // are rebound.
        holder.themeView.setSelected(holder.id == WaveLinesApp.settings.getWallpaperThemeId());
    }

    public interface OnThemeClickListener {

        void onThemeClick(View view, long id, int position);

        boolean onThemeLongClick(View view, long id, int position);
    }

    /**
     * Being an inner class, the holder reads the adapter's current listener at click time, so a
     * listener set after binding still receives clicks.
     */
    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final ThemeView themeView;
        private long id;

        ViewHolder(ThemeView themeView) {
            super(themeView);
            this.themeView = themeView;
            themeView.setOnClickListener(this);
            themeView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                // removed or the data is being redrawn.
                listener.onThemeClick(view, id, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            return listener != null && listener.onThemeLongClick(view, id, getAdapterPosition());
        }
    }
}
