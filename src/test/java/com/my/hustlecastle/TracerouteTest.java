/*
 * Runs Traceroute, which replies with a single SetTracerouteResult message from another thread, so
 * results are awaited rather than read at once.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;

public class TracerouteTest extends ActivityTestBase {

    private static final String RESULT = "SetTracerouteResult";

    @Test
    public void traceReportsEachHopWithItsTime() throws InterruptedException {
        Traceroute.trace("localhost");
        String result = awaitMessage(RESULT);
        // Each hop is one line ending in a newline, and localhost is reached in a single hop.
        assertTrue(result, result.matches("Ip: 127\\.0\\.0\\.1 host: localhost t: [0-9.]+\n"));
    }

    @Test
    public void unknownHostAndNoNetworkEndTheTrace() throws InterruptedException {
        Traceroute.trace("no-such-host.invalid");
        // A name that does not resolve ends the trace with this one message.
        assertEquals("Empty ping result, code 2", awaitMessage(RESULT));

        // With no active network the reply is read without waiting, so it is sent before trace
        // returns. It is the second message, after the failed trace above.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Traceroute.trace("localhost");
        assertEquals("Network not available", messages(RESULT).get(1));
    }
}
