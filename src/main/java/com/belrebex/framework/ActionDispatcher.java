/*
 * Picks one of four two-argument actions by the type fixed at construction, so one class can serve
 * as several BiConsumer callbacks. Type 0 cancels vibration on the second argument, 1 puts the
 * second argument into a BloomFilter, 2 merges the second StatsAccumulator into the first, and any
 * other type adds a number to an accumulator.
 */
package com.belrebex.framework;

import com.google.common.hash.BloomFilter;
import com.google.common.math.Stats;
import com.google.common.math.StatsAccumulator;

import java.util.function.BiConsumer;

public final class ActionDispatcher implements BiConsumer {
    public final int type;

    public ActionDispatcher(int type) {
        this.type = type;
    }

    @Override
    public final void accept(Object first, Object second) {
        switch (type) {
            case 0: {
                Integer amplitude = (Integer) first;
                VibratorWrapper vibrator = (VibratorWrapper) second;
                vibrator.cancelVibration();
                return;
            }

            case 1: {
                BloomFilter filter = (BloomFilter) first;
                filter.put(second);
                return;
            }

            case 2: {
                StatsAccumulator target = (StatsAccumulator) first;
                target.addAll((StatsAccumulator) second);
                return;
            }

            default: {
                StatsAccumulator target = (StatsAccumulator) first;
                target.add(((Number) second).doubleValue());
                return;
            }
        }
    }
}
