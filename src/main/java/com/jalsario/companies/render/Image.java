/*
 * Shows a placeholder skin centered in a fixed box until open is called, then replaces it with a
 * square center-crop of a new bitmap scaled to fill the box. The crop and scale run on a
 * background thread. The result is swapped in under the object's lock, which render and isOpen
 * also take, so the render thread sees either the old skin or the complete new image.
 */
package com.jalsario.companies.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Image extends SceneItem {

    private static final Paint sPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        sPaint.setFilterBitmap(true);
    }

    private boolean mIsOpen = false;
    private float imageLeft;
    private float imageTop;
    private Bitmap mImage;

    public static class Skin {
        public final Bitmap skin;

        public Skin(Bitmap bmp) {
            skin = bmp;
        }
    }

    public Image(float x, float y, float w, float h, Skin skin) {
        left = x;
        top = y;
        right = left + w;
        bottom = top + h;

        // Centers the skin in the box: a 100-wide box with a 60-wide skin gives imageLeft = left +
        // 20, and a skin larger than the box gets a negative offset and overflows it.
        imageLeft = left + (w - skin.skin.getWidth()) / 2.0f;
        imageTop = top + (h - skin.skin.getHeight()) / 2.0f;
        mImage = skin.skin;
    }

    public void open(final Bitmap value) {

        new Thread() {
            public void run() {
                float nw = value.getWidth();
                float nh = value.getHeight();

                float rw = right - left;
                float rh = bottom - top;


                Bitmap nb = Bitmap.createBitmap((int)rw, (int)rh, Bitmap.Config.ARGB_8888);

                Rect src = new Rect();
                // Takes the largest centered square: a 200x100 source gives src 50..150 by 0..100,
                // which is then stretched to the box size, so a non-square box distorts it.
                if (nw > nh) {
                    src.left = (int)((nw - nh) / 2.0f);
                    src.right = (int) (src.left + nh);
                    src.top = 0;
                    src.bottom = (int)nh;
                } else {
                    src.top = (int)((nh - nw) / 2.0f);
                    src.bottom = (int) (src.top + nw);
                    src.left = 0;
                    src.right = (int)nw;
                }

                Canvas cv = new Canvas(nb);
                Rect dst = new Rect();
                dst.left = 0;
                dst.top = 0;
                dst.right = (int)rw;
                dst.bottom = (int)rh;

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setFilterBitmap(true);
                cv.drawBitmap(value, src, dst, paint);

                synchronized (Image.this) {
                    mImage = nb;
                    mIsOpen = true;
                    // The new bitmap fills the box exactly, so it is drawn at the box corner
                    // instead of at the centered offset.
                    imageLeft = left;
                    imageTop = top;
                }
            }
        }.start();

    }

    public synchronized boolean isOpen() {
        return mIsOpen;
    }


    @Override
    public void render(Canvas canvas) {
        super.render(canvas);
        synchronized (this) {
            canvas.drawBitmap(mImage, imageLeft, imageTop, sPaint);
        }
    }
}
