package com.calralia.metrics.dropwizard.types;

import com.calralia.metrics.types.Metric;
import com.codahale.metrics.Histogram;

/**
 * A Dropwizard histogram as a {@link Metric}.
 */
public class DropwizardHistogram implements Metric {

    private final Histogram histogram;

    public DropwizardHistogram(Histogram histogram) {
        this.histogram = histogram;
    }
}
