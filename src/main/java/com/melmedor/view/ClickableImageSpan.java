/*
 * Extends Android's ImageSpan over a Drawable with an abstract onClick(View) for subclasses;
 * nothing here calls it.
 */
package com.melmedor.view;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.view.View;

/**
 * 可点击的ImageSpan
 */
public abstract class ClickableImageSpan extends ImageSpan {

	public ClickableImageSpan(Drawable drawable) {
		super(drawable);
	}

	public abstract void onClick(View view);

}
