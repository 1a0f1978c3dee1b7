package com.dalnoren.dealioandroidapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout used as a selectable option in forms. The screen keeps the selected state and sets
 * the background itself.
 */
public class CheckableLinearLayout extends LinearLayout {

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
