/*
 * Lets RelativeLayout measure its children first, then sets its own height to the width from the
 * incoming spec, so a 720 px wide spec yields 720 × 720.
 */
package net.selvabex.afr.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class DynamicSquareLayout
        extends RelativeLayout {

    public DynamicSquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                              int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        this.setMeasuredDimension(size, size);
    }
}
