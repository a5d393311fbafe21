package com.calralia.metrics.types;

/**
 * A metric handed out by a {@link com.calralia.metrics.MetricRegisterer}.
 */
public interface Metric {
}
