/*
 * Registers Micrometer gauges that read the values cached by ScraperMetricsCollector, so reading a
 * gauge never goes to Redis. At startup it creates a static-task gauge, a Redis key-count gauge
 * and an empty multi-gauge for per-host monitoring counts. Host rows are added later, whenever the
 * collector publishes a change in the live host set. Every meter carries an app tag taken from
 * spring.application.name.
 */
package ru.brivaren.melbet.scraper.bootstrapper.metrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.MultiGauge;
import io.micrometer.core.instrument.Tags;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.bootstrapper.metrics.event.MonitoringTaskCountPerHostUpdateEvent;

/**
 * Class for registering scraper metrics, including a task count per host.
 */
@Component
@RequiredArgsConstructor
public class ScraperMetricsProvider {

    public static final String TASK_METRICS_NAME = "task";
    public static final String MONITORING_PER_HOST_COUNT_METRICS_BASE_UNIT = "monitoring.per.host.count";
    public static final String TASK_MONITORING_PER_HOST_COUNT_METRICS_DESCRIPTION =
        "The number of active tasks per host";
    public static final String STATIC_COUNT_METRICS_BASE_UNIT = "static.count";
    public static final String TASK_STATIC_COUNT_METRICS_DESCRIPTION =
        "The total number of static tasks";

    public static final String REDIS_METRICS_NAME = "redis";
    public static final String KEYS_COUNT_METRICS_BASE_UNIT = "keys.count";
    public static final String REDIS_KEYS_COUNT_METRICS_DESCRIPTION =
        "The total number of keys in redis";

    private final MeterRegistry meterRegistry;
    private final ScraperMetricsCollector scraperMetricsCollector;
    /**
     * Stays null until registerMetrics runs. The event listener dereferences it, so it relies on
     * the startup registration having happened first.
     */
    private AtomicReference<MultiGauge> multiGauge = new AtomicReference<>(null);

    @Value("${spring.application.name}")
    private String applicationName;

    @PostConstruct
    public void registerMetrics() {
        registerMonitoringTasksCountPerHostMetrics();
        registerTaskStaticCountMetrics();
        registerRedisKeysCountMetrics();
    }

    @EventListener
    public void registerNewMonitoringMetrics(final MonitoringTaskCountPerHostUpdateEvent event) {
        // MultiGauge.register replaces the existing rows with this list, so hosts missing from the
        // event lose their row. Each row's supplier looks up its host when it is read, and it
        // yields zero once the collector has dropped that host.
        multiGauge.get().register(event.getHostIds().stream()
            .map(hostId -> MultiGauge.Row.of(
                Tags.of("host", hostId),
                () -> scraperMetricsCollector.getTaskCountByHostId(hostId)))
            .collect(Collectors.toList()));
    }

    private void registerMonitoringTasksCountPerHostMetrics() {
        // compareAndSet stores the gauge only when none is stored yet, so a repeated call keeps
        // the first instance.
        multiGauge.compareAndSet(null, MultiGauge
            .builder(TASK_METRICS_NAME)
            .tag("app", applicationName)
            .description(TASK_MONITORING_PER_HOST_COUNT_METRICS_DESCRIPTION)
            .baseUnit(MONITORING_PER_HOST_COUNT_METRICS_BASE_UNIT)
            .register(meterRegistry));

    }

    private void registerTaskStaticCountMetrics() {
        registerSingleValueMetrics(
            TASK_METRICS_NAME,
            scraperMetricsCollector::getStaticTaskCount,
            TASK_STATIC_COUNT_METRICS_DESCRIPTION,
            STATIC_COUNT_METRICS_BASE_UNIT
        );
    }

    private void registerRedisKeysCountMetrics() {
        registerSingleValueMetrics(
            REDIS_METRICS_NAME,
            scraperMetricsCollector::getRedisKeysCount,
            REDIS_KEYS_COUNT_METRICS_DESCRIPTION,
            KEYS_COUNT_METRICS_BASE_UNIT
        );
    }

    /**
     * The registry keeps the supplier and polls it whenever the gauge is read, so the value
     * follows the collector's latest pass.
     */
    private void registerSingleValueMetrics(String name, Supplier<Number> supplier, String description, String baseUnit) {
        Gauge.builder(name, supplier)
            .tag("app", applicationName)
            .description(description)
            .baseUnit(baseUnit)
            .register(meterRegistry);
    }
}
