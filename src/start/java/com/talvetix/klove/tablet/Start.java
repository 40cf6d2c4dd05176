/*
 * Builds a Device before the activity so the clock and stream answers are in place from the first
 * call. It then runs for start.seconds seconds, 6 by default. After that it reads the artist and
 * title, the play button's state and the shown page once, and draws the whole window at the
 * configured size into a PNG.
 */
package com.talvetix.klove.tablet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app, not a test: MainActivity under Robolectric (its host here) with the stubs/
 * server up, the Device playing the device's part. After a few seconds it prints what the screen
 * shows and writes target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Start {
    /**
     * Names follow the order of the ViewAnimator's children, so getDisplayedChild indexes straight
     * into this array.
     */
    private static final String[] PAGES = {"now playing", "last 5", "favourites", "daily verse", "contact"};

    @Test
    public void start() throws Exception {
        Device device = new Device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For example, -Dstart.seconds=10 runs the device for 10000 ms.
        device.run(Long.getLong("start.seconds", 6) * 1000);

        System.out.println("artist: " + ((TextView) activity.findViewById(R.id.artist_text)).getText());
        System.out.println("title:  " + ((TextView) activity.findViewById(R.id.title_text)).getText());
        System.out.println("player: " + (((ImageButton) activity.findViewById(R.id.play_button)).isSelected() ? "playing" : "stopped"));
        System.out.println("page:   " + PAGES[((ViewAnimator) activity.findViewById(R.id.views)).getDisplayedChild()]);

        View window = activity.getWindow().getDecorView();
        // 1280 by 800 pixels matches the configured 1280dp by 800dp at mdpi, where one dp is one
        // pixel.
        window.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1280, 800);
        Bitmap screen = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory; the target folder must exist or
        // FileOutputStream throws.
        File out = new File("target/screen.png");
        try (OutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
