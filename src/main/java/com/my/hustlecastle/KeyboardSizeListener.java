/*
 * Measures the soft keyboard with a full-screen transparent popup set up to need the input method,
 * so the system resizes it around the keyboard. On each layout and pre-draw pass, the popup's
 * position and size are compared with the root view to get the keyboard's rectangle. That
 * rectangle is scaled to the root's dimensions and passed to KeyboardController only when it
 * changed. Touches on the popup are copied and re-dispatched to the Unity activity, so the overlay
 * does not swallow game input.
 */
package com.my.hustlecastle;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

public class KeyboardSizeListener extends PopupWindow {

    private static final String LOG_TAG = "NativeEditBox";
    /**
     * A height under 100 px from the popup geometry is measured again from the visible display
     * frame.
     */
    private static final int KEYBOARD_HEIGHT_THRESHOLD = 100;
    private View rootView;
    private ViewGroup popupView;
    /**
     * Reused buffers for getLocationOnScreen, so a layout pass allocates no arrays for them.
     */
    int[] popupLocationOnScreen = new int[2];
    int[] rootLocationOnScreen = new int[2];

    /**
     * Last reported geometry in pixels. Because these start at zero, a first measurement of all
     * zeros is never reported.
     */
    private int previousKeyboardHeight = 0;
    private int previousKeyboardLeft = 0;
    private int previousKeyboardWidth = 0;
    private int previousKeyboardTop = 0;

    public KeyboardSizeListener(View rootView) {
        initialize(rootView);
    }

    private void initialize(View rootView)
    {
        popupView = new LinearLayout(HustleCastleActivity.instance);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        popupView.setLayoutParams(params);
        popupView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        this.setContentView(popupView);

        popupView.setClickable(true);
        this.setOutsideTouchable(true);

        // Returning true consumes each touch here, so the Unity activity gets only the shifted
        // copy.
        this.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Forward touches on the popup to the Unity activity,
                // shifted by the popup's last known position
                MotionEvent ev2 = MotionEvent.obtain(event);
                ev2.offsetLocation(previousKeyboardLeft, previousKeyboardTop);
                UnityPlayer.currentActivity.dispatchTouchEvent(ev2);
                return true;
            }
        });


        // Combined with INPUT_METHOD_NEEDED below, these modes keep the popup alongside the
        // keyboard and let it be resized, which is what handleOnGlobalLayout measures.
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        this.rootView = rootView;
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Both layout and pre-draw start a measurement. Frequent pre-draw calls reach
        // KeyboardController only when updateKeyboard sees a change.
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    handleOnGlobalLayout();
                }
            }
        });

        popupView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (popupView != null) {
                    handleOnGlobalLayout();
                }
                return true;
            }
        });

        // A change in system UI alters the insets. Asking for insets or a new layout makes the
        // popup re-measure. requestApplyInsets needs API 20, hence the version check.
        rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (popupView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        popupView.requestApplyInsets();
                    } else {
                        popupView.requestLayout();
                    }
                }
            }
        });

        // Showing is deferred until the root view runs its queue, because a popup needs the root
        // attached to a window for its token.
        rootView.post(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                showAtLocation(KeyboardSizeListener.this.rootView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
                popupView.requestLayout();
                Log.d(LOG_TAG, "initialize completed");
            }
        });
    }

    public void destroy() {
        dismiss();
    }

    private void onKeyboardShown(float keyboardLeft, float keyboardWidth, float keyboardHeight) {
        Log.d(LOG_TAG, "onKeyboardShown");
        KeyboardController.onKeyboardSizeChanged(keyboardLeft, keyboardWidth, keyboardHeight);
    }

    private void onKeyboardClosed(float keyboardLeft, float keyboardWidth) {
        Log.d(LOG_TAG, "onKeyboardClosed");
        KeyboardController.onKeyboardSizeChanged(keyboardLeft, keyboardWidth, 0);
    }

    private void handleOnGlobalLayout() {
        popupView.getLocationOnScreen(popupLocationOnScreen);

        rootView.getLocationOnScreen(rootLocationOnScreen);

        // Example: a root at y 0 that is 2400 px tall and a popup at y 0 resized to 1600 px give
        // top 0 and height 2400 - 0 - 1600 = 800.
        int keyboardTop = popupLocationOnScreen[1] - rootLocationOnScreen[1];
        int keyboardHeight = rootView.getHeight() - keyboardTop - popupView.getHeight();

        // Left is the popup's horizontal offset from the root and width is the popup's own width,
        // so a full-width popup scales to 0 and 1.
        int keyboardLeft = popupLocationOnScreen[0] - rootLocationOnScreen[0];
        int keyboardWidth = popupView.getWidth();

        // fall back to the visible display frame when the popup doesn't reflect the keyboard
        if (keyboardHeight < KEYBOARD_HEIGHT_THRESHOLD) {
            Rect r = new Rect();
            popupView.getWindowVisibleDisplayFrame(r);
            // The frame is in screen coordinates. Example: root at y=0, 2400 px tall, with a
            // visible frame bottom of 1800 gives 600.
            keyboardHeight = rootLocationOnScreen[1] + rootView.getHeight() - r.bottom;
        }

        updateKeyboard(keyboardLeft, keyboardWidth, keyboardHeight, keyboardTop);
    }

    /**
     * Only changes are passed on. A height of exactly 0 is reported as closed; any other value,
     * even a small one from the fallback, counts as shown.
     */
    private void updateKeyboard(int left, int width, int height, int top)
    {
        if (previousKeyboardHeight == height && previousKeyboardLeft == left &&
                previousKeyboardWidth == width && previousKeyboardTop == top)
            return;
        // in case of hide keyboard
        if (height == 0) {
            onKeyboardClosed((float) left / rootView.getWidth(), (float) width / rootView.getWidth());
        } else {
            // Example: left 0, width 1080 and height 800 on a 1080 by 2400 root become 0, 1.0 and
            // about 0.333.
            onKeyboardShown((float)left / rootView.getWidth(), (float)width / rootView.getWidth(), (float)height / rootView.getHeight());
        }

        // Stored after reporting, so the next pass compares against what KeyboardController last
        // received.
        previousKeyboardHeight = height;
        previousKeyboardLeft = left;
        previousKeyboardWidth = width;
        previousKeyboardTop = top;

        Log.d(LOG_TAG, "keyboard size: left: " + previousKeyboardLeft + " width: " + previousKeyboardWidth +
                " top:" + previousKeyboardTop + " height: " + previousKeyboardHeight);

    }

}
