/*
 * Adapts descriptors to Dropwizard histograms: register wraps the histogram found or created under
 * the group-and-name key, and unregister deletes that key from the registry.
 */
package com.calralia.metrics.dropwizard.impl.registerers;

import com.codahale.metrics.MetricRegistry;
import com.calralia.metrics.MetricDescriptor;
import com.calralia.metrics.MetricRegisterer;
import com.calralia.metrics.dropwizard.types.DropwizardHistogram;
import com.calralia.metrics.types.Metric;

public class HistogramMetricRegisterer implements MetricRegisterer {

    private MetricRegistry registry;

    public HistogramMetricRegisterer(MetricRegistry registry) {
        super();
        this.registry = registry;
    }

    @Override
    public Metric register(MetricDescriptor metricDescriptor) {
        // Registering one descriptor again yields the same histogram, so recorded values
        // accumulate across calls; a key holding another metric type throws.
        return new DropwizardHistogram(registry.histogram(MetricRegistry.name(metricDescriptor.getGroup(),metricDescriptor.getName())));
    }

    @Override
    public void unregister(MetricDescriptor metricDescriptor) {
        registry.remove(MetricRegistry.name(metricDescriptor.getGroup(), metricDescriptor.getName()));
    }

}
