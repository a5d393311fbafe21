package com.calralia.metrics.dropwizard.types;

import com.calralia.metrics.types.Metric;
import com.codahale.metrics.Gauge;

/**
 * A Dropwizard gauge as a {@link Metric}.
 */
public class DropwizardGauge implements Metric {

    private final Gauge<?> gauge;

    public DropwizardGauge(Gauge<?> gauge) {
        this.gauge = gauge;
    }
}
