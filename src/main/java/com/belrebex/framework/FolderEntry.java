package com.belrebex.framework;

import app.drive.DriveNode;

import java.io.File;

/**
 * A synced folder: its path below the external files directory, its path below the Drive root
 * folder and, once resolved, its Drive node.
 */
public final class FolderEntry {
    public final String remotePath;
    public final String path;
    public final File dir;
    public final boolean recursive;
    public DriveNode node;

    public FolderEntry(String remotePath, String path, File externalFilesDir, boolean recursive) {
        this.remotePath = remotePath;
        this.path = path;
        this.dir = new File(externalFilesDir, remotePath);
        this.recursive = recursive;
    }
}
