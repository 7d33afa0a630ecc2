// Stand-in for Play Games services v2 (not served by any registry): only what GoogleSign and GoogleSaveGame call.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** A plain sign-in: signIn() makes the device's local player the signed-in one. */
public class GamesSignInClient {
    private final SharedPreferences prefs;

    GamesSignInClient(Context context) {
        prefs = preferences(context);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("play_games_stand_in", Context.MODE_PRIVATE);
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(prefs.getBoolean("signed_in", false)));
    }

    /**
     * Always succeeds here, with no UI or network, unlike Play Games services, whose sign-in can
     * show UI, be cancelled or fail.
     */
    public Task<AuthenticationResult> signIn() {
        if (!prefs.contains("player_id")) {
            prefs.edit().putString("player_id", UUID.randomUUID().toString()).apply();
        }
        prefs.edit().putBoolean("signed_in", true).apply();
        return isAuthenticated();
    }
}
