/*
 * Drives Google Play Games sign-in for a Unity game through one shared GoogleApiClient held by a
 * singleton. Unity calls authenticate and logout, which queue signInClicked or signOutClicked on
 * the UI thread. The client callbacks then either report the current player to the Unity object
 * MainObject, or start a resolution activity whose result must be passed to onActivityResult with
 * RC_SIGN_IN. The callbacks share flags such as mSignInClicked, mResolvingConnectionFailure and
 * userRefusedLogin, so only one resolution runs at a time and automatic sign-in stops once the
 * user has declined.
 */
package com.my.hustlecastle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.unity3d.player.UnityPlayer;

class GmsAuthorization implements
		GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks {

	/**
	 * Single instance used by every static entry point. signInClicked and the client callbacks
	 * dereference mGoogleApiClient, so onCreate must run on this instance before any sign-in is
	 * attempted.
	 */
	final static GmsAuthorization instance = new GmsAuthorization();

	private final static String TAG = GmsAuthorization.class.getName();

	/**
	 * Set while a resolution activity is in flight, so further onConnectionFailed calls return
	 * early until onActivityResult clears it or the resolution could not be started.
	 */
	private boolean mResolvingConnectionFailure = false;
	/**
	 * Lets the first connection failure start a resolution without any click. It is cleared after
	 * that first attempt, so later failures are resolved only when mSignInClicked is set.
	 */
	private boolean mAutoStartSignInFlow = true;
	private boolean mSignInClicked = false;
	/**
	 * Copied from the last authenticate call. When set, a SIGN_IN_REQUIRED failure is left
	 * unresolved, so no account UI appears.
	 */
	private boolean mSuppressDialog = false;
	/**
	 * Static so that isAuthorized can read it. It is set by logout and cleared by authenticate and
	 * onConnected, which makes isAuthorized report false after logout even while the client is
	 * still connected.
	 */
	private static boolean manuallyLoggedOut = false;
	/**
	 * Three states: null means unknown and true means the user cancelled the sign-in activity.
	 * While true, automatic sign-in is blocked until resetUserRefusedLogin, a successful result or
	 * a connection clears it.
	 */
	private Boolean userRefusedLogin;
	/**
	 * Cached Play Services check: null until the first check, after which later calls return the
	 * stored answer without asking again.
	 */
	private Boolean playServicesAvailable;
	/**
	 * Counts reconnects after suspension. It is reset on connection, on failure and on every
	 * RC_SIGN_IN result.
	 */
	private int reconnectAttempts;
	/**
	 * Records whether the pending connect was started by the user, so that onConnected can tag its
	 * message UA or NUA.
	 */
	private boolean userActionSignIn;
	private static int RC_SIGN_IN = 9001;
	private static int PLAY_SERVICES_RESOLUTION_REQUEST = 9002;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Returns true only when a resolution activity was started, which means a result will later
     * arrive with requestCode. Every other path returns false, so the caller can clear its
     * in-progress flag.
     */
    private static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String fallbackErrorMessage, boolean suppressDialog) {
		Log.d(TAG, "GmsAuthorization::resolveConnectionFailure, result: " + result);

		if (result.hasResolution()) {
			// With suppressDialog set, a missing sign-in is not resolved, so no account picker is
			// shown.
			if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED && suppressDialog)
				return false;
			try {
				Log.d(TAG, "GmsAuthorization::resolveConnectionFailure, has resolution");
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				client.connect();
				return false;
			}
		} else {
			Log.d(TAG, "GmsAuthorization::resolveConnectionFailure, no resolution errorCode: " + result.getErrorCode());
			// Without a resolution, the Play Services error dialog is tried first. When that call
			// returns null, the plain alert carries fallbackErrorMessage instead.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, requestCode);
			if (dialog != null) {
				dialog.show();
			} else {
				// no built-in dialog: show the fallback error message
				showAlert(activity, fallbackErrorMessage);
			}
			return false;
		}
	}

	private static void showAlert(Activity activity, String message) {
		Log.d(TAG, "GmsAuthorization::showAlert, message: " + message);
		(new AlertDialog.Builder(activity)).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
	}

	private static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorDescription) {
		Log.d(TAG, "GmsAuthorization::showActivityResultError actResp: " + actResp);
		if (activity == null) {
			Log.e(TAG, "*** No Activity. Can't show failure dialog!");
			return;
		}

		switch (actResp) {
		case 10002:
		case 10003:
		case 10004:
			// Known Games activity result codes: nothing more to show
			break;
		default:
			// No meaningful Activity response code
			GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			// updating gp services won't work for none GP devices
			Log.e(TAG, "No standard error dialog available. Making fallback dialog.");
			break;
		}
	}

    /**
     * Builds the client but does not connect it. Connecting happens later from signInClicked,
     * onConnectionSuspended, onActivityResult or the catch in resolveConnectionFailure.
     */
    void onCreate() {
		// Create the Google API Client with access to Games
		Games.GamesOptions options = Games.GamesOptions.builder()
                .setShowConnectingPopup(false)
                .build();

		// Takes the application context of the current Unity activity, so
		// UnityPlayer.currentActivity must already be set when onCreate runs.
		mGoogleApiClient = new GoogleApiClient.Builder(UnityPlayer.currentActivity.getApplicationContext())
				.addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
				.addApi(Games.API, options)
				.build();
	}

	static GoogleApiClient getApiClient() {
		return instance.mGoogleApiClient;
	}

    // Called whenever the Google API Client is connected
    @Override
    public void onConnected(Bundle connectionHint) {
		// A successful connection resets all retry, click and refusal state, and undoes an earlier
		// logout as far as isAuthorized is concerned.
		reconnectAttempts = 0;
		manuallyLoggedOut = false;
		mSignInClicked = false;
		userRefusedLogin = null;

		Log.d(TAG, "GmsAuthorization::onConnected userActionSignIn: " + userActionSignIn);

		Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);

        Log.d(TAG, "GmsAuthorization::onConnected player: " + (player == null ? "null" : (" id: " + player.getPlayerId() + " name: " + player.getName() + " dn: " + player.getDisplayName())));
		if (player == null)
			return;

		// The message is "UA|id|name|displayName" when the user started the sign-in, otherwise
		// "NUA|...". The fields are joined as they are, with no escaping. Without a player yet,
		// nothing is sent, and a later authenticate sends it once the player is there.
		UnityPlayer.UnitySendMessage("MainObject", "ContinueAccountsProcessGoogle",
                (userActionSignIn ? "UA" : "NUA") + "|" + player.getPlayerId() + "|" + player.getName() + "|" + player.getDisplayName());
        }

    // Called whenever the Google API Client is suspended
    @Override
    public void onConnectionSuspended(int i) {
		// Allows four reconnects in a row. With the counter at 0 to 3 a connect is made; at 4
		// further suspensions are ignored until a connection or a failure resets it.
		if (reconnectAttempts > 3)
			return;
		mGoogleApiClient.connect();
		reconnectAttempts++;
    }

	// Called whenever the Google API Client connection failed
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "GmsAuthorization::onConnectionFailed connectionResult: " + connectionResult.toString());
		reconnectAttempts = 0;
		if (mResolvingConnectionFailure)
			return;

		// A failure is resolved only on the first automatic attempt or after signInClicked started
		// a connect. In any other case it is dropped without a dialog.
		if (!mSignInClicked && !mAutoStartSignInFlow) {
			return;
		}

		// The flags are set before resolving, so failures reported while the resolution runs
		// return early.
		mAutoStartSignInFlow = false;
		mSignInClicked = false;
		mResolvingConnectionFailure = true;

		// If no activity was started, no onActivityResult will clear the flag, so it is cleared
		// here at once.
		if (!GmsAuthorization.resolveConnectionFailure(UnityPlayer.currentActivity, mGoogleApiClient,
				connectionResult, RC_SIGN_IN,
				"Unknown error", mSuppressDialog))
			mResolvingConnectionFailure = false;
	}

	/**
	 * Called with results for any request code, and the disconnect check runs for all of them.
	 * Only RC_SIGN_IN results change the sign-in state.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 10001: reconnect required
		if (resultCode == 10001) {
			GmsAuthorization.getApiClient().disconnect();
		}
		if (requestCode == RC_SIGN_IN) {
			reconnectAttempts = 0;

			Log.d(TAG, "GmsAuthorization::onActivityResult resultCode " + resultCode);

			mSignInClicked = false;
			mResolvingConnectionFailure = false;
			// On OK the client connects again, now expected to reach onConnected. Any other result
			// marks a refusal, tells Unity through AuthenticationCancelled and blocks later
			// automatic attempts.
			if (resultCode == Activity.RESULT_OK) {
				userRefusedLogin = null;
				mGoogleApiClient.connect();
			} else {
				userRefusedLogin = true;
				UnityPlayer.UnitySendMessage("MainObject",
						"AuthenticationCancelled", "");
				GmsAuthorization.showActivityResultError(UnityPlayer.currentActivity,
						requestCode, resultCode, 0);
			}
		}
	}

	private boolean checkPlayServices(boolean userAction) {
		if (playServicesAvailable != null)
			return playServicesAvailable;
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity.getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			playServicesAvailable = false;
			return false;
		}
		playServicesAvailable = true;
		return true;
	}

	/**
	 * Leads to one of four outcomes: wait if a connect is already running, report the player at
	 * once if already connected, ignore a repeat while a connect it started is pending, or start a
	 * new connect. The new connect ends in onConnected or onConnectionFailed.
	 */
	private void signInClicked(boolean userAction, boolean suppressDialog) {
		Log.d(TAG, "GmsAuthorization::signInClicked, fromUserInput: " + userAction);
		mSuppressDialog = suppressDialog;
		// Only automatic attempts are blocked after a refusal; a call started by the user goes on
		// and may show the sign-in UI again.
		if (!userAction && GmsAuthorization.instance.userRefusedLogin != null && GmsAuthorization.instance.userRefusedLogin) {
			Log.d(TAG, "GmsAuthorization::signInClicked, skipping automatic login because user refuses it.");
			return;
		}
		if (!checkPlayServices(userAction)) {
			Log.d(TAG, "GmsAuthorization::signInClicked, play services not available.");
			return;
		}
		// Check to see if the Google API Client is already signed in
		if (mGoogleApiClient.isConnecting()) {
			Log.d(TAG, "GmsAuthorization::signInClicked, isConnecting");
		} else if (mGoogleApiClient.isConnected()) {
			Player player = Games.Players.getCurrentPlayer(mGoogleApiClient);
			Log.d(TAG, "GmsAuthorization::signInClicked player: " + (player == null ? "null" : (" id: " + player.getPlayerId() + " name: " + player.getName() + " dn: " + player.getDisplayName())));
			Log.d(TAG, "GmsAuthorization::signInClicked fromUserInput: " + userAction);
			if (player == null)
				return;
			// Same message format as onConnected, but the tag comes from this call's userAction
			// rather than the stored userActionSignIn.
			UnityPlayer.UnitySendMessage("MainObject", "ContinueAccountsProcessGoogle",
					(userAction ? "UA" : "NUA") + "|" + player.getPlayerId() + "|" + player.getName() + "|" + player.getDisplayName());
		} else if (mSignInClicked) {
			Log.d(TAG, "GmsAuthorization::signInClicked, returning because mSignInClicked");
		} else {
			Log.d(TAG, "GmsAuthorization::signInClicked, calling connect, fromUserInput: " + userAction);
			// Both values are stored before connect: onConnected reads userActionSignIn, and
			// mSignInClicked lets onConnectionFailed resolve a failure.
			userActionSignIn = userAction;
			mSignInClicked = true;
			mGoogleApiClient.connect();
		}
	}

	/**
	 * mSignInClicked is cleared even when not connected, so a later signInClicked can start a
	 * fresh connect.
	 */
	private void signOutClicked() {
		mSignInClicked = false;

		// Check to see if the Google API Client is already signed in
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Sign out from Google
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.clearDefaultAccountAndReconnect();
			// Disconnect the Google API Client
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Lets Unity re-enable automatic sign-in after the user cancelled.
	 */
	public static void resetUserRefusedLogin() {
		GmsAuthorization.instance.userRefusedLogin = null;
	}

	public static void authenticate(final boolean userAction, final boolean suppressDialog) {
		// Cleared on the calling thread before the queued sign-in runs, so isAuthorized can report
		// true again at once if the client is still connected.
		GmsAuthorization.manuallyLoggedOut = false;
		// Trigger the sign in flow on the UI thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				GmsAuthorization.instance.signInClicked(userAction, suppressDialog);
            }
        });
	}

	public static void logout() {
		Log.d(TAG, "GmsAuthorization::logout start");
		// Set before the sign-out is queued, so isAuthorized returns false at once.
		GmsAuthorization.manuallyLoggedOut = true;
		// Trigger the sign out flow on the UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "GmsAuthorization::logout run");
				GmsAuthorization.instance.signOutClicked();
			}
		});
	}

	/**
	 * True only for a built and connected client with no logout since the last authenticate or
	 * connection.
	 */
	public static boolean isAuthorized() {
		return GmsAuthorization.instance.mGoogleApiClient != null &&
				GmsAuthorization.instance.mGoogleApiClient.isConnected() &&
				!manuallyLoggedOut;
	}
}
