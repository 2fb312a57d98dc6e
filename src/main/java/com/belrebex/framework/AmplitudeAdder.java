package com.belrebex.framework;

import java.util.function.IntConsumer;

public final class AmplitudeAdder implements IntConsumer {
    public final int amplitude;
    public final int[] amplitudes;

    public AmplitudeAdder(int[] amplitudes, int amplitude) {
        this.amplitudes = amplitudes;
        this.amplitude = amplitude;
    }

    @Override // java.util.function.IntConsumer
    public final void accept(int i) {
        int[] iArr = this.amplitudes;
        // Adds the boost to one waveform step and caps it at 255, the highest amplitude a waveform
        // accepts. For example, 200 + 100 gives 255.
        iArr[i] = Math.min(iArr[i] + this.amplitude, 255);
    }
}
