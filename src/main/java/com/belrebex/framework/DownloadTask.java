/*
 * Mode 0 downloads url to the file at path over HTTP, sending a stored ETag so the server can
 * answer that nothing changed; any other mode passes url, path and false to
 * nativeConsumePurchaseCompleted. The ETag lives beside the target in a hidden file, for example
 * /data/game/pack.bin pairs with /data/game/.pack.bin.etag. I/O failures are printed and otherwise
 * ignored, and a null url or path does nothing.
 */
package com.belrebex.framework;

import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;

import app.files.FileHasher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public final class DownloadTask implements Runnable {
    public final int mode;
    public final String path;
    public final String url;

    public DownloadTask(int mode, String url, String path) {
        this.mode = mode;
        this.url = url;
        this.path = path;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                Pattern pattern = FormatUtils.NUMERIC_PATTERN;
                if (url != null && path != null) {
                    byte[] buffer = new byte[1024];
                    try {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                        try {
                            File file = new File(path);
                            File etagFile = new File(file.getParentFile(), "." + file.getName() + ".etag");
                            if (etagFile.exists()) {
                                // Send the stored ETag so an unchanged file is not downloaded again
                                String etag = null;
                                try (FileInputStream fileInputStream = new FileInputStream(etagFile)) {
                                    byte[] etagBytes = new byte[(int) etagFile.length()];
                                    etag = new String(etagBytes, 0, fileInputStream.read(etagBytes));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                httpURLConnection.setRequestProperty("If-None-Match", etag);
                            }
                            // Only a 200 response rewrites the file; any other code, such as 304
                            // for an unchanged resource, leaves both the file and its ETag as they
                            // are.
                            if (httpURLConnection.getResponseCode() == 200) {
                                // The old ETag no longer describes the file once it is rewritten,
                                // so a copy that fails midway is fetched in full next time.
                                etagFile.delete();
                                try (InputStream inputStream = httpURLConnection.getInputStream();
                                FileOutputStream fileOutputStream = new FileOutputStream(path, false)) {
                                    // Copies in 1024-byte blocks until read returns -1 at end of
                                    // stream.
                                    for (int read = inputStream.read(buffer); read > 0; read = inputStream.read(buffer)) {
                                        fileOutputStream.write(buffer, 0, read);
                                    }
                                }
                                // Two spellings of the header name are tried; a missing or empty
                                // ETag leaves no ETag file, so the next request carries no
                                // If-None-Match header.
                                String headerField = httpURLConnection.getHeaderField("Etag");
                                if (headerField == null || headerField.isEmpty()) {
                                    headerField = httpURLConnection.getHeaderField("ETag");
                                }
                                if (headerField != null && !headerField.isEmpty()) {
                                    FileHasher.writeString(etagFile, headerField);
                                }
                            }
                        } finally {
                            // Runs whether the transfer succeeds or throws, releasing the
                            // connection before the outer catch prints the error.
                            httpURLConnection.disconnect();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            default:
                FeralGoogleBillingServicesInterface.nativeConsumePurchaseCompleted(url, path, false);
                return;
        }
    }
}
