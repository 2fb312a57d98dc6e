package com.belrebex.framework;

import com.google.common.hash.BloomFilter;
import com.google.common.math.Stats;
import com.google.common.math.StatsAccumulator;

import java.util.function.BiConsumer;

/**
 * One BiConsumer class with several behaviours selected by type. Any type other than 0 to 2 uses
 * the default branch.
 */
public final class ActionDispatcher implements BiConsumer {
    public final int type;

    public ActionDispatcher(int type) {
        this.type = type;
    }

    @Override
    public final void accept(Object obj, Object i) {
        switch (type) {
            case 0: {
                // The amplitude argument is unused; this branch only cancels vibration.
                Integer amplitude = (Integer) obj;
                VibratorWrapper task = (VibratorWrapper) i;
                task.cancelVibration();
                return;
            }

            case 1: {
                BloomFilter set = (BloomFilter) obj;
                set.put(i);
                return;
            }

            case 2: {
                StatsAccumulator target = (StatsAccumulator) obj;
                target.addAll((StatsAccumulator) i);
                return;
            }

            default: {
                StatsAccumulator target = (StatsAccumulator) obj;
                target.add(((Number) i).doubleValue());
                return;
            }
        }
    }
}
