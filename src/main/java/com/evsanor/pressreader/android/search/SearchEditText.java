/*
 * Extends the text field with one optional listener that receives the field's bounds after a
 * layout that changed them, a first chance at key events, and a call when focus is lost. With no
 * listener set, events go only to the text field.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The search field; it reports its frame, key events and loss of focus to its listener.
 */
public class SearchEditText extends EditText {
	public SearchEditTextLister listener;

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed && listener != null) {
			listener.setFrame(left, top, right, bottom);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The listener goes first; only when it returns false does the text field handle the key.
		return (listener != null && listener.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return (listener != null && listener.onKeyPreIme(keyCode, event)) || super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused && listener != null) {
			listener.onLoseFocus();
		}
	}

	public interface SearchEditTextLister {
		void setFrame(int l, int t, int r, int b);

		boolean onKeyUp(int keyCode, KeyEvent event);

		void onLoseFocus();

		boolean onKeyPreIme(int keyCode, KeyEvent event);
	}
}
