/*
 * Stand-in for the game's native engine (the native libraries behind the com.belrebex.nativeframework natives),
 * which this project does not hold. It is a set of Robolectric shadows, each extending the shadow of its class's
 * framework parent (listed in robolectric.properties, with com.belrebex.nativeframework in instrumentedPackages).
 * Every native call is recorded with its arguments, in order, so that a run can show them. A call answers what the
 * Java side needs to go on: nativeStringReplace and nativeTextInputUpdate give back their text,
 * nativeSetNotchSizeOverride its argument, nativeGetPropertyValue its default, nativeGetBuildType true (so the
 * licence check stays in force); the other boolean calls report that the engine took the call, except a dialog
 * answer, which reports false (the engine did not handle the dialog itself).
 */
package engine;

import android.view.InputDevice;
import com.belrebex.framework.FeralBillingClientAPI;
import com.belrebex.nativeframework.FeralAssetPacksHandlerInterface;
import com.belrebex.nativeframework.FeralAudioDeviceDetectorInterface;
import com.belrebex.nativeframework.FeralBillingClientAPIInterface;
import com.belrebex.nativeframework.FeralCloudDriveInterface;
import com.belrebex.nativeframework.FeralDisplayCutoutWatcherInterface;
import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.belrebex.nativeframework.FeralGoogleBillingServicesInterface;
import com.belrebex.nativeframework.FeralGoogleCredentialManagerInterface;
import com.belrebex.nativeframework.FeralInputDeviceDetectorInterface;
import com.belrebex.nativeframework.FeralOffscreenWebViewInterface;
import com.belrebex.nativeframework.FeralThermalStateHandlerInterface;
import com.belrebex.nativeframework.firebase.FeralCloudMessagingServiceInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;

public final class NativeEngine {
    /** One native call: its name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String a = Arrays.deepToString(args);
            return name + "(" + a.substring(1, a.length() - 1) + ")";
        }
    }

    /** Every native call received, in order. */
    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    @Implements(FeralAssetPacksHandlerInterface.class)
    public static class AssetPacksHandler {
        @Implementation
        protected static void nativeAvailableAssets(String[] names) {
            record("nativeAvailableAssets", (Object) names);
        }

        @Implementation
        protected static void nativeProgressAssetCompleted(String name) {
            record("nativeProgressAssetCompleted", name);
        }

        @Implementation
        protected static void nativeLoadAssetProgress(String name, int status, long bytesDownloaded, long totalBytes, double progress, int errorCode) {
            record("nativeLoadAssetProgress", name, status, bytesDownloaded, totalBytes, progress, errorCode);
        }

        @Implementation
        protected static boolean nativeLoadAssetPack(String name, boolean signed, String sigPath, String packPath, long sigOffset, long packOffset, long sigSize, long packSize) {
            record("nativeLoadAssetPack", name, signed, sigPath, packPath, sigOffset, packOffset, sigSize, packSize);
            return true;
        }
    }

    @Implements(FeralAudioDeviceDetectorInterface.class)
    public static class AudioDeviceDetector {
        @Implementation
        protected static void nativeAudioDevicesChanged(boolean hasSink, boolean sinkRouted, boolean hasSource) {
            record("nativeAudioDevicesChanged", hasSink, sinkRouted, hasSource);
        }
    }

    @Implements(FeralCloudDriveInterface.class)
    public static class CloudDrive {
        @Implementation
        protected static void nativeSyncCompleteCallback(boolean success) {
            record("nativeSyncCompleteCallback", success);
        }

        @Implementation
        protected static void nativeSetCloudFileCount(int count) {
            record("nativeSetCloudFileCount", count);
        }
    }

    @Implements(FeralDisplayCutoutWatcherInterface.class)
    public static class DisplayCutoutWatcher {
        @Implementation
        protected static void nativeSetCutouts(int count, float[] lefts, float[] tops, float[] rights, float[] bottoms, int[] insets, int[] waterfallInsets) {
            record("nativeSetCutouts", count, (Object) lefts, (Object) tops, (Object) rights, (Object) bottoms, (Object) insets, (Object) waterfallInsets);
        }
    }

    @Implements(FeralGameActivityInterface.class)
    public static class GameActivity extends ShadowActivity {

        @Implementation
        protected static void nativeAudiofocusChanges(boolean hasFocus) {
            record("nativeAudiofocusChanges", hasFocus);
        }

