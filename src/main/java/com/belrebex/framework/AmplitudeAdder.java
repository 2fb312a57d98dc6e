/*
 * Raises one slot of a shared amplitude array by a fixed amount, for use as an IntConsumer over a
 * stream of indices.
 */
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
    public final void accept(int index) {
        int[] amplitudes = this.amplitudes;
        // Capped at 255, so 200 plus 100 stores 255; each call writes only its own index, so
        // parallel calls on distinct indices never touch the same slot.
        amplitudes[index] = Math.min(amplitudes[index] + this.amplitude, 255);
    }
}
