package com.belrebex.framework;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrebex.nativeframework.FeralAssetPacksHandlerInterface;
import com.belrebex.nativeframework.FeralCipherInterface;
import com.belrebex.nativeframework.UtilitiesInterface;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.sun.net.httpserver.HttpServer;
import engine.NativeEngine;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Asset packs, the keystore cipher, the offscreen web view, downloads and zipping, driven as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearPacksFolder() {
        // The packs folder is a JVM-wide system property, so it is cleared to keep later tests
        // from seeing this one's folder.
        System.clearProperty("assetpacks.dir");
    }

    /** Puts one file of a pack into the stand-in's packs folder, which the test names as the folder to serve. */
    private void placePack(String pack, String file, String body) throws IOException {
        // Each subfolder of the temporary root is one pack, named after the folder.
        File dir = new File(tmp.getRoot(), pack);
        dir.mkdirs();
        Files.write(new File(dir, file).toPath(), body.getBytes(UTF_8));
        System.setProperty("assetpacks.dir", tmp.getRoot().getPath());
    }

    private static List<Object> argsOf(String name) {
        List<Object> out = new ArrayList<>();
        synchronized (NativeEngine.calls) {
            for (NativeEngine.Call c : NativeEngine.calls)
                if (c.name.equals(name))
                    out.add(c.args.length == 1 ? c.args[0] : Arrays.asList(c.args));
        }
        return out;
    }

    private static boolean showing(GameActivityBase activity, String text) {
        return Screens.dialogs(activity).stream().anyMatch(d -> d.contains(text));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 250 × 20 ms, about 5 s. It returns quietly on timeout, so callers must
        // assert afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
            Thread.sleep(20);
    }

    @Test
    public void packInFolderLoadsReportingProgressAndCompletion() throws Exception {
        placePack("data_core", "data_core.manifest", "manifest");
        GameActivityBase activity = Launch.pastLicence();
        FeralAssetPacksHandlerInterface packs = activity.getAssetPacksHandler();
        // The engine is told of all four data packs at launch, even those not in the folder.
        assertEquals(Arrays.asList("data_core", "data_support1", "data_support2", "data_support3"),
                Arrays.asList((String[]) argsOf("nativeAvailableAssets").get(0)));

        // The first request returns false because the pack is not loaded yet. Once it is complete,
        // the same request returns true.
        assertFalse(packs.loadBundle("data_core"));
        packs.waitForProgress();
        Screens.settle();

        List<Object> progress = argsOf("nativeLoadAssetProgress");
        // The final progress covers 8 of 8 bytes, which is the length of the "manifest" body.
        assertEquals(Arrays.asList("data_core", 4, 8L, 8L, 1.0, 0), progress.get(progress.size() - 1));
        String manifest = new File(tmp.getRoot(), "data_core/data_core.manifest").getAbsolutePath();
        // The manifest is passed by absolute path, and the trailing 8 matches its 8 bytes.
        assertEquals(Arrays.asList("data_core", false, null, manifest, 0L, 0L, 0L, 8L), argsOf("nativeLoadAssetPack").get(0));
        assertEquals(Collections.singletonList("data_core"), argsOf("nativeProgressAssetCompleted"));
        // The progress dialog must be gone once the pack completes.
        assertFalse(showing(activity, "Preparing game data"));
        assertTrue(packs.loadBundle("data_core"));
    }

    @Test
    public void missingDataPackShowsErrorEachFailedRetryAndLoadsOnceThere() throws Exception {
        // An empty folder, so every pack requested here is missing.
        System.setProperty("assetpacks.dir", tmp.getRoot().getPath());
        GameActivityBase activity = Launch.pastLicence();
        FeralAssetPacksHandlerInterface packs = activity.getAssetPacksHandler();
        packs.loadBundle("data_support1");
        packs.waitForProgress();
        Screens.settle();
        assertTrue(Screens.dialogs(activity).toString(), showing(activity, "Download failed"));
        assertFalse(showing(activity, "Preparing game data"));
        Screens.press("Retry"); // still missing: Play fails it again at once, and so does the dialog
        assertTrue(Screens.dialogs(activity).toString(), showing(activity, "Download failed"));

        // The pack appears before the second retry. That retry succeeds, and completion is
        // reported exactly once.
        placePack("data_support1", "data_support1.manifest", "m");
        Screens.press("Retry");
        assertFalse(showing(activity, "Download failed"));
        assertEquals(Collections.singletonList("data_support1"), argsOf("nativeProgressAssetCompleted"));
    }

    @Test
    public void failedOptionalPackKeepsProgressWithCancelAndCancelLoadResolvesIt() throws Exception {
        System.setProperty("assetpacks.dir", tmp.getRoot().getPath());
        GameActivityBase activity = Launch.pastLicence();
        FeralAssetPacksHandlerInterface packs = activity.getAssetPacksHandler();
        // A pack outside the data set is optional. Its failure keeps the progress dialog with
        // Cancel and shows no error.
        packs.loadBundle("extras");
        packs.waitForProgress();
        Screens.settle();
        assertFalse(showing(activity, "Download failed"));
        assertTrue(Screens.dialogs(activity).toString(), showing(activity, "[Cancel]"));

        Screens.press("Cancel");
        assertFalse(showing(activity, "Preparing game data"));
        // Pressing Cancel closes the dialog but does not complete the pack. Only cancelLoadBundle
        // reports it complete.
        packs.cancelLoadBundle("extras");
        Screens.settle();
        assertEquals(Collections.singletonList("extras"), argsOf("nativeProgressAssetCompleted"));
    }

    @Test
    public void stalledDataPackIsCaughtByTheStallCheck() throws Exception {
        placePack("data_core", "data_core.manifest", "manifest");
        GameActivityBase activity = Launch.pastLicence();
        FeralAssetPacksHandlerInterface packs = activity.getAssetPacksHandler();
        packs.loadBundle("data_core");
        packs.waitForProgress();
        // Play accepted the request but no progress ever arrives: its queued updates are dropped.
        AssetPackManagerFactory.getInstance(activity).cancel(Collections.singletonList("data_core"));
        Screens.settle();
        assertFalse(showing(activity, "Download failed"));

        // Moves the main looper's clock 20 s ahead so the stall check can fire.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Screens.settle();
        assertTrue(Screens.dialogs(activity).toString(), showing(activity, "Download failed"));
    }

    @Test
    public void stallOfOptionalPackDoesNotStopStallCheckForDataPack() throws Exception {
        placePack("data_core", "data_core.manifest", "manifest");
        GameActivityBase activity = Launch.pastLicence();
        FeralAssetPacksHandlerInterface packs = activity.getAssetPacksHandler();
        packs.loadBundle("extras"); // not in the folder: fails and stays pending, with no dialog (optional pack)
        // The data pack is requested while the failed optional one is still pending. The stall
        // check must still cover it.
        packs.loadBundle("data_core");
        AssetPackManagerFactory.getInstance(activity).cancel(Collections.singletonList("data_core"));
        Screens.settle();

        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        Screens.settle();
        assertTrue(Screens.dialogs(activity).toString(), showing(activity, "Download failed"));
    }

    @Test
    public void cipherRoundTripsTextAndHashesMd5() {
        FeralCipherInterface cipher = Launch.start().getCipher();
        byte[] text = "saved progress".getBytes(UTF_8);
        String sealed = cipher.encryptBase64("save", text);
        assertArrayEquals(text, cipher.decryptBase64("save", sealed));
        // Decrypting under another key name gives null rather than throwing.
        assertNull(cipher.decryptBase64("other", sealed));
        // Base64 of the 16-byte MD5 with a trailing line break, as Android's default Base64 flags
        // produce.
        assertEquals("kAFQmDzST7DWlj99KOF/cg\n", cipher.hashMD5("abc".getBytes(UTF_8)));
    }

    @Test
    public void corruptStoredValueLeavesTheKeyForTheOthers() {
        FeralCipherInterface cipher = Launch.start().getCipher();
        byte[] text = "saved progress".getBytes(UTF_8);
        String sealed = cipher.encryptBase64("save", text);
        // A value that cannot be decrypted gives null and must leave the key usable for values
        // sealed earlier.
        assertNull(cipher.decryptBase64("save", "AAAA"));
        assertArrayEquals(text, cipher.decryptBase64("save", sealed));
    }

    @Test
    public void offscreenPageSetsAndReadsPropertyThroughBridge() {
        GameActivityBase activity = Launch.pastLicence();
        activity.startOffscreenWebView();
        activity.loadOffscreenURL("https://game.invalid/options.html");
        activity.resizeOffscreenWebView(320, 200);
        ShadowWebView view = Shadow.extract(activity.webView);
        assertEquals("https://game.invalid/options.html", view.getLastLoadedUrl());
        assertEquals(320, activity.webView.getLayoutParams().width);

        // The page reaches the engine through the bridge object registered as
        // FeralOffscreenWebView.
        FeralOffscreenWebView.WebViewInterface page = (FeralOffscreenWebView.WebViewInterface) view.getJavascriptInterface("FeralOffscreenWebView");
        assertEquals("success", page.setPropertyValue("volume", "7", "onVolume"));
        assertEquals("5", page.getPropertyValue("volume", "5"));
        assertEquals(Collections.singletonList(Arrays.asList("volume", "7", "onVolume")), argsOf("nativeSetPropertyValue"));
        assertEquals(Collections.singletonList(Arrays.asList("volume", "5")), argsOf("nativeGetPropertyValue"));

        activity.destroyOffscreenWebView();
        // Destroying the view also clears the activity's reference.
        assertNull(activity.webView);
    }

    @Test
    public void downloadStoresFileAndEtagAndSkipsUnchangedFile() throws Exception {
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks a free port, and the server listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data.bin", ex -> {
            String tag = ex.getRequestHeaders().getFirst("If-None-Match");
            ex.getResponseHeaders().add("ETag", "\"v1\"");
            byte[] body = "payload".getBytes(UTF_8);
            // A request carrying the stored tag gets 304 with no body (length -1).
            if ("\"v1\"".equals(tag)) {
                ex.sendResponseHeaders(304, -1);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
            // Recorded after close, so the list's size marks finished exchanges. String.valueOf
            // turns a missing header into "null".
            asked.add(String.valueOf(tag));
        });
        server.start();
        try {
            GameActivityBase activity = Launch.pastLicence();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.bin";
            File dest = new File(tmp.getRoot(), "data.bin");
            // The tag is stored next to the file as ".<name>.etag".
            File etag = new File(tmp.getRoot(), ".data.bin.etag");
            activity.downloadFile(url, dest.getPath());
            // Waits for the tag file, which only has content once the download has stored it.
            await(() -> etag.length() > 0);
            assertEquals("payload", new String(Files.readAllBytes(dest.toPath()), UTF_8));
            assertEquals("\"v1\"", new String(Files.readAllBytes(etag.toPath()), UTF_8));

            // The local file is changed so that any write after the 304 would show.
            Files.write(dest.toPath(), "kept".getBytes(UTF_8));
            activity.downloadFile(url, dest.getPath());
            await(() -> asked.size() == 2);
            // An extra pause lets a wrongful write after the 304 land before the check.
            Thread.sleep(100);
            assertEquals(Arrays.asList("null", "\"v1\""), asked);
            assertEquals("kept", new String(Files.readAllBytes(dest.toPath()), UTF_8));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadCutShortDropsOldEtag() throws Exception {
        File dest = new File(tmp.getRoot(), "data.bin");
        File etag = new File(tmp.getRoot(), ".data.bin.etag");
        Files.write(dest.toPath(), "old".getBytes(UTF_8));
        Files.write(etag.toPath(), "\"v1\"".getBytes(UTF_8));
        // A raw socket with a backlog of 1 sends a cut-short response by hand.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Launch.pastLicence().downloadFile("http://127.0.0.1:" + server.getLocalPort() + "/data.bin", dest.getPath());
            // A changed file starts to arrive, then the connection drops before the body ends.
            try (Socket s = server.accept()) {
                s.getInputStream().read(new byte[4096]);
                // One 7-byte chunk, "partial", then the socket closes without the terminating zero
                // chunk.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nETag: \"v2\"\r\nTransfer-Encoding: chunked\r\n\r\n7\r\npartial\r\n".getBytes(UTF_8));
            }
            await(() -> !etag.exists());
            // The old tag must be dropped, or the next request would claim the file is still at
            // v1.
            assertFalse(etag.exists());
        }
    }

    @Test
    public void zipFilesZipsNamedFilesUnderRootWithDigestComment() throws Exception {
        File saves = tmp.newFolder("saves");
        new File(saves, "sub").mkdir();
        Files.write(new File(saves, "a.txt").toPath(), "alpha".getBytes(UTF_8));
        Files.write(new File(saves, "sub/b.txt").toPath(), "beta".getBytes(UTF_8));
        File zip = new File(tmp.getRoot(), "out.zip");
        // Entries go under the root name given, and the archive comment is the hex digest of the
        // file contents in the listed order.
        assertTrue(UtilitiesInterface.Files.zipFiles(saves, new String[] {"a.txt", "sub/b.txt"}, zip, "slot1", MessageDigest.getInstance("MD5")));

        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(Arrays.asList("slot1/a.txt", "slot1/sub/b.txt"), Collections.list(z.entries()).stream().map(e -> e.getName()).collect(java.util.stream.Collectors.toList()));
            assertEquals("beta", new String(z.getInputStream(z.getEntry("slot1/sub/b.txt")).readAllBytes(), UTF_8));
            assertEquals("66bebefb99d3d4ddae3331821c07dccc", z.getComment()); // MD5 of "alphabeta"
        }
        // A missing file makes zipping fail, even with an empty root and no digest.
        assertFalse(UtilitiesInterface.Files.zipFiles(saves, new String[] {"missing.txt"}, zip, "", null));
    }
}
