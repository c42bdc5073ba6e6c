/*
 * Tracks the native soft keyboard for edit boxes and passes its state to Unity through
 * NativeEditBoxHandler. showKeyboard and hideKeyboard record the focused view on the calling
 * thread and then do the InputMethodManager work on the UI thread. KeyboardSizeListener feeds
 * measured geometry into onKeyboardSizeChanged, and each close reported to Unity schedules the
 * navigation bar to be hidden again. All state is static, so initialize must run with the Unity
 * view before destroy, and the getters return whatever was last reported.
 */
package com.my.hustlecastle;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardController {

    /**
     * View last given to showKeyboard. The hide methods clear it on the calling thread, before
     * their UI-thread work runs.
     */
    private static View focus;
    /**
     * Latest geometry as fractions of the root view: left and width relative to its width, height
     * relative to its height. Height becomes 0 when the keyboard closes.
     */
    private static float keyboardLeft;
    private static float keyboardWidth;
    private static float keyboardHeight;
    private static final String LOG_TAG = "NativeEditBox";
    private static KeyboardSizeListener keyboardSizeListener;

    // during user interaction navigation bar are fading, and layout height change, which leads to unity app is resizing
    // to avoid this we reapply FLAG_LAYOUT_HIDE_NAVIGATION after some time
    private static Handler handlerToDelayedHideNavigation = new Handler();
    private static Runnable delayedHideNavigation = new Runnable() {
        @Override
        public void run() {
            HustleCastleActivity.instance.setFlagsToHideNavigationBar();
        }
    };

    /**
     * The listener created here shows its overlay popup once the given view runs its posted work.
     */
    public static void initialize(View mUnityPlayer){
        keyboardSizeListener = new KeyboardSizeListener(mUnityPlayer);
    }

    /**
     * initialize must have run first; otherwise keyboardSizeListener is null.
     */
    public static void destroy() {
        keyboardSizeListener.destroy();
    }

    /**
     * Open means showKeyboard was called since the last hide and the stored view still holds
     * focus. The measured height is not consulted.
     */
    public static boolean isKeyboardOpened() {
        if (focus == null || !focus.isFocused())
        {
            return false;
        }
        return true;
    }
    public static float getCurrentKeyboardLeft() {
        return keyboardLeft;
    }
    public static float getCurrentKeyboardWidth() {
        return keyboardWidth;
    }
    public static float getCurrentKeyboardHeight() {
        return keyboardHeight;
    }

    public static void showKeyboard(final EditText edit){
        Log.d(LOG_TAG, "KeyboardController.showKeyboard");
        // Set before the UI-thread work, so isKeyboardOpened and tryHideKeyboard see the new view
        // at once.
        focus = edit;
        HustleCastleActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(edit == null) {
                    Log.d(LOG_TAG, "KeyboardController.showKeyboard: edit == null");
                    return;
                }
                if(!edit.isFocused())
                {
                    edit.requestFocus();
                }
                InputMethodManager imm = (InputMethodManager) HustleCastleActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
                Log.d(LOG_TAG, "KeyboardController.showKeyboard success");
                // Reports to Unity right after the request, before any size measurement from
                // KeyboardSizeListener has arrived.
                KeyboardController.onKeyboardOpened();
            }
        });
    }

    public static void hideKeyboard(final View view)
    {
        Log.d(LOG_TAG, "KeyboardController.hideKeyboard");
        focus = null;
        HustleCastleActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A null view still reports the close to Unity, so Unity's state is updated even
                // when nothing held focus.
                if(view == null){
                    Log.d(LOG_TAG, "KeyboardController.hideKeyboard no current focus");
                    KeyboardController.onKeyboardClosed(true);
                    return;
                }
                view.clearFocus();
                InputMethodManager imm = (InputMethodManager) HustleCastleActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                Log.d(LOG_TAG, "KeyboardController.hideKeyboard success");
                KeyboardController.onKeyboardClosed(true);
            }
        });
    }

    /**
     * The back press has already closed the keyboard, so no InputMethodManager call is made.
     * Passing false reports only when an edit box exists.
     */
    public static void hideKeyboardByBackPressed() {
        Log.d(LOG_TAG, "KeyboardController.hideKeyboardByBackPressed");
        focus = null;
        KeyboardController.onKeyboardClosed(false);
    }

    /**
     * Does nothing when there are no edit boxes or no recorded focus, so no close is sent for a
     * keyboard this class never opened.
     */
    public static void tryHideKeyboard() {

        if(!NativeEditBoxHandler.containsAnyEditBox()) {
            return;
        }
        if(focus != null) {

            KeyboardController.hideKeyboard(focus);
        }
    }

    public static void onKeyboardOpened() {
        Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened");
        if(!NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened return");
            return;
        }
        NativeEditBoxHandler.sendKeyboardStateToUnity(false);
    }

	public static void onKeyboardSizeChanged(float left, float width, float height) {
		KeyboardController.keyboardLeft = left;
		KeyboardController.keyboardWidth = width;
		KeyboardController.keyboardHeight = height;
        Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged");
        if(!NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged return");
            return;
        }
		NativeEditBoxHandler.sendKeyboardStateToUnity(false);
	}

    /**
     * With sendMessageToUnity true the close is always reported; with false it is reported only
     * when edit boxes exist. Each reported close also hides the navigation bar again 500 ms later.
     */
    public static void onKeyboardClosed(boolean sendMessageToUnity) {
        Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed");
        if(!sendMessageToUnity && !NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed return");
            return;
        }
        NativeEditBoxHandler.sendKeyboardStateToUnity(sendMessageToUnity);
        handlerToDelayedHideNavigation.postDelayed(delayedHideNavigation, 500);
    }
}
