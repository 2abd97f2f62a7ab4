/*
 * Reads scraper counters from Redis and caches them as Double values for gauge suppliers to read
 * later. Each collectMetrics pass uses one pooled connection. It refreshes the per-host monitoring
 * task counts, the size of the oneoff set and the database key count; until the first pass, every
 * value reads zero. When the set of live hosts changes, it publishes an event so the metrics side
 * can re-register its per-host rows.
 */
package ru.brivaren.melbet.scraper.bootstrapper.metrics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.bootstrapper.metrics.event.MonitoringTaskCountPerHostUpdateEvent;
import ru.brivaren.melbet.scraper.common.util.ScraperUtils;
import ru.brivaren.melbet.scraper.common.util.TaskUtils;

/**
 * Class for collecting metrics from redis.
 */
@Component
@RequiredArgsConstructor
public class ScraperMetricsCollector {

    private static final Double ZERO_DOUBLE = 0D;

    private final JedisPool jedisPool;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Keyed by host id; it holds only the hosts that were alive at the last collection.
     */
    private final ConcurrentHashMap<String, Double> monitoringTaskCountPerHost = new ConcurrentHashMap<>();
    private final AtomicReference<Double> staticTaskCount = new AtomicReference<>(ZERO_DOUBLE);
    private final AtomicReference<Double> redisKeysCount = new AtomicReference<>(ZERO_DOUBLE);

    public void collectMetrics() {
        try (Jedis jedis = jedisPool.getResource()) {
            collectMonitoringTaskCountPerHost(jedis);
            collectStaticTaskCount(jedis);
            collectRedisKeysCount(jedis);
        }
    }

    private void collectMonitoringTaskCountPerHost(final Jedis jedis) {
        var actualCountPerHost = getMonitoringTaskCountPerHostFromRedis(jedis);
        // The key sets are compared before the map is updated, because after the puts the cached
        // set would already contain every live host.
        boolean isChangedHostSet = !actualCountPerHost.keySet().equals(monitoringTaskCountPerHost.keySet());
        actualCountPerHost.forEach(monitoringTaskCountPerHost::put);
        if (isChangedHostSet) {
            // Example: cached {a, b} and live {b, c} give {a, b, c} after the puts; removing a
            // leaves {b, c}, and the event carries {b, c}. If only the counts change, no event is
            // sent.
            monitoringTaskCountPerHost.keySet().stream()
                .filter(hostId -> !actualCountPerHost.containsKey(hostId))
                .forEach(monitoringTaskCountPerHost::remove);
            applicationEventPublisher.publishEvent(new MonitoringTaskCountPerHostUpdateEvent(this, actualCountPerHost.keySet()));
        }
    }

    private Map<String, Double> getMonitoringTaskCountPerHostFromRedis(final Jedis jedis) {
        final long time = ScraperUtils.getRedisSeconds(jedis);
        final Set<String> allHosts = ScraperUtils.getAllHosts(jedis);
        final Set<String> aliveHosts = ScraperUtils.getAliveHosts(jedis, allHosts, time);
        // Each live host maps to the size of its task set. The source is a Set, so toMap never
        // meets a duplicate key.
        return aliveHosts.stream()
            .collect(Collectors.toMap(
                Function.identity(),
                hostId -> jedis.scard(TaskUtils.hostTasksSETKey(hostId)).doubleValue())
            );
    }

    private void collectStaticTaskCount(final Jedis jedis) {
        staticTaskCount.set(jedis.scard(TaskUtils.ONEOFF_SET_KEY).doubleValue());
    }

    private void collectRedisKeysCount(final Jedis jedis) {
        redisKeysCount.set(jedis.dbSize().doubleValue());
    }

    public Double getTaskCountByHostId(final String hostId) {
        // Hosts dropped from the map read as zero rather than null.
        return monitoringTaskCountPerHost.getOrDefault(hostId, ZERO_DOUBLE);
    }

    public Double getStaticTaskCount() {
        return staticTaskCount.get();
    }

    public Double getRedisKeysCount() {
        return redisKeysCount.get();
    }
}
