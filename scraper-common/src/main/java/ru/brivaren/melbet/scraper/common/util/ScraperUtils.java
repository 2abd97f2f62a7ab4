package ru.brivaren.melbet.scraper.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Reads the scraper hosts from their heartbeats in Redis.
 */
public final class ScraperUtils {

    /**
     * A host counts as alive only while the time since its last heartbeat is strictly below this
     * interval.
     */
    public static final long MAX_HEARTBEAT_INTERVAL_SECONDS = 60;

    private ScraperUtils() {
    }

    /**
     * Current time of the Redis server in epoch seconds, so hosts and this program share one clock.
     */
    public static long getRedisSeconds(final Jedis jedis) {
        return Long.parseLong(jedis.time().get(0));
    }

    /**
     * Hosts with a heartbeat, whether alive or not.
     */
    public static Set<String> getAllHosts(final Jedis jedis) {
        return jedis.hkeys(TaskUtils.HEARTBEATS_HASH_KEY);
    }

    public static Set<String> getAliveHosts(final Jedis jedis, final Set<String> hosts, final long time) {
        final Set<String> aliveHosts = new HashSet<>();
        if (hosts.isEmpty()) {
            return aliveHosts;
        }
        final String[] hostIds = hosts.toArray(String[]::new);
        // A host removed between hkeys and hmget yields null and counts as dead.
        final List<String> beats = jedis.hmget(TaskUtils.HEARTBEATS_HASH_KEY, hostIds);
        for (int i = 0; i < hostIds.length; i++) {
            final String beat = beats.get(i);
            if (beat != null && time - Long.parseLong(beat) < MAX_HEARTBEAT_INTERVAL_SECONDS) {
                aliveHosts.add(hostIds[i]);
            }
        }
        return aliveHosts;
    }
}
