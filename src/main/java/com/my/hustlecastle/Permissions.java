/*
 * Runs the runtime permission flow for a single permission type, where type 1 is GET_ACCOUNTS.
 * requestPermission stores the localized dialog texts in a static field. On the UI thread,
 * checkPermissions then either shows an explanatory dialog first or asks the system directly. The
 * permission result must be passed to onRequestPermissionsResult. On a grant, it sends
 * "PermissionsGranted" to MainObject. On a denial that can no longer be prompted, it offers a
 * dialog leading to the app's settings screen. The static localizations and
 * rationaleShowedFromCheck fields carry state from the request to its result, so requestPermission
 * must run first.
 */
package com.my.hustlecastle;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class Permissions
{
    private static final String TAG = Permissions.class.getSimpleName();

    /**
     * Request code matched in onRequestPermissionsResult; other codes are ignored there.
     */
    static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 2156342;
    /**
     * Passed to startActivityForResult for the settings screen, so its result comes through
     * onActivityResult, not onRequestPermissionsResult.
     */
    static final int OPEN_APPLICATION_SETTINGS_REQUEST_CODE = 124452;

    /**
     * Texts from the latest requestPermission call, null until the first call on Android 6 or
     * later. The settings dialog shown from onRequestPermissionsResult reads them.
     */
    private static Localizations localizations;
    /**
     * True when the explanatory dialog was shown before the system prompt in the current request.
     * The result handler uses it so that it does not show a second dialog right after the first.
     */
    private static boolean rationaleShowedFromCheck;

    /**
     * The Settings* strings are used only when showRationaleWindow gets a null permission, which
     * is the settings mode.
     */
    private static class Localizations
    {
        String rationaleHeader;
        String rationaleDescription;
        String rationaleOkButton;
        String rationaleCanceledToast;
        String rationaleSettingsDescription;
        String rationaleSettingsOkButton;
        String rationaleSettingsCanceledToast;

        Localizations( final String rationaleHeader, final String rationaleDescription, final String rationaleOkButton,
                       final String rationaleCanceledToast, final String rationaleSettingsDescription,
                       final String rationaleSettingsOkButton, final String rationaleSettingsCanceledToast )
        {
            this.rationaleHeader = rationaleHeader;
            this.rationaleDescription = rationaleDescription;
            this.rationaleOkButton = rationaleOkButton;
            this.rationaleCanceledToast = rationaleCanceledToast;
            this.rationaleSettingsDescription = rationaleSettingsDescription;
            this.rationaleSettingsOkButton = rationaleSettingsOkButton;
            this.rationaleSettingsCanceledToast = rationaleSettingsCanceledToast;
        }
    }

    public static boolean hasPermission( int permissionType )
    {
        // Below Android 6, permissions are granted at install time, so every type counts as
        // granted.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return true;

        if( permissionType == 1 ) {
            return UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) ==
                    PackageManager.PERMISSION_GRANTED;
        }

        // Any type other than 1 is logged and reported as not granted.
        Log.e( TAG, "BattleCoreActivity.hasPermission unknown permissionType " + permissionType );
        return false;
    }

    public static void requestPermission( int permissionType, String rationaleHeader, String rationaleDescription,
                                          String rationaleOkButton, String rationaleCanceled,
                                          String rationaleSettingsDescription, String rationaleSettingsOkButton,
                                          String rationaleSettingsCanceled )
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            Log.e( TAG, "requestPermission not supported on android version < 6" );
            return;
        }

        try
        {
            // Stored before posting, because both the runnable and the later result callback read
            // the static field and not these parameters.
            localizations = new Localizations( rationaleHeader, rationaleDescription,
                    rationaleOkButton, rationaleCanceled, rationaleSettingsDescription,
                    rationaleSettingsOkButton, rationaleSettingsCanceled );

            String permission = null;

            if( permissionType == 1 )
                permission = Manifest.permission.GET_ACCOUNTS;

            if( permission == null )
            {
                Log.e( TAG, "BattleCoreActivity.requestPermission unknown permissionType " + permissionType );
                return;
            }

            Log.d( TAG, "Request permissions: " + permission );
            final String permissionWrapper = permission;
            // Posted to the UI thread because checkPermissions may build and show a dialog.
            UnityPlayer.currentActivity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    checkPermissions( permissionWrapper, localizations );
                }
            } );
        }
        catch( Exception e )
        {
            Log.e( TAG, "BattleCoreActivity.requestPermission error: " + e.toString() );
        }
    }

    private static void checkPermissions( final String permission, Localizations localizations )
    {
        try
        {
            // The system returns true after an earlier denial that can still be prompted, so the
            // explanation is shown and the request is made from its OK button.
            if( ActivityCompat.shouldShowRequestPermissionRationale( UnityPlayer.currentActivity, permission ) )
            {
                rationaleShowedFromCheck = true;
                showRationaleWindow( permission, localizations );
            }
            else
            {
                // Marks this request as going straight to the system prompt, so a denial that can
                // no longer be prompted leads to the settings dialog.
                rationaleShowedFromCheck = false;
                try
                {
                    ActivityCompat.requestPermissions( UnityPlayer.currentActivity, new String[]{ permission },
                                                       REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS );
                }
                catch( Exception e )
                {
                    Log.e( TAG, "BattleCoreActivity.checkPermissions inner error: " + e.toString() );
                }
            }
        }
        catch( Exception e )
        {
            Log.e( TAG, "BattleCoreActivity.checkPermissions error: " + e.toString() );
        }
    }

    /**
     * A null permission selects settings mode: the message and toast use the Settings* texts, and
     * OK opens the app details screen instead of requesting again.
     */
    private static void showRationaleWindow( final String permission, final Localizations localizations )
    {
        // Theme_Material only exists from API 21, so on older versions no dialog is shown at all.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
            return;
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder( new ContextThemeWrapper( UnityPlayer.currentActivity,
                                                                  android.R.style.Theme_Material_Light_Dialog_Alert ) );
        alertDialogBuilder.setCancelable( true ).setTitle( localizations.rationaleHeader ).setMessage(
                  permission == null ? localizations.rationaleSettingsDescription : localizations.rationaleDescription )
                          .setIcon( android.R.drawable.ic_dialog_alert )
                          .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener()
                          { public void onClick( DialogInterface dialog, int which )
                            {
                                // The cancel button and a back-key cancel show the same toast and
                                // do nothing else.
                                Toast.makeText( UnityPlayer.currentActivity,
                                          permission == null
                                                  ? localizations.rationaleSettingsCanceledToast
                                                  : localizations.rationaleCanceledToast,
                                          Toast.LENGTH_SHORT ).show();
                            }
                          } ).setOnCancelListener( new DialogInterface.OnCancelListener()
                { @Override
                  public void onCancel( DialogInterface dialog )
                  {
                    Toast.makeText( UnityPlayer.currentActivity, permission == null ?
                                            localizations.rationaleSettingsCanceledToast : localizations.rationaleCanceledToast,
                                    Toast.LENGTH_SHORT ).show();
                  }
                } );

        if( permission == null )
        {
            alertDialogBuilder.setPositiveButton( localizations.rationaleSettingsOkButton, new DialogInterface.OnClickListener()
            { public void onClick( DialogInterface dialog, int which )
              {
                // Builds a "package:<app package name>" Uri, so the settings screen opens on this
                // app's own details page.
                Intent i = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
                Uri uri = Uri.fromParts( "package", UnityPlayer.currentActivity.getPackageName(), null );
                i.setData( uri );
                UnityPlayer.currentActivity.startActivityForResult( i, OPEN_APPLICATION_SETTINGS_REQUEST_CODE );
              }
            } );
        }
        else
        {
            alertDialogBuilder.setPositiveButton( localizations.rationaleOkButton, new DialogInterface.OnClickListener()
            { public void onClick( DialogInterface dialog, int which )
              {
                  try
                  {
                      ActivityCompat.requestPermissions( UnityPlayer.currentActivity, new String[]{ permission },
                                                         REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS );
                  }
                  catch( Exception e )
                  {
                      Log.e( TAG, "BattleCoreActivity.checkPermissions inner error: " + e.toString() );
                  }
              }
            } );
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Touching outside does not close the dialog, but setCancelable(true) still lets the back
        // key cancel it.
        alertDialog.setCanceledOnTouchOutside( false );
        alertDialog.show();
    }

    /**
     * Example across three requests. First, there is no rationale yet, so the system prompt
     * appears; a denial makes showRationale true, and nothing more happens. Second, the rationale
     * dialog appears and sets the flag; a permanent denial makes showRationale false, but the flag
     * blocks another dialog. Third, the rationale is false and the flag is cleared; the system
     * denies at once, so the settings dialog appears.
     */
    static void onRequestPermissionsResult( int requestCode, String[] permissions,
                                            int[] grantResults )
    {
        switch( requestCode )
        {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
            {
                // Checking that there is one entry also covers an interrupted request, where the
                // platform passes empty arrays, so grantResults[0] is never read out of range.
                if( permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_DENIED )
                {
                    boolean showRationale = ActivityCompat
                            .shouldShowRequestPermissionRationale(
                                      UnityPlayer.currentActivity, permissions[0] );
                    if( !showRationale )
                    {
                        // denied without a rationale shown beforehand: offer the settings screen
                        if( !rationaleShowedFromCheck )
                        {
                            showRationaleWindow( null, localizations );
                        }
                    }
                }
                if( permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    // The argument is the granted permission's full name, such as
                    // android.permission.GET_ACCOUNTS.
                    UnityPlayer.UnitySendMessage( "MainObject", "PermissionsGranted", permissions[0] );
                }
                break;
            }
            default:
            {
            }
        }
    }
}
