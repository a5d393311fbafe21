package com.calralia.metrics;

import com.calralia.metrics.types.Metric;

/**
 * Registers the metric a descriptor describes in a registry, and removes it again.
 */
public interface MetricRegisterer {

    public Metric register(MetricDescriptor metricDescriptor);

    public void unregister(MetricDescriptor metricDescriptor);
}
