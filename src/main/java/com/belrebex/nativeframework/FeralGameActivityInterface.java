/*
 * Defines the bridge between an SDL-based activity and native game code, and the class keeps no
 * state of its own. Java calls into native code through the static native methods, whose bodies
 * live in JNI code and not here. The abstract methods are the operations a concrete subclass must
 * supply. Several of them are linked by shared types. The dialog calls pass an int id, the text
 * input calls pass strings, and createCursor returns a CursorIcon that setCursorIcon accepts. Both
 * constructors do nothing beyond the implicit superclass call.
 */
package com.belrebex.nativeframework;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.belrebex.framework.BillingManager;
import com.belrebex.library.sdl.FeralSDLActivity;
import com.belrebex.nativeframework.fragments.FeralCommonDialogInterface;
import com.belrebex.nativeframework.fragments.FeralOverlayInterface;
import com.belrebex.nativeframework.types.BatteryStatus;
import com.belrebex.nativeframework.types.CursorIcon;

public abstract class FeralGameActivityInterface extends FeralSDLActivity
{
    /**
     * Empty body; the implicit call to FeralSDLActivity's no-argument constructor is the only work
     * done.
     */
    public FeralGameActivityInterface() {}

    /**
     * Each static native method here has no Java body and is bound to a native function by name
     * and signature. Renaming one or changing a parameter type must therefore be matched on the
     * native side, or the call fails with UnsatisfiedLinkError.
     */
    public static native boolean nativeAllowHarmfulFeatures();
    public static native void nativeAudiofocusChanges(boolean hasFocus);
    public static native void nativeCreateDocumentComplete(boolean success);
    /**
     * The String results of this method, nativeTextInputUpdate and nativeFeralNetLoginGetUsername
     * are objects created by native code, so null is a possible return that callers must handle.
     */
    public static native String nativeStringReplace(String text);
    /**
     * The payload is a plain Object, so native code does any type checks or conversion; nothing is
     * checked on the Java side.
     */
    public static native void nativeStartupState(long state, Object data);
    public static native void nativeStartupComplete(int result, boolean firstRun, boolean restored, boolean verified);
    public static native void nativeOverlayUpdated(boolean visible);
    /**
     * Native code receives the original Object[] along with the chosen button index and a
     * cancelled flag. The boolean it returns is decided entirely in native code.
     */
    public static native boolean nativeDialogComplete(int dialogID, int buttonIndex, Object[] origData, boolean cancelled);
    public static native boolean nativeDialogCompleteCustom(int dialogID, String requestID);
    public static native void nativeOnKeyboardConnected();
    public static native void nativeOnKeyboardDisconnected();
    public static native void nativeOnMouseConnected();
    public static native void nativeOnMouseDisconnected();
    public static native void nativeDispatchTextInputKeyEvent(int keycode, int event);
    public static native void nativeTextInputStarted();
    public static native void nativeTextInputComplete(boolean cancelled, String text, boolean hardKeyboard);
    /**
     * The composition range travels as separate start and end ints plus an underline count, and
     * the String returned comes back from native code.
     */
    public static native String nativeTextInputUpdate(String text, String compositionText, int compositionStart, int compositionEnd, int compositionUnderlineCount);
    public static native void nativeSystemUiVisibilityChange(int navBarHeight);
    public static native void nativeEventKeyboardCheckVisibility(int orientation, int heightThresh, int heightThreshPortraitOffset, int heightThreshLandscapeOffset);
    public static native void nativeLowMemory();
    public static native void nativeExternalAudioInitial(boolean playing, boolean paused, boolean focus);
    public static native void nativeExternalAudioChanges(boolean playing, boolean paused, boolean focus);
    public static native void nativeFeralNetLogin(String username, String password);
    public static native void nativeFeralNetLogout();
    public static native String nativeFeralNetLoginGetUsername();
    public static native boolean nativeGetBuildType();
    public static native boolean nativeFeralNetAutoLogin();
    public static native void nativeGoogleDriveAccessRequestComplete();
    public static native void nativeShareContentComplete();
    public static native void nativeSendEmailComplete();
    public static native void nativeNetworkConfigurationChanged(boolean isWiFiConnected);
    public static native void nativeSetDialogsOpen(boolean isOpen);
    public static native void nativeSetGoogleDriveEnabled(boolean enable);
    /**
     * Unlike the other native setters this one returns an int, produced by native code.
     */
    public static native int nativeSetNotchSizeOverride(int override);
    public static native void nativeGooglePlayConnected(String playerID);
    public static native void nativeSetAppLink(String url);
    /**
     * Takes a plain Object, whereas doPerformNotchCalibration takes a View; the native side only
     * sees the reference.
     */
    public static native void nativePerformNotchCalibration(Object object);
    public static native void nativeOnFoldStateChange(boolean folded, boolean folding);

