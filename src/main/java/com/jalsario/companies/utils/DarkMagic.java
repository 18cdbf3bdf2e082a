package com.jalsario.companies.utils;

import android.graphics.Bitmap;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Adjusts the Dalvik external allocation counters through the hidden VMRuntime API,
 * reached via reflection, for the bitmaps it is given.
 */
public class DarkMagic {

	/**
	 * Created lazily on first getInstance call.
	 */
	private static DarkMagic mInstance = null;
	private Object dalvik = null;
	private Method methAlloc = null;
	private Method methFree = null;
	private Set mAllocs = null;

	@SuppressWarnings("unchecked")
	private DarkMagic() {
		mAllocs = new HashSet();
		// If VMRuntime or either method is missing, the fields stay null; alloc(long) and
		// free(long) then catch the failure and return false.
		try {	
			Class cl = Class.forName("dalvik.system.VMRuntime");
			Method getRt = cl.getMethod("getRuntime");
			dalvik = getRt.invoke(null);
			methAlloc = cl.getMethod("trackExternalAllocation", new Class[] { long.class });
			methFree = cl.getMethod("trackExternalFree", new Class[] { long.class });
		} catch (ClassNotFoundException e) {
			// do nothing
		} catch (SecurityException e) {
			// do nothing
		} catch (NoSuchMethodException e) {
			// do nothing
		} catch (Exception e) {
			// do nothing
		}
	}

	public static DarkMagic getInstance() {
		if (mInstance == null) {
			mInstance = new DarkMagic();
		}
		return mInstance;
	}

	/** reports the bitmap's memory as freed so it no longer counts as an external allocation */
	public Bitmap alloc(Bitmap bmp) {
		// Row bytes times height gives the pixel buffer size, e.g. 100 rows of 400 bytes is
		// 40,000.
		DarkMagic.getInstance().free(bmp.getRowBytes() * bmp.getHeight());
		// Remembered so that freeAll can balance every bitmap passed in.
		mAllocs.add(bmp);
		return bmp;
	}

	/** recycles the bitmap and re-registers its memory to balance the earlier free */
	public void free(Bitmap bmp) {
		DarkMagic.getInstance().alloc(bmp.getRowBytes() * bmp.getHeight());
		bmp.recycle();
		mAllocs.remove(bmp);
	}

	public void freeAll() {
		// Iterates a copy because free removes entries from mAllocs, which would break iteration
		// over the set itself.
		LinkedList copy = new LinkedList(mAllocs);
		for (Object bmp : copy) {
			DarkMagic.getInstance().free((Bitmap) bmp);
		}
	}

	private boolean alloc(long size) {
		boolean result = true;
		try {
			Object res = methAlloc.invoke(dalvik, new Object[] { size });
			// A void method yields no Boolean, so the result stays true.
			if (res instanceof Boolean) {
				result = ((Boolean) res).booleanValue();
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	private boolean free(long size) {
		
		boolean result = true;
		try {
			Object res = methFree.invoke(dalvik, new Object[] { size });
			if (res instanceof Boolean) {
				result = ((Boolean) res).booleanValue();
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

}
