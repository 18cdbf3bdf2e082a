/*
 * An ImageView that adds no behavior; its three constructors pass straight to ImageView's, so it
 * can be built in code or inflated from layout XML.
 */
package com.jalsario.companies.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BugfixedImageView extends ImageView {
    public BugfixedImageView(Context context) {
        super(context);
    }

    public BugfixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BugfixedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
