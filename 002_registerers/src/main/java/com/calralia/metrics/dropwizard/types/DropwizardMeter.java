package com.calralia.metrics.dropwizard.types;

import com.calralia.metrics.types.Metric;
import com.codahale.metrics.Meter;

/**
 * A Dropwizard meter as a {@link Metric}.
 */
public class DropwizardMeter implements Metric {

    private final Meter meter;

    public DropwizardMeter(Meter meter) {
        this.meter = meter;
    }
}
