/*
 * Base class for the loaders that holds one Context slot. attachContext and detachContext must
 * alternate; each throws IllegalStateException when called out of turn.
 */
package com.jalsario.companies.loader;

import android.content.Context;

class Loader
{
    private Context mContext;

    protected void attachContext(Context context)
    {
        if (mContext != null) {
            throw new IllegalStateException("Context already attached");
        }
        mContext = context;
    }

    protected void detachContext()
    {
        if (mContext == null) {
            throw new IllegalStateException("Context already detached");
        }
        mContext = null;
    }
}
