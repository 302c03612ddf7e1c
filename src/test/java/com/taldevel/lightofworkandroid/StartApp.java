/*
 * Launches the login screen once against the local server, as a user would first see it. It then
 * records the screen in two forms: every visible text, with the hint shown in brackets when a
 * field is empty, and a full bitmap. The native graphics mode is what lets draw produce real
 * pixels.
 */
package com.taldevel.lightofworkandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start (README): launches the launcher activity as Android would, against the stand-in server, and writes what
 * the screen shows to target/start/screen.txt and target/start/screen.png. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.setUp();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        // The condition holds at once, so this runs the main looper a single time and lets posted
        // layout and callbacks finish.
        TestHost.waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        Path out = Paths.get("target", "start");
        Files.createDirectories(out);
        try (PrintWriter texts = new PrintWriter(Files.newBufferedWriter(out.resolve("screen.txt")))) {
            writeTexts(root, texts);
        }
        // The decor view has already been laid out by visible(), so its width and height are the
        // size of the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(out.resolve("screen.png").toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // Echoes the text dump so it also appears in the run output.
        System.out.println(new String(Files.readAllBytes(out.resolve("screen.txt"))));
    }

    /**
     * Walks the views depth-first in child order. A hidden view is skipped together with all its
     * children, so the dump keeps only what is on screen.
     */
    private static void writeTexts(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint in brackets, so empty input fields still appear in
            // the dump.
            texts.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
