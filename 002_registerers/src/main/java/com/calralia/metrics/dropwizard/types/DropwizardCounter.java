package com.calralia.metrics.dropwizard.types;

import com.calralia.metrics.types.Metric;
import com.codahale.metrics.Counter;

/**
 * A Dropwizard counter as a {@link Metric}.
 */
public class DropwizardCounter implements Metric {

    private final Counter counter;

    public DropwizardCounter(Counter counter) {
        this.counter = counter;
    }
}
