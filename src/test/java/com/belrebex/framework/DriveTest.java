package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.drive.DriveFolder;
import app.drive.DriveStore;
import app.drive.ResultStatus;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.games.PlayGames;
import driveserver.LocalDriveServer;
import driveserver.LocalDriveServer.Node;
import engine.NativeEngine;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cloud saves on Drive, called on the running activity as the engine calls it, against the local Drive server. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private LocalDriveServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalDriveServer.start();
        // Set before any activity starts, so its Drive client talks to the local server.
        System.setProperty("drive.rootUrl", server.rootUrl());
    }

    @After
    public void stopServer() {
        // Cleared so nothing after this test reaches the closed server.
        System.clearProperty("drive.rootUrl");
        server.close();
        // Sign-in and access grant are static, so they are reset for the next test.
        PlayGames.setSignedInPlayer(null, null);
        Identity.setAccessGranted(false);
        // Folder creation states are keyed by the server's ids, which the next server hands out again.
        synchronized (DriveStore.lockRegistry) {
            DriveStore.lockRegistry.clear();
        }
    }

    /** Startup with Drive saves on and a signed-in player; the engine asks for Drive access, which is granted. */
    private static GameActivityBase signedIn() {
        GameActivityBase activity = Launch.start();
        PlayGames.setSignedInPlayer("player-1", "Player One");
        Identity.setAccessGranted(true);
        // commit writes synchronously, so the flag is stored before the permission check below
        // runs.
        activity.getPreferences().edit().putBoolean("UseDriveSaveSync", true).commit();
        activity.onCheckGoogleDrivePermissions(true);
        Screens.settle();
        activity.licenseCallback.allow(0);
        Screens.settle();
        // Startup's backup pass finds or creates the package folder on its own thread; wait for it to end.
        for (int i = 0; i < 200 && activity.backupSync.backupFolder == null; i++)
            sleep();
        return activity;
    }

    /** The activity with cloud saves set up as the engine does: the root and one save folder. */
    private static GameActivityBase withSaveFolder() {
        GameActivityBase activity = signedIn();
        assertTrue(activity.isGoogleDriveAvailable());
        activity.initialiseFeralCloudDrive();
        activity.addSaveGameFolder("Saves", false);
        return activity;
    }

    /** Runs one sync pass and returns what nativeSyncCompleteCallback reported. */
    private static boolean sync(GameActivityBase activity, boolean upload) throws Exception {
        // Cleared first, so completed() finds this pass's callback and not an earlier one.
        NativeEngine.calls.clear();
        assertTrue(activity.triggerDriveSync(upload, false));
        return completed();
    }

    /** What nativeSyncCompleteCallback reported once the pass ended. */
    private static boolean completed() throws Exception {
        // Polls for up to 300 × 50 ms = 15 s, taking the first completion callback found.
        for (int i = 0; i < 300; i++) {
            // The list is read under its own lock, since the pass may still be adding calls to it.
            synchronized (NativeEngine.calls) {
                for (NativeEngine.Call call : NativeEngine.calls)
                    if (call.name.equals("nativeSyncCompleteCallback"))
                        return (Boolean) call.args[0];
            }
            sleep();
        }
        throw new AssertionError("no nativeSyncCompleteCallback; calls: " + NativeEngine.calls);
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static File saves(GameActivityBase activity) {
        File dir = new File(activity.getExternalFilesDir(null), "Documents/Saves");
        // Created if absent; the tests below put files there before syncing.
        dir.mkdirs();
        return dir;
    }

    /** The server's folder at pkg/Documents/Saves, or null. */
    private Node cloudSaves(GameActivityBase activity) {
        // Walks package → Documents → Saves, giving null as soon as any level is missing.
        Node node = server.find(LocalDriveServer.ROOT, activity.getPackageName());
        for (String name : new String[] {"Documents", "Saves"})
            node = node == null ? null : server.find(node.id, name);
        return node;
    }

    private static String unzipped(byte[] zip) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only the first entry is read; an archive with no entries fails here.
            assertNotNull(in.getNextEntry());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] zipped(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The engine names the cloud and local roots, adds a folder and syncs up: the save lands under the cloud root. */
    @Test
    public void uploadSyncPutsSaveFilesUnderTheCloudRootFolder() throws Exception {
        GameActivityBase activity = signedIn();
        activity.initialiseFeralCloudDrive();
        activity.setDriveCloudRootFolder("GameCloud");
        activity.setDriveLocalRootFolder("Profiles", true);
        activity.addSaveGameFolder("Saves", false);
        File local = new File(activity.getExternalFilesDir(null), "Profiles/Saves");
        local.mkdirs();
        Files.write(new File(local, "slot1.sav").toPath(), "level 3".getBytes(StandardCharsets.UTF_8));

        assertTrue(sync(activity, true));

        Node root = server.find(LocalDriveServer.ROOT, "GameCloud");
        // The cloud root holds only the local root's folder, so Profiles/Saves sits under
        // "GameCloud" and not under the package folder.
        assertEquals(1, server.children(root.id).size());
        Node saves = server.find(server.find(root.id, "Profiles").id, "Saves");
        Node file = server.find(saves.id, "slot1.sav");
        assertEquals("level 3", unzipped(file.content));
        // Uploads tag each file with an ETAG app property.
        assertNotNull(file.appProperties.get("ETAG"));
    }

    /** A recursive save folder takes its local subfolders along, also on a second pass served from the cache. */
    @Test
    public void recursiveFolderSyncsItsSubfolders() throws Exception {
        GameActivityBase activity = signedIn();
        activity.initialiseFeralCloudDrive();
        activity.addSaveGameFolder("Saves", true);
        File slot = new File(saves(activity), "Slot1");
        slot.mkdirs();
        Files.write(new File(slot, "a.sav").toPath(), "deep".getBytes(StandardCharsets.UTF_8));

        assertTrue(sync(activity, true));
        Node cloudSlot = server.find(cloudSaves(activity).id, "Slot1");
        assertEquals("deep", unzipped(server.find(cloudSlot.id, "a.sav").content));
        assertTrue(sync(activity, true));
    }

    @Test
    public void downloadSyncBringsServerChangesIntoTheLocalFolder() throws Exception {
        GameActivityBase activity = withSaveFolder();
        Node pkg = server.putFolder(LocalDriveServer.ROOT, activity.getPackageName());
        Node saves = server.putFolder(server.putFolder(pkg.id, "Documents").id, "Saves");
        // LAST_SYNC is in milliseconds and becomes the local file's modified time: "1000" gives
        // lastModified 1000.
        server.putFile(saves.id, "slot2.sav", zipped("slot2.sav", "boss beaten"),
                Map.of("ETAG", "e1", "SAVE_TYPE", "Documents/Saves", "LAST_SYNC", "1000"));
        // A file some other app put there: no appProperties, not an archive.
        server.putFile(saves.id, "notes.txt", "plain".getBytes(StandardCharsets.UTF_8), null);

        assertTrue(sync(activity, false));

        File local = new File(saves(activity), "slot2.sav");
        assertEquals("boss beaten", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(1000L, local.lastModified());
        // A file that is not an archive is written locally exactly as stored.
        assertEquals("plain", new String(Files.readAllBytes(new File(saves(activity), "notes.txt").toPath()), StandardCharsets.UTF_8));
        // Both files count, including the one from another app.
        assertTrue(NativeEngine.calls.toString().contains("nativeSetCloudFileCount(2)"));
    }

    /** A listing longer than one result page is read to its end: every file of the folder is counted and fetched. */
    @Test
    public void downloadSyncReadsEveryPageOfTheListing() throws Exception {
        GameActivityBase activity = withSaveFolder();
        // Found, not created: startup's backup pass already made the package folder.
        Node pkg = server.find(LocalDriveServer.ROOT, activity.getPackageName());
        Node saves = server.putFolder(server.putFolder(pkg.id, "Documents").id, "Saves");
        for (int i = 0; i < 101; i++)
            server.putFile(saves.id, "slot" + i + ".sav", new byte[] {1}, null);

        assertTrue(sync(activity, false));

        assertTrue(NativeEngine.calls.toString().contains("nativeSetCloudFileCount(101)"));
        assertEquals(101, saves(activity).list().length);
    }

    /** A sync takes an empty cloud subfolder of a recursive save folder that is gone locally off Drive. */
    @Test
    public void syncRemovesEmptyCloudSubfolderMissingLocally() throws Exception {
        GameActivityBase activity = signedIn();
        activity.initialiseFeralCloudDrive();
        activity.addSaveGameFolder("Saves", true);
        // Creates the local Saves folder with no "Old" inside it.
        saves(activity);
        Node pkg = server.find(LocalDriveServer.ROOT, activity.getPackageName());
        Node saves = server.putFolder(server.putFolder(pkg.id, "Documents").id, "Saves");
        server.putFolder(saves.id, "Old");

        assertTrue(sync(activity, false));

        assertNull(server.find(saves.id, "Old"));
    }

    /** The engine's three save folders, as each start registers them; Replays has no local folder. */
    private static GameActivityBase withThreeFolders() {
        GameActivityBase activity = signedIn();
        activity.initialiseFeralCloudDrive();
        activity.addSaveGameFolder("Saves", false);
        activity.addSaveGameFolder("Profiles", true);
        activity.addSaveGameFolder("Replays", false);
        return activity;
    }

    /** Another device's upload: the file in that folder with new text, a new ETag and a later sync stamp. */
    private void putFromOtherDevice(Node folder, String name, String text, Node like) throws Exception {
        // Copies the existing file's properties, such as SAVE_TYPE, so only ETAG and LAST_SYNC
        // differ.
        Map<String, String> properties = new HashMap<>(like.appProperties);
        properties.put("ETAG", name + ":" + text);
        // One minute ahead of now, so the cloud copy is newer than any local file written in this
        // test.
        properties.put("LAST_SYNC", Long.toString(System.currentTimeMillis() + 60_000));
        server.putFile(folder.id, name, zipped(name, text), properties);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Saves another device put on Drive outlive the next sync up, and a later start's sync down brings them in. */
    @Test
    public void otherDevicesSavesSurviveASyncUpAndReachTheNextStart() throws Exception {
        GameActivityBase activity = withThreeFolders();
        File documents = new File(activity.getExternalFilesDir(null), "Documents");
        File ann = new File(documents, "Profiles/ann");
        ann.mkdirs();
        new File(documents, "Profiles/bob").mkdirs();
        Files.write(new File(documents, "options.ini").toPath(), "lang=en".getBytes(StandardCharsets.UTF_8));
        // Each file's text is its own path, e.g. "Saves/slot1.sav"; the parent of saves() is
        // Documents.
        for (String path : new String[] {"Saves/slot1.sav", "Saves/slot2.sav", "Profiles/ann/prefs.cfg", "Profiles/bob/prefs.cfg"})
            Files.write(new File(saves(activity).getParentFile(), path).toPath(), path.getBytes(StandardCharsets.UTF_8));
        assertTrue(sync(activity, true));
        Node cloudDocuments = server.find(server.find(LocalDriveServer.ROOT, activity.getPackageName()).id, "Documents");
        Node saves = server.find(cloudDocuments.id, "Saves");
        Node cloudAnn = server.find(server.find(cloudDocuments.id, "Profiles").id, "ann");
        Node slot1 = server.find(saves.id, "slot1.sav");

        putFromOtherDevice(saves, "slot3.sav", "new run", slot1);
        putFromOtherDevice(saves, "slot1.sav", "changed", slot1);
        putFromOtherDevice(cloudAnn, "prefs.cfg", "vol=5", server.find(cloudAnn.id, "prefs.cfg"));
        assertTrue(sync(activity, false));
        // The upload after the download must keep slot3.sav, which exists only because another
        // device put it there.
        assertTrue(sync(activity, true));
        assertNotNull(server.find(saves.id, "slot3.sav"));

        // A second start against the same server and local files, like a relaunch.
        activity = withThreeFolders();
        putFromOtherDevice(saves, "slot5.sav", "fifth", slot1);
        putFromOtherDevice(cloudAnn, "prefs.cfg", "vol=1", server.find(cloudAnn.id, "prefs.cfg"));
        assertTrue(sync(activity, false));
        assertEquals("new run", read(new File(saves(activity), "slot3.sav")));
        assertEquals("fifth", read(new File(saves(activity), "slot5.sav")));
        assertEquals("vol=1", read(new File(ann, "prefs.cfg")));
    }

    @Test
    public void cloudLockIsCreatedReadBackAndDeleted() {
        GameActivityBase activity = withSaveFolder();

        activity.createCloudLock("device-hash-42");
        Node pkg = server.find(LocalDriveServer.ROOT, activity.getPackageName());
        assertNotNull(server.find(pkg.id, "feral.lock"));
        assertEquals("device-hash-42", activity.getCloudLockDeviceHash());
        activity.createCloudLock("other-device");
        // A second lock request does not replace the hash already stored.
        assertEquals("device-hash-42", activity.getCloudLockDeviceHash());

        activity.deleteCloudLock();
        assertNull(server.find(pkg.id, "feral.lock"));
        // With no lock file, the hash reads as an empty string.
        assertEquals("", activity.getCloudLockDeviceHash());
    }

    @Test
    public void remainingSpaceComesFromTheServerQuota() {
        GameActivityBase activity = withSaveFolder();
        server.setQuotaLimit(5000);
        server.putFile(LocalDriveServer.ROOT, "other.bin", new byte[1200], null);

        // The quota minus what Drive already holds: 5000 − 1200 = 3800.
        assertEquals(3800L, activity.getDriveRemainingSpace());
    }

    /** Startup's backup pass creates the package folder on an empty Drive; the next start finds that same folder. */
    @Test
    public void startupBackupPassFindsOrCreatesItsFolder() {
        // Two starts against one server: the first creates the folder, the second must reuse it.
        for (int start = 0; start < 2; start++) {
            GameActivityBase activity = signedIn();

            // Exactly one root child each time, so the second start made no duplicate.
            assertEquals(1, server.children(LocalDriveServer.ROOT).size());
            Node folder = server.find(LocalDriveServer.ROOT, activity.getPackageName());
            assertTrue(folder.isFolder());
            assertEquals(folder.id, activity.backupSync.backupFolder.fileId);
        }
    }

    /** A sync cancelled as soon as it started uploads nothing and reports failure. */
    @Test
    public void cancelledSyncUploadsNothing() throws Exception {
        GameActivityBase activity = withSaveFolder();
        Files.write(new File(saves(activity), "slot1.sav").toPath(), new byte[] {1});
        NativeEngine.calls.clear();
        assertTrue(activity.triggerDriveSync(true, false));
        // Cancelled right after starting, before the pass can upload.
        activity.cancelDriveSync();

        assertFalse(completed());
        // The cloud Saves folder may not exist at all, and that also counts as nothing uploaded.
        assertNull(cloudSaves(activity) == null ? null : server.find(cloudSaves(activity).id, "slot1.sav"));
    }

    /** A server error after a good pass: the listed folder gets the code's own status, the engine hears of the failure. */
    @Test
    public void serverErrorGivesItsStatusAndAFailedSync() throws Exception {
        GameActivityBase activity = withSaveFolder();
        assertTrue(sync(activity, true));
        DriveFolder documents = (DriveFolder) activity.cloudDrive.folders.get("Documents").node;

        // Every request fails with 500 until failWith(0) clears it.
        server.failWith(500);
        assertFalse(sync(activity, true));
        assertEquals(ResultStatus.ServerError, documents.state.get());

        server.failWith(404);
        assertFalse(sync(activity, true));
        assertEquals(ResultStatus.Missing, documents.state.get());
        // A 404 also drops the folder's cached subfolders.
        assertTrue(documents.foldersByName.isEmpty());

        server.failWith(0);
        // Once the failures stop, the same folder syncs again.
        assertTrue(sync(activity, true));
    }
}
