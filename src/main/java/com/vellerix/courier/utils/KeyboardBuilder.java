package com.vellerix.courier.utils;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

/**
 * 数字键盘：shows the keyboard xml in the activity's KeyboardView. Digit keys type into the focused
 * EditText at its cursor, the delete key (-5) removes the character before the cursor, and the
 * codes 4006 (call) and 4007 (SMS) go to handler as a message with what = the code.
 */
public final class KeyboardBuilder {

	public static final int KEYCODE_CALL = 4006;
	public static final int KEYCODE_SMS = 4007;

	private final Activity mActivity;
	private final Handler mHandler;

	public KeyboardBuilder(Activity activity, Handler handler, int xmlKeyboard, int keyboardViewId) {
		mActivity = activity;
		mHandler = handler;
		KeyboardView keyboardView = (KeyboardView) activity.findViewById(keyboardViewId);
		keyboardView.setKeyboard(new Keyboard(activity, xmlKeyboard));
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(mListener);
	}

	private final KeyboardView.OnKeyboardActionListener mListener = new KeyboardView.OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			if (primaryCode == KEYCODE_CALL || primaryCode == KEYCODE_SMS) {
				mHandler.sendEmptyMessage(primaryCode);
				return;
			}
			View focus = mActivity.getWindow().getDecorView().findFocus();
			if (!(focus instanceof EditText))
				return;
			EditText et = (EditText) focus;
			Editable editable = et.getText();
			int start = et.getSelectionStart();
			if (start < 0)
				start = editable.length();
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				if (start > 0)
					editable.delete(start - 1, start);
			} else {
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};
}
