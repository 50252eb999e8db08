/*
 * Draws a circular progress ring. An arc in the elapsed colour starts at 12 o'clock and sweeps
 * clockwise by the level percentage, and an arc in the remaining colour fills the rest of the
 * circle. Arc width and colours come from XML attributes or setters, and onSizeChanged fits a
 * centred square into the padded area.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import eu.ralvara.app.R;

public class TimerView extends View {

    private Paint mArcPaint;
    int mArcWidth = 0;
    int mElapsedColor = Color.WHITE;
    int mRemainColor = Color.BLACK;
    private RectF mBounds = new RectF();
    /**
     * Percentage from 0 to 100; 33 until setLevel is called.
     */
    private int mLevel = 33;

    public TimerView(Context context) {
        super(context);
        // Code-created views default to a 15 dp ring, while the XML constructor falls back to 0
        // when the attribute is missing.
        mArcWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        init();
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TimerView, 0, 0);

        try {
            mArcWidth = (int) typedArray.getDimension(R.styleable.TimerView_arcWidth, 0);
            mElapsedColor = typedArray.getColor(R.styleable.TimerView_elapsedColor, Color.WHITE);
            mRemainColor = typedArray.getColor(R.styleable.TimerView_remainColor, Color.BLACK);
        } finally {
            typedArray.recycle();
        }
        init();
    }

    public void setLevel(int level) {
        // Clamps to 0..100, so 150 draws as 100 and -5 as 0.
        mLevel = Math.min(Math.max(0, level), 100);
        invalidate();
    }

    public void setArcWidth(int arcWidthInDp) {
        // Takes dp, unlike the XML attribute, which is already in pixels. The paint is rebuilt
        // with the new stroke, and the bounds are recomputed for the current size.
        mArcWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, arcWidthInDp, getResources().getDisplayMetrics());
        createArcPaint();
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void setElapsedColor(int elapsedColor) {
        mElapsedColor = elapsedColor;
        invalidate();
    }

    public void setRemainColor(int remainColor) {
        mRemainColor = remainColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Level 25 gives 90°, so the elapsed arc covers 12 to 3 o'clock.
        float angle = (mLevel / 100f) * 360;
        mArcPaint.setColor(mElapsedColor);
        canvas.drawArc(mBounds, -90, angle, false, mArcPaint);
        mArcPaint.setColor(mRemainColor);
        canvas.drawArc(mBounds, -90 + angle, 360 - angle, false, mArcPaint);

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        int paddingLR = getPaddingLeft() + getPaddingRight();
        int paddingTB = getPaddingTop() + getPaddingBottom();
        int w = width - paddingLR;
        int h = height - paddingTB;
        // The stroke is centred on the bounds edge, so subtracting the full arc width leaves half
        // a stroke of room on each side. For example, 200×100 px with no padding and width 10
        // gives size 90 at left 55, top 5.
        int size = Math.min(w - mArcWidth, h - mArcWidth);
        mBounds = new RectF(0, 0, size, size);
        int left = getPaddingLeft() + (w - size) / 2;
        int top = getPaddingTop() + (h - size) / 2;
        mBounds.offsetTo(left, top);
    }

    private void init() {
        createArcPaint();
    }

    private void createArcPaint() {
        mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcWidth);
    }

}
