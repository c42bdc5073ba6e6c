/*
 * Runs sign-in, an opened keyboard and a trace together, then prints every message Unity got. Only
 * the traceroute result is awaited, because it comes from another thread, and awaitMessage's
 * idling lets the main-looper replies arrive along the way.
 */
package com.my.hustlecastle;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example, not part of the test run (mvn -q test -Dtest=StartExample): Android starts
 * HustleCastleActivity, the game calls a few entry points as its C# code would, and the messages
 * that Unity received are printed.
 */
public class StartExample extends ActivityTestBase {

    @Test
    public void run() throws InterruptedException {
        // The device has a Google account to sign in with.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));

        // The sign-in reply is posted to the main looper and arrives while awaitMessage idles.
        GmsAuthorization.authenticate(true, false);
        KeyboardController.showKeyboard(NativeEditBoxHandler.createEditBox());
        Traceroute.trace("localhost");
        awaitMessage("SetTracerouteResult");

        // Prints the raw log lines, so each still carries its "MainObject.method: " prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("Unity received " + item.msg);
    }
}
