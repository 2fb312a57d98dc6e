package com.belrebex.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.OpenableColumns;
import com.google.android.gms.games.PlayGames;
import engine.NativeEngine;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

/** The launcher activity: its startup sequence and the platform calls the engine makes on it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @After
    public void signOut() {
        PlayGames.setSignedInPlayer(null, null);
    }

    private static List<String> names() {
        // Copies under the list's own lock, so calls recorded from other threads can't disturb the
        // iteration.
        synchronized (NativeEngine.calls) {
            List<String> out = new ArrayList<>();
            for (NativeEngine.Call c : NativeEngine.calls) {
                out.add(c.toString());
            }
            return out;
        }
    }

    /**
     * Counts exact matches of a call's string form, for checks that something happened once and
     * only once.
     */
    private static int count(String call) {
        int n = 0;
        for (String c : names()) {
            n += c.equals(call) ? 1 : 0;
        }
        return n;
    }

    // ---- Startup

    @Test
    public void behindLicenceStepsRunInOrderAndStartupCompletesOnce() throws Exception {
        GameActivityBase a = Launch.start();
        File backup = new File(a.getFilesDir(), "feral_backup/save.dat");
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), new byte[] {1});
        // The token returned here comes back in the dialog completion call, which is how the test
        // finds that confirmation.
        int token = a.requestClearUserDataFolder();
        PlayGames.setSignedInPlayer("p1", "Player");
        a.getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply(); // chosen before: no Drive question
        // Passing the licence check is what releases the startup steps queued behind it.
        a.licenseCallback.allow(0);
        Screens.settle();

        // Step 21 waits on its confirmation; sign-in (22) has not run yet.
        assertFalse(names().contains("nativeGooglePlayConnected(p1)"));
        Screens.press("OK");

        // Confirming the clear removes the backup folder's contents.
        assertFalse(backup.exists());
        List<String> calls = names();
        int confirmed = calls.indexOf("nativeDialogCompleteCustom(" + token + ", 1)");
        int signedIn = calls.indexOf("nativeGooglePlayConnected(p1)");
        int complete = calls.indexOf("nativeStartupComplete(0, true, false, false)");
        // indexOf gives -1 for a missing call, so this also checks that all three happened. The
        // full call list is the failure message.
        assertTrue(calls.toString(), confirmed >= 0 && confirmed < signedIn && signedIn < complete);
        assertTrue(a.startupComplete && a.deferredTasks.isEmpty());

        // A second licence answer and an extra task step after startup must not report completion
        // again.
        a.licenseCallback.allow(0);
        a.runNextStartupTask();
        Screens.settle();
        assertEquals(1, count("nativeStartupComplete(0, true, false, false)"));
    }

    @Test
    public void actionRequestedDuringStartupRunsInItsTurn() {
        GameActivityBase a = Launch.start();
        String review = "Enjoying the game? Would you like to rate it on Google Play?";

        // The request is accepted but queued. Nothing is shown until startup reaches it.
        assertTrue(a.onRequestPlaystoreReview());
        Screens.settle();
        assertFalse(names().contains("nativeStringReplace(" + review + ")"));

        PlayGames.setSignedInPlayer("p1", "Player");
        a.getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply(); // chosen before: no Drive question
        a.licenseCallback.allow(0);
        Screens.settle();

        List<String> calls = names();
        int shown = calls.indexOf("nativeStringReplace(" + review + ")");
        assertTrue(calls.toString(), calls.indexOf("nativeGooglePlayConnected(p1)") < shown
                && shown < calls.indexOf("nativeStartupComplete(0, true, false, false)"));
        // Dialogs read as "factory: text | [button] | [button]".
        assertTrue(Screens.dialogs(a).contains("DialogFactory: " + review + " | [Yes] | [Cancel]"));
    }

    // ---- Platform calls

    @Test
    public void preferencesAreAddedOnlyWhenAbsentAndSetOver() {
        GameActivityBase a = Launch.pastLicence();

        // Adding never overwrites, so the second add leaves "5". Setting does overwrite.
        a.addAndroidPreference("Volume", "5");
        a.addAndroidPreference("Volume", "9");
        assertEquals("5", a.getPreferences().getString("Volume", null));
        a.setAndroidPreference("Volume", "7");
        assertEquals("7", a.getAndroidPreference("Volume"));
    }

    @Test
    public void storageAndBoundsComeFromAndroid() throws Exception {
        GameActivityBase a = Launch.pastLicence();
        // Registers 100 blocks in total, 40 free and 25 available. Free bytes follow the available
        // count, so the expected value is 25 × BLOCK_SIZE, not 40 × BLOCK_SIZE.
        ShadowStatFs.registerStats(a.getFilesDir(), 100, 40, 25);
        // Measured before the write, so the 1000-byte file shows as exact growth.
        long data = a.getDataBytes();
        Files.write(new File(a.getFilesDir(), "save.dat").toPath(), new byte[1000]);

        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, a.getStorageBytes());
        assertEquals(25L * ShadowStatFs.BLOCK_SIZE, a.getStorageFreeBytes());
        assertEquals(data + 1000, a.getDataBytes());
        assertEquals(a.getWindowManager().getCurrentWindowMetrics().getBounds().width(), a.getBounds().x);
    }

    @Test
    public void intentsReachAndroidAndReportBack() throws Exception {
        GameActivityBase a = Launch.pastLicence();
        ShadowActivity shadow = shadowOf(a);

        // The attachment is given by path but must reach the mail app under the display name from
        // the first array, game.log.
        File log = new File(a.getFilesDir(), "logs/run-0007.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[3]);
        a.doEmailIntent("help@example.com", "Bug", "It broke", new String[] {"game.log"}, new String[] {log.getPath()});
        // The activity starts a chooser, and the mail intent itself travels inside EXTRA_INTENT.
        Intent email = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertArrayEquals(new String[] {"help@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).get(0);
        try (Cursor c = a.getContentResolver().query(attached, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("game.log", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
        assertTrue(names().contains("nativeSendEmailComplete()"));

        a.doShareContentIntent("text/plain", "note.txt", "hello".getBytes());
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Shared bytes are exposed through a content URI that reads back the same bytes.
        assertEquals("content", shared.getScheme());
        assertEquals("hello", new String(a.getContentResolver().openInputStream(shared).readAllBytes()));
        assertTrue(names().contains("nativeShareContentComplete()"));

        assertTrue(a.doViewIntent("https://example.com/news"));
        assertEquals(Uri.parse("https://example.com/news"), shadow.getNextStartedActivity().getData());

        a.openStorageSettings();
        assertEquals(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadow.getNextStartedActivity().getAction());

        Uri picked = Uri.parse("content://documents/save.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(picked, written);
        a.doCreateDocumentIntent("save.txt", "text/plain", "Save", "saved".getBytes());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        // Plays the document picker answering with the registered URI. The bytes must then land in
        // its stream, and success is reported.
        shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("saved", written.toString());
        assertTrue(names().contains("nativeCreateDocumentComplete(true)"));
    }

    @Test
    public void networkChangesReachEngineWhileListening() {
        GameActivityBase a = Launch.pastLicence();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network has Wi-Fi capabilities before the listener registers, so the change
        // reported is a connected one.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        assertTrue(a.registerNetworkConfigurationListener());
        // Drives every registered callback as Android would on a capabilities change.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        }
        assertTrue(names().contains("nativeNetworkConfigurationChanged(true)"));
        // Wi-Fi is reported as network type 1.
        assertEquals(1, a.getNetworkType());

        assertTrue(a.unregisterNetworkConfigurationListener());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void keyboardCheckAndInsetsReachEngine() {
        GameActivityBase a = Launch.pastLicence();
        // Launch has already sent the initial system UI visibility of 0.
        assertTrue(names().contains("nativeSystemUiVisibilityChange(0)"));

        a.onCheckKeyboardVisibility();
        // The keyboard check answers through the main looper, so it is settled before the call is
        // looked for.
        Screens.settle();
        assertTrue(names().contains("nativeEventKeyboardCheckVisibility(1, 0, 0, 0)"));
    }

    @Test
    public void memoryPressureAndAppLinkReachEngine() {
        GameActivityBase a = Launch.pastLicence();

        // UI_HIDDEN is not treated as low memory. Only the critical level reaches the engine.
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(0, count("nativeLowMemory()"));
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertEquals(1, count("nativeLowMemory()"));

        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/invite/42")));
        assertTrue(names().contains("nativeSetAppLink(https://game.example/invite/42)"));
    }

    @Test
    public void harmlessBadInputsGetTheCodesOwnAnswer() {
        GameActivityBase a = Launch.pastLicence();

        assertNull(a.getAndroidPreference("NoSuchKey"));
        // An empty URL is refused and starts nothing.
        assertFalse(a.doViewIntent(""));
        assertNull(shadowOf(a).getNextStartedActivity());
        // An unrecognised priority name must not throw. The test passes by getting past this line.
        a.setCurrentThreadPriority("high");
    }
}
