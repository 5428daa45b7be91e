/*
 * LinearLayout used as a tab whose measured width can be capped, and which stores an index number
 * for its owner to read back.
 */
package com.evlalor.cashew.activity.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CashewTabView extends LinearLayout {

    /**
     * Zero or less means no cap is applied.
     */
    private int maxTabWidth;

    private int index;

    public CashewTabView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The tab is measured normally first, and only a wider result is measured again at exactly
        // the cap: with a cap of 200, a natural width of 260 becomes 200, while 150 stays 150.
        if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMaxTabWidth(int maxTabWidth) {
        this.maxTabWidth = maxTabWidth;
    }
}
