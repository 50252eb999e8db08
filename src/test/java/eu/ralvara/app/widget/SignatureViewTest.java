/*
 * Draws a horizontal stroke across a 200 by 100 SignatureView through down, move and up touch
 * events. It saves the view to a PNG and decodes the file to check the width, a black pixel on the
 * stroke and a white one above it. Finally it checks that clear leaves the view without data.
 * Native graphics mode makes Robolectric render real pixels, which the pixel checks need.
 */
package eu.ralvara.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * A stroke on the view is what the checklist, report and temperature log dialogs save as the
 * driver's signature.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureViewTest {

    @Test
    public void strokeIsSavedAsPngAndClearEmptiesTheView() throws Exception {
        SignatureView view = new SignatureView(RuntimeEnvironment.getApplication());
        // Adding the view to a FrameLayout gives it a parent, and layout gives it the 200 by 100
        // size that the saved bitmap keeps.
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
        view.layout(0, 0, 200, 100);
        assertFalse(view.containsData());

        long t = SystemClock.uptimeMillis();
        // The stroke runs from (20, 50) to (180, 50); containsData stays false until these events
        // arrive.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 180, 50, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 180, 50, 0));
        assertTrue(view.containsData());

        File file = File.createTempFile("signature", ".png");
        view.saveToFile(file);
        byte[] png = Files.readAllBytes(file.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(200, saved.getWidth());
        // (100, 50) lies in the middle of the stroke, and (100, 10) is 40 pixels above it, on the
        // background.
        assertEquals(Color.BLACK, saved.getPixel(100, 50));
        assertEquals(Color.WHITE, saved.getPixel(100, 10));

        view.clear();
        assertFalse(view.containsData());
    }
}
