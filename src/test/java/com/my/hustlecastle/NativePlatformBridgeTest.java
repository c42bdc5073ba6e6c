/*
 * Checks NativePlatformBridge's dialog, shortcut, review and update entry points through
 * Robolectric shadows. A dialog's answer arrives as "true" or "false" at the Unity method named by
 * its first argument. Shortcuts are set from a pipe-separated string of four fields each: id, a
 * label, the long label and an icon name. Each one opens HustleCastleActivity with its id.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class NativePlatformBridgeTest extends ActivityTestBase {

    private static AlertDialog showDialog(String title) {
        // "OnAsk" is the Unity method that receives the answer. The other arguments are the title,
        // the message and the two button texts.
        NativePlatformBridge.showNativeDialog("OnAsk", title, "Text", "Yes", "No");
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private List<ShortcutInfo> dynamicShortcuts() {
        return activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
    }

    private List<String> shortcutIds() {
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : dynamicShortcuts())
            ids.add(shortcut.getId());
        return ids;
    }

    @Test
    public void nativeDialogSendsTheAnswer() {
        AlertDialog dialog = showDialog("Title");
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Text", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("true"), messages("OnAsk"));
    }

    @Test
    public void dialogRefusalsAndReplacement() {
        // An empty title still shows the dialog, and the negative button sends "false".
        showDialog("").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog first = showDialog("Title");
        // Showing a dialog while one is open dismisses the first without an answer. Only the
        // cancel of the second adds the second "false".
        AlertDialog second = showDialog("Title");
        assertFalse(first.isShowing());
        second.cancel();
        idle();
        assertEquals("a replaced dialog gives no answer", List.of("false", "false"), messages("OnAsk"));
        showDialog("Title");
        NativePlatformBridge.removeAlertDialog();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void shortcutsOpenTheActivityWithTheirId() {
        NativePlatformBridge.shortcutActionsInit("a|A|Alpha|app_icon|b|B|Beta|app_icon");
        assertEquals(List.of("a", "b"), shortcutIds());
        assertEquals("Alpha", dynamicShortcuts().get(0).getLongLabel().toString());

        // A fresh activity sends "b" from onCreate. newIntent on the first activity then sends "a"
        // through onNewIntent.
        Robolectric.buildActivity(HustleCastleActivity.class, dynamicShortcuts().get(1).getIntent()).setup();
        assertEquals(List.of("b"), messages("ShortcutAction"));
        controller.newIntent(dynamicShortcuts().get(0).getIntent());
        assertEquals(List.of("b", "a"), messages("ShortcutAction"));
    }

    @Test
    public void shortcutParametersMakeWholeGroupsOnly() {
        NativePlatformBridge.shortcutActionsInit("a|A|Alpha|app_icon|b|B|Beta|app_icon");
        // Seven fields form one complete group. "d" lacks its icon field and is dropped, and the
        // set replaces a and b.
        NativePlatformBridge.shortcutActionsInit("c|C|Gamma|app_icon|d|D|Delta");
        assertEquals("the new set replaces the old one", List.of("c"), shortcutIds());
        // A group whose icon field is empty makes no shortcut, and the earlier set is still
        // removed.
        NativePlatformBridge.shortcutActionsInit("a|A|Alpha|");
        assertTrue(shortcutIds().isEmpty());
        NativePlatformBridge.shortcutActionsInit("e|E|Epsilon|no_such_icon|f|F|Phi|app_icon");
        assertEquals("an unknown icon leaves its shortcut without one", List.of("e", "f"), shortcutIds());
    }

    @Test
    public void reviewAndUpdateRequestsRunToTheirEnd() {
        // The test expects both requests to end in their logged failure branches. "can't get
        // AppUpdateInfo" is the warning AndroidCoreActivity writes.
        NativePlatformBridge.launchReviewFlow();
        NativePlatformBridge.startInAppUpdate();
        idle();
        assertFalse(logged(NativePlatformBridge.class.getName(), "launchReviewFlow: can't get ReviewInfo").isEmpty());
        assertFalse(logged(AndroidCoreActivity.class.getName(), "startInAppUpdate: can't get AppUpdateInfo").isEmpty());
    }
}
