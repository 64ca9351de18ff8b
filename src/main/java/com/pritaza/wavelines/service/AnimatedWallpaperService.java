/*
 * Base for live wallpapers that redraw on a timer. Each engine posts its draw step to a Handler,
 * and draw queues the next frame before painting, so the loop keeps going until visibility is lost
 * or the surface goes away. Subclasses supply only drawFrame. The pacing restarts at 32 ms
 * whenever the surface changes or the wallpaper becomes visible, and it grows when frames run
 * slow.
 */
package com.pritaza.wavelines.service;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class AnimatedWallpaperService extends WallpaperService {

    protected abstract class FrameEngine extends Engine {

        /**
         * Built with the engine, so it posts to the looper of the thread that created the engine,
         * and drawRunnable always runs there.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunnable = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        private boolean visible = false;
        private long frameDelay;

        protected abstract void drawFrame(Canvas canvas, long time);

        protected FrameEngine() {
        }

        private void stopDrawing() {
            handler.removeCallbacks(drawRunnable);
        }

        protected void draw() {
            stopDrawing();
            if (!visible) {
                return;
            }
            // The next frame is queued with the current delay, before any slow-frame increase
            // below, so a longer delay first applies to the frame after the one queued here.
            handler.postDelayed(drawRunnable, frameDelay);
            long now = SystemClock.elapsedRealtime();
            Canvas canvas = null;
            SurfaceHolder holder = getSurfaceHolder();
            try {
                canvas = holder.lockCanvas();
                if (canvas != null) {
                    drawFrame(canvas, now);
                }
            } finally {
                if (canvas != null) {
                    try {
                        // An IllegalArgumentException from posting is swallowed, so the frame
                        // already queued above still runs.
                        holder.unlockCanvasAndPost(canvas);
                    } catch (IllegalArgumentException ignore) {
                    }
                }
            }
            // slow frames double the delay until the next one
            long took = SystemClock.elapsedRealtime() - now;
            // Example: with the 32 ms delay, a 50 ms frame sets the delay to 100 ms; it only grows
            // here and returns to 32 ms through resetFrameDelay.
            if (took > frameDelay) {
                frameDelay = took + took;
            }
        }

        protected void resetFrameDelay() {
            frameDelay = 32L;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            stopDrawing();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            resetFrameDelay();
            draw();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Cleared before the callbacks are removed, so any later draw call returns before it
            // tries to lock the surface that is going away.
            visible = false;
            stopDrawing();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                resetFrameDelay();
                draw();
            } else {
                stopDrawing();
            }
        }
    }
}
