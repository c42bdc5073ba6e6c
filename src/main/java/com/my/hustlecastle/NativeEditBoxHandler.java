/*
 * Keeps a static list of the EditText views made for Unity, and adds or removes each one over the
 * Unity content on the UI thread. The list itself changes at once on the calling thread.
 * sendKeyboardStateToUnity builds the state string from KeyboardController's getters and drops a
 * state that repeats the last one sent.
 */
package com.my.hustlecastle;

import android.view.ViewGroup;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the native edit boxes that Unity makes, and sends the keyboard state to Unity as
 * MainObject.SetKeyboardState "opened|left|width|height".
 */
public class NativeEditBoxHandler
{
    private static final List<EditText> editBoxes = new ArrayList<>();
    /**
     * The state last sent, so that an unchanged state is not sent again unless forced.
     */
    private static String lastKeyboardState;

    /**
     * Makes an edit box on top of the Unity view. The view work runs on the UI thread.
     */
    public static EditText createEditBox()
    {
        // The view is built on the calling thread with the activity as its context. Only attaching
        // it is posted, so the box is not yet in the layout when this returns.
        final EditText edit = new EditText(HustleCastleActivity.instance);
        editBoxes.add(edit);
        HustleCastleActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The box is attached across the full width and is as tall as its content.
                HustleCastleActivity.instance.addContentView(edit, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
        return edit;
    }

    public static void removeEditBox(final EditText edit)
    {
        // Leaves the list at once, so containsAnyEditBox can turn false before the posted removal
        // from the view tree runs.
        editBoxes.remove(edit);
        HustleCastleActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) edit.getParent()).removeView(edit);
            }
        });
    }

    static boolean containsAnyEditBox()
    {
        return !editBoxes.isEmpty();
    }

    static void sendKeyboardStateToUnity(boolean force)
    {
        String state = KeyboardController.isKeyboardOpened() + "|" + KeyboardController.getCurrentKeyboardLeft() + "|"
                + KeyboardController.getCurrentKeyboardWidth() + "|" + KeyboardController.getCurrentKeyboardHeight();
        // lastKeyboardState starts as null, so the first call always sends. After
        // "true|0.0|1.0|0.0" is sent, the same string is sent again only when force is true.
        if (!force && state.equals(lastKeyboardState))
            return;
        lastKeyboardState = state;
        UnityPlayer.UnitySendMessage("MainObject", "SetKeyboardState", state);
    }
}
