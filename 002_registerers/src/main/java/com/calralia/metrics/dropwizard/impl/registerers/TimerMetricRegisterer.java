/*
 * Adapts descriptors to Dropwizard timers: register wraps the timer found or created under the
 * group-and-name key, and unregister removes that key.
 */
package com.calralia.metrics.dropwizard.impl.registerers;

import com.codahale.metrics.MetricRegistry;
import com.calralia.metrics.MetricDescriptor;
import com.calralia.metrics.MetricRegisterer;
import com.calralia.metrics.dropwizard.types.DropwizardTimer;
import com.calralia.metrics.types.Metric;

public class TimerMetricRegisterer implements MetricRegisterer {

    private MetricRegistry registry;
    
    public TimerMetricRegisterer(MetricRegistry registry)
    {
        super();
        this.registry = registry;
    }

    @Override
    public Metric register(MetricDescriptor metricDescriptor) {
        // The name builder skips a null or empty group, so group null and name "save" give the key
        // "save".
        return new DropwizardTimer(registry.timer(MetricRegistry.name(metricDescriptor.getGroup(),metricDescriptor.getName())));
    }

    @Override
    public void unregister(MetricDescriptor metricDescriptor) {
        registry.remove(MetricRegistry.name(metricDescriptor.getGroup(), metricDescriptor.getName()));
    }
}
