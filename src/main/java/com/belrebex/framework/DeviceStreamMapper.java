package com.belrebex.framework;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Maps each device list to a stream of its devices, for flatMap.
 */
public final class DeviceStreamMapper implements Function<Collection, Stream<Object>> {
    /** Only kind 0 exists. */
    public DeviceStreamMapper(int kind) {
    }

    @Override
    public final Stream<Object> apply(Collection devices) {
        // A null collection throws NullPointerException. An empty one adds nothing to the
        // flattened stream.
        return devices.stream();
    }
}
