/*
 * Draws a single bitmap at the item's position and sizes the item's bounds from that bitmap.
 * Subclasses either inherit render with the shared filtering paint or call renderWithPaint with
 * their own paint. clean recycles the bitmap when the scene is cleared.
 */
package com.jalsario.companies.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapItem extends SceneItem {

    /**
     * Every instance shares this paint, so changing it affects all bitmap items that use the
     * default render.
     */
    private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        sPaint.setFilterBitmap(true);
    }

    private Bitmap mBitmap;

    public BitmapItem() {
        top = 0.0f;
        left = 0.0f;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * right and bottom are derived from the current left and top, so position must be set before
     * this call, and the bitmap must not be null.
     */
    public void setBitmap(Bitmap bitmap) {

        mBitmap = bitmap;

        right = left + mBitmap.getWidth();
        bottom = top + mBitmap.getHeight();
    }

    public void setBitmap(Context ctx, int resource) {
        setBitmap(BitmapFactory.decodeResource(ctx.getResources(), resource));
    }

    public void clean() {
        if (mBitmap!=null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void render(Canvas canvas) {
        super.render(canvas);
        renderWithPaint(canvas, sPaint);
    }

    protected void renderWithPaint(Canvas canvas, Paint paint) {
        canvas.drawBitmap(mBitmap, left, top, paint);
    }
}
