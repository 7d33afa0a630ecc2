/*
 * Keeps one shared save-game state and moves snapshot text between the game and Play Games saved
 * games. init stores the activity and the auto_data flag and resets signedIn. GoogleSign then
 * calls onSignedIn, which records the listener and may load the save at once. Saves and loads open
 * the named snapshot with the most-recently-modified conflict policy and write or read the whole
 * content as UTF-8 text; loaded text reaches the host through onSnapshotLoaded. showSnapshot
 * starts a picker under RC_SAVED_GAMES, and only a result with that code and snapshot metadata
 * makes onActivityResult load the chosen slot.
 */
package com.ey.sdk.google.pay.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.ResourceUtils;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.google.log.GoogleSign;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.nio.charset.StandardCharsets;

// Google Play 游戏存档: 登录后保存/读取玩家的存档
public class GoogleSaveGame {
    /**
     * Request code that ties the picker's result back to onActivityResult; results with any other
     * code are ignored there.
     */
    private static final int RC_SAVED_GAMES = 9009;
    private static final String SNAPSHOT_NAME = "snapshot_game_data";
    private static final int CONFLICT_POLICY = SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED;
    /**
     * Eager singleton, so the instance GoogleSign reaches is the same one that init configured.
     */
    private static final GoogleSaveGame instance = new GoogleSaveGame();

    private Activity activity;
    private boolean autoData = false;
    private boolean signedIn = false;
    private IChannelListener channelListener;

    public static GoogleSaveGame getInstance() {
        return instance;
    }

    public void init(Activity activity, boolean autoData) {
        this.activity = activity;
        this.autoData = autoData;
        // A new init forgets any earlier sign-in, so isSignedIn stays false until onSignedIn runs
        // again.
        this.signedIn = false;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    // GoogleSign 登录成功后调用, auto_data 时自动读取存档
    public void onSignedIn(IChannelListener channelListener) {
        // The listener is only set here, so a load that finishes before the first sign-in has no
        // one to report to and is dropped.
        this.channelListener = channelListener;
        signedIn = true;
        if (autoData) {
            loadSnapshotData();
        }
    }

    /**
     * The positive button starts an interactive sign-in through the given GoogleSign, and a
     * successful sign-in comes back to onSignedIn.
     */
    public void showSigninMsg(GoogleSign googleSign) {
        new AlertDialog.Builder(activity)
                .setMessage(ResourceUtils.getString(activity, "R.string.please_sign_in"))
                .setPositiveButton(ResourceUtils.getString(activity, "R.string.sign_in"), (dialog, which) -> googleSign.startSignInIntent())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void saveSnapshotData(String data) {
        SnapshotsClient client = PlayGames.getSnapshotsClient(activity);
        // createIfNotFound is true, so the first save creates the snapshot. writeBytes replaces
        // the contents with the whole text, and chaining the commit makes the final listener see a
        // failure from either step.
        client.open(SNAPSHOT_NAME, true, CONFLICT_POLICY).continueWithTask(task -> {
            Snapshot snapshot = task.getResult().getData();
            snapshot.getSnapshotContents().writeBytes(data.getBytes(StandardCharsets.UTF_8));
            return client.commitAndClose(snapshot, SnapshotMetadataChange.EMPTY_CHANGE);
        }).addOnCompleteListener(task -> Log.i("[GoogleSaveGame] saveSnapshotData success=" + task.isSuccessful() + " " + task.getException()));
    }

    public void loadSnapshotData() {
        loadSnapshot(SNAPSHOT_NAME);
    }

    private void loadSnapshot(String name) {
        // Any exception while reading, including a failed open whose result cannot be read, is
        // caught and only logged, so the host gets no callback in that case.
        PlayGames.getSnapshotsClient(activity).open(name, true, CONFLICT_POLICY).addOnCompleteListener(task -> {
            try {
                String data = new String(task.getResult().getData().getSnapshotContents().readFully(), StandardCharsets.UTF_8);
                Log.i("[GoogleSaveGame] loadSnapshotData " + name);
                if (channelListener != null) {
                    channelListener.onSnapshotLoaded(data);
                }
            } catch (Exception e) {
                Log.i("[GoogleSaveGame] loadSnapshotData failed: " + e);
            }
        });
    }

    // 打开存档选择界面, 结果回到 onActivityResult
    public void showSnapshot() {
        // The arguments are the title string, no add button, deletion allowed and at most five
        // snapshots listed.
        PlayGames.getSnapshotsClient(activity)
                .getSelectSnapshotIntent(ResourceUtils.getString(activity, "R.string.saved_games"), false, true, 5)
                .addOnSuccessListener(intent -> activity.startActivityForResult(intent, RC_SAVED_GAMES));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A closed picker returns null data, and a result without metadata is ignored too; only
        // the chosen snapshot's unique name is used, and that slot is opened again by name.
        if (requestCode == RC_SAVED_GAMES && data != null && data.hasExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA)) {
            loadSnapshot(SnapshotsClient.getSnapshotFromBundle(data.getExtras()).getUniqueName());
        }
    }
}
