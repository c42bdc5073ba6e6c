// Stand-in for a Play Games player of Google Play services: Play services are not part of this
// project. The player is made from a Google account: its id is the account name, and its name
// the part of that name before '@'.
package com.google.android.gms.games;

import android.accounts.Account;

/**
 * A class here; in Play services, Player is an interface.
 */
public class Player {

    private final Account account;

    Player(Account account) {
        this.account = account;
    }

    public String getPlayerId() {
        return account.name;
    }

    public String getName() {
        return account.name.split("@")[0];
    }

    public String getDisplayName() {
        return getName();
    }
}
