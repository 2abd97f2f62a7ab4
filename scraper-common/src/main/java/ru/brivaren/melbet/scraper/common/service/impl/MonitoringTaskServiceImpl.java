/*
 * Keeps the monitoring task set in Redis and spreads its ids across the task sets of alive scraper
 * hosts. saveTask writes a task hash and adds the task's id. bringOrder prunes and rebalances the
 * host sets, using Redis time and the heartbeats read through ScraperUtils. deleteTask removes the
 * id from every set in one transaction. Every key comes from TaskUtils.
 */
package ru.brivaren.melbet.scraper.common.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Transaction;

import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.util.ScraperUtils;
import ru.brivaren.melbet.scraper.common.util.TaskUtils;

@RequiredArgsConstructor
public class MonitoringTaskServiceImpl implements MonitoringTaskService {

    private final JedisPool jedisPool;
    private final ObjectMapper objectMapper;

    @Override
    public void saveTask(final Task task) {
        // Jackson turns the task into string fields; the id is left out by its JsonIgnore, and
        // null fields are left out by NON_NULL.
        final Map<String, String> map = objectMapper.convertValue(task, new TypeReference<>() {
        });
        try (Jedis jedis = jedisPool.getResource()) {
            // Not transactional: the hash is written first, so the id never shows without it.
            jedis.hmset(TaskUtils.taskHASHKey(task.getId()), map);
            jedis.sadd(TaskUtils.MONITORING_SET_KEY, task.getId());
        }
    }

    @Override
    public void bringOrder() {
        try (Jedis jedis = jedisPool.getResource()) {
            final long time = ScraperUtils.getRedisSeconds(jedis);
            final Set<String> allHosts = ScraperUtils.getAllHosts(jedis);
            final Set<String> aliveHosts = ScraperUtils.getAliveHosts(jedis, allHosts, time);
            // A dead host's whole set is deleted, so its tasks count as unheld below and get
            // reassigned.
            for (final String hostId : allHosts) {
                if (!aliveHosts.contains(hostId)) {
                    jedis.del(TaskUtils.hostTasksSETKey(hostId));
                }
            }

            final Set<String> monitoringTaskIds = jedis.smembers(TaskUtils.MONITORING_SET_KEY);
            final Set<String> heldTaskIds = new HashSet<>();
            final Map<String, Integer> countPerHost = new HashMap<>();
            for (final String hostId : aliveHosts) {
                final String hostKey = TaskUtils.hostTasksSETKey(hostId);
                final Set<String> hostTaskIds = jedis.smembers(hostKey);
                // Ids no longer in the monitoring set are removed from the host; what remains
                // counts as held and is counted for that host.
                final String[] outdatedTaskIds = hostTaskIds.stream()
                        .filter(taskId -> !monitoringTaskIds.contains(taskId))
                        .toArray(String[]::new);
                if (outdatedTaskIds.length > 0) {
                    jedis.srem(hostKey, outdatedTaskIds);
                }
                // Set.of rejects duplicates, and none can occur here because the array comes from
                // a set.
                hostTaskIds.removeAll(Set.of(outdatedTaskIds));
                heldTaskIds.addAll(hostTaskIds);
                countPerHost.put(hostId, hostTaskIds.size());
            }

            // With no alive host there is nowhere to assign, and the min below would throw on an
            // empty map.
            if (aliveHosts.isEmpty()) {
                return;
            }
            for (final String taskId : monitoringTaskIds) {
                if (heldTaskIds.contains(taskId)) {
                    continue;
                }
                // Each unheld task goes to the host holding the fewest, and merge counts it before
                // the next pick. With A holding 2 and B holding 0, three new tasks go to B, then
                // B, then whichever of the tied A and B the map yields first.
                final String hostId = countPerHost.entrySet().stream()
                        .min(Map.Entry.comparingByValue(Comparator.naturalOrder()))
                        .orElseThrow()
                        .getKey();
                jedis.sadd(TaskUtils.hostTasksSETKey(hostId), taskId);
                countPerHost.merge(hostId, 1, Integer::sum);
            }
        }
    }

    @Override
    public void deleteTask(final String taskId) {
        try (Jedis jedis = jedisPool.getResource()) {
            // The host list is read before the transaction and includes dead hosts, so their sets
            // are cleaned too.
            final Set<String> allHosts = ScraperUtils.getAllHosts(jedis);
            // Unassigning from every host and deleting the hash happen together, so no host keeps
            // an id whose hash is gone.
            final Transaction multi = jedis.multi();
            multi.srem(TaskUtils.MONITORING_SET_KEY, taskId);
            for (final String hostId : allHosts) {
                multi.srem(TaskUtils.hostTasksSETKey(hostId), taskId);
            }
            multi.del(TaskUtils.taskHASHKey(taskId));
            multi.exec();
        }
    }
}
