package actions;

import android.content.Context;
import android.media.AudioManager;

import com.belrebex.framework.AudioDeviceMonitor;
import com.belrebex.framework.BillingManager;
import com.belrebex.framework.InputDeviceMonitor;
import com.belrebex.framework.R;
import com.belrebex.framework.fragments.DialogFactory;
import com.belrebex.nativeframework.FeralAudioDeviceDetectorInterface;
import com.belrebex.nativeframework.FeralGameActivityInterface;
import com.google.android.gms.tasks.OnCanceledListener;

/**
 * Runnable that dispatches on kind: 12 polls audio state, 13 asks how to go on with the backup,
 * 14 registers or unregisters the input device listener, 16 calls a late cancel listener.
 */
public final class DeferredAction implements Runnable {
    /**
     * owner's type depends on kind: AudioDeviceMonitor for 12, BillingManager for 13,
     * InputDeviceMonitor for 14 and OnCanceledListener for 16. A mismatch throws
     * ClassCastException in run.
     */
    public final Object owner;
    public final int kind;
    // Kind 12: whether the first state was reported, and the last music state seen
    public boolean reported;
    public boolean musicWasActive;

    public DeferredAction(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any other kind does nothing.
        switch (kind) {
            case 12: {
                AudioDeviceMonitor monitor = (AudioDeviceMonitor) owner;
                AudioManager audio = (AudioManager) monitor.context.getSystemService(Context.AUDIO_SERVICE);
                // A missing AudioManager counts as no music playing.
                boolean active = audio != null && audio.isMusicActive();
                // The first poll of a series (each device change starts one) reports the sink and
                // source devices and the external-audio state; later polls report only changes in
                // other music, with paused set when it stopped.
                if (!reported) {
                    reported = true;
                    boolean[] sink = monitor.findSinkDevice();
                    FeralAudioDeviceDetectorInterface.nativeAudioDevicesChanged(sink[0], sink[1], monitor.hasSourceDevice());
                    FeralGameActivityInterface.nativeExternalAudioInitial(active, false, monitor.hasAudioFocus);
                } else if (active != musicWasActive) {
                    // paused is the inverse of active, so it is true exactly when other music has
                    // just stopped.
                    FeralGameActivityInterface.nativeExternalAudioChanges(active, !active, monitor.hasAudioFocus);
                }
                // Stored on every poll, including the first, so the next poll compares against the
                // latest state.
                musicWasActive = active;
                break;
            }
            case 13: {
                BillingManager manager = (BillingManager) owner;
                DialogFactory.showAlert(manager.activity, manager, null, manager.activity.getString(R.string.backup_resume_message),
                        manager.activity.getString(android.R.string.yes), manager.activity.getString(android.R.string.no));
                break;
            }
            case 14: {
                // Registration needs a looper, so it runs on the UI thread; inSession marks the
                // listener as registered.
                InputDeviceMonitor monitor = (InputDeviceMonitor) owner;
                // Both branches check inSession, so a repeated run with unchanged trackingEnabled
                // registers or unregisters nothing.
                if (monitor.trackingEnabled && !monitor.inSession) {
                    monitor.inputManager.registerInputDeviceListener(monitor, null);
                    monitor.inSession = true;
                    monitor.refreshDevices();
                } else if (!monitor.trackingEnabled && monitor.inSession) {
                    monitor.inputManager.unregisterInputDeviceListener(monitor);
                    monitor.inSession = false;
                }
                break;
            }
            case 16:
                ((OnCanceledListener) owner).onCanceled();
                break;
        }
    }
}
