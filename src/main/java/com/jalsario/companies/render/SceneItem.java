/*
 * Base for drawable scene items: it holds an id, a rectangle from left/top to right/bottom, and
 * touchable and visible flags. render does nothing here, and subclasses do the drawing. Items
 * start invisible until Scene.addSceneItem shows them.
 */
package com.jalsario.companies.render;

import android.graphics.Canvas;

public class SceneItem {

    private int mId;
    protected float top;
    protected float bottom;
    protected float left;
    protected float right;
    private boolean mIsTouchable = true;
    /**
     * Package-private so that Scene reads it directly when rendering.
     */
    boolean mIsVisible;

    public void render(Canvas canvas) {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
       mId = id;
    }

    public boolean isTouchable() {
        return mIsTouchable;
    }

    public void setTouchable(boolean value) {
        mIsTouchable = value;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }

    /**
     * Keeps the width and height and moves the top-left corner to x, y.
     */
    public void moveTo(float x, float y) {
        float w = right - left;
        float h = bottom - top;
        left = x;
        top = y;
        right = left + w;
        bottom = top + h;
    }

    public boolean isAtPoint(float x, float y) {
        // Edges count as inside: a box spanning 0..10 contains x = 10.
        return left <= x && x <= right && top <= y && y <= bottom;
    }
}
