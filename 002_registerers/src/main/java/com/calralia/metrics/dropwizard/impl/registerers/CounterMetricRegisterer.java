/*
 * Adapts descriptors to Dropwizard counters: register wraps the counter found or created under the
 * group-and-name key, and unregister removes that key from the same registry.
 */
package com.calralia.metrics.dropwizard.impl.registerers;

import com.codahale.metrics.MetricRegistry;
import com.calralia.metrics.MetricDescriptor;
import com.calralia.metrics.MetricRegisterer;
import com.calralia.metrics.dropwizard.types.DropwizardCounter;
import com.calralia.metrics.types.Metric;

public class CounterMetricRegisterer implements MetricRegisterer{

    private MetricRegistry registry;

    public CounterMetricRegisterer(MetricRegistry registry) {
        super();
        this.registry = registry;
    }

    @Override
    public Metric register(MetricDescriptor metricDescriptor) {
        // Group "db" and name "hits" give the key "db.hits"; an existing counter under that key is
        // reused, while another metric type there makes the registry throw.
        return new DropwizardCounter(registry.counter(MetricRegistry.name(metricDescriptor.getGroup(),metricDescriptor.getName())));
    }

    @Override
    public void unregister(MetricDescriptor metricDescriptor) {
        registry.remove(MetricRegistry.name(metricDescriptor.getGroup(), metricDescriptor.getName()));
    }
}
