/*
 * Square theme thumbnail. It renders the theme once into a bitmap the size of the view and reuses
 * that bitmap on every draw, adding an 8 dp accent outline while the view is selected. The bitmap
 * is discarded when the theme or the measured width changes and is rebuilt on the next onDraw.
 */
package com.pritaza.wavelines.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.wave.draw.WaveLinesRenderer;

import app.wave.lines.theme.Theme;

import com.pritaza.wavelines.R;
import com.pritaza.wavelines.app.WaveLinesApp;

public class ThemeView extends View {

    private final Paint strokePaint;
    private final WaveLinesRenderer renderer = new WaveLinesRenderer();
    private int width;
    private int height;
    private Theme theme;
    private Bitmap cache;

    public ThemeView(Context context) {
        super(context);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint(context);
    }

    private void initPaint(Context context) {
        Resources res = context.getResources();
        strokePaint.setColor(res.getColor(R.color.accent));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(8 * WaveLinesApp.density);
    }

    private void recycleCache() {
        if (cache != null) {
            cache.recycle();
            cache = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before a theme is set or while the view has no area.
        if (theme == null || width < 1 || height < 1) {
            return;
        }
        if (cache == null) {
            cache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas drawCanvas = new Canvas(cache);
            renderer.setSize(width, height);
            renderer.setConfig(theme);
            renderer.draw(drawCanvas);
        }
        canvas.drawBitmap(cache, 0, 0, null);
        if (isSelected()) {
            canvas.drawRect(0, 0, width, height, strokePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height always follows width, so only a width change leaves the cached bitmap the wrong
        // size; for example, a measured width of 120 px gives a 120 x 120 view.
        if (width != getMeasuredWidth()) {
            recycleCache();
        }
        width = getMeasuredWidth();
        height = width;
        setMeasuredDimension(width, height);
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
        // The old bitmap is dropped, so the invalidated draw renders the new theme.
        recycleCache();
        invalidate();
    }
}