    /**
     * A subclass cannot be instantiated until it implements every abstract method, so adding one
     * here forces a change in each concrete subclass.
     */
    public abstract void addAndroidPreference(String key, String value);
    public abstract void addSaveGameFolder(String path, boolean recursive);
    public abstract void asyncDriveBackup(boolean force);
    public abstract void awardAchievement(String achievementID);
    public abstract void cancelDriveSync();
    public abstract void cancelNotification(int notificationID);
    public abstract void createCloudLock(String lockName);
    /**
     * The cursor is built from a Bitmap plus float hotspot, size and scale values. The CursorIcon
     * it returns is the type that setCursorIcon takes.
     */
    public abstract CursorIcon createCursor(Bitmap bitmap, float hotspotX, float hotspotY, float width, float height, float scaleX, float scaleY);
    public abstract void deleteCloudLock();
    public abstract void destroyOffscreenWebView();
    /**
     * The whole document content is passed as one byte array, so it is held in memory for the
     * duration of the call.
     */
    public abstract void doCreateDocumentIntent(String fileName, String mimeType, String title, byte[] content);
    /**
     * Attachments are given as two separate String arrays, one of names and one of paths.
     */
    public abstract void doEmailIntent(String address, String subject, String body, String[] attachmentNames, String[] attachmentPaths);
    public abstract void doPerformNotchCalibration(View view);
    public abstract void doShareContentIntent(String mimeType, String fileName, byte[] content);
    public abstract void doShareTextIntent(String text);
    public abstract boolean doViewIntent(String url);
    public abstract void downloadFile(String url, String destination);
    public abstract void findMachineType();
    public abstract void forceTouchControls(boolean force);
    public abstract String getAndroidID();
    public abstract String getAndroidPreference(String key);
    public abstract long getAppBytes();
    public abstract FeralAssetPacksHandlerInterface getAssetPacksHandler();
    public abstract FeralAudioDeviceDetectorInterface getAudioDeviceDetector();
    public abstract int getAudioOutputFramesPerBuffer();
    public abstract BillingManager getBackupSync();
    public abstract BatteryStatus getBatteryStatus();
    public abstract FeralGoogleBillingServicesInterface getBilling();
    public abstract Point getBounds();
    public abstract FeralCipherInterface getCipher();
    public abstract String getCloudLockDeviceHash();
    public abstract FeralGoogleCredentialManagerInterface getCredentialManager();
    public abstract long getDataBytes();
    public abstract String getDeliveryStoreAppID(int store);
    public abstract long getDriveRemainingSpace();
    public abstract String getFeralNetServerClientID();
    public abstract FeralOverlayInterface getFeralOverlay();
    public abstract FeralGooglePlayServicesInterface getGooglePlay();
    public abstract String[] getInAppProductsList();
    public abstract FeralInputDeviceDetectorInterface getInputDeviceDetector();
    public abstract Point getMaximumBounds();
    public abstract String getNetworkOperatorName();
    public abstract int getNetworkType();
    public abstract long getStorageBytes();
    public abstract long getStorageFreeBytes();
    public abstract int getThermalStatus();
    public abstract boolean hasHardNavigationBar();
    public abstract boolean hasNetworkCapability(int capability);
    /**
     * The buttonIndex and cancelled parameters have the same types as those nativeDialogComplete
     * receives.
     */
    public abstract void hideAlertDialog(int dialogID, int buttonIndex, boolean cancelled);
    public abstract void hideLoadingScreen();
    public abstract void hideProgressDialog();
    public abstract void hideTextInputDialog();
    public abstract void initialiseFeralCloudDrive();
    public abstract boolean isDataFilesVerified();
    public abstract boolean isGoogleDriveAvailable();
    public abstract boolean isIgnoringBatteryOptimizations();
    public abstract boolean isMachineTablet();
    public abstract boolean isPlayCoreEnabled();
    public abstract boolean isScreenFoldable();
    public abstract void loadOffscreenURL(String url);
    public abstract void onCheckGoogleDrivePermissions(boolean request);
    public abstract void onCheckGoogleSignIn();
    public abstract void onCheckKeyboardVisibility();
    public abstract void onFeralNetLoginResult(int result, String message);
    public abstract void onRequestNotchCalibration();
    public abstract boolean onRequestPlaystoreReview();
    public abstract void onStartupDialog(boolean firstRun, boolean dataMissing, boolean lowStorage, boolean offline, boolean updateAvailable);
    public abstract void openBateryOptimizationSettings();
    public abstract void openNotificationSettings();
    public abstract void openStorageSettings();
    public abstract void openStorePage(String appID);
    public abstract void postOffscreenMessage(String message);
    public abstract boolean registerNetworkConfigurationListener();
    public abstract int requestClearUserDataFolder();
    public abstract void resizeOffscreenWebView(int width, int height);
    public abstract void restartApp();
    public abstract void scanMedia(String path);
    public abstract void sendNotification(String title, String text, int notificationID, String channel);
    public abstract void setAchievementSteps(String achievementID, int steps);
    public abstract void setAlertComponentVisibility(int dialogID, int componentIndex, int visibility, boolean animate);
    public abstract void setAlertDialogButton(int dialogID, int buttonIndex, boolean enabled);
    public abstract void setAlertMessage(int dialogID, String title, String message, String detail);
    public abstract void setAlertProgress(int dialogID, String title, String message, float progress, int componentIndex);
    public abstract void setAndroidPreference(String key, String value);
    public abstract void setCurrentLocale(String locale);
    public abstract void setCurrentThreadPriority(String priority);
    public abstract void setCursorClamp(boolean clamp);
    public abstract void setCursorIcon(CursorIcon icon);
    public abstract void setCursorIconScale(float scale);
    public abstract void setDriveCloudRootFolder(String folder);
    public abstract void setDriveLocalRootFolder(String folder, boolean create);
    public abstract void setRenderUnderNotch(boolean renderUnderNotch);
    public abstract void setTextInputDialogText(String text);
    public abstract void setTextInputLocales(String[] locales);
    public abstract void showAchievements();
    /**
     * Button labels arrive as a String[] with a separate int[] of button types, followed by
     * FeralCommonDialogInterface components and a float timeout. The int result has the same type
     * as the dialogID taken by hideAlertDialog, setAlertDialogButton, setAlertMessage,
     * setAlertProgress and setAlertComponentVisibility.
     */
    public abstract int showAlertDialog(String title, String message, String detail, String[] buttons, int[] buttonTypes,
            FeralCommonDialogInterface.Component[] components, float timeout);
    public abstract int showCustomDialog(String layout, boolean cancellable, boolean fullscreen);
    public abstract int showProgressDialog(float progress, String title, String message, String detail, String button, int style);
    /**
     * Input type and IME options are raw ints, passed with a maximum length and a multiline flag.
     */
    public abstract void showTextInputDialog(boolean password, int inputType, int maxLength, boolean multiline, String title, String text, int imeOptions);
    public abstract void startOffscreenWebView();
    public abstract boolean triggerDriveSync(boolean upload, boolean force);
    public abstract void triggerOffscreenCapture(int frameID);
    public abstract boolean unregisterNetworkConfigurationListener();
    /**
     * The position is given in floats, matching the float hotspot and size values used by
     * createCursor.
     */
    public abstract void updateCursorIconLocation(float x, float y);

    /**
     * The int argument is ignored; like the no-argument constructor, this one only runs the
     * superclass no-argument constructor.
     */
    public FeralGameActivityInterface(int i) {}
}
