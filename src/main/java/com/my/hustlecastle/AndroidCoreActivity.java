/*
 * Extends Unity's player activity so that Android lifecycle events reach the plug-in. onCreate
 * publishes the activity in instance for the static entry points, hides the navigation bar, starts
 * GmsAuthorization and attaches KeyboardController to the Unity player. Both the launching intent
 * and any later one forward a shortcut id to Unity. Activity and permission results go to the base
 * class first and then to GmsAuthorization and Permissions. The update check runs asynchronously
 * through Play's AppUpdateManager, and the immediate flow starts only when an update is both
 * available and allowed as immediate.
 */
package com.my.hustlecastle;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity activity with the plug-in joined to it: sign-in, keyboard, permission results, app
 * shortcuts and in-app update. The entry points reach the running activity through instance.
 */
public class AndroidCoreActivity extends UnityPlayerActivity
{
    /**
     * The full class name is the log tag, and NativePlatformBridgeTest looks under it for the
     * update warning.
     */
    private static final String TAG = AndroidCoreActivity.class.getName();
    /**
     * Intent extra that carries the id of the app shortcut that started the activity.
     */
    static final String SHORTCUT_ACTION = "com.my.hustlecastle.SHORTCUT_ACTION";
    /**
     * onActivityResult hands every result to GmsAuthorization, so this code is kept apart from
     * 9001, the code sign-in uses in GmsAuthorizationTest.
     */
    private static final int IN_APP_UPDATE_REQUEST_CODE = 9003;

    /**
     * Static, and written only in onCreate, so it is null before the first onCreate and a newer
     * activity replaces an older one. HustleCastleActivity.instance names this same field.
     */
    static AndroidCoreActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        setFlagsToHideNavigationBar();
        GmsAuthorization.instance.onCreate();
        KeyboardController.initialize(mUnityPlayer);
        // Covers a cold start from a shortcut. onNewIntent covers an activity that is already
        // running.
        sendShortcutAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent rather than the one that first
        // started the activity.
        setIntent(intent);
        sendShortcutAction(intent);
    }

    @Override
    protected void onDestroy()
    {
        // KeyboardController is released while mUnityPlayer, which initialize was given, still
        // exists. UnityPlayerActivity destroys the player in super.onDestroy.
        KeyboardController.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        GmsAuthorization.instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permissions.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void sendShortcutAction(Intent intent)
    {
        // The extra is null when the activity started some other way, such as from the launcher,
        // and then Unity gets nothing. An id "b" is sent as MainObject.ShortcutAction "b".
        String shortcutId = intent.getStringExtra(SHORTCUT_ACTION);
        if (shortcutId != null)
            UnityPlayer.UnitySendMessage("MainObject", "ShortcutAction", shortcutId);
    }

    void setFlagsToHideNavigationBar()
    {
        // The layout flags keep the content sized as if the bars were hidden. IMMERSIVE_STICKY
        // lets a swipe show the bars briefly before they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Starts Play's immediate update flow when an update is available and allowed. If fetching
     * the update info fails, this only logs a warning.
     */
    void startInAppUpdate()
    {
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {
                // When no Play Store can answer, this is the branch taken, and the method ends
                // after the warning.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "startInAppUpdate: can't get AppUpdateInfo: " + task.getException());
                    return;
                }
                AppUpdateInfo info = task.getResult();
                // UPDATE_AVAILABLE alone is not enough: a flexible-only update is skipped here.
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        // The result of the flow comes back to onActivityResult with request code
                        // 9003.
                        appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE,
                                AndroidCoreActivity.this, IN_APP_UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "startInAppUpdate: " + e.getMessage(), e);
                    }
                }
            }
        });
    }
}
