/*
 * Image view that measures itself as a square when its parent fixes the width but not the height.
 * The side is that width, reduced to the height limit when one is given. Every other case uses
 * AppCompatImageView's normal measuring.
 */
package com.dalnoren.dealioandroidapp.customviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Example: width EXACTLY 300 with height UNSPECIFIED gives 300 by 300, and with height
        // AT_MOST 200 it gives 300 by 200.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width;
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(width, height);
        } else {
            // A fixed height, or a width that is not exact, keeps the image's own measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
