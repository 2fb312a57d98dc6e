package app.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers for save sync: zip archives whose comment is the hex digest of the packed content,
 * unzip, copy, write and recursive delete.
 */
public final class FileHasher {

    /**
     * Zips the files at the given paths, each under its name (base is always null). The comment is
     * the content digest when md is given, otherwise comment.
     */
    public static boolean hashFiles(File zipOut, String[] paths, File base, String comment, MessageDigest md) {
        // paths with the same file name give duplicate entry names; putNextEntry then throws
        // ZipException, an IOException, so zip returns false.
        File[] files = new File[paths.length];
        String[] names = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            files[i] = new File(paths[i]);
            names[i] = files[i].getName();
        }
        return zip(zipOut, files, names, comment, md);
    }

    /**
     * Zips the named files of sourceFolder, each under rootPath (when not empty) plus its name.
     */
    public static boolean zipFiles(File sourceFolder, String[] fileNames, File zipFile, String rootPath, MessageDigest md) {
        File[] files = new File[fileNames.length];
        String[] names = new String[fileNames.length];
        for (int i = 0; i < fileNames.length; i++) {
            files[i] = new File(sourceFolder, fileNames[i]);
            // rootPath "saves" and name "a.dat" give the entry "saves/a.dat".
            names[i] = rootPath == null || rootPath.isEmpty() ? fileNames[i] : rootPath + "/" + fileNames[i];
        }
        return zip(zipFile, files, names, null, md);
    }

    private static boolean zip(File zipOut, File[] files, String[] names, String comment, MessageDigest md) {
        // Closing the stream writes the central directory, so the comment set below is written
        // when this try block ends.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipOut))) {
            byte[] buffer = new byte[8192];
            for (int i = 0; i < files.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                try (InputStream in = new FileInputStream(files[i])) {
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        // Only file content goes into the digest, in entry order, not the names.
                        // The same bytes under other names give the same comment.
                        if (md != null)
                            md.update(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            // digest() also resets md. Each byte becomes two lowercase hex digits, so a 32-byte
            // digest gives a 64-character comment.
            if (md != null) {
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest())
                    hex.append(String.format("%02x", b));
                // A digest replaces any comment passed in.
                comment = hex.toString();
            }
            if (comment != null)
                out.setComment(comment);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts every entry into destDir.
     */
    public static boolean unzip(InputStream in, File destDir) {
        try {
            // Neither zip nor in is closed here, so the caller keeps ownership of the stream.
            ZipInputStream zip = new ZipInputStream(in);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Archives need not hold directory entries, so each file's parent directories are
                // created first.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copyStream(zip, out);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copy(File from, File to) {
        // An existing to file is overwritten.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void writeString(File file, String text) throws IOException {
        // false overwrites any existing content instead of appending.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean deleteRecursively(File file) {
        // Children go first because File.delete fails on a non-empty directory. The result
        // reflects only the top file.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursively(child);
        return file.delete();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }
}
