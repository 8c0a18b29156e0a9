package com.mitedor.abksani;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's start in its host: launches the audio screen, runs what it starts, prints what the
 * screen shows and saves a screenshot to target/audio_screen.png. Run by the README's start command,
 * not by the plain test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        AppHost host = new AppHost();
        Audio439389 activity = host.launch(new Intent(host.app, Audio439389.class)).get();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        // The view with id recycler wraps the list; its first child holds the rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(rows.getChildAt(i)));
        }
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out window; a width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Under the native graphics mode set on the class, draw renders real pixels.
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must already exist or this throws.
        try (OutputStream out = new FileOutputStream("target/audio_screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/audio_screen.png");
    }

    /** The texts of the visible text views and the names of the visible buttons under a view. */
    private static String texts(View view) {
        // A hidden or gone view adds nothing for itself or any view under it.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ImageButton) {
            // Throws for a button without an id, so every visible ImageButton under the views must
            // have one.
            return "<" + view.getResources().getResourceEntryName(view.getId()) + ">";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
