package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.belrebex.framework.firebase.FeralCloudMessagingService;
import com.belrebex.nativeframework.FeralGoogleCredentialManagerInterface;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.firebase.messaging.RemoteMessage;
import credentials.CredentialStore;
import driveserver.LocalDriveServer;
import java.io.File;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Play Games sign-in, Drive authorization, achievements, credentials, data files, push and notifications. */
@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {
    /**
     * Launch.start resets the player and access but not achievements or the credential store, so
     * those are cleared after every test.
     */
    @After
    public void reset() {
        PlayGames.setSignedInPlayer(null, null);
        Identity.setAccessGranted(false);
        AchievementsClient.unlocked.clear();
        AchievementsClient.steps.clear();
        CredentialStore.setGoogleAccount(null);
    }

    /** A start with a player signed in, let past the licence by the test's own call; unless first, Drive saves were declined before. */
    private static GameActivityBase signedInStart(boolean firstTime) {
        GameActivityBase activity = Launch.start();
        PlayGames.setSignedInPlayer("player-1", "Ann");
        if (!firstTime) {
            // Written before the licence is let past, because startup reads it from that point on;
            // false means the Drive question was answered before.
            activity.getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply();
        }
        // The player is signed in first, so startup finds them as soon as the licence passes.
        activity.licenseCallback.allow(0);
        Screens.settle();
        return activity;
    }

    private static void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void signedOutStartupShowsSignInAlertAndGoesOnAfterOk() {
        GameActivityBase activity = Launch.pastLicence();
        assertTrue(Screens.dialogs(activity).toString(), Screens.dialogs(activity).contains(
                "DialogFactory: Sign in to Google Play Games to keep your saved games in the cloud. | [OK]"));
        // Startup waits on this alert until OK is pressed.
        assertTrue(Screens.calls("nativeStartupComplete").isEmpty());
        Screens.press("OK");
        assertEquals(1, Screens.calls("nativeStartupComplete").size());
        assertTrue(Screens.calls("nativeGooglePlayConnected").isEmpty());
    }

    @Test
    public void signedInStartupReportsPlayerAndCompletes() {
        GameActivityBase activity = signedInStart(false);
        assertEquals(List.of("nativeGooglePlayConnected(player-1)"), Screens.calls("nativeGooglePlayConnected"));
        assertEquals(1, Screens.calls("nativeStartupComplete").size());
        // The list's text is searched so that any entry mentioning sign-in fails the test.
        assertFalse(Screens.dialogs(activity).toString().contains("Sign in"));
    }

    @Test
    public void firstSignedInStartupAsksAboutDriveSavesAndGoesOnEitherWay() throws Exception {
        GameActivityBase activity = signedInStart(true);
        assertTrue(Screens.dialogs(activity).toString(), Screens.dialogs(activity).contains("DialogFactory: Sync saved games? | "
                + "Your saved games can be kept in Google Drive and synced between your devices. Turn this on? | [Yes] | [No]"));
        Screens.press("No");
        assertFalse(activity.isDriveSaveSyncEnabled());
        // Answering No never starts the consent request.
        assertEquals(null, shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(1, Screens.calls("nativeStartupComplete").size());

        // Removes the stored Drive choice, so the next start asks the question again.
        activity.getPreferences().edit().clear().apply(); // a first start again
        try (LocalDriveServer drive = LocalDriveServer.start()) {
            // Points Drive at the local server; it is cleared in finally so that no later test
            // reaches it.
            System.setProperty("drive.rootUrl", drive.rootUrl());
            activity = signedInStart(true);
            Screens.press("Yes");
            assertTrue(activity.isDriveSaveSyncEnabled());
            // Request code 1002 is the Drive consent screen, and startup waits for its result.
            assertEquals("Drive consent screen", 1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
            assertTrue(Screens.calls("nativeStartupComplete").isEmpty());
            // Access is granted before the result arrives, so the check that follows the result
            // finds it.
            Identity.setAccessGranted(true);
            activity.onActivityResult(1002, Activity.RESULT_OK, new Intent());
            Screens.settle();
            assertEquals(1, Screens.calls("nativeStartupComplete").size());
            // Startup's backup pass, on its own thread, now reaches Drive and finds its folder there.
            for (int i = 0; i < 200 && activity.backupSync.backupFolder == null; i++) {
                Thread.sleep(50);
            }
            assertNotNull(activity.backupSync.backupFolder);
        } finally {
            System.clearProperty("drive.rootUrl");
        }
    }

    @Test
    public void engineCheckAfterFailedSignInConnectsAndResumesStartup() {
        GameActivityBase activity = Launch.pastLicence();
        PlayGames.setSignedInPlayer("player-1", "Ann");
        activity.getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply(); // chosen before: no Drive question
        activity.onCheckGoogleSignIn();
        Screens.settle();
        assertEquals(List.of("nativeGooglePlayConnected(player-1)"), Screens.calls("nativeGooglePlayConnected"));
        assertEquals(1, Screens.calls("nativeStartupComplete").size());
    }

    @Test
    public void failedPlayerFetchIsReportedAsNotConnected() {
        GameActivityBase activity = Launch.pastLicence();
        PlayGames.setSignedInPlayer("player-1", "Ann");
        activity.onCheckGoogleSignIn();
        // Cleared after the check starts but before it settles: authentication passes, then the
        // player fetch fails, so neither the connection nor startup completion is reported.
        PlayGames.setSignedInPlayer(null, null); // authenticated, but the player fetch that follows fails
        Screens.settle();
        assertTrue(Screens.calls("nativeGooglePlayConnected").isEmpty());
        assertTrue(Screens.calls("nativeStartupComplete").isEmpty());
    }

    @Test
    public void driveAccessGrantedReachesEngine() {
        GameActivityBase activity = Launch.start();
        PlayGames.setSignedInPlayer("player-1", "Ann");
        Identity.setAccessGranted(true);
        activity.onCheckGoogleDrivePermissions(true);
        Screens.settle();
        assertEquals(1, Screens.calls("nativeGoogleDriveAccessRequestComplete").size());
        assertTrue(activity.isGoogleDriveAvailable());
        assertEquals(Identity.ACCESS_TOKEN, activity.getGooglePlay().getAuthorizationData().getAccessToken());
        // A repeat check once access is already granted must still answer the engine.
        activity.onCheckGoogleDrivePermissions(true);
        Screens.settle();
        assertEquals("a later check of granted access is answered too", 2, Screens.calls("nativeGoogleDriveAccessRequestComplete").size());
    }

    @Test
    public void driveConsentAnswerReturnsThroughActivityResult() {
        GameActivityBase activity = Launch.start();
        PlayGames.setSignedInPlayer("player-1", "Ann");
        activity.onCheckGoogleDrivePermissions(true);
        Screens.settle();
        // Without granted access the check asks for consent and Drive stays unavailable until the
        // answer.
        assertEquals(1002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(activity.isGoogleDriveAvailable());

        Identity.setAccessGranted(true);
        activity.onActivityResult(1002, Activity.RESULT_OK, new Intent());
        Screens.settle();
        assertTrue(activity.isGoogleDriveAvailable());
        // Each result for 1002 completes a request; the count reaching 2 means one completion came
        // before this answer.
        assertEquals(2, Screens.calls("nativeGoogleDriveAccessRequestComplete").size());
        // A cancelled answer with null data must also complete a request, so the engine is never
        // left waiting.
        activity.onActivityResult(1002, Activity.RESULT_CANCELED, null);
        Screens.settle();
        assertEquals("a later answer completes a request of its own", 3, Screens.calls("nativeGoogleDriveAccessRequestComplete").size());
    }

    @Test
    public void driveRequestSignedOutStillCompletesWithoutAccess() {
        GameActivityBase activity = Launch.start();
        // Signed out, the request still completes, only without access.
        activity.onCheckGoogleDrivePermissions(true);
        Screens.settle();
        assertEquals(1, Screens.calls("nativeGoogleDriveAccessRequestComplete").size());
        assertFalse(activity.isGoogleDriveAvailable());
    }

    @Test
    public void achievementsReachPlayGames() {
        GameActivityBase activity = Launch.start();
        PlayGames.setSignedInPlayer("player-1", "Ann");
        activity.awardAchievement("first-win");
        activity.setAchievementSteps("collector", 3);
        activity.showAchievements();
        Screens.settle();
        // Unlocks and steps are stored under the player id, then a slash, then the achievement id.
        assertTrue(AchievementsClient.unlocked.contains("player-1/first-win"));
        assertEquals(Integer.valueOf(3), AchievementsClient.steps.get("player-1/collector"));
        // The achievements screen is opened for a result.
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.getAction());
    }

    @Test
    public void credentialsRoundTripToCallbacks() throws Exception {
        FeralGoogleCredentialManagerInterface credentials = Launch.start().getCredentialManager();
        credentials.createOrUpdateCredentials("ann", "secret");
        credentials.requestCredentials();
        // After clearing, the next request answers false with nulls.
        credentials.clearCredentialState();
        credentials.requestCredentials();
        credentials.signInWithGoogle();
        // The account is set between the two Google sign-ins, so the first fails and the second
        // succeeds.
        CredentialStore.setGoogleAccount("ann@example.com");
        credentials.signInWithGoogle();
        assertEquals(List.of("nativeCredentialsRequestCallback(true, ann, secret)", "nativeCredentialsRequestCallback(false, null, null)"),
                Screens.calls("nativeCredentialsRequestCallback"));
        List<String> google = Screens.calls("nativeSignInWithGoogleCallback");
        assertEquals("nativeSignInWithGoogleCallback(false, null)", google.get(0));
        // Only a non-empty second value is required.
        assertTrue(google.get(1), google.get(1).matches("nativeSignInWithGoogleCallback\\(true, .+\\)"));
    }

    @Test
    public void pushTokenAndMessagePostNotificationThatOpensActivity() throws Exception {
        GameActivityBase activity = signedInStart(false);
        // A signed-in start without the notification permission asks for it with request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantNotifications();
        // The permission is granted before its result is delivered, because the token fetch that
        // follows checks it.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        Screens.settle();
        assertEquals(1, Screens.calls("nativeTokenObtained").size());

        // A message goes to the service Android resolves for the messaging action.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        // Proves the manifest routes the messaging action to this service, not just that the class
        // works when built directly.
        assertEquals(FeralCloudMessagingService.class.getName(), activity.getPackageManager().resolveService(event, 0).serviceInfo.name);
        FeralCloudMessagingService service = Robolectric.buildService(FeralCloudMessagingService.class, event).create().get();
        service.onMessageReceived(new RemoteMessage("sender", "m1", Map.of("feral_action_id", "daily"), new RemoteMessage.Notification("Reward", "Come back", null)));
        service.onMessageReceived(new RemoteMessage("sender", "m2", Map.of("feral_action_id", "weekly"), new RemoteMessage.Notification("Event", "Starts now", null)));
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        // The order of posted notifications isn't relied on; the first is picked by its title.
        Notification first = posted.get(0).extras.getString(Notification.EXTRA_TITLE).equals("Reward") ? posted.get(0) : posted.get(1);

        // Tapping opens the game activity and carries the message's action id.
        first.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivityBase.class.getName(), opened.getComponent().getClassName());
        assertEquals("daily", opened.getStringExtra("feral_action_id"));
    }

    @Test
    public void pushTokenFetchedAtStartupWhenPermissionAlreadyHeld() {
        GameActivityBase activity = Launch.start();
        PlayGames.setSignedInPlayer("player-1", "Ann");
        activity.getPreferences().edit().putBoolean("UseDriveSaveSync", false).apply(); // chosen before: no Drive question
        grantNotifications();
        activity.licenseCallback.allow(0);
        Screens.settle();
        assertEquals(1, Screens.calls("nativeTokenObtained").size());
        // The permission is already held, so no request is made and the token is fetched at
        // startup.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void notificationTrampolineOpensLaunchActivityAndFinishes() {
        Intent tap = new Intent().putExtra("feral_action_id", "unknown");
        FeralNotificationActivity trampoline = Robolectric.buildActivity(FeralNotificationActivity.class, tap).setup().get();
        Intent opened = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(GameActivityBase.class.getName(), opened.getComponent().getClassName());
        // The unknown action id is not passed on to the opened activity.
        assertFalse(opened.hasExtra("feral_action_id"));
        assertTrue(trampoline.isFinishing());
    }

    @Test
    public void sendNotificationPostsOnlyWithPermissionAndCancels() {
        GameActivityBase activity = Launch.start();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        activity.sendNotification("Ready", "Your build is done", 7, "push");
        // Nothing is posted while the permission is missing.
        assertEquals(0, shadowOf(manager).size());
        grantNotifications();
        activity.sendNotification("Ready", "Your build is done", 7, "push");
        // The notification id passed in is the id it is posted under, and the same id cancels it.
        assertEquals("Ready", shadowOf(manager).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
        activity.cancelNotification(7);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void dataFilesVerifiedOnlyWithObbFile() throws Exception {
        // Gives the app external storage so that an OBB directory exists, still without a file in
        // it.
        ShadowEnvironment.addExternalDir("sdcard");
        GameActivityBase activity = Launch.start();
        // Checked before settling: no OBB file means not verified, and the missing-file alert then
        // appears.
        assertFalse(activity.isDataFilesVerified());
        Screens.settle();
        assertTrue(Screens.dialogs(activity).contains("DialogFactory: Core data file is missing! Please reinstall the game. | [OK]"));

        // An empty file is enough, so only a file of this exact name is checked for.
        assertTrue(new File(activity.getObbDir(), "main.1." + activity.getPackageName() + ".obb").createNewFile());
        assertTrue(activity.isDataFilesVerified());
    }
}
