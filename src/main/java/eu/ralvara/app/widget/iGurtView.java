/*
 * Wraps an iGurtProgress gauge and two text views inflated from view_igurt, and forwards the
 * value, setpoint, state and shadow calls to the gauge. setValue also writes the number into the
 * first text and a fixed unit string into the second. Optional text sizes for both texts come from
 * XML attributes.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import eu.ralvara.app.R;

public class iGurtView extends FrameLayout {
    private iGurtProgress mIgurtProgress;
    private TextView textView_1;
    private TextView textView_2;
    private boolean largeShadow;

    public iGurtView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float text1Size = 0;
        float text2Size = 0;

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.iGurtView, 0, 0
        );

        try {
            // Both sizes are read in pixels. 0, the default when an attribute is missing, keeps
            // the text size from the layout.
            text1Size = a.getDimension(R.styleable.iGurtView_text1Size, 0);
            text2Size = a.getDimension(R.styleable.iGurtView_text2Size, 0);
        } finally {
            a.recycle();
        }


        // The layout is inflated without a parent and then added, so it becomes a single child of
        // this FrameLayout.
        final View view = inflate(getContext(), R.layout.view_igurt, null);
        mIgurtProgress = view.findViewById(R.id.graphic);
        textView_1 = view.findViewById(R.id.text1);
        if (text1Size > 0) {
            textView_1.setTextSize(TypedValue.COMPLEX_UNIT_PX, text1Size);
        }

        textView_2 = view.findViewById(R.id.text2);
        if (text2Size > 0) {
            textView_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, text2Size);
        }

        addView(view);
    }

    public void setSetpoint(int setpoint) {
        mIgurtProgress.setSetpoint(setpoint);
    }

    public void setValue(int value) {
        mIgurtProgress.setValue(value);
        // The number is shown as a plain decimal, for example "42".
        textView_1.setText(String.valueOf(value));
        textView_2.setText(R.string.igurt_dan);
    }

    public void setState(iGurtProgress.State state) {
        mIgurtProgress.setState(state);
    }

    /**
     * A null argument sets the field to false but leaves the gauge's setting unchanged.
     */
    public void setLargeShadow(Boolean largeShadow) {
        this.largeShadow = largeShadow != null && largeShadow;

        if(largeShadow != null) {
            mIgurtProgress.setLargeShadow(largeShadow);
        }

    }
}
