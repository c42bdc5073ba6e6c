/*
 * The Robolectric tests share this base. Before each test it takes HustleCastleActivity through
 * create, start and resume and drains the main looper, so work posted during startup has finished.
 * Messages to Unity are read back from ShadowLog lines tagged "Unity" that begin with
 * "MainObject.<method>: ". Static state in the plug-in outlives a test, so subclasses reset what
 * they depend on.
 */
package com.my.hustlecastle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts HustleCastleActivity as Android does, and reads what Unity was sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {

    protected ActivityController<HustleCastleActivity> controller;
    protected HustleCastleActivity activity;

    @Before
    public void startActivity() {
        controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        activity = controller.get();
        // Runs what onCreate posted, such as the edit-box and popup work, before the test body
        // starts.
        idle();
    }

    static void idle() {
        // Runs only tasks that are already due. Delayed tasks need idleFor, as KeyboardTest does
        // for its 500 ms case.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, for at most 20 s, until MainObject.method has been sent from another thread. */
    static String awaitMessage(String method) throws InterruptedException {
        // Waits 200 tries of 100 ms, which is 20 s, and idles each time so replies posted to the
        // main looper run too. If nothing came, get(0) throws and the test fails.
        for (int i = 0; i < 200 && messages(method).isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        return messages(method).get(0);
    }

    /** The texts that MainObject.method received, oldest first. */
    static List<String> messages(String method) {
        return logged("Unity", "MainObject." + method + ": ");
    }

    /** What follows prefix in each log line under tag that starts with it, oldest first. */
    static List<String> logged(String tag, String prefix) {
        List<String> texts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.startsWith(prefix))
                texts.add(item.msg.substring(prefix.length()));
        return texts;
    }
}
