/*
 * Tracks connected audio input and output devices and the app's audio focus, and reports focus to
 * native code. The device add and remove callbacks update the sink list, the source list and the
 * routedAddresses set under the class-wide LOCK. After a real change they restart a repeating poll
 * on a single-thread scheduler. hasSourceDevice and findSinkDevice read the same lists under the
 * same lock. requestAudioFocus and onAudioFocusChange keep hasAudioFocus current and pass each
 * change to FeralGameActivityInterface when an activity is present.
 */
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("unchecked")
public final class AudioDeviceMonitor extends FeralAudioDeviceDetectorInterface
        implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Static, so every instance shares it; it guards sinkDevices, sourceDevices and
     * routedAddresses between the device callbacks and the query methods.
     */
    public static final Object LOCK = new Object();
    public final GameActivityBase context;
    public final GameActivityBase activity;
    /**
     * Written by focus-change callbacks and by requestAudioFocus, and read without LOCK.
     */
    public boolean hasAudioFocus;
    public ArrayList sinkDevices;
    public ArrayList sourceDevices;
    /**
     * Holds addresses of added devices whose type is 26, 27, 8 or 7; findSinkDevice checks a
     * matching sink's address against this set.
     */
    public final HashSet routedAddresses;
    public final ScheduledExecutor scheduler;
    /**
     * Handle of the current repeating poll, or null before the first schedule; schedulePoll
     * replaces it each time.
     */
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

    /**
     * Cancels a poll that is still running before it schedules a new one, so each device change
     * restarts the poll instead of stacking another. When activity is null nothing is scheduled.
     */
    public final void schedulePoll() {
        if (this.activity == null) return;
        if (this.pollTask != null && !this.pollTask.isDone() && !this.pollTask.isCancelled()) {
            this.pollTask.cancel(true);
        }

        // The polled work is DeferredAction kind 12 on this monitor, passed with a period of 2500
        // and an initial delay of 0 milliseconds.
        Runnable poll = new DeferredAction(this, 12);
        long period = 2500L;
        long initialDelay = 0L;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        this.pollTask = this.scheduler.scheduleRepeating((Runnable) poll, (long) period, (long) initialDelay, (TimeUnit) unit);
    }

    /**
     * Returns true at the first tracked device that reports isSource and has type 26, 22, 7 or 3;
     * an empty list gives false.
     */
    public final boolean hasSourceDevice() {
        boolean result = false;
        synchronized (LOCK) {
            int i = 0;
            int size = sourceDevices.size();
            while (i < size) {
                AudioDeviceInfo device = (AudioDeviceInfo) sourceDevices.get(i);
                int deviceType = device.getType();
                boolean isCandidate = device.isSource() && (deviceType == 26
                            || deviceType == 22
                            || deviceType == 7
                            || deviceType == 3);
                if (isCandidate) {
                    result = true;
                    break;
                }
                i++;
            }
        }
        return result;
    }

    /**
     * Scans sinks in list order and stops at the first accepted one. Element 0 of the result says
     * such a sink exists, and element 1 says its address is in routedAddresses. Later matching
     * sinks are never looked at, so with two matches only the first one's routing is reported.
     */
    public final boolean[] findSinkDevice() {
        boolean hasMatchingSink = false;
        boolean isRouted = false;
        synchronized (LOCK) {
            int i = 0;
            int size = sinkDevices.size();
            while (i < size) {
                AudioDeviceInfo device = (AudioDeviceInfo) sinkDevices.get(i);
                int deviceType = device.getType();
                boolean isCandidate = false;
                if (device.isSink()) {
                    // A sink is a candidate only when its type is 26, 27, 8, 7, 13, 11, 22, 4 or
                    // 3.
                    if (deviceType != 26 && deviceType != 27 && deviceType != 8 && deviceType != 7 && deviceType != 13 && deviceType != 11 && deviceType != 22 && deviceType != 4 && deviceType != 3) {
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
        // Example: if the first matching sink has type 8 and was added through
        // onAudioDevicesAdded, its address is in routedAddresses and the result is {true, true}.
        // With no match the result is {false, false}.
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
                // Devices of type 25 are skipped entirely and never enter either list.
                if (device.getType() == 25) continue;

                // contains() stops a device reported twice from being stored twice; a device that
                // is both sink and source goes into both new lists.
                if (device.isSink() && !this.sinkDevices.contains(device)) {
                    newSinks.add(device);
                }
                if (device.isSource() && !this.sourceDevices.contains(device)) {
                    newSources.add(device);
                }
            }

            // Both new lists are joined so that addresses are recorded for sinks and sources
            // alike; a device present in both lists only adds its address to the set once.
            List allNew = Stream.of(new List[]{newSinks, newSources}).flatMap(new DeviceStreamMapper(0)).collect(Collectors.toList());
            for (Iterator it = allNew.iterator(); it.hasNext(); ) {
                AudioDeviceInfo device = (AudioDeviceInfo) it.next();
                int type = device.getType();
                // Only these four types record their address, and the same four drop it again in
                // onAudioDevicesRemoved.
                if (type == 26 || type == 27 || type == 8 || type == 7) {
                    this.routedAddresses.add(device.getAddress());
                }
            }

            this.sinkDevices.addAll(newSinks);
            this.sourceDevices.addAll(newSources);
        }

        // The poll restarts only when something was actually added, and this happens after LOCK is
        // released.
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

                // Only devices already tracked are taken, so removing an unknown device changes
                // nothing and starts no poll.
                if (device.isSink() && this.sinkDevices.contains(device)) {
                    removedSinks.add(device);
                }
                if (device.isSource() && this.sourceDevices.contains(device)) {
                    removedSources.add(device);
                }
            }

            List allRemoved = Stream.of(new List[]{removedSinks, removedSources}).flatMap(new DeviceStreamMapper(0)).collect(Collectors.toList());
            for (Iterator it = allRemoved.iterator(); it.hasNext(); ) {
                AudioDeviceInfo device = (AudioDeviceInfo) it.next();
                int type = device.getType();
                // Mirrors the add path: the same four types remove their address from
                // routedAddresses.
                if (type == 26 || type == 27 || type == 8 || type == 7) {
                    this.routedAddresses.remove(device.getAddress());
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
        // A change value of 0 is ignored and leaves hasAudioFocus as it was. Any other value sets
        // focus to true only when it is 1, so every other value clears it.
        if (focusChange == 0) return;
        this.hasAudioFocus = focusChange == 1;
        if (this.activity == null) return;
        FeralGameActivityInterface.nativeAudiofocusChanges(this.hasAudioFocus);
    }

    @Override
    public final void requestAudioFocus() {
        // shouldReport starts true when focus is already held, so in that case no request is made
        // and nothing is sent.
        boolean shouldReport = this.hasAudioFocus;
        if (!this.hasAudioFocus) {
            AudioManager audioMgr = (AudioManager) this.context.getSystemService("audio");
            // No request is made when the audio service is missing or music is already playing.
            // shouldReport then stays false, and native code is told that focus is false.
            if (audioMgr != null && !audioMgr.isMusicActive()) {
                AudioAttributes.Builder audioAttrBuilder = new AudioAttributes.Builder();
                audioAttrBuilder.setUsage(14);
                audioAttrBuilder.setContentType(2);
                audioAttrBuilder.setAllowedCapturePolicy(1);
                AudioAttributes audioAttrs = audioAttrBuilder.build();

                // The request asks for gain kind 1, accepts a delayed gain and registers this
                // object as its listener, so later grants and losses arrive through
                // onAudioFocusChange.
                AudioFocusRequest.Builder focusReqBuilder = new AudioFocusRequest.Builder(1);
                AudioFocusRequest.Builder withAttributes = focusReqBuilder.setAudioAttributes(audioAttrs);
                AudioFocusRequest.Builder withDelayedGain = withAttributes.setAcceptsDelayedFocusGain(true);
                AudioFocusRequest.Builder withListener = withDelayedGain.setOnAudioFocusChangeListener(this);
                AudioFocusRequest audioFocusReq = withListener.build();

                int focusResult = audioMgr.requestAudioFocus(audioFocusReq);
                // Only result 1 counts as holding focus; any other result leaves it false until
                // the listener reports a change.
                this.hasAudioFocus = focusResult == 1;
                if (this.activity != null) {
                    FeralGameActivityInterface.nativeAudiofocusChanges(focusResult == 1);
                }
                // Set after any request, whatever its outcome, because native code has already
                // been sent the result just above.
                shouldReport = true;
            }
        }
        if (shouldReport) return;
        if (this.activity == null) return;
        FeralGameActivityInterface.nativeAudiofocusChanges(false);
    }
}
