// Stand-in for Play Games services v2 (not served by any registry): only what GoogleSign and GoogleSaveGame call.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    private final SharedPreferences prefs;

    PlayersClient(Context context) {
        prefs = GamesSignInClient.preferences(context);
    }

    /** The signed-in local player; fails when no one is signed in. */
    public Task<Player> getCurrentPlayer() {
        if (!prefs.getBoolean("signed_in", false)) {
            return Tasks.forException(new IllegalStateException("SIGN_IN_REQUIRED"));
        }
        // The display name is always "Player" here, unlike Play Games services, which give the
        // account's own name.
        return Tasks.forResult(new Player(prefs.getString("player_id", null), "Player"));
    }
}
