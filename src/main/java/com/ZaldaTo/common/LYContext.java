/*
 * Wraps an app context so SDK code can pass it along as a Context and still reach the original one
 * for UI.
 */
package com.ZaldaTo.common;

import android.content.Context;
import android.content.ContextWrapper;

public class LYContext extends ContextWrapper {
	public LYContext(Context base) {
		super(base);
	}

	/** The wrapped context, which is what UI such as toasts must be built from. */
	public Context getContainerContext() {
		return getBaseContext();
	}
}