        @Implementation
        protected static void nativeCreateDocumentComplete(boolean success) {
            record("nativeCreateDocumentComplete", success);
        }

        @Implementation
        protected static String nativeStringReplace(String text) {
            record("nativeStringReplace", text);
            return text;
        }

        @Implementation
        protected static void nativeStartupState(long state, Object data) {
            record("nativeStartupState", state, data);
        }

        @Implementation
        protected static void nativeStartupComplete(int result, boolean firstRun, boolean restored, boolean verified) {
            record("nativeStartupComplete", result, firstRun, restored, verified);
        }

        @Implementation
        protected static void nativeOverlayUpdated(boolean visible) {
            record("nativeOverlayUpdated", visible);
        }

        @Implementation
        protected static boolean nativeDialogComplete(int dialogID, int buttonIndex, Object[] origData, boolean cancelled) {
            record("nativeDialogComplete", dialogID, buttonIndex, (Object) origData, cancelled);
            return false;
        }

        @Implementation
        protected static boolean nativeDialogCompleteCustom(int dialogID, String requestID) {
            record("nativeDialogCompleteCustom", dialogID, requestID);
            return false;
        }

        @Implementation
        protected static void nativeOnKeyboardConnected() {
            record("nativeOnKeyboardConnected");
        }

        @Implementation
        protected static void nativeOnKeyboardDisconnected() {
            record("nativeOnKeyboardDisconnected");
        }

        @Implementation
        protected static void nativeOnMouseConnected() {
            record("nativeOnMouseConnected");
        }

        @Implementation
        protected static void nativeOnMouseDisconnected() {
            record("nativeOnMouseDisconnected");
        }

        @Implementation
        protected static void nativeTextInputStarted() {
            record("nativeTextInputStarted");
        }

        @Implementation
        protected static void nativeTextInputComplete(boolean cancelled, String text, boolean hardKeyboard) {
            record("nativeTextInputComplete", cancelled, text, hardKeyboard);
        }

        @Implementation
        protected static String nativeTextInputUpdate(String text, String compositionText, int compositionStart, int compositionEnd, int compositionUnderlineCount) {
            record("nativeTextInputUpdate", text, compositionText, compositionStart, compositionEnd, compositionUnderlineCount);
            return text;
        }

        @Implementation
        protected static void nativeSystemUiVisibilityChange(int navBarHeight) {
            record("nativeSystemUiVisibilityChange", navBarHeight);
        }

        @Implementation
        protected static void nativeEventKeyboardCheckVisibility(int orientation, int heightThresh, int heightThreshPortraitOffset, int heightThreshLandscapeOffset) {
            record("nativeEventKeyboardCheckVisibility", orientation, heightThresh, heightThreshPortraitOffset, heightThreshLandscapeOffset);
        }

        @Implementation
        protected static void nativeLowMemory() {
            record("nativeLowMemory");
        }

        @Implementation
        protected static void nativeExternalAudioInitial(boolean playing, boolean paused, boolean focus) {
            record("nativeExternalAudioInitial", playing, paused, focus);
        }

        @Implementation
        protected static void nativeExternalAudioChanges(boolean playing, boolean paused, boolean focus) {
            record("nativeExternalAudioChanges", playing, paused, focus);
        }

        @Implementation
        protected static boolean nativeGetBuildType() {
            record("nativeGetBuildType");
            return true;
        }

        @Implementation
        protected static void nativeGoogleDriveAccessRequestComplete() {
            record("nativeGoogleDriveAccessRequestComplete");
        }

        @Implementation
        protected static void nativeShareContentComplete() {
            record("nativeShareContentComplete");
        }

        @Implementation
        protected static void nativeSendEmailComplete() {
            record("nativeSendEmailComplete");
        }

        @Implementation
        protected static void nativeNetworkConfigurationChanged(boolean isWiFiConnected) {
            record("nativeNetworkConfigurationChanged", isWiFiConnected);
        }

        @Implementation
        protected static void nativeSetDialogsOpen(boolean isOpen) {
            record("nativeSetDialogsOpen", isOpen);
        }

        @Implementation
        protected static int nativeSetNotchSizeOverride(int override) {
            record("nativeSetNotchSizeOverride", override);
            return override;
        }

        @Implementation
        protected static void nativeGooglePlayConnected(String playerID) {
            record("nativeGooglePlayConnected", playerID);
        }

