/*
 * Draws a horizontal row of nNums equal dots from the left padding, centred vertically, marking
 * either only the current dot or every dot up to and including it in the highlight colour. The
 * mode and both colours are read once from style attributes in the constructor; setNums and
 * setIndexCurrent then change what is drawn. Radius and spacing are scaled against a 1.5 density:
 * at density 3.0 the radius is 3*3/1.5 = 6 px and the dot pitch 12*3/1.5 = 24 px.
 */
package com.xiaomi.xshare.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.xshare.R;

public class DotProgressBar extends View {

    private static final float N1_DENSITY = 1.5f;

    private static final int N_POINT_RADIUS = 3;

    private static final int N_SPLIT_SIZE = 12;

    public static final int N_POINT_COUNT = 27;

    private Paint mPaint;

    private final float mRaduis;

    private final float mSpliteSize;

    private int nScreenWidth;

    private int nScreenHeight;

    private int nNums;

    private int nIndex;

    private int mNormalColor;

    private int mHighlightColor;

    private DrawStyle mDrawStyle;

    private static final int DEFAULT_NORMAL_COLOR = 0xffdddddd;

    private static final int DEFAULT_HIGHLIGHT_COLOR = 0xffa06327;

    public DotProgressBar(Context context) {
        this(context, null);
    }

    public DotProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        float density = context.getResources().getDisplayMetrics().density;
        mRaduis = N_POINT_RADIUS * density / N1_DENSITY;
        mSpliteSize = N_SPLIT_SIZE * density / N1_DENSITY;
        // Attributes are read by position: index 0 is the highlight colour, 1 the normal colour
        // and 2 the continuous flag, which defaults to true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DotProgressBar);
        mHighlightColor = a.getColor(0, DEFAULT_HIGHLIGHT_COLOR);
        mNormalColor = a.getColor(1, DEFAULT_NORMAL_COLOR);
        boolean isDrawContinous = a.getBoolean(2, true);
        if (isDrawContinous) {
            mDrawStyle = new ContinousDrawStyle();
        } else {
            mDrawStyle = new SkipDrawStyle();
        }

        a.recycle();
    }

    /**
     * Resets the index to 0 so an old index cannot exceed the new count; it does not redraw, so a
     * following setIndexCurrent or invalidate is needed to show the change.
     */
    public void setNums(int nums) {
        this.nNums = nums;
        this.nIndex = 0;
    }

    /**
     * Accepts -1 (no highlight) through nNums-1, so with nNums 0 only -1 passes. postInvalidate
     * lets this be called off the UI thread.
     */
    public void setIndexCurrent(int n) {
        if (n < -1 || n >= nNums) {
            throw new IllegalArgumentException("index is not valid: " + nNums + " " + n);
        }

        this.nIndex = n;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onMeasure has stored a non-zero size.
        if (nScreenWidth == 0 || nScreenHeight == 0) {
            return;
        }
        mDrawStyle.draw(canvas);

    }

    private void drawContinousDot(Canvas canvas, float offx, int nBegIndex, int nEndIndex) {
        for (int i = nBegIndex; i < nEndIndex; i++) {
            // Dot i is centred at left padding + i*pitch + radius; the vertical centre is half the
            // height in whole pixels.
            canvas.drawCircle(offx + i * mSpliteSize + mRaduis, nScreenHeight / 2, mRaduis, mPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken as the measured size whatever the mode, so the view fills the
        // space offered rather than sizing itself to its dots.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        nScreenWidth = widthSize;
        nScreenHeight = heightSize;
        this.setMeasuredDimension(widthSize, heightSize);
    }

    private interface DrawStyle {
        void draw(Canvas canvas);
    }

    private class ContinousDrawStyle implements DrawStyle {

        @Override
        public void draw(Canvas canvas) {
            float offx = getPaddingLeft();
            mPaint.setAntiAlias(true);
            // Fills from the start: with 5 dots and index 2, dots 0 to 2 are highlighted and dots
            // 3 and 4 normal.
            if (nIndex == -1) {
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, 0, nNums);
            } else {
                mPaint.setColor(mHighlightColor);
                drawContinousDot(canvas, offx, 0, nIndex + 1);
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, nIndex + 1, nNums);
            }

        }
    }

    private class SkipDrawStyle implements DrawStyle {

        @Override
        public void draw(Canvas canvas) {
            float offx = getPaddingLeft();
            mPaint.setAntiAlias(true);
            if (nIndex == -1) {
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, 0, nNums);
            } else {
                // Marks only the current dot: with 5 dots and index 2, only dot 2 is highlighted.
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, 0, nIndex);
                mPaint.setColor(mHighlightColor);
                drawContinousDot(canvas, offx, nIndex, nIndex + 1);
                mPaint.setColor(mNormalColor);
                drawContinousDot(canvas, offx, nIndex + 1, nNums);
            }

        }
    }

}
