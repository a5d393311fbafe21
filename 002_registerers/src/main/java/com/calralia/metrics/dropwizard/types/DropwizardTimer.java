package com.calralia.metrics.dropwizard.types;

import com.calralia.metrics.types.Metric;
import com.codahale.metrics.Timer;

/**
 * A Dropwizard timer as a {@link Metric}.
 */
public class DropwizardTimer implements Metric {

    private final Timer timer;

    public DropwizardTimer(Timer timer) {
        this.timer = timer;
    }
}