        @Implementation
        protected static void nativeSetAppLink(String url) {
            record("nativeSetAppLink", url);
        }

        @Implementation
        protected static void nativePerformNotchCalibration(Object object) {
            record("nativePerformNotchCalibration", object);
        }

        @Implementation
        protected static void nativeOnFoldStateChange(boolean folded, boolean folding) {
            record("nativeOnFoldStateChange", folded, folding);
        }
    }

    @Implements(FeralGoogleBillingServicesInterface.class)
    public static class GoogleBillingServices {
        @Implementation
        protected static void nativeAcknowledgePurchase(FeralBillingClientAPI.Purchase purchase) {
            record("nativeAcknowledgePurchase", purchase);
        }

        @Implementation
        protected static void nativeProcessPurchaseItems(boolean success, FeralBillingClientAPI.Purchase[] items, boolean restored) {
            record("nativeProcessPurchaseItems", success, (Object) items, restored);
        }

        @Implementation
        protected static void nativeRequestPurchaseCompleted(int responseCode, String sku) {
            record("nativeRequestPurchaseCompleted", responseCode, sku);
        }

        @Implementation
        protected static void nativeConsumePurchaseCompleted(String sku, String token, boolean success) {
            record("nativeConsumePurchaseCompleted", sku, token, success);
        }

        @Implementation
        protected static void nativeProductDetails(FeralBillingClientAPIInterface.SkuDetailsInterface[] details) {
            record("nativeProductDetails", (Object) details);
        }

        @Implementation
        protected static void nativeSetObfuscatedAccountID(String hash) {
            record("nativeSetObfuscatedAccountID", hash);
        }
    }

    @Implements(FeralGoogleCredentialManagerInterface.class)
    public static class GoogleCredentialManager {
        @Implementation
        protected static void nativeCredentialsRequestCallback(boolean authenticated, String userId, String password) {
            record("nativeCredentialsRequestCallback", authenticated, userId, password);
        }

        @Implementation
        protected static void nativeSignInWithGoogleCallback(boolean authenticated, String googleToken) {
            record("nativeSignInWithGoogleCallback", authenticated, googleToken);
        }
    }

    @Implements(FeralInputDeviceDetectorInterface.class)
    public static class InputDeviceDetector {
        @Implementation
        protected static boolean nativeInitialise() {
            record("nativeInitialise");
            return true;
        }

        @Implementation
        protected static void nativeInputDeviceAdded(int deviceId, String kind, String name, int vendorId, int productId, int subtype, InputDevice.MotionRange[] ranges) {
            record("nativeInputDeviceAdded", deviceId, kind, name, vendorId, productId, subtype, (Object) ranges);
        }

        @Implementation
        protected static void nativeInputDeviceRemoved(int deviceId) {
            record("nativeInputDeviceRemoved", deviceId);
        }
    }

    @Implements(FeralOffscreenWebViewInterface.class)
    public static class OffscreenWebView extends ShadowWebView {
        @Implementation
        protected static String nativeGetPropertyValue(String key, String defaultValue) {
            record("nativeGetPropertyValue", key, defaultValue);
            return defaultValue;
        }

        @Implementation
        protected static boolean nativeSetPropertyValue(String key, String value, String callback) {
            record("nativeSetPropertyValue", key, value, callback);
            return true;
        }

        @Implementation
        protected static boolean nativeRegisterProperty(String callback, String defaultValue, String displayName) {
            record("nativeRegisterProperty", callback, defaultValue, displayName);
            return true;
        }

        @Implementation
        protected static boolean nativeResetPropertyList() {
            record("nativeResetPropertyList");
            return true;
        }

        @Implementation
        protected static void nativeFrameCaptured(int frameID, android.graphics.Bitmap frame) {
            record("nativeFrameCaptured", frameID, frame);
        }
    }

    @Implements(FeralThermalStateHandlerInterface.class)
    public static class ThermalStateHandler {
        @Implementation
        protected static void nativeThermalStatusChanged(int status) {
            record("nativeThermalStatusChanged", status);
        }
    }

    @Implements(FeralCloudMessagingServiceInterface.class)
    public static class CloudMessagingService extends ShadowService {
        @Implementation
        protected static void nativeTokenObtained(String token) {
            record("nativeTokenObtained", token);
        }
    }
}
