/*
 * Records finger strokes into one Path and draws it with a black stroke that has round caps and
 * joins. onTouchEvent extends the path and marks that it holds data, and clear resets both.
 * saveToFile renders the path onto a white bitmap the size of the view and writes it as PNG.
 * containsData lets callers check for an empty signature before they save it.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A surface the driver signs on with a finger. Each touch stroke is added to one path, drawn in
 * black; saveToFile writes it as a PNG on white.
 */
public class SignatureView extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mContainsData = false;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is 4 dp scaled by the display density; at density 2.0 it is 8 pixels.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the gesture while the driver signs.
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                // a tap leaves a dot
                mPath.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // MOVE events batch their intermediate points. Adding these historical points
                // first keeps fast strokes curved instead of turning them into straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                break;
            // Other actions, such as ACTION_CANCEL, return false and leave both the path and the
            // flag unchanged.
            default:
                return false;
        }
        // The flag is set after any stroke step, so a single tap already counts as data.
        mContainsData = true;
        invalidate();
        return true;
    }

    public void clear() {
        mPath.reset();
        mContainsData = false;
        invalidate();
    }

    public boolean containsData() {
        return mContainsData;
    }

    private Bitmap getBitmap() {
        // getWidth and getHeight are 0 before layout, and createBitmap then throws
        // IllegalArgumentException, so save only after the view has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }

    public void saveToFile(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect. try-with-resources closes the
            // stream even if compress throws.
            getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
