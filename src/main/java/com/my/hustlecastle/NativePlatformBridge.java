/*
 * Static helpers that run platform features for the game: starting an in-app update through the
 * activity, asking Google Play for an in-app review, showing a two-button native dialog whose
 * choice is sent back to the Unity object "MainObject", and replacing the app's dynamic launcher
 * shortcuts. The methods read AndroidCoreActivity.instance and HustleCastleActivity.instance, so
 * both must be set before any call. Only one dialog is tracked at a time in alertDialog:
 * showNativeDialog removes the previous one before building a new one, and every button and cancel
 * path clears the field.
 */
package com.my.hustlecastle;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class NativePlatformBridge
{
    private static final String TAG = NativePlatformBridge.class.getName();

    /**
     * The dialog shown by showNativeDialog, or null. It is set and cleared on the UI thread inside
     * that method's runnable, but removeAlertDialog also clears it on whatever thread calls it.
     */
    private static AlertDialog alertDialog;

    public static void afterInitMRGS()
    {
    }
    public static void startInAppUpdate()
    {
        AndroidCoreActivity.instance.startInAppUpdate();
    }

    public static void handleDeeplink( String deeplinkUri )
    {
    }

    public static void launchReviewFlow()
    {
        // Two asynchronous steps: requestReviewFlow fetches a ReviewInfo, and only on success is
        // it handed to launchReviewFlow. The manager is final so both listeners can reach it.
        final ReviewManager manager = ReviewManagerFactory.create(AndroidCoreActivity.instance);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(AndroidCoreActivity.instance, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Nothing to do when the review flow finishes.
                        }
                    });
                } else {
                    // A failed request is only logged, so the caller gets no signal either way.
                    Log.w(TAG, "launchReviewFlow: can't get ReviewInfo: " + task.getException());
                }
            }
        });
    }

    public static void showNativeDialog(final String callbackResultFunction, final String titleText, final String messageText, final String okButtonText,
                                        final String cancelButtonText)
    {
        // AlertDialog must be built and shown on the UI thread, so all the work is posted there
        // and the method returns at once.
        HustleCastleActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing the earlier dialog first keeps alertDialog pointing at the one on
                // screen, so a later removeAlertDialog closes the right dialog.
                removeAlertDialog();

                alertDialog = new AlertDialog.Builder(AndroidCoreActivity.instance).create();
                // A null or empty title is skipped, so the dialog is built without a title bar.
                if((titleText != null) && (titleText.isEmpty() == false)) {
                    alertDialog.setTitle(titleText);
                }
                alertDialog.setMessage(messageText);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        okButtonText,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The field is cleared before the callback, so a removeAlertDialog
                                // call triggered by the result does not dismiss a dialog that is
                                // already closing. For example, with callbackResultFunction
                                // "OnAsk", OK sends "true" to MainObject.OnAsk.
                                alertDialog = null;
                                UnityPlayer.UnitySendMessage("MainObject", callbackResultFunction, String.valueOf(true));
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        cancelButtonText,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                alertDialog = null;
                                UnityPlayer.UnitySendMessage("MainObject", callbackResultFunction, String.valueOf(false));
                            }
                        });
                // Cancelling without a button, such as with the back key, reports "false", the
                // same as the negative button.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialogInterface )
                    {
                        alertDialog = null;
                        UnityPlayer.UnitySendMessage("MainObject", callbackResultFunction, String.valueOf(false));
                    }
                });

                alertDialog.show();
            }
        });
    }

    public static void removeAlertDialog()
    {
        if(alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * parameters holds groups of four '|'-separated fields: id|shortLabel|longLabel|iconName. For
     * "a|A|Alpha|ic_a|b|B|Beta|ic_b", split gives 8 parts and 8/4 = 2 shortcuts. Leftover fields
     * are ignored: 9 parts still give 2. A null parameters throws NullPointerException, which this
     * catch does not handle.
     */
    public static void shortcutActionsInit(final String parameters)
    {
        try
        {
            Resources resources = AndroidCoreActivity.instance.getResources();
            // All dynamic shortcuts are removed first, so afterwards only the ones listed in
            // parameters remain.
            ShortcutManagerCompat.removeAllDynamicShortcuts(AndroidCoreActivity.instance);
            String[] spl = parameters.split("\\|");
            for (int i = 0; i < spl.length / 4; ++i)
            {
                String id = spl[i*4];
                String shortLabel = spl[i*4 + 1];
                String longLabel = spl[i*4 + 2];
                String iconName = spl[i*4 + 3];

                // getIdentifier returns 0 when no drawable has that name, and the shortcut then
                // has no icon.
                int icon = resources.getIdentifier(iconName, "drawable", AndroidCoreActivity.instance.getPackageName());

                // Each shortcut opens HustleCastleActivity with its id in the SHORTCUT_ACTION
                // extra.
                ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(AndroidCoreActivity.instance, id)
                        .setShortLabel(shortLabel)
                        .setLongLabel(longLabel)
                        .setIcon(icon == 0 ? null : IconCompat.createWithResource(AndroidCoreActivity.instance, icon))
                        .setIntent(Intent.makeMainActivity(new ComponentName(AndroidCoreActivity.instance, HustleCastleActivity.class))
                                .putExtra(AndroidCoreActivity.SHORTCUT_ACTION, id))
                        .build();
                ShortcutManagerCompat.pushDynamicShortcut(AndroidCoreActivity.instance, shortcut);
            }
        }
        catch( SecurityException e )
        {
            Log.e( TAG, e.getMessage(), e );
        }
    }
}
