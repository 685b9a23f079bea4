package net.selvabex.afr.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import kotlin.ranges.RangesKt;

public final class DynamicSquareLayout300
        extends RelativeLayout {

    public DynamicSquareLayout300(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec,
                              int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // 300 dp in pixels is 300 × densityDpi / 160, so 480 dpi gives 900 px. It is combined with
        // the width through coerceAtMost, so the smaller one is taken.
        int maxSize = RangesKt.coerceAtMost(size, (int) (300.0f * ((float) this.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT)));
        this.setMeasuredDimension(size, maxSize);
    }
}
