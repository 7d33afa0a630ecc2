/*
 * Checks login and saved games as the host sees them through GooglePay's callbacks. signIn builds
 * a pay object with save_game on, logs in and idles so the Play Games answer arrives. playerLogin
 * rebuilds the expected login line from the player id kept in the activity's shared preferences.
 * The tests then save, load or pick snapshots and compare the recorded events, or inspect the
 * toast and dialog shown when a snapshot call comes before sign-in.
 */
package com.ey.sdk.google.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** login, and the saved games of the signed-in player. */
public class GooglePaySavedGamesTest extends GooglePayTestBase {

    private GooglePay signIn(boolean autoData) {
        GooglePay pay = start("isSkipPayCheck", "true", "save_game", "true", "auto_data", String.valueOf(autoData));
        // Cleared before login so only the login and any auto-load are recorded.
        events.clear();
        pay.login();
        idle();
        return pay;
    }

    private String playerLogin() {
        String playerId = activity.getSharedPreferences("play_games_stand_in", 0).getString("player_id", null);
        // Only the player id is read from preferences; the expected name is fixed as Player.
        return "login UserInfo{userId=" + playerId + ", userName=Player}";
    }

    @Test
    public void loginWithoutSaveGameAnswersAtOnce() {
        GooglePay pay = start("isSkipPayCheck", "true");
        events.clear();
        pay.login();
        // Without save_game, login answers synchronously, before any idle, with an empty UserInfo.
        assertEquals(Collections.singletonList("login UserInfo{userId=null, userName=null}"), events);
    }

    @Test
    public void loginWithSaveGameSignsInAndAutoLoadsTheSavedGame() {
        signIn(false).saveSnapshot("level 7");
        idle();

        signIn(true);
        // The text saved by the first GooglePay is still there for the second, whose auto_data
        // load follows right after the login line.
        assertEquals(Arrays.asList(playerLogin(), "snapshot level 7"), events);
    }

    @Test
    public void saveThenLoadReturnsTheTextSaved() {
        GooglePay pay = signIn(false);
        assertEquals(Collections.singletonList(playerLogin()), events);
        pay.saveSnapshot("gold=42");
        idle();
        pay.loadSnapshot();
        idle();
        assertEquals(Arrays.asList(playerLogin(), "snapshot gold=42"), events);
    }

    @Test
    public void snapshotCallsBeforeSignInPromptOrToast() {
        GooglePay pay = start("isSkipPayCheck", "true");
        pay.login();
        // With save_game off, loadSnapshot shows a toast with the please_sign_in string resource.
        pay.loadSnapshot();
        assertEquals(activity.getString(activity.getResources().getIdentifier("please_sign_in", "string", activity.getPackageName())),
                ShadowToast.getTextOfLatestToast());

        pay = start("isSkipPayCheck", "true", "save_game", "true");
        events.clear();
        pay.login();
        // save_game is on but the looper has not run, so the sign-in is not finished; the save
        // opens a dialog whose message matches the toast text.
        pay.saveSnapshot("too early");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(ShadowToast.getTextOfLatestToast(), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The button click signs in a second time, so after idling the same login line is recorded
        // once per sign-in.
        assertEquals(Arrays.asList(playerLogin(), playerLogin()), events);
    }

    @Test
    public void showSnapshotThenActivityResultLoadsTheChosenSavedGame() {
        GooglePay pay = signIn(false);
        SnapshotsClient snapshots = PlayGames.getSnapshotsClient(activity);
        // Writes a separate slot directly through the snapshots client, so the test can reach it
        // only through the picker.
        Snapshot slot = snapshots.open("slot 2", true, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).getResult().getData();
        slot.getSnapshotContents().writeBytes("boss beaten".getBytes(StandardCharsets.UTF_8));
        snapshots.commitAndClose(slot, SnapshotMetadataChange.EMPTY_CHANGE);

        pay.showSnapshot();
        idle();
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", picker.intent.getAction());
        // The result carries the slot name as metadata, and the plug-in loads that slot by name.
        pay.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, "slot 2"));
        idle();
        assertTrue(events.contains("snapshot boss beaten"));
    }
}
