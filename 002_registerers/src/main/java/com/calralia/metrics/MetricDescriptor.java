package com.calralia.metrics;

import java.util.function.Supplier;

/**
 * Describes one metric: its group and name, which a registerer joins to the key group.name, and
 * the supplier a gauge reads its value from.
 */
public class MetricDescriptor {

    private final String group;
    private final String name;
    private final Supplier<Object> metricSupplier;

    public MetricDescriptor(String group, String name, Supplier<Object> metricSupplier) {
        this.group = group;
        this.name = name;
        this.metricSupplier = metricSupplier;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public Supplier<Object> getMetricSupplier() {
        return metricSupplier;
    }
}
