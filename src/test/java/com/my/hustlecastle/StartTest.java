/*
 * Checks what one launch sets up: the manifest's launcher, the Unity player and the activity
 * links, the sign-in client, the hidden navigation bar and the keyboard popup.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ActivityTestBase {

    @Test
    public void launcherActivityStartsThePlugIn() {
        // The launcher entry in the manifest must name HustleCastleActivity, which gets all of its
        // behaviour from AndroidCoreActivity.
        assertEquals(HustleCastleActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage("com.my.hustlecastle").getComponent().getClassName());
        assertNull(activity.getActionBar());
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, HustleCastleActivity.instance);
        // The Unity player view must be the first child of the content view.
        assertTrue(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertNotNull(GmsAuthorization.getApiClient());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // This is the popup that KeyboardTest resizes to measure the keyboard.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
