package com.belrebex.framework;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import actions.DeferredAction;
import app.concurrent.ScheduledExecutor;

import com.belrebex.nativeframework.FeralAudioDeviceDetectorInterface;
import com.belrebex.nativeframework.FeralGameActivityInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unchecked")
public final class AudioDeviceMonitor extends FeralAudioDeviceDetectorInterface
        implements AudioManager.OnAudioFocusChangeListener {
    public static final Object LOCK = new Object();
    public final GameActivityBase context;
    public final GameActivityBase activity;
    public boolean hasAudioFocus;
    public ArrayList sinkDevices;
    public ArrayList sourceDevices;
    public final HashSet routedAddresses;
    public final ScheduledExecutor scheduler;
    public ScheduledFuture pollTask;

    public AudioDeviceMonitor(GameActivityBase context, GameActivityBase activity) {
        super(0);
        this.context = context;
        this.activity = activity;
        this.hasAudioFocus = false;
        this.sinkDevices = new ArrayList();
        this.sourceDevices = new ArrayList();
        this.routedAddresses = new HashSet();
        this.scheduler = new ScheduledExecutor(Executors.newSingleThreadScheduledExecutor());
        this.pollTask = null;
    }

    public final void schedulePoll() {
        if (this.activity == null) return;
        // Only a still-running poll is cancelled, so at most one repeating poll is live at a time.
        if (this.pollTask != null && !this.pollTask.isDone() && !this.pollTask.isCancelled()) {
            this.pollTask.cancel(true);
        }

        Runnable r1 = new DeferredAction(this, 12);
        long l2 = 2500L;
        long l3 = 0L;
        TimeUnit t = TimeUnit.MILLISECONDS;
        long l4 = l3;
        // Repeats every 2500 ms with no initial delay, so the first poll runs at once after a
        // device change.
        this.pollTask = this.scheduler.scheduleRepeating((Runnable) r1, (long) l2, (long) l4, (TimeUnit) t);
    }

    public final boolean hasSourceDevice() {
        boolean result = false;
        // LOCK guards sinkDevices, sourceDevices and routedAddresses, which the device callbacks
        // change.
        synchronized (LOCK) {
            ArrayList<AudioDeviceInfo> devices = this.sourceDevices;
            int i = 0;
            int size = devices.size();
            while (i < size) {
                AudioDeviceInfo device1 = (AudioDeviceInfo) devices.get(i);
                int deviceType = device1.getType();
                boolean b = device1.isSource() && (deviceType == 26
                            || deviceType == 22
                            || deviceType == 7
                            || deviceType == 3);
                if (b) {
                    result = true;
                    break;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Returns {any matching sink, whether that first matching sink's address is in
     * routedAddresses}; only the first match is checked.
     */
    public final boolean[] findSinkDevice() {
        boolean hasMatchingSink = false;
        boolean isRouted = false;
        synchronized (LOCK) {
            ArrayList<AudioDeviceInfo> devices = this.sinkDevices;
            int i = 0;
            int size = devices.size();
            while (i < size) {
                AudioDeviceInfo device = (AudioDeviceInfo) devices.get(i);
                int deviceType1 = device.getType();
                boolean isCandidate = false;
                if (device.isSink()) {
                    if (deviceType1 != 26 && deviceType1 != 27 && deviceType1 != 8 && deviceType1 != 7 && deviceType1 != 13 && deviceType1 != 11 && deviceType1 != 22 && deviceType1 != 4 && deviceType1 != 3) {
                        isCandidate = false;
                    } else {
                        isCandidate = true;
                    }
                }
                if (isCandidate) {
                    hasMatchingSink = true;
                    isRouted = this.routedAddresses.contains(device.getAddress());
                    break;
                }
                i++;
            }
        }
        boolean[] resultArray = new boolean[2];
        resultArray[0] = hasMatchingSink;
        resultArray[1] = isRouted;
        return resultArray;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
        super.onAudioDevicesAdded(devices);
        ArrayList newSinks = new ArrayList();
        ArrayList newSources = new ArrayList();

        synchronized (LOCK) {
            for (AudioDeviceInfo device : devices) {
                // Type 25 devices are skipped both when added and removed, so they never enter the
                // lists.
                if (device.getType() == 25) continue;

                Objects.toString(device.getProductName());
                device.getId();
                device.getType();
                device.isSink();
                // The contains checks keep a device listed once even when the system reports it
                // again.
                if (device.isSink() && !this.sinkDevices.contains(device)) {
                    newSinks.add(device);
                }
                if (device.isSource() && !this.sourceDevices.contains(device)) {
                    newSources.add(device);
                }
            }

            List allNew = Stream.of(new List[]{newSinks, newSources}).flatMap(new DeviceStreamMapper(0)).collect(Collectors.toList());
            for (Iterator it = allNew.iterator(); it.hasNext(); ) {
                AudioDeviceInfo d = (AudioDeviceInfo) it.next();
                int type = d.getType();
                // Addresses are recorded for the same type set in add and remove so
                // routedAddresses stays in step with the lists.
                if (type == 26 || type == 27 || type == 8 || type == 7) {
                    this.routedAddresses.add(d.getAddress());
                }
            }

            this.sinkDevices.addAll(newSinks);
            this.sourceDevices.addAll(newSources);
        }

        // Polling is rescheduled only when the lists really changed, and outside LOCK.
        if (!newSinks.isEmpty() || !newSources.isEmpty()) {
            schedulePoll();
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
        super.onAudioDevicesRemoved(devices);
        ArrayList removedSinks = new ArrayList();
        ArrayList removedSources = new ArrayList();

        synchronized (LOCK) {
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == 25) continue;

                Objects.toString(device.getProductName());
                device.getId();
                device.getType();
                device.isSink();
                if (device.isSink() && this.sinkDevices.contains(device)) {
                    removedSinks.add(device);
                }
                if (device.isSource() && this.sourceDevices.contains(device)) {
                    removedSources.add(device);
                }
            }

            List allRemoved = Stream.of(new List[]{removedSinks, removedSources}).flatMap(new DeviceStreamMapper(0)).collect(Collectors.toList());
            for (Iterator it = allRemoved.iterator(); it.hasNext(); ) {
                AudioDeviceInfo d = (AudioDeviceInfo) it.next();
                int type = d.getType();
                if (type == 26 || type == 27 || type == 8 || type == 7) {
                    this.routedAddresses.remove(d.getAddress());
                }
            }

            this.sinkDevices.removeAll(removedSinks);
            this.sourceDevices.removeAll(removedSources);
        }

        if (!removedSinks.isEmpty() || !removedSources.isEmpty()) {
            schedulePoll();
        }
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        // A change value of 0 is ignored and leaves the current focus state as is.
        if (focusChange == 0) return;
        this.hasAudioFocus = focusChange == 1;
        if (this.activity == null) return;
        FeralGameActivityInterface.nativeAudiofocusChanges(this.hasAudioFocus);
    }

    @Override
    public final void requestAudioFocus() {
        // If focus is already held, nothing is requested and nothing is reported.
        boolean shouldReport = this.hasAudioFocus;
        if (!this.hasAudioFocus) {
            AudioManager audioMgr = (AudioManager) this.context.getSystemService("audio");
            // Focus is not requested while other music plays; in that case, or with no
            // AudioManager, native code is told focus is false.
            if (audioMgr != null && !audioMgr.isMusicActive()) {
                AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
                audioAttrBuilder.setUsage(14);
                audioAttrBuilder.setContentType(2);
                audioAttrBuilder.setAllowedCapturePolicy(1);
                AudioAttributes audioAttrs = audioAttrBuilder.build();

                AudioFocusRequest.Builder focusReqBuilder = new AudioFocusRequest.Builder(1);
                AudioFocusRequest.Builder focusReqBuilder2 = focusReqBuilder.setAudioAttributes(audioAttrs);
                AudioFocusRequest.Builder focusReqBuilder3 = focusReqBuilder2.setAcceptsDelayedFocusGain(true);
                AudioFocusRequest.Builder focusReqBuilder4 = focusReqBuilder3.setOnAudioFocusChangeListener(this);
                AudioFocusRequest audioFocusReq = focusReqBuilder4.build();

                int focusResult = audioMgr.requestAudioFocus(audioFocusReq);
                // The result is reported to native code right away, so the final false report
                // below is skipped.
                this.hasAudioFocus = focusResult == 1;
                if (this.activity != null) {
                    FeralGameActivityInterface.nativeAudiofocusChanges(focusResult == 1);
                }
                shouldReport = true;
            }
        }
        if (shouldReport) return;
        if (this.activity == null) return;
        FeralGameActivityInterface.nativeAudiofocusChanges(false);
    }
}
