/*
 * Checks the Redis layout the task services write: delegating a one-off task stores its hash and
 * queues its id, deleting a monitoring task clears it from the monitoring set, its hash and host
 * sets, and bringOrder drops dead hosts and stale ids and spreads monitoring tasks over the live
 * hosts. Each test borrows one connection in setUp, seeds keys directly, calls a service bean,
 * then reads the keys back on that connection; tearDown deletes the keys and returns the
 * connection.
 */
package ru.brivaren.melbet.scraper.common;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.StaticTaskService;
import ru.brivaren.melbet.scraper.common.util.ScraperUtils;
import ru.brivaren.melbet.scraper.common.util.TaskUtils;

/**
 * Runs against the Redis on this machine, in database 12 so other users of database 0 are not
 * touched; only the keys listed in KEYS are written and removed.
 */
@SpringBootTest(classes = ScraperCommonTest.App.class)
class ScraperCommonTest {

    /**
     * Every key the tests seed or assert on is listed, so deleting them before and after each test
     * resets the state between tests; a test that uses a new key must add it here.
     */
    private static final String[] KEYS = {TaskUtils.ONEOFF_SET_KEY, TaskUtils.MONITORING_SET_KEY,
            TaskUtils.HEARTBEATS_HASH_KEY, TaskUtils.taskHASHKey("t1"), TaskUtils.taskHASHKey("t2"),
            TaskUtils.hostTasksSETKey("a"), TaskUtils.hostTasksSETKey("b"), TaskUtils.hostTasksSETKey("c")};

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        JedisPool jedisPool() {
            // A 2000 ms timeout and no password; the last argument selects the database.
            return new JedisPool(new GenericObjectPoolConfig<>(), "127.0.0.1", 6379, 2000, null, 12);
        }
    }

    @Autowired
    private JedisPool jedisPool;
    @Autowired
    private StaticTaskService staticTaskService;
    @Autowired
    private MonitoringTaskService monitoringTaskService;

    private Jedis jedis;

    @BeforeEach
    void setUp() {
        jedis = jedisPool.getResource();
        jedis.del(KEYS);
    }

    @AfterEach
    void tearDown() {
        jedis.del(KEYS);
        jedis.close();
    }

    /**
     * Gives each task a URL ending in its id and fixes the other fields, so the expected hash is
     * known in advance.
     */
    private static Task task(final String id, final Boolean isActive) {
        final Task task = new Task();
        task.setId(id);
        task.setUrl("http://localhost/" + id);
        task.setLocator("div.events");
        task.setIsActive(isActive);
        task.setTaskType(TaskType.PRE_OVERVIEW);
        task.setSportId("11");
        return task;
    }

    @Test
    void delegateSingleTaskStoresHashAndQueuesId() {
        staticTaskService.delegateSingleTask(task("t1", false));

        // The id lives only in the key, not as a field, and the boolean is stored as the string
        // false.
        assertThat(jedis.hgetAll(TaskUtils.taskHASHKey("t1"))).isEqualTo(Map.of(
                "url", "http://localhost/t1", "locator", "div.events", "isActive", "false",
                "taskType", "PRE_OVERVIEW", "sportId", "11"));
        assertThat(jedis.smembers(TaskUtils.ONEOFF_SET_KEY)).containsExactly("t1");
    }

    @Test
    void deleteTaskRemovesSavedTaskEverywhere() {
        // Uses the Redis server's clock, so host a's heartbeat is current by the server's time
        // rather than the JVM's.
        final long now = ScraperUtils.getRedisSeconds(jedis);
        // Host c's heartbeat at epoch second 1 is far older than any allowed interval.
        jedis.hset(TaskUtils.HEARTBEATS_HASH_KEY, Map.of("a", Long.toString(now), "c", "1"));
        monitoringTaskService.saveTask(task("t1", true));
        assertThat(jedis.smembers(TaskUtils.MONITORING_SET_KEY)).containsExactly("t1");
        assertThat(jedis.hget(TaskUtils.taskHASHKey("t1"), "isActive")).isEqualTo("true");
        jedis.sadd(TaskUtils.hostTasksSETKey("a"), "t1", "t2");
        jedis.sadd(TaskUtils.hostTasksSETKey("c"), "t1");

        monitoringTaskService.deleteTask("t1");

        // exists over several keys counts those present, so zero means the monitoring set, the t1
        // hash and c's set all went; Redis deletes a set when its last member is removed.
        assertThat(jedis.exists(TaskUtils.MONITORING_SET_KEY, TaskUtils.taskHASHKey("t1"),
                TaskUtils.hostTasksSETKey("c"))).isZero();
        assertThat(jedis.smembers(TaskUtils.hostTasksSETKey("a"))).containsExactly("t2");
    }

    @Test
    void bringOrderDropsDeadHostsAndStaleIdsAndSpreadsTasks() {
        final long now = ScraperUtils.getRedisSeconds(jedis);
        // Ten seconds past the allowed interval, so host c counts as dead.
        final String stale = Long.toString(now - ScraperUtils.MAX_HEARTBEAT_INTERVAL_SECONDS - 10);
        jedis.hset(TaskUtils.HEARTBEATS_HASH_KEY, Map.of("a", Long.toString(now), "b", Long.toString(now), "c", stale));
        jedis.sadd(TaskUtils.MONITORING_SET_KEY, "m1", "m2", "m3", "m4", "m5");
        // m1 and m2 sit only with dead host c, m4 and m5 with nobody, while a holds gone, which is
        // no monitoring task.
        jedis.sadd(TaskUtils.hostTasksSETKey("c"), "m1", "m2");
        jedis.sadd(TaskUtils.hostTasksSETKey("a"), "m3", "gone");

        monitoringTaskService.bringOrder();

        assertThat(jedis.exists(TaskUtils.hostTasksSETKey("c"))).isFalse();
        final Set<String> held = new HashSet<>(jedis.smembers(TaskUtils.hostTasksSETKey("a")));
        final Set<String> ofB = jedis.smembers(TaskUtils.hostTasksSETKey("b"));
        assertThat(held).contains("m3").doesNotContain("gone").doesNotContainAnyElementsOf(ofB);
        // Five tasks over two live hosts must split three and two.
        assertThat(Math.abs(held.size() - ofB.size())).isLessThanOrEqualTo(1);
        held.addAll(ofB);
        // Together the two hosts hold exactly the five tasks, so each is assigned once.
        assertThat(held).containsExactlyInAnyOrder("m1", "m2", "m3", "m4", "m5");

        // No alive host: the dead hosts' sets go, nothing is assigned.
        jedis.hset(TaskUtils.HEARTBEATS_HASH_KEY, Map.of("a", stale, "b", stale));
        monitoringTaskService.bringOrder();
        assertThat(jedis.exists(TaskUtils.hostTasksSETKey("a"), TaskUtils.hostTasksSETKey("b"),
                TaskUtils.hostTasksSETKey("c"))).isZero();
    }

}
