package com.pritaza.wavelines;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: the application and its launcher activity from
 * the manifest, writing the screen it lands on to target/start-screen.png; then, once a long
 * press has picked the wallpaper's theme, the live wallpaper, writing a frame its engine drew to
 * target/start-wallpaper.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Host.settle();
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        write(bitmap, "target/start-screen.png");
        System.out.println("Started " + activity.getClass().getName());

        // A long press on the first thumbnail makes it the wallpaper's theme and asks the system's
        // picker for the live wallpaper, which the system then starts.
        ((RecyclerView) activity.findViewById(R.id.themes)).getChildAt(0).performLongClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        System.out.println("Asked for " + picker.getAction());
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        Host.showWallpaper(frame);
        write(frame, "target/start-wallpaper.png");
    }

    private static void write(Bitmap bitmap, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + path);
    }
}
