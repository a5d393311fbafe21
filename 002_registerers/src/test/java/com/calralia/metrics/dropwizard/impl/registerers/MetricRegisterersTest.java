/*
 * Checks the five Dropwizard registerers against a fresh MetricRegistry. Each registerer puts its
 * kind of metric under the key group.name taken from the descriptor and removes it again. The
 * gauge registerer reads the descriptor's supplier whenever the gauge is read, and registering the
 * same counter twice keeps the first one.
 */
package com.calralia.metrics.dropwizard.impl.registerers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.metrics.MetricDescriptor;
import com.calralia.metrics.MetricRegisterer;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class MetricRegisterersTest {

    /**
     * JUnit makes a new instance for each test method by default, so each test starts with an
     * empty registry.
     */
    private final MetricRegistry registry = new MetricRegistry();
    /**
     * The supplier matters only to the gauge. The other kinds ignore it in these checks.
     */
    private final MetricDescriptor sent = new MetricDescriptor("mail", "sent", () -> 0);

    @Test
    void eachRegistererPutsItsMetricUnderGroupDotNameAndRemovesIt() {
        // Map.of gives no iteration order. Each kind is fully registered, checked, unregistered
        // and checked empty before the next, so order does not matter.
        Map<Function<MetricRegistry, MetricRegisterer>, Class<?>> kinds = Map.of(
                CounterMetricRegisterer::new, Counter.class,
                GaugeMetricRegisterer::new, Gauge.class,
                HistogramMetricRegisterer::new, Histogram.class,
                MeterMetricRegisterer::new, Meter.class,
                TimerMetricRegisterer::new, Timer.class);
        kinds.forEach((kind, type) -> {
            MetricRegisterer registerer = kind.apply(registry);
            registerer.register(sent);
            assertInstanceOf(type, registry.getMetrics().get("mail.sent"));
            registerer.unregister(sent);
            // The registry is empty after every unregister, so the next kind can reuse the key
            // mail.sent.
            assertTrue(registry.getMetrics().isEmpty());
        });
    }

    @Test
    void gaugeReadsTheSupplierOnEveryAccess() {
        AtomicInteger queued = new AtomicInteger(3);
        new GaugeMetricRegisterer(registry).register(new MetricDescriptor("jobs", "queued", queued::get));
        Gauge<?> gauge = registry.getGauges().get("jobs.queued");
        assertEquals(3, gauge.getValue());
        queued.set(7);
        // The gauge follows the AtomicInteger, giving 3 and then 7, without being registered
        // again.
        assertEquals(7, gauge.getValue());
    }

    @Test
    void registeringTwiceGivesTheSameCounter() {
        CounterMetricRegisterer registerer = new CounterMetricRegisterer(registry);
        registerer.register(sent);
        // registry.counter returns the counter already under that key. The second register keeps
        // it, so one counter remains with count 2.
        registry.counter("mail.sent").inc(2);
        registerer.register(sent);
        assertEquals(1, registry.getCounters().size());
        assertEquals(2, registry.getCounters().get("mail.sent").getCount());
    }
}
