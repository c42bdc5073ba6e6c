// Stand-in for Google Play services' API client, used for Play Games sign-in: Play services are
// not part of this project. It signs in with the device's Google account, found with
// AccountManager. With none, the connection fails with SIGN_IN_REQUIRED, and the resolution opens
// the system's account chooser. Callbacks come on the main thread after connect returns.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

    private static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        // The stand-in serves Games alone, so the API and its options change nothing.
        public Builder addApi(Object api, Object options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    /** The signed-in account, or null while not connected. */
    private Account account;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public void connect() {
        if (connecting || account != null)
            return;
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                // Takes the first "com.google" account with no prompt. Play Games sign-in has its
                // own consent screens, which this stub does not show.
                Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    account = accounts[0];
                    callbacks.onConnected(null);
                    return;
                }
                Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                        new String[]{ACCOUNT_TYPE}, null, null, null, null);
                failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        PendingIntent.getActivity(context, 0, chooser, PendingIntent.FLAG_IMMUTABLE)));
            }
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connecting = false;
        account = null;
    }

    /**
     * Only the session is dropped here, so the reconnect takes the first device account again.
     * Play services instead forget the chosen account, so the user may be asked to pick one again.
     */
    public void clearDefaultAccountAndReconnect() {
        disconnect();
        connect();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return account != null;
    }

    /** Stand-in only: the account that Games makes the current player from. */
    public Account getSignedInAccount() {
        return account;
    }
}
