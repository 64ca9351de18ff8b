/*
 * Swipeable pager of wave themes read from a Cursor and drawn onto a SurfaceView. At rest the
 * selected theme is drawn straight from the renderer about every 16 ms. Once a drag passes the
 * touch slop, three page bitmaps (left neighbour, selected, right neighbour) are slid by
 * dragOffset instead. When a drag crosses a full page or a settle animation commits, selectedIndex
 * moves by one, the slot list rotates, the newly exposed neighbour is rendered, and the listener
 * is told. Pulls past the first or last theme are held at zero offset and shown as edge glows.
 */
package com.pritaza.wavelines.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.widget.EdgeEffectCompat;

import app.wave.draw.WaveLinesRenderer;

import app.wave.lines.theme.Theme;

import app.wave.lines.theme.ThemeStore;

import com.pritaza.wavelines.app.WaveLinesApp;

import java.util.ArrayList;

public class ThemePagerView extends SurfaceView {

    /**
     * One renderer serves both the frames drawn at rest and the page bitmaps, so each use sets the
     * config just before drawing, and bitmap rendering also sets the size.
     */
    private final WaveLinesRenderer renderer = new WaveLinesRenderer();
    /**
     * Holds three entries after init; slotFor maps a data index onto them.
     */
    private final ArrayList<ThemePage> slots = new ArrayList<ThemePage>();
    /**
     * Page area from the last changed layout; only its width and height are used, and a width of 0
     * means no layout has happened yet.
     */
    private final RectF bounds = new RectF();
    /**
     * Advances the settle animation. The time since the previous tick is converted to 16 ms
     * frames, so the speed stays per frame even when ticks arrive late: 40 ms at speed -80 moves
     * the offset by -200.
     */
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            double frames = (now - lastFrameTime) / 16.0;
            lastFrameTime = now;

            dragOffset += scrollSpeed * frames;
            // The animation ends once the offset passes the target in its direction of travel; the
            // overshoot of up to one step is dropped when finishScroll resets the offset.
            boolean done = scrollSpeed > 0
                    ? dragOffset > scrollTarget
                    : dragOffset < scrollTarget;

