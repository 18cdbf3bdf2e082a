/*
 * Wraps a row view; init() tags it with this holder, then lets subclasses bind children.
 */
package com.jalsario.companies.utils;

import android.view.View;

public abstract class LinkedHolder {

	private final View view;
	
	public LinkedHolder(View v) {
		view = v;
	}
	
	public void init() {
		view.setTag(this);
		fillHolder(view);
	}
	
	protected abstract void fillHolder(View v);
	
}
