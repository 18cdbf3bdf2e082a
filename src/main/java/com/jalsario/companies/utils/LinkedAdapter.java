/*
 * Backs a list view with a List<T>. When a row view is new, it inflates the layout and builds a
 * holder once; when a row is recycled, it takes the holder back from the view's tag. Subclasses
 * build holders in createHolder and bind each item in fillHolder.
 */
package com.jalsario.companies.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;
import java.util.List;

/** a handy object that cuts down on some of the repetitive code you get when inflating views on ListViews */
public abstract class LinkedAdapter<T, V extends LinkedHolder> extends BaseAdapter {

	private final int layout;
	private final LayoutInflater mInflater;
	private List<T> mList;
	/**
	 * When false, add and remove leave the caller to call notifyDataSetChanged; setData notifies
	 * either way.
	 */
	private boolean needNotifyOnChange = false;
	
	public LinkedAdapter(Context context, List<T> list, int layout) {
		this.layout = layout;
		mInflater = LayoutInflater.from(context);
		setData(list);
	}
	
	public LinkedAdapter(Context context, int layout) {
		this(context, new LinkedList<T>(), layout);
	}
	
	/** let the subclasses have access too */
	protected List<T> getData() {
		return mList;
	}
	
	public void setNotifyDataOnChange(boolean value) {
		needNotifyOnChange = value;
	}
	
	public void setData(List<T> list) {
		// The list is kept by reference, so outside changes to it show up in the adapter, without
		// any notification.
		mList = list;
		notifyDataSetChanged();
	}
	
	public void remove(int pos) {
		mList.remove(pos);
		if (needNotifyOnChange) {
			notifyDataSetChanged();
		}
	}
	
	public void add(T item) {
		mList.add(item);
		if (needNotifyOnChange) {
			notifyDataSetChanged();
		}
	}
	
	public void add(T item, int index) {
		mList.add(index, item);
		if (needNotifyOnChange) {
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		V holder;
		if (v == null) {
			v = mInflater.inflate(layout, null);
			holder = createHolder(v);
			// init stores the holder as the view's tag, which the recycled-row branch reads back;
			// without init, that cast would yield null.
			holder.init();
		} else {
			holder = (V) v.getTag();
		}
		fillHolder(holder, getItem(position), position);
		return v;
	}
	
	public abstract V createHolder(View v);
	public abstract void fillHolder(V holder, T item, int position);
	
}
