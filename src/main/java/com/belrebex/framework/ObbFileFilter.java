package com.belrebex.framework;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the expansion (.obb) files in a directory listing.
 */
public final class ObbFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        // Only the end of the name is matched, case-sensitively, and the directory is ignored.
        return name.endsWith(".obb");
    }
}
