/*
 * Draws a square gauge: a filled curved shape, with a stroked cubic curve on top along which a
 * value and a setpoint are marked on a 0 to 500 scale. onDraw first fills the shape. Then
 * drawElements strokes the whole curve and colours the stretch up to the value and the stretch
 * from the value to the setpoint. It also draws a short bar at the setpoint and a round button at
 * the value. Both passes reuse mPath and rebuild the curve from the measured size on every draw.
 * State picks the colours through setColors, and init converts all sizes from dp once.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import eu.ralvara.app.R;

public class iGurtProgress extends View {

    /**
     * Selects which colour set setColors applies.
     */
    public enum State {
        ALARM, NORMAL, TIMEOUT
    }

    /**
     * Stroke paints for the curve: lowerPart covers the start up to the value, middlePart runs
     * from the value to the setpoint, whiteBar marks the setpoint, and mainPart draws the full
     * curve underneath.
     */
    private final Paint lowerPartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint middlePartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whiteBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainPartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * shadowPaint is blurred and drawn under the button. largeShadowPaint is the halo, drawn only
     * when largeShadow is set.
     */
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint largeShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint primaryShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * mPath is reused for the curve, the filled shape and the circles, so each use rewinds it
     * first.
     */
    private final Path mPath = new Path();
    private final Path segmentPath = new Path();

    /**
     * These shift the curve up and left by 5 dp and the filled shape by 8 dp. Both are set once in
     * init.
     */
    private final Matrix elementTranslateMatrix = new Matrix();
    private final Matrix primaryShapeTranslateMatrix = new Matrix();

    private float buttonRadiusSmall;
    private float buttonRadiusLarge;

    private float shadowRadiusLarge;

    /**
     * Subtracted from the width for the curve's end point and control points, but only while
     * largeShadow is on.
     */
    private float cubicMarginRight;

    /**
     * Both are on the 0 to 500 scale of drawElements; values beyond the curve's ends are clamped
     * when drawn.
     */
    private int mSetPoint;
    private int mValue;
    /**
     * Switches to the large button radius, the halo and the inset curve end.
     */
    private boolean largeShadow;

    public iGurtProgress(Context context) {
        super(context);
        init(context, null, 0);
    }

    public iGurtProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public iGurtProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    void init(Context context, AttributeSet attrs, int defStyle) {

        // Blur mask filter requires a software layer
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        lowerPartPaint.setStyle(Paint.Style.STROKE);
        middlePartPaint.setStyle(Paint.Style.STROKE);
        whiteBarPaint.setStyle(Paint.Style.STROKE);
        whiteBarPaint.setColor(getResources().getColor(R.color.iGurtSetpoint));
        mainPartPaint.setStyle(Paint.Style.STROKE);
        mainPartPaint.setColor(getResources().getColor(R.color.iGurtOutline_2));

        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setMaskFilter(
                new BlurMaskFilter(4, BlurMaskFilter.Blur.NORMAL));
        shadowPaint.setColor(
                getResources().getColor(R.color.iGurtShadow));

        largeShadowPaint.setStyle(Paint.Style.FILL);
        largeShadowPaint.setColor(
                getResources().getColor(R.color.iGurtShadowTrans));


        primaryShapePaint.setStyle(Paint.Style.FILL);

        buttonPaint.setStyle(Paint.Style.FILL);

        // Negative offsets move toward the top-left. For example, at density 2.0, -5 dp becomes
        // -10 px.
        final float translationValue = convertDIPToPixels(context, -5);
        final float primaryShapeTranslationValue = convertDIPToPixels(context, -8);

        elementTranslateMatrix.setTranslate(translationValue, translationValue);
        primaryShapeTranslateMatrix.setTranslate(primaryShapeTranslationValue, primaryShapeTranslationValue);

        final int STROKE_WIDTH = 6;
        final int strokeWidthPx = convertDIPToPixels(context, STROKE_WIDTH);

        lowerPartPaint.setStrokeWidth(strokeWidthPx);
        middlePartPaint.setStrokeWidth(strokeWidthPx);
        whiteBarPaint.setStrokeWidth(strokeWidthPx);
        mainPartPaint.setStrokeWidth(strokeWidthPx);

        buttonRadiusSmall = convertDIPToPixels(context, 6);
        buttonRadiusLarge = convertDIPToPixels(context, 10);

        shadowRadiusLarge = convertDIPToPixels(context, 30);
        cubicMarginRight = convertDIPToPixels(context, 25);

        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.iGurtProgress, defStyle, 0
        );

        try {
            // Both default to 0 when the XML does not set them.
            mSetPoint = a.getInt(R.styleable.iGurtProgress_setPoint, 0);
            mValue = a.getInt(R.styleable.iGurtProgress_value, 0);

            // Status 1 gives ALARM and 3 gives TIMEOUT. Status 0, 2, a missing attribute (-1) and
            // any other value all give NORMAL.
            switch (a.getInt(R.styleable.iGurtProgress_status, -1)) {
                case 0:
                    setColors(State.NORMAL);
                    break;
                case 1:
                    setColors(State.ALARM);
                    break;
                case 2:
                    setColors(State.NORMAL);
                    break;
                case 3:
                    setColors(State.TIMEOUT);
                    break;
                default:
                    setColors(State.NORMAL);
                    break;
            }
        } finally {
            // The TypedArray is recycled in finally, so this happens even if reading an attribute
            // throws.
            a.recycle();
        }
    }

    /**
     * Only the four state-dependent paints change. The main, setpoint and shadow paints keep their
     * colours from init.
     */
    private void setColors(State state) {
        switch (state) {
            case ALARM:
                primaryShapePaint.setColor(getResources().getColor(R.color.iGurtMainAlert));
                lowerPartPaint.setColor(getResources().getColor(R.color.iGurtMainAlert));
                middlePartPaint.setColor(getResources().getColor(R.color.iGurtOutline_3));
                buttonPaint.setColor(getResources().getColor(R.color.iGurtOutline_1));
                break;
            case TIMEOUT:
                primaryShapePaint.setColor(getResources().getColor(R.color.iGurtMedium));
                lowerPartPaint.setColor(getResources().getColor(R.color.iGurtBrighter));
                middlePartPaint.setColor(getResources().getColor(R.color.iGurtOutline_6));
                buttonPaint.setColor(getResources().getColor(R.color.iGurtBrighter));
                break;
            case NORMAL:
            default:
                primaryShapePaint.setColor(getResources().getColor(R.color.iGurtMain));
                lowerPartPaint.setColor(getResources().getColor(R.color.iGurtOutline_4));
                middlePartPaint.setColor(getResources().getColor(R.color.iGurtOutline_5));
                buttonPaint.setColor(getResources().getColor(R.color.iGurtOutline_4));
                break;
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        drawPrimaryShape(canvas);
        drawElements(canvas, mValue, mSetPoint);
    }

    /**
     * Multiplies by the display density and truncates toward zero. For example, at density 1.5, 6
     * dp gives 9 px and -5 dp gives -7 px.
     */
    private static int convertDIPToPixels(final Context context, int dips) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
    }

    private void drawElements(final Canvas canvas, int progress, int setpoint) {

        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();

        mPath.rewind();
        mPath.moveTo(0, height);
        addCubic(mPath, height, width);
        mPath.transform(elementTranslateMatrix);

        final PathMeasure pathMeasure = new PathMeasure(mPath, false);
        final float pathLength = pathMeasure.getLength();
        // This is one unit of the 0 to 500 scale. For example, a 400 px curve gives 0.8 px per
        // unit, so value 250 sits 200 px along it.
        final float percentLength = pathLength / 500f;
        final float maxVal = pathLength - 10f;

        // Both positions are clamped to the range 10 to length minus 10. For example, value 0 is
        // drawn at 10 px and value 500 at length minus 10.
        final float setpointLength = limitValue(setpoint * percentLength, 10f, maxVal);
        final float progressLength = limitValue(progress * percentLength, 10f, maxVal);

        final float[] pos = new float[2];
        final float[] tan = new float[2];
        // Finds the point on the curve at the value, which becomes the centre of the button and
        // its shadows.
        pathMeasure.getPosTan(progressLength, pos, tan);

        // mainPart
        canvas.drawPath(mPath, mainPartPaint);

        // lowerPart
        segmentPath.rewind();
        // Passing true makes the segment start with a moveTo, so it is drawn as a separate stroke
        // over mainPart.
        pathMeasure.getSegment(0, progressLength, segmentPath, true);
        canvas.drawPath(segmentPath, lowerPartPaint);

        // middlePart
        segmentPath.rewind();
        // When the setpoint lies before the value, the start is past the stop and getSegment
        // yields nothing, so no middle part is drawn.
        pathMeasure.getSegment(progressLength, setpointLength, segmentPath, true);
        canvas.drawPath(segmentPath, middlePartPaint);

        segmentPath.rewind();
        // A 2 px stretch starting at the setpoint forms the bar.
        pathMeasure.getSegment(setpointLength, setpointLength + 2, segmentPath, true);
        canvas.drawPath(segmentPath, whiteBarPaint);

        final float buttonRadius = largeShadow ? buttonRadiusLarge : buttonRadiusSmall;

        if (largeShadow) {
            mPath.rewind();
            mPath.addCircle(pos[0], pos[1], shadowRadiusLarge, Path.Direction.CCW);
            canvas.drawPath(mPath, largeShadowPaint);
        }

        mPath.rewind();
        mPath.addCircle(pos[0], pos[1], buttonRadius, Path.Direction.CCW);
        // The blurred circle has the same radius as the button, so only the blur spills past the
        // button's edge.
        canvas.drawPath(mPath, shadowPaint);

        mPath.rewind();
        mPath.addCircle(pos[0], pos[1], buttonRadius, Path.Direction.CCW);
        canvas.drawPath(mPath, buttonPaint);
    }

    /**
     * Clamps value into the range from to to. If from exceeds to, from is returned.
     */
    private static float limitValue(float value, float from, float to) {
        return Math.max(from, Math.min(value, to));
    }

    /**
     * Fills the region enclosed by the shifted curve and the corner at (0, 0). Closing the path
     * joins that corner back to the curve's shifted start.
     */
    private void drawPrimaryShape(final Canvas canvas) {
        final int height = getMeasuredHeight();
        final int width = getMeasuredWidth();

        mPath.rewind();
        mPath.moveTo(0, height);
        addCubic(mPath, height, width);
        mPath.transform(primaryShapeTranslateMatrix);
        // This is added after the transform, so the corner stays at the unshifted (0, 0).
        mPath.lineTo(0, 0);
        mPath.close();

        canvas.drawPath(mPath, primaryShapePaint);
    }

    /**
     * Adds a cubic from the current point to the top edge. The y values use integer division. For
     * example, width and height 90 with offset 0 give control points (80, 72) and (30, 22) and end
     * at (90, 0).
     */
    private void addCubic(Path path, int height, int width) {
        float offset = largeShadow ? cubicMarginRight : 0;
        path.cubicTo((width - offset) * 8 / 9, height * 4 / 5, (width - offset) / 3, height / 4, width - offset, 0);
    }

    /**
     * Produces a square whose side is the smaller of the two spec sizes, or 100 px when the width
     * size is 0. The spec modes are not consulted. For example, 300 by 200 gives 200 by 200.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = 100;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;

        if (widthSize != 0) {
            width = widthSize > heightSize ? heightSize : widthSize;
        } else {
            width = desiredWidth;
        }

        setMeasuredDimension(width, width);
    }

    /**
     * invalidate schedules onDraw, which redraws with the new setpoint.
     */
    public void setSetpoint(int setpoint) {
        mSetPoint = setpoint;
        invalidate();
        requestLayout();
    }

    public void setValue(int value) {
        mValue = value;
        invalidate();
        requestLayout();
    }

    public void setState(State state) {
        this.setColors(state);
        invalidate();
        requestLayout();
    }

    /**
     * This does not invalidate, so the change first shows at the next draw.
     */
    public void setLargeShadow(boolean largeShadow) {
        this.largeShadow = largeShadow;
    }
}