            if (done) {
                finishScroll();
            } else {
                post(scrollRunnable);
            }
        }
    };
    private OnChangeListener listener;
    private Cursor cursor;
    private int count;
    private int selectedIndex;
    private int idColumn;
    private boolean surfaceReady = false;
    private SurfaceHolder holder;
    private boolean scrolling = false;
    /**
     * Id of the finger whose x movement drives the drag; pointerDeltaX finds it by id because its
     * index within an event can change.
     */
    private int pointerId;
    /**
     * X position that drag deltas are measured from; onDrag moves it by a page width at each page
     * crossing, and updatePointer rebases it when the tracked finger changes.
     */
    private float downX;
    private long downTime;
    /**
     * Non-zero only while the settle animation runs; onTouchEvent ignores input until finishScroll
     * sets it back to 0.
     */
    private long lastFrameTime;
    private float touchSlop;
    private EdgeEffectCompat leftEdgeEffect;
    private EdgeEffectCompat rightEdgeEffect;
    /**
     * Either 0 (snap back) or plus or minus the page width (move one page), set on release.
     */
    private float scrollTarget;
    /**
     * Horizontal shift of the pages in pixels; it is negative when the pages are dragged left
     * toward the next theme.
     */
    private float dragOffset;
    /**
     * Pixels per 16 ms frame, signed in the direction the offset must travel.
     */
    private float scrollSpeed;
    /**
     * Redraws about every 16 ms while redrawing is true. It removes its own pending callbacks
     * first, so a direct run, as onDrag does, never leaves two chains queued.
     */
    private final Runnable redrawRunnable = new Runnable() {
        @Override
        public void run() {
            removeCallbacks(redrawRunnable);
            if (!redrawing) {
                return;
            }
            redraw();
            postDelayed(redrawRunnable, 16);
        }
    };
    private boolean redrawing = false;

    public ThemePagerView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void setupSurface() {
        holder = getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // no-op
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Drawing can start only from here, because startRedraw needs surfaceReady.
                renderer.setSize(width, height);
                surfaceReady = true;
                startRedraw();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopRedraw();
            }
        });
    }

    /**
     * With skipIndex -1 (finger down), it records the first pointer and the gesture start time.
     * With the index of a lifting finger, it hands the drag to the first remaining pointer and
     * subtracts dragOffset from its x, so the drag continues without a jump: with offset 120 and
     * the new finger at 500, downX becomes 380, and pointerDeltaX returns 120.
     */
    private void updatePointer(MotionEvent event, int skipIndex) {
        if (skipIndex < 0) {
            downTime = event.getEventTime();
        }
        for (int i = 0, c = event.getPointerCount(); i < c; ++i) {
            if (i == skipIndex) {
                continue;
            }
            pointerId = event.getPointerId(i);
            downX = event.getX(i);
            if (skipIndex > -1) {
                downX -= dragOffset;
            }
            break;
        }
    }

    private void init(Context context) {
        // 16 dp in pixels; a single finger must move further than this before a drag starts.
        touchSlop = 16 * WaveLinesApp.density;
        leftEdgeEffect = new EdgeEffectCompat(context);
        rightEdgeEffect = new EdgeEffectCompat(context);
        // Three empty pages: left neighbour, selected and right neighbour.
        for (int i = 3; i-- > 0; ) {
            slots.add(new ThemePage());
        }
        setupSurface();
    }

    private void notifySelected() {
        if (listener != null) {
            listener.onThemeChanged(selectedIndex, getThemeIdAt(selectedIndex));
        }
    }

    /**
     * Repaints the selected page's bitmap just before the drag switches drawing to bitmaps; it
     * does nothing until renderInto has created that bitmap.
     */
    private void renderSelected(int index) {
        ThemePage page = slotFor(index);
        if (page != null && page.bitmap != null) {
            Canvas cv = new Canvas(page.bitmap);
            renderer.setConfig(page.theme);
            renderer.draw(cv);
        }
    }

    /**
     * Called after selectedIndex has already moved, so index is the new neighbour on the side that
     * came into reach. With a negative offset, slots [L, S, R] become [S, R, new]: the old
     * selected page turns into the left neighbour and the new page is rendered at selectedIndex +
     * 1. A zero offset leaves the slots untouched.
     */
    private void shiftSlots(float dragOffset) {
        ThemePage newSlot = new ThemePage();
        int index;
        if (dragOffset < 0) {
            slots.get(0).recycleBitmap();
            slots.remove(0);
            slots.add(newSlot);
            index = selectedIndex + 1;
        } else if (dragOffset > 0) {
            int lastIndex = slots.size() - 1;
            slots.get(lastIndex).recycleBitmap();
            slots.remove(lastIndex);
            slots.add(0, newSlot);
            index = selectedIndex - 1;
        } else {
            return;
        }
        // An index outside the cursor gives no theme, so the new slot stays empty, and drawContent
        // skips it.
        renderInto(index, newSlot);
    }

    private void startScroll() {
        // The offset restarts at 0 while downX still marks the finger-down point, so the first
        // onDrag already includes the slop distance.
        dragOffset = 0;
        scrolling = true;
        renderSelected(selectedIndex);
    }

    /**
     * A negative target moves to the next theme (+1) and a positive one to the previous theme
     * (-1); a zero target only snaps back. Clearing lastFrameTime lets touches through again, and
     * scrolling=false returns drawContent to drawing at rest.
     */
    private void finishScroll() {
        if (scrollTarget != 0) {
            int offset = scrollTarget < 0 ? 1 : -1;
            selectedIndex += offset;
            shiftSlots(scrollTarget);
            notifySelected();
        }
        dragOffset = lastFrameTime = 0;
        scrolling = false;
    }

    private void onDrag(MotionEvent event) {
        dragOffset = applyEdgeResistance(pointerDeltaX(event));
        float pageWidth = bounds.width();
        float delta = Math.abs(dragOffset);
        // Whole pages crossed mid-drag are folded into selectedIndex. For example, with a 1000 px
        // page an offset of -1200 becomes -200, downX moves 1000 px left so later deltas agree,
        // and selectedIndex goes up by one.
        if (delta >= pageWidth) {
            if (dragOffset > 0) {
                dragOffset -= pageWidth;
                downX += pageWidth;
                --selectedIndex;
            } else {
                dragOffset += pageWidth;
                downX -= pageWidth;
                ++selectedIndex;
            }
            shiftSlots(dragOffset);
            notifySelected();
        }
        // Runs the redraw step at once, so the moved pages show now rather than on the next 16 ms
        // tick.
        redrawRunnable.run();
    }

    /**
     * A rightward pull at the first theme, or a leftward pull at the last, cannot move the page:
     * the offset becomes 0, and the pull, as a fraction of the view width, feeds an edge glow.
     * Both glows are finished first, so only the one being pulled shows.
     */
    private float applyEdgeResistance(float x) {
        boolean isEdge = x > 0 ? selectedIndex == 0 : selectedIndex == count - 1;
        EdgeEffectCompat edgeEffect = null;
        if (isEdge) {
            if (!leftEdgeEffect.isFinished()) {
                leftEdgeEffect.finish();
            }
            if (!rightEdgeEffect.isFinished()) {
                rightEdgeEffect.finish();
            }
            float scale = x / getWidth();
            if (scale < 0) {
                edgeEffect = leftEdgeEffect;
            } else if (scale > 0) {
                edgeEffect = rightEdgeEffect;
            } else {
                return 0;
            }
            edgeEffect.onPull(scale);
            return 0;
        }
        return x;
    }

    private void onRelease(MotionEvent event) {
        float deltaX = pointerDeltaX(event);
        deltaX = dragOffset = applyEdgeResistance(deltaX);
        float elapsed = (float) event.getEventTime() - downTime;
        // Average speed in pixels per 16 ms frame over the whole gesture; for example, 300 px in
        // 150 ms gives 32.
        float velocity = Math.abs(deltaX) * 16 / elapsed;

        float pageWidth = bounds.width();
        float maxSpeed = pageWidth * 0.1f;
        float minSpeed = pageWidth * 0.06f;
        // The settle speed is clamped to 6 to 10 percent of the page width per frame: 60 to 100 px
        // for a 1000 px page, so a full page takes about 10 to 17 frames.
        float speed = Math.min(maxSpeed, Math.max(minSpeed, velocity));
        // The offset is 0 after an edge pull or when the finger returned to its start, so there is
        // nothing to animate.
        if (dragOffset == 0) {
            scrolling = false;
            return;
        }
        // Moves to the neighbouring page when dragged more than half a page or when the whole
        // gesture took under 300 ms; otherwise it settles back to 0, with the speed signed against
        // the offset.
        if (Math.abs(deltaX) > 0.5f * pageWidth || elapsed < 300) {
            if (dragOffset > 0) {
                scrollTarget = pageWidth;
                scrollSpeed = speed;
            } else {
                scrollTarget = -pageWidth;
                scrollSpeed = -speed;
            }
        } else {
            scrollTarget = 0;
            if (dragOffset > 0) {
                speed = -speed;
            }
            scrollSpeed = speed;
        }
        // Starting the clock one frame back makes the first tick move one frame; the non-zero
        // value also blocks touches until finishScroll.
        lastFrameTime = System.currentTimeMillis() - 16;
        removeCallbacks(scrollRunnable);
        post(scrollRunnable);
    }

    /**
     * The canvas is turned so the glow, which draws along its own top edge, lies along a side of
     * the view: 90 degrees puts it on the right side and 270 on the left. So the left glow, pulled
     * when dragging left at the last theme, shows on the right. setSize swaps width and height
     * because of the turn, and save/restore keeps the turn out of later drawing.
     */
    private void drawEdge(Canvas canvas, EdgeEffectCompat edge, int degrees) {
        if (canvas == null || edge == null || edge.isFinished()) {
            return;
        }
        final int restoreCount = canvas.save();
        final int width = getWidth();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        canvas.rotate(degrees);
        float dx, dy;
        if (degrees == 270) {
            dx = -height + getPaddingTop();
            dy = 0;
        } else {
            dx = -getPaddingTop();
            dy = -width;
        }
        canvas.translate(dx, dy);
        edge.setSize(height, width);
        // draw returns true while the glow is still animating, so another frame is requested.
        if (edge.draw(canvas)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                postInvalidate();
            }
        }
        canvas.restoreToCount(restoreCount);
    }

    private void drawEdges(Canvas cv) {
        drawEdge(cv, leftEdgeEffect, 90);
        drawEdge(cv, rightEdgeEffect, 270);
    }

    private void redraw() {
        Canvas canvas = holder.lockCanvas();
        // lockCanvas gives null when there is no valid surface, and that frame is skipped.
        if (canvas == null) {
            return;
        }
        drawContent(canvas);
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * While scrolling, up to three page bitmaps are placed one page width apart and shifted by
     * dragOffset. With selectedIndex 4, offset -300 and a 1000 px page, page 5 is drawn at x 700
     * and page 3 at x -1300. At rest, the selected theme is drawn straight from the renderer.
     */
    private void drawContent(Canvas cv) {
        if (scrolling) {
            float pageW = bounds.width();
            int start = Math.max(0, selectedIndex - 1);
            int end = Math.min(count - 1, selectedIndex + 1);
            for (int i = start; i <= end; i++) {
                ThemePage s = slotFor(i);
                if (s == null || s.bitmap == null) {
                    continue;
                }
                cv.drawBitmap(s.bitmap,
                        dragOffset + (i - selectedIndex) * pageW,
                        0, null);
            }
        } else {
            ThemePage s = slotFor(selectedIndex);
            if (s != null && s.theme != null) {
                renderer.setConfig(s.theme);
                renderer.draw(cv);
            }
        }
        drawEdges(cv);
    }

    private void renderAt(int index) {
        renderInto(index, slotFor(index));
    }

    /**
     * Renders one theme into a new bitmap the size of the page and gives it to the slot, which
     * recycles its previous bitmap. Nothing changes when there is no slot or no theme at that
     * index.
     */
    private void renderInto(int index, ThemePage slot) {
        Theme theme = loadThemeAt(index);
        if (slot == null || theme == null) {
            return;
        }
        int width = Math.round(bounds.width());
        int height = Math.round(bounds.height());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        renderer.setSize(width, height);
        renderer.setConfig(theme);
        renderer.draw(cv);
        slot.setContent(bitmap, theme);
    }

    /**
     * Renders the selected page and whichever neighbours exist: for selectedIndex 0 of 5 it
     * renders pages 0 and 1; for 4 of 5, pages 3 and 4.
     */
    private void renderWindow() {
        for (int i = Math.max(0, selectedIndex - 1); i < selectedIndex; i++) {
            renderAt(i);
        }
        renderAt(selectedIndex);
        for (int i = selectedIndex + 1, end = Math.min(count, i + 1); i < end; i++) {
            renderAt(i);
        }
    }

    private float pointerDeltaX(MotionEvent event) {
        for (int i = 0, count = event.getPointerCount(); i < count; i++) {
            if (event.getPointerId(i) == pointerId) {
                return event.getX(i) - downX;
            }
        }
        // Returned when the tracked finger is no longer in the event.
        return 0;
    }

    /**
     * Both cursor lookups move the shared cursor; a missing or closed cursor, or an index out of
     * range, gives null here and 0 in getThemeIdAt.
     */
    private Theme loadThemeAt(int index) {
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(index)) {
            return ThemeStore.fromCursor(cursor);
        }
        return null;
    }

    private long getThemeIdAt(int index) {
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(index)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    private ThemePage slotFor(int dataIndex) {
        // slot 0 is the off-screen left, slot 1 is selected, slot 2 is
        // off-screen right.
        int slot = dataIndex - selectedIndex + 1;
        // Example: with selectedIndex 4, index 5 maps to slot 2 and index 7 to null.
        return (slot >= 0 && slot < slots.size()) ? slots.get(slot) : null;
    }

    /**
     * Takes ownership of the cursor. The previous cursor is closed, and an empty one is closed at
     * once, leaving count at 0. The requested index is clamped, so 9 with 5 rows becomes 4. Pages
     * are rendered now only if layout has already happened; otherwise onLayout renders them. The
     * listener is told even when the selection did not change.
     */
    public void bindCursor(Cursor cursor, int selectedIndex) {
        closeCursor();
        if (cursor == null) {
            return;
        }
        count = cursor.getCount();
        if (count < 1) {
            cursor.close();
            return;
        }
        this.cursor = cursor;
        // getColumnIndex gives -1 when the cursor has no _ID column.
        idColumn = cursor.getColumnIndex(BaseColumns._ID);
        selectedIndex = Math.max(0, Math.min(selectedIndex, count - 1));
        this.selectedIndex = selectedIndex;
        if (bounds.width() > 0) {
            renderWindow();
        }
        notifySelected();
    }

    public void startRedraw() {
        // Has no effect until the surface has been sized once, or while the loop is already
        // running.
        if (surfaceReady && !redrawing) {
            redrawing = true;
            postDelayed(redrawRunnable, 16);
        }
    }

    public void stopRedraw() {
        if (redrawing) {
            redrawing = false;
            removeCallbacks(redrawRunnable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed layout re-renders the page bitmaps at the new size.
        if (changed) {
            bounds.set(left, top, right, bottom);
            renderWindow();
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // Only the index is restored; this method renders no pages.
        selectedIndex = saved.selected;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable saved = super.onSaveInstanceState();
        SavedState state = new SavedState(saved);
        state.selected = selectedIndex;
        return state;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // A settle animation is running, so every touch is consumed and ignored.
        if (lastFrameTime > 0) {
            return true;
        }
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                int pointersCount = event.getPointerCount();
                if (scrolling) {
                    onDrag(event);
                    break;
                } else if (downX > -1 && pointersCount == 1) {
                    float deltaX = pointerDeltaX(event);
                    if (Math.abs(deltaX) > touchSlop) {
                        startScroll();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (scrolling) {
                    // Hands the drag to a remaining finger, so lifting one of several fingers
                    // neither ends the drag nor makes it jump.
                    updatePointer(event, event.getActionIndex());
                }
                break;
            case MotionEvent.ACTION_DOWN:
                updatePointer(event, -1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag ends in the settle animation; otherwise ACTION_UP counts as a click and
                // the event is passed on.
                if (scrolling) {
                    onRelease(event);
                } else {
                    if (action == MotionEvent.ACTION_UP) {
                        performClick();
                    }
                    return super.onTouchEvent(event);
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.listener = onChangeListener;
    }

    /**
     * The index is used as given, without clamping; pages render only once laid out, and the
     * listener is told only while a cursor with rows is bound.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (count > 0) {
            if (bounds.width() > 0) {
                renderWindow();
            }
            notifySelected();
        }
    }

    public void setThemes(Cursor themes) {
        bindCursor(themes, 0);
    }

    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        // With count at 0, later setSelectedIndex calls skip rendering and notifying.
        count = 0;
    }

    public int getCount() {
        return count;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public long getSelectedThemeId() {
        return getThemeIdAt(selectedIndex);
    }

    public interface OnChangeListener {

        void onThemeChanged(int position, long themeId);
    }

    /**
     * Carries selectedIndex through instance-state saving; the int is written after the superclass
     * data and must be read back in the same order.
     */
    private static final class SavedState extends BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
        private int selected;

        SavedState(Parcelable state) {
            super(state);
        }

        private SavedState(Parcel in) {
            super(in);
            selected = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selected);
        }
    }

    /**
     * One pager slot: a theme and its rendered bitmap. A slot owns its bitmap and recycles it when
     * setContent replaces it or when shiftSlots drops the slot.
     */
    private static class ThemePage {

        private Theme theme;
        private Bitmap bitmap;

        private void recycleBitmap() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        private void setContent(Bitmap bitmap, Theme theme) {
            recycleBitmap();
            this.bitmap = bitmap;
            this.theme = theme;
        }
    }
}
