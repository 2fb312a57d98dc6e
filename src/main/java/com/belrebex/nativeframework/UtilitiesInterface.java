/*
 * Wraps FileHasher.zipFiles in a nested static class so callers reach it as
 * UtilitiesInterface.Files.zipFiles, passing each argument straight through and returning its
 * result.
 */
package com.belrebex.nativeframework;

import app.files.FileHasher;

import java.io.File;
import java.security.MessageDigest;

public final class UtilitiesInterface
{
    public static final class Files
    {
        public static boolean zipFiles(File sourceFolder, String[] fileNames, File zipFile, String rootPath, MessageDigest digest)
        {
            return FileHasher.zipFiles(sourceFolder, fileNames, zipFile, rootPath, digest);
        }
    }
}
