/*
 * Walks Permissions through Android's runtime permission flow with Robolectric. Type 1 means
 * GET_ACCOUNTS and another type asks nothing. A due rationale shows a dialog before the system
 * request, and a denial without a rationale offers a dialog that opens the app's settings page.
 * Answers are fed in through the activity's onRequestPermissionsResult, as Android would deliver
 * them.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PermissionsTest extends ActivityTestBase {

    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;

    private static void request(int permissionType) {
        // The strings fill the rationale dialog's title, message and button, then the settings
        // dialog's message and button. The last is the toast shown when the settings dialog is
        // cancelled.
        Permissions.requestPermission(permissionType, "Header", "Why", "Ok", "Cancelled",
                "Settings text", "Open", "Settings cancelled");
        idle();
    }

    private String[] lastRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every request Permissions makes uses this one request code.
        assertEquals(Permissions.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, request.requestCode);
        return request.requestedPermissions;
    }

    private void answer(int grantResult) {
        activity.onRequestPermissionsResult(Permissions.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS,
                new String[]{ACCOUNTS}, new int[]{grantResult});
        idle();
    }

    private void setRationaleDue(boolean due) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS, due);
    }

    @Test
    public void grantedPermissionIsReportedToUnity() {
        assertFalse(Permissions.hasPermission(1));
        request(1);
        assertArrayEquals(new String[]{ACCOUNTS}, lastRequested());

        // The permission is granted in the shadow before the answer, so hasPermission sees the
        // real state and not just the result array.
        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of(ACCOUNTS), messages("PermissionsGranted"));
        assertTrue(Permissions.hasPermission(1));
    }

    @Test
    public void rationaleAndSettingsDialogs() {
        request(2);
        assertNull("an unknown type asks nothing", shadowOf(activity).getLastRequestedPermission());
        assertFalse(Permissions.hasPermission(2));

        setRationaleDue(true);
        request(1);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Header", shadowOf(rationale).getTitle().toString());
        assertEquals("Why", shadowOf(rationale).getMessage().toString());
        // While the rationale is showing, no system request has been made yet. The positive button
        // makes it.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new String[]{ACCOUNTS}, lastRequested());

        // Denied after a rationale: no settings dialog follows.
        setRationaleDue(false);
        // This denial came after a rationale, so the latest dialog is still the rationale and no
        // settings dialog was opened.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(rationale, ShadowAlertDialog.getLatestAlertDialog());

        // A final denial without a rationale offers the settings screen.
        request(1);
        answer(PackageManager.PERMISSION_DENIED);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings text", shadowOf(settings).getMessage().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Permissions.OPEN_APPLICATION_SETTINGS_REQUEST_CODE, opened.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.my.hustlecastle", opened.intent.getDataString());

        // Another final denial shows the settings dialog again. Cancelling it gives the last
        // string as a toast.
        answer(PackageManager.PERMISSION_DENIED);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals("Settings cancelled", ShadowToast.getTextOfLatestToast());
    }
}
