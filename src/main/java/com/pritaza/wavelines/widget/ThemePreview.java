/*
 * Surface view that redraws one theme with the wave renderer about every 16 ms while its surface
 * exists. setTheme and setDensity only reconfigure the renderer, so their changes show on the next
 * frame.
 */
package com.pritaza.wavelines.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.wave.draw.WaveLinesRenderer;

import app.wave.lines.theme.Theme;

public class ThemePreview extends SurfaceView {

    private final WaveLinesRenderer renderer = new WaveLinesRenderer();
    private final Runnable drawRunnable = new Runnable() {
        @Override
        public void run() {
            // Pending copies are cleared first: surfaceChanged can post again while a chain is
            // already running, and this keeps only one chain alive.
            removeCallbacks(drawRunnable);
            if (!running) {
                return;
            }
            drawFrame();
            postDelayed(drawRunnable, 16);
        }
    };
    private SurfaceHolder holder;
    private boolean running = false;

    public ThemePreview(Context context, AttributeSet attr) {
        super(context, attr);
        setupHolder();
    }

    private void drawFrame() {
        Canvas cv = holder.lockCanvas();
        // lockCanvas gives null when there is no valid surface; that frame is skipped, but run
        // still queues the next one.
        if (cv == null) {
            return;
        }
        renderer.draw(cv);
        holder.unlockCanvasAndPost(cv);
    }

    private void setupHolder() {
        holder = getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The size comes from the surface, and drawing starts here rather than in
                // surfaceCreated.
                renderer.setSize(width, height);
                running = true;
                postDelayed(drawRunnable, 16);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // no-op
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                running = false;
                removeCallbacks(drawRunnable);
            }
        });
    }

    public void setDensity(float density) {
        renderer.setDensity(density);
    }

    public void setTheme(Theme theme) {
        renderer.setConfig(theme);
    }
}
