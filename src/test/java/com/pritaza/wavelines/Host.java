package com.pritaza.wavelines;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.android.internal.view.BaseSurfaceHolder;
import com.pritaza.wavelines.service.WaveLinesWallpaperService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the system does for the app under Robolectric: a launcher that starts the launcher
 * activity and each activity started after it, and surfaces for the wallpaper engine and the
 * app's SurfaceViews that draw into a bitmap.
 */
public final class Host {

    private Host() {
    }

    /** Runs the main looper until the app's background work and what it posts are done. */
    public static void settle() {
        for (int i = 0; i < 20; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the activity of each intent the app started, as the system does, and returns the last. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(
                    intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        return activity;
    }

    /** Starts the app as a launcher does and returns the screen it lands on. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        return follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Gives a SurfaceView of the app (its field holder) a surface of the bitmap's size whose frames
     * are drawn into the bitmap, as the system does once the view is on screen.
     */
    public static void showSurface(SurfaceView view, final Bitmap frame) throws Exception {
        Field holder = view.getClass().getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(view, Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("lockCanvas") ? new Canvas(frame) : null;
                    }
                }));
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888,
                frame.getWidth(), frame.getHeight());
    }

    /**
     * Starts the wallpaper service and an engine of it as the wallpaper system does, on a visible
     * surface of the bitmap's size whose frames are drawn into the bitmap.
     */
    public static WallpaperService.Engine showWallpaper(final Bitmap frame) throws Exception {
        WallpaperService.Engine engine = Robolectric.buildService(WaveLinesWallpaperService.class)
                .create().get().onCreateEngine();
        Field surface = BaseSurfaceHolder.class.getDeclaredField("mSurface");
        surface.setAccessible(true);
        surface.set(engine.getSurfaceHolder(), new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        });
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888,
                frame.getWidth(), frame.getHeight());
        engine.onVisibilityChanged(true);
        return engine;
    }
}
