// Stand-in for Play Games' Snapshot: an opened saved game, its file on this machine and its contents.
package com.google.android.gms.games.snapshot;

import java.io.File;

/**
 * A class tied to a local file, where the library's Snapshot is an interface.
 */
public class Snapshot {
    private final File file;
    private final SnapshotContents contents;

    public Snapshot(File file, byte[] data) {
        this.file = file;
        this.contents = new SnapshotContents(data);
    }

    public File getFile() {
        return file;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
