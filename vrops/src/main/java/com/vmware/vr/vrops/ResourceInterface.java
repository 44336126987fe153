/*
 * Describes a monitored resource by its key, its metric values and its child resources; the
 * default method turns the children into their keys, in the same order.
 */
package com.vmware.vr.vrops;

import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;

import java.util.ArrayList;
import java.util.List;

public interface ResourceInterface {

    ResourceKey getResourceKey();
    List<MetricData> getMetricData();

    default List<ResourceKey> getChildResourceKeys() {
        List<ResourceKey> result = new ArrayList<>();
        getChildResources().forEach(child -> result.add(child.getResourceKey()));
        return result;
    }
    List<ResourceInterface> getChildResources();
}
