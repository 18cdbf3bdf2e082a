/*
 * Builds StartupActivity with setup() and prints two of its text views. It then draws the laid-out
 * decor view into a bitmap of the same size and saves it as a PNG. Native graphics mode is what
 * lets the draw give real pixels.
 */
package com.jalsario.companies;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the game as the launcher does, prints what the start screen shows and writes a screenshot
 * of it to target/start-screen.png. Run it with: mvn -B test -Dtest=StartScreenExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenExample {

    @Test
    public void start() throws Exception {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        System.out.println("Coins: " + ((TextView) activity.findViewById(R.id.activity_startup_textCoins)).getText());
        System.out.println("Pictures decided: "
                + ((TextView) activity.findViewById(R.id.activity_startup_textPicturesDecided)).getText());

        View screen = activity.getWindow().getDecorView();
        // The decor view must already have a size from setup(), since a width or height of 0 would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must exist, as it does after a Maven build, and PNG ignores the
        // quality of 100.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
