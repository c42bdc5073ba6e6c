/*
 * Drives GmsAuthorization through the GoogleApiClient under stubs, which signs in with the first
 * "com.google" account in Robolectric's AccountManager. The tests check the
 * ContinueAccountsProcessGoogle messages that Unity receives. A refused sign-in is remembered in
 * static state, so each test first calls resetUserRefusedLogin to keep one test from blocking the
 * next.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class GmsAuthorizationTest extends ActivityTestBase {

    private static final String RESULT = "ContinueAccountsProcessGoogle";

    @Before
    public void allowAutomaticSignIn() {
        GmsAuthorization.resetUserRefusedLogin();
    }

    private void addGoogleAccount() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
    }

    @Test
    public void signInWithTheDeviceAccountSendsThePlayer() {
        addGoogleAccount();
        GmsAuthorization.authenticate(true, false);
        idle();
        // With true as the first authenticate argument the message starts with UA. The later tests
        // pass false and expect NUA.
        assertEquals(List.of("UA|player@example.com|player|player"), messages(RESULT));
        assertTrue(GmsAuthorization.isAuthorized());
    }

    @Test
    public void logoutEndsAuthorizationAtOnceAndSignInRestoresIt() {
        addGoogleAccount();
        GmsAuthorization.authenticate(false, false);
        idle();
        assertTrue(GmsAuthorization.isAuthorized());

        GmsAuthorization.logout();
        // isAuthorized turns false at once. The client is found disconnected only after the looper
        // has run, and no new result message is sent.
        assertFalse(GmsAuthorization.isAuthorized());
        idle();
        assertFalse(GmsAuthorization.getApiClient().isConnected());
        assertEquals(1, messages(RESULT).size());

        GmsAuthorization.authenticate(false, false);
        idle();
        assertTrue(GmsAuthorization.isAuthorized());
        assertEquals("NUA|player@example.com|player|player", messages(RESULT).get(1));
    }

    @Test
    public void cancelledSignInBlocksAutomaticSignInUntilReset() {
        // No account: a silent attempt shows nothing, a plain one asks for the sign-in screen.
        GmsAuthorization.authenticate(true, true);
        idle();
        // With the second argument true and no account, nothing is shown.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        GmsAuthorization.authenticate(true, false);
        idle();
        // The plain attempt starts the sign-in resolution with request code 9001.
        assertEquals(9001, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // Cancelling that result sends AuthenticationCancelled with empty text.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(""), messages("AuthenticationCancelled"));

        addGoogleAccount();
        GmsAuthorization.authenticate(false, false);
        idle();
        // Even with an account now present, the earlier cancel keeps this non-silent attempt from
        // sending anything.
        assertTrue(messages(RESULT).isEmpty());

        GmsAuthorization.resetUserRefusedLogin();
        GmsAuthorization.authenticate(false, false);
        idle();
        assertEquals(List.of("NUA|player@example.com|player|player"), messages(RESULT));
    }
}
