package com.belrebex.framework;

import app.drive.FileEntry;

/**
 * One file to sync: its local and remote name, the folder it belongs to and, once known, its Drive
 * entry.
 */
public final class SyncItem {
    public String fileName;
    public String remoteName;
    public FolderEntry folder;
    /**
     * Stays null until something sets it, for example UploadCompleteListener after a delete.
     */
    public FileEntry entry;
}
