/*
 * Drives the metrics collector against a real local Redis and reads the resulting gauges from a
 * Prometheus registry. The collector reports per-host updates as an event, and the provider is
 * wired in as that event's listener. The test seeds heartbeats, per-host task sets and one-off
 * tasks, then collects twice: once with both hosts alive, and once after host b's heartbeat has
 * aged past the limit. The second scrape must no longer contain b's gauge.
 */
package ru.brivaren.melbet.scraper.bootstrapper.metrics;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.bootstrapper.metrics.event.MonitoringTaskCountPerHostUpdateEvent;
import ru.brivaren.melbet.scraper.common.util.ScraperUtils;
import ru.brivaren.melbet.scraper.common.util.TaskUtils;

/**
 * Collects from the Redis on this machine, in database 7 (as ScheduledJobsTest), emptied before
 * and after.
 */
class ScraperMetricsTest {

    @Test
    void gaugesFollowRedisAndDropStaleHost() {
        final PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        // Holds the provider so that the collector's event callback, which is built first, can
        // reach the provider once it is set a line later.
        final AtomicReference<ScraperMetricsProvider> provider = new AtomicReference<>();
        try (JedisPool jedisPool = new JedisPool(new GenericObjectPoolConfig<>(), "localhost", 6379, 2000, null, 7);
             Jedis jedis = jedisPool.getResource()) {
            jedis.flushDB();
            final ScraperMetricsCollector collector = new ScraperMetricsCollector(jedisPool,
                    event -> provider.get().registerNewMonitoringMetrics((MonitoringTaskCountPerHostUpdateEvent) event));
            provider.set(new ScraperMetricsProvider(registry, collector));
            // Sets the private applicationName field directly, since no Spring context is present
            // to fill it; its value becomes the app label on every gauge.
            ReflectionTestUtils.setField(provider.get(), "applicationName", "bootstrapper");
            provider.get().registerMetrics();
            // Heartbeat timestamps use the Redis server clock in seconds rather than the JVM
            // clock.
            final long now = ScraperUtils.getRedisSeconds(jedis);
            jedis.hset(TaskUtils.HEARTBEATS_HASH_KEY, "a", String.valueOf(now));
            jedis.hset(TaskUtils.HEARTBEATS_HASH_KEY, "b", String.valueOf(now));
            jedis.sadd(TaskUtils.hostTasksSETKey("a"), "m1", "m2");
            jedis.sadd(TaskUtils.hostTasksSETKey("b"), "m3");
            jedis.sadd(TaskUtils.ONEOFF_SET_KEY, "s1", "s2");

            collector.collectMetrics();

            // Four keys in total: the heartbeat hash, the two host task sets and the one-off set.
            assertThat(registry.scrape()).contains(
                    "task_monitoring_per_host_count{app=\"bootstrapper\",host=\"a\",} 2.0",
                    "task_monitoring_per_host_count{app=\"bootstrapper\",host=\"b\",} 1.0",
                    "task_static_count{app=\"bootstrapper\",} 2.0",
                    "redis_keys_count{app=\"bootstrapper\",} 4.0");

            // Moves b's heartbeat back by the full maximum interval, which the collector must
            // treat as stale.
            jedis.hset(TaskUtils.HEARTBEATS_HASH_KEY, "b", String.valueOf(now - ScraperUtils.MAX_HEARTBEAT_INTERVAL_SECONDS));
            collector.collectMetrics();

            // Host b's series has to vanish from the scrape entirely rather than read zero, while
            // a keeps its count of 2.
            assertThat(registry.scrape()).contains("host=\"a\",} 2.0").doesNotContain("host=\"b\"");
            jedis.flushDB();
        }
    }
}
