/*
 * Draws a bitmap tile with a single character centered on it. Each letter uses its own copy of a
 * shared white text paint, so its size and alpha stay its own. setAlpha therefore fades the tile
 * and the character together, and srcL and srcT keep the construction position after the letter is
 * moved.
 */
package com.jalsario.companies.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Letter extends BitmapItem
{
    private final char[] mLetter;
    private float mLetterOffsetX;
    private float mLetterOffsetY;
    private final Paint mPaint;

    public final float srcL;
    public final float srcT;
    public boolean isInBox = false;

    private static Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    static {
        sPaint.setColor(0xFFFFFFFF);
    }

    public Letter(float ax, float ay, float size, char aLetter, Bitmap bmp)
    {
        mLetter = new char[]{aLetter};
        left = ax;
        srcL = ax;
        top = ay;
        srcT = ay;
        mPaint = new Paint(sPaint);

        setBitmapAndTextSize(bmp, size);
    }

    public void setBitmapAndTextSize(Bitmap bmp, float size) {
        setBitmap(bmp);

        mPaint.setTextSize(size);

        Rect rect = new Rect();
        mPaint.getTextBounds(mLetter, 0, mLetter.length, rect);
        // Centers the glyph bounds in the tile: a 100-wide tile and a 40-wide glyph give an offset
        // of 30. The vertical offset is measured up from the bottom to the text baseline.
        mLetterOffsetX = (bmp.getWidth() - (rect.right - rect.left)) / 2.0f;
        mLetterOffsetY = (bmp.getHeight() - (rect.bottom - rect.top)) / 2.0f;
    }

    @Override
    public void render(Canvas canvas) {
        super.renderWithPaint(canvas, mPaint);
        draw(canvas);
    }

    public void setAlpha(int value){
        mPaint.setAlpha(value);
    }

    private void draw(Canvas aCanvas)
    {
        aCanvas.drawText(mLetter, 0, mLetter.length,
            left + mLetterOffsetX,
            bottom - mLetterOffsetY,
            mPaint
        );
    }

    public char getLetter() {
        return mLetter[0];
    }
}
