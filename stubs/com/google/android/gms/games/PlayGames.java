// Stand-in for Play Games services v2 (not served by any registry): only what GoogleSign and GoogleSaveGame call.
package com.google.android.gms.games;

import android.app.Activity;

/** Entry point to the clients; the signed-in player is a local one, kept in the app's preferences. */
public final class PlayGames {
    private PlayGames() {
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient(activity);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient(activity);
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return new SnapshotsClient(activity);
    }
}
