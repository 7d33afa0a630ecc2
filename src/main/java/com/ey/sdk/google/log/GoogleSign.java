/*
 * Signs the player in to Play Games. Once the player is authenticated, it fetches the current
 * player, reports it through onLoginResult and then passes the sign-in on to the GoogleSaveGame
 * singleton. init must run first, because both startSignInIntent and onResume build their clients
 * from the stored activity. startSignInIntent asks for an interactive sign-in, while onResume only
 * checks whether the player became authenticated elsewhere. Both paths end in onSignedIn and share
 * the signedIn flag, so onResume stops checking once a sign-in has happened.
 */
package com.ey.sdk.google.log;

import android.app.Activity;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.google.pay.tools.GoogleSaveGame;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.Task;

// 登录 Google Play 游戏, 成功后回调 onLoginResult 并通知存档
public class GoogleSign {
    private Activity activity;
    private IChannelListener channelListener;
    /**
     * Set at the start of onSignedIn, before the player lookup finishes, so an onResume that
     * arrives in between already skips its check.
     */
    private boolean signedIn = false;

    public void init(Activity activity, IChannelListener channelListener) {
        this.activity = activity;
        this.channelListener = channelListener;
    }

    public void startSignInIntent() {
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener(task -> {
            if (isAuthenticated(task)) {
                onSignedIn();
            } else {
                Log.i("[GoogleSign] sign in failed: " + task.getException());
            }
        });
    }

    // 回到前台时 检查期间是否已在别处登录
    public void onResume() {
        // Without init there is no activity to build a client from, and after a sign-in a new
        // check would only repeat the login callback.
        if (activity == null || signedIn) {
            return;
        }
        PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener(task -> {
            // signedIn is read again inside the callback because a sign-in may have finished while
            // this check was pending.
            if (!signedIn && isAuthenticated(task)) {
                onSignedIn();
            }
        });
    }

    private static boolean isAuthenticated(Task<AuthenticationResult> task) {
        // A failed task has no result to read, so success is tested first; a successful task can
        // still report a player who is not authenticated.
        return task.isSuccessful() && task.getResult().isAuthenticated();
    }

    private void onSignedIn() {
        signedIn = true;
        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener(task -> {
            // The UserInfo is sent even when the player lookup fails, with no id or name set, so
            // the host still gets a login answer.
            UserInfo userInfo = new UserInfo();
            if (task.isSuccessful()) {
                Player player = task.getResult();
                userInfo.setUserId(player.getPlayerId());
                userInfo.setUserName(player.getDisplayName());
            } else {
                Log.i("[GoogleSign] getCurrentPlayer failed: " + task.getException());
            }
            if (channelListener != null) {
                channelListener.onLoginResult(userInfo);
            }
            // Runs after the host callback and passes the same listener, which GoogleSaveGame
            // keeps for onSnapshotLoaded.
            GoogleSaveGame.getInstance().onSignedIn(channelListener);
        });
    }
}
