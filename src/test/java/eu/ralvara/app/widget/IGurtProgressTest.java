/*
 * Draws an iGurtProgress gauge with value 100 and setpoint 300 at 200 by 200 pixels into a Canvas
 * that records the paint colour of each drawPath call. It then checks that the iGurtOutline_2
 * colour is drawn before the iGurtOutline_4 and setpoint colours, so the outline lies underneath
 * them.
 */
package eu.ralvara.app.widget;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import eu.ralvara.app.R;

@RunWith(RobolectricTestRunner.class)
public class IGurtProgressTest {

    @Test
    public void outlineIsDrawnUnderTheValueAndTheSetpoint() {
        Context context = RuntimeEnvironment.getApplication();
        iGurtProgress gauge = new iGurtProgress(context);
        gauge.setValue(100);
        gauge.setSetpoint(300);
        // measure and layout give the gauge its 200 by 200 size before draw, since the paths are
        // drawn for the laid-out size.
        gauge.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        gauge.layout(0, 0, 200, 200);
        List<Integer> colours = new ArrayList<>();
        // Only drawPath is overridden, so colours used by any other Canvas draw call are not
        // recorded.
        gauge.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                colours.add(paint.getColor());
            }
        });

        // indexOf gives the first path drawn in that colour, or -1 if it never appears; a missing
        // outline, value or setpoint colour therefore fails one of the checks below.
        int outline = colours.indexOf(context.getColor(R.color.iGurtOutline_2));
        assertTrue(colours.toString(), outline >= 0);
        assertTrue(colours.toString(), outline < colours.indexOf(context.getColor(R.color.iGurtOutline_4)));
        assertTrue(colours.toString(), outline < colours.indexOf(context.getColor(R.color.iGurtSetpoint)));
    }
}
