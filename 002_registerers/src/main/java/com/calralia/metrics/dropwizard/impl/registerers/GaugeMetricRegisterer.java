/*
 * Adapts descriptors to Dropwizard gauges that report the descriptor's supplier value, keyed by
 * group and name, and removes them by the same key.
 */
package com.calralia.metrics.dropwizard.impl.registerers;

import com.codahale.metrics.MetricRegistry;
import com.calralia.metrics.MetricDescriptor;
import com.calralia.metrics.MetricRegisterer;
import com.calralia.metrics.dropwizard.types.DropwizardGauge;
import com.calralia.metrics.types.Metric;

public class GaugeMetricRegisterer implements MetricRegisterer {
    
    private MetricRegistry registry;

    public GaugeMetricRegisterer(MetricRegistry registry) {
        super();
        this.registry = registry;
    }

    /**
     * The outer lambda runs only when the key is new; if a gauge already exists there, that gauge
     * is returned and this descriptor's supplier is never read.
     */
    @Override
    public Metric register(MetricDescriptor metricDescriptor) {
        // The supplier creates a gauge whose value is read from the descriptor's supplier on each access
        return new DropwizardGauge(registry.gauge(MetricRegistry.name(metricDescriptor.getGroup(),metricDescriptor.getName()),() -> () -> metricDescriptor.getMetricSupplier().get()));
    }

    @Override
    public void unregister(MetricDescriptor metricDescriptor) {
        registry.remove(MetricRegistry.name(metricDescriptor.getGroup(), metricDescriptor.getName()));
    }
}
