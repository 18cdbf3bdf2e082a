/*
 * Places a bitmap at x, y, setting the position first so setBitmap derives the bounds from it.
 */
package com.jalsario.companies.render;

import android.graphics.Bitmap;

public class Box extends BitmapItem {

    public Box(float x, float y, Bitmap bmp) {
        left = x;
        top = y;
        setBitmap(bmp);
    }
}
