/*
 * Adapts descriptors to Dropwizard meters, created or reused under the dotted group-and-name key,
 * and removes them by that same key.
 */
package com.calralia.metrics.dropwizard.impl.registerers;

import com.codahale.metrics.MetricRegistry;
import com.calralia.metrics.MetricDescriptor;
import com.calralia.metrics.MetricRegisterer;
import com.calralia.metrics.dropwizard.types.DropwizardMeter;
import com.calralia.metrics.types.Metric;

public class MeterMetricRegisterer implements MetricRegisterer {
    
    private MetricRegistry registry;

    public MeterMetricRegisterer(MetricRegistry registry) {
        super();
        this.registry = registry;
    }

    @Override
    public Metric register(MetricDescriptor metricDescriptor) {
        return new DropwizardMeter(registry.meter(MetricRegistry.name(metricDescriptor.getGroup(),metricDescriptor.getName())));
    }

    @Override
    public void unregister(MetricDescriptor metricDescriptor) {
        // Removing an absent key does nothing, and a later registration under the key starts a new
        // meter with a zero count.
        registry.remove(MetricRegistry.name(metricDescriptor.getGroup(), metricDescriptor.getName()));
    }
}
