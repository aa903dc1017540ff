/*
 * A single test used as a runner: it prints the action bar title and the text of each row, then
 * draws the decor view into a bitmap and saves it as a full-quality PNG.
 */
package com.garvevik.wildboar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the soundboard screen on its host (Robolectric), prints what it shows and writes a
 * screenshot to target/screen.png. Run by name: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Audio73171 activity = Host.startScreen().get();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        for (String row : Host.rows(activity)) {
            System.out.println("Row: " + row);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the view's laid-out size, which needs the native graphics mode set on
        // the class; a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the run's working directory, and the stream fails to open when
        // target does not exist.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
