// Stand-in for Play Games' SnapshotsClient: saved games are files under the app's files dir, one folder per player.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SnapshotsClient {
    private final Context context;
    private final GoogleSignInAccount account;

    SnapshotsClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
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

    private File fileFor(String name) {
        return new File(new File(new File(context.getFilesDir(), "gms_snapshots"), account.getId()), name);
    }

    /**
     * The conflict policy goes unused and a conflict never arises, since each player's saves are a
     * single local file.
     */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        if (account == null) return Task.forException(new IllegalStateException("Not signed in"));
        File file = fileFor(name);
        try {
            if (!file.exists()) {
                if (!createIfNotFound) throw new FileNotFoundException(name);
                // A new save exists only in memory, empty, until commitAndClose writes it.
                return Task.forResult(new DataOrConflict<>(new Snapshot(file, new byte[0])));
            }
            return Task.forResult(new DataOrConflict<>(new Snapshot(file, readAll(file))));
        } catch (IOException e) {
            return Task.forException(e);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
        }
        return data;
    }

    public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        if (account == null) return Task.forException(new IllegalStateException("Not signed in"));
        File file = snapshot.getFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The metadata change, description included, is not stored.
            out.write(snapshot.getSnapshotContents().readFully());
            return Task.forResult(null);
        } catch (IOException e) {
            return Task.forException(e);
        }
    }
}
