// Stand-in for the Play Games API of Google Play services: Play services are not part of this
// project. The current player is the account that the GoogleApiClient stand-in signed in with.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    /**
     * A plain object here, unlike Play services, where this is an Api typed by GamesOptions that
     * the client builder takes.
     */
    public static final Object API = new Object();

    public static final class GamesOptions {

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            // The stand-in never shows a connecting popup.
            public Builder setShowConnectingPopup(boolean show) {
                return this;
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            return client.isConnected() ? new Player(client.getSignedInAccount()) : null;
        }
    }

    // The stand-in keeps no session of its own: the client's disconnect ends it.
    public static void signOut(GoogleApiClient client) {
    }
}
