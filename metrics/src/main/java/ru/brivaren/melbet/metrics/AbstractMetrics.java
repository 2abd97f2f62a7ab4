/*
 * Base for metric classes: subclasses call count, recordAmount or recordGauge with a name, a
 * description and tag strings in key, value pairs. Each call builds a Micrometer meter and
 * registers it in the injected registry, which hands back the already registered meter when name
 * and tags match, and then updates it. Every meter also carries a group tag holding the subclass's
 * simple name.
 */
package ru.brivaren.melbet.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractMetrics {


    private static final int AVG_TAG_SIZE = 32;

    private static final String TAG_GROUP_NAME = "group";

    /**
     * Set once in the constructor, where getClass() yields the runtime subclass, so a
     * WorkerMetrics instance tags everything group=WorkerMetrics.
     */
    private final String tagGroupValue;

    /**
     * Field-injected after construction, so no recording method may run from a constructor while
     * this is still null.
     */
    @Autowired
    private MeterRegistry meterRegistry;

    private final Map<Meter.Id, AtomicReference<Number>> gaugeValues = new ConcurrentHashMap<>();


    public AbstractMetrics() {
        this.tagGroupValue = getTagGroupValue();
    }

    private String getTagGroupValue() {
        return getClass().getSimpleName();
    }

    protected void count(String name, String description, String... tags) {

        if (log.isTraceEnabled()) {
            log.trace("Count {} # {}", name, tagsToString(tags));
        }

        Counter.builder(name)
                .description(description)
                .tag(TAG_GROUP_NAME, tagGroupValue)
                .tags(tags)
                .register(meterRegistry)
                .increment();

    }


    protected void recordAmount(String name, String description, double amount, String... tags) {

        if (log.isTraceEnabled()) {
            log.trace("Amount {} # {} = {}", name, tagsToString(tags), amount);
        }

        DistributionSummary.builder(name)
                .description(description)
                .tag(TAG_GROUP_NAME, tagGroupValue)
                .tags(tags)
                .register(meterRegistry)
                .record(amount);

    }


    protected void recordGauge(String name, String description, Number value, String... tags) {

        if (log.isTraceEnabled()) {
            log.trace("Gauge {} # {} = {}", name, tagsToString(tags), value);
        }

        // A later call with the same name and tags gets the registered gauge, whose holder takes the new value.
        AtomicReference<Number> holder = new AtomicReference<>(value);
        Gauge gauge = Gauge.builder(name, holder::get)
                .description(description)
                .tag(TAG_GROUP_NAME, tagGroupValue)
                .tags(tags)
                .register(meterRegistry);
        // For a repeated id, computeIfAbsent returns the stored holder, so the fresh one is
        // dropped and set() updates the holder the gauge reads; on the first call both are the
        // same object.
        gaugeValues.computeIfAbsent(gauge.getId(), id -> holder).set(value);

    }

    /**
     * Used only for trace logging: even indices are keys followed by '=', odd ones values followed
     * by "; ", so [a, 1, b, 2] becomes "a=1; b=2; ".
     */
    private static String tagsToString(String... tags) {
        StringBuilder sb = new StringBuilder(tags.length * AVG_TAG_SIZE);
        for (int i = 0; i < tags.length; i++) {
            sb.append(tags[i]);
            if (i % 2 == 0) {
                sb.append('=');
            } else {
                sb.append("; ");
            }
        }
        return sb.toString();
    }

}
