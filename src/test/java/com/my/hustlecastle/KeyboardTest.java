/*
 * Exercises KeyboardController together with NativeEditBoxHandler: showing and hiding the soft
 * keyboard for an edit box, measuring the keyboard from a PopupWindow set up at start, and the
 * rules for sending SetKeyboardState. The state is "opened|left|width|height", and the height is a
 * fraction of the content view's height. Both classes keep static state, so @After closes the
 * keyboard and removes the edit box.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class KeyboardTest extends ActivityTestBase {

    private static final String STATE = "SetKeyboardState";
    private EditText edit;

    @After
    public void closeKeyboardAndDropEditBox() {
        // A null edit box is accepted here, as the guard test also shows.
        KeyboardController.hideKeyboard(null);
        if (edit != null)
            NativeEditBoxHandler.removeEditBox(edit);
    }

    private static String lastState() {
        List<String> states = messages(STATE);
        return states.get(states.size() - 1);
    }

    private boolean softInputVisible() {
        return shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void editBoxKeyboardOpensClosesAndHidesTheNavigationBarAgain() {
        edit = NativeEditBoxHandler.createEditBox();
        idle();
        KeyboardController.showKeyboard(edit);
        idle();
        assertTrue(edit.isFocused());
        assertTrue(softInputVisible());
        assertTrue(KeyboardController.isKeyboardOpened());
        // The height stays 0.0 because nothing resized the popup in this test.
        assertEquals(List.of("true|0.0|1.0|0.0"), messages(STATE));

        View decor = activity.getWindow().getDecorView();
        // The flags are cleared so that the test can see hideKeyboard restore them.
        decor.setSystemUiVisibility(0);
        KeyboardController.hideKeyboard(edit);
        assertFalse(softInputVisible());
        assertFalse(KeyboardController.isKeyboardOpened());
        assertEquals("false|0.0|1.0|0.0", lastState());
        // At 499 ms after the hide the navigation bar is still shown, and one millisecond later it
        // is hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void keyboardSizeFollowsThePopup() {
        edit = NativeEditBoxHandler.createEditBox();
        // The popup was shown during startup, as StartTest checks, before any edit box existed.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        View root = activity.findViewById(android.R.id.content);
        // The popup is made 120 px shorter than the root. If the root were 800 px tall, the height
        // sent would be 120 / 800 = 0.15.
        popup.update(root.getWidth(), root.getHeight() - 120);
        idle();
        assertEquals(120f / root.getHeight(), KeyboardController.getCurrentKeyboardHeight(), 1e-6);
        assertEquals("false|0.0|1.0|" + 120f / root.getHeight(), lastState());

        popup.update(root.getWidth(), root.getHeight());
        idle();
        assertEquals(0f, KeyboardController.getCurrentKeyboardHeight(), 0f);
        assertEquals("false|0.0|1.0|0.0", lastState());

        // A root view that starts below the screen top is measured in screen coordinates too.
        ((ViewGroup.MarginLayoutParams) ((ViewGroup) root).getChildAt(0).getLayoutParams()).topMargin = 50;
        root.requestLayout();
        idle();
        // The popup is laid out again after the root has moved, and a height of 0 shows that both
        // are measured on the same screen scale.
        popup.getContentView().requestLayout();
        idle();
        assertEquals(0f, KeyboardController.getCurrentKeyboardHeight(), 0f);
        assertEquals("false|0.0|1.0|0.0", lastState());
    }

    @Test
    public void closesAndRepeatsFollowTheGuards() {
        // Without an edit box, only a close that the game asked for tells Unity.
        KeyboardController.hideKeyboardByBackPressed();
        // Neither the back-press close nor tryHideKeyboard sends a state while no edit box exists.
        KeyboardController.tryHideKeyboard();
        assertTrue(messages(STATE).isEmpty());
        KeyboardController.hideKeyboard(null);
        assertEquals(1, messages(STATE).size());

        edit = NativeEditBoxHandler.createEditBox();
        idle();
        KeyboardController.showKeyboard(edit);
        // onKeyboardOpened repeats the state that showKeyboard already sent, so the count stays at
        // 2: the earlier close and this open.
        KeyboardController.onKeyboardOpened();
        assertEquals("an unchanged state is sent once", 2, messages(STATE).size());
        KeyboardController.hideKeyboardByBackPressed();
        assertFalse(KeyboardController.isKeyboardOpened());
        assertEquals("false|0.0|1.0|0.0", lastState());

        KeyboardController.showKeyboard(edit);
        KeyboardController.tryHideKeyboard();
        assertFalse(KeyboardController.isKeyboardOpened());
        assertFalse(softInputVisible());
        // The five states are: the first close, the open, the back-press close, the second open
        // and the tryHideKeyboard close.
        assertEquals(5, messages(STATE).size());
        assertEquals("false|0.0|1.0|0.0", lastState());
    }
}
