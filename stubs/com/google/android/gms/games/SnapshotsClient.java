// Stand-in for Play Games services v2 (not served by any registry): only what GoogleSign and GoogleSaveGame call.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** Saved games, each kept as a file in the app's files/snapshots folder. */
public class SnapshotsClient {
    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private final File folder;

    SnapshotsClient(Context context) {
        folder = new File(context.getFilesDir(), "snapshots");
    }

    /**
     * The conflict policy is ignored and no conflict is ever reported; saves stay in local files,
     * unlike Play Games services, which sync them to the cloud.
     */
    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound, int conflictPolicy) {
        File file = new File(folder, fileName);
        try {
            if (!file.exists() && !createIfNotFound) {
                throw new FileNotFoundException(fileName);
            }
            byte[] data = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(fileName), data)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * The metadata change is ignored, so no description or cover image is ever stored, unlike Play
     * Games services.
     */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        try {
            folder.mkdirs();
            Files.write(new File(folder, snapshot.getMetadata().getUniqueName()).toPath(), snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(snapshot.getMetadata());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** The intent of the saved-games picker; the picker answers with EXTRA_SNAPSHOT_METADATA. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT")
                .putExtra("title", title)
                .putExtra("allowAddButton", allowAddButton)
                .putExtra("allowDelete", allowDelete)
                .putExtra("maxSnapshots", maxSnapshots));
    }

    public static SnapshotMetadata getSnapshotFromBundle(Bundle extras) {
        return new SnapshotMetadata(extras.getString(EXTRA_SNAPSHOT_METADATA));
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
