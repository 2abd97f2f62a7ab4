/*
 * Exercises the bootstrapper's scheduled jobs one call at a time against a real Redis: proxy
 * refresh, one-off task seeding, monitoring task hand-out and the bring-order pass. setUp gives
 * each test a fresh connection and an empty database, and tearDown empties it and closes both the
 * connection and the pool. The shared settings come from properties(): two one-off tasks, four
 * monitoring tasks, and two proxy preferences that map URL prefixes to country lists. The task
 * managers get either a mocked ProxyManager that reports ready proxies or, in the failure test, a
 * real one that never initialized.
 */
package ru.brivaren.melbet.scraper.bootstrapper.schedule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.scraper.bootstrapper.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.Proxy;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyCountry;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxySource;
import ru.brivaren.melbet.scraper.bootstrapper.proxy.ProxyType;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.common.service.impl.MonitoringTaskServiceImpl;
import ru.brivaren.melbet.scraper.common.service.impl.StaticTaskServiceImpl;
import ru.brivaren.melbet.scraper.common.util.ScraperUtils;
import ru.brivaren.melbet.scraper.common.util.TaskUtils;

/**
 * Runs the scheduled jobs once each against the Redis on this machine, in database 7, which is
 * emptied before and after each test.
 */
class ScheduledJobsTest {

    /**
     * Shared with the metrics test, which also empties this database before and after it runs.
     */
    static final int REDIS_DB = 7;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final List<String> MONITORING_IDS = List.of("m1", "m2", "m3", "m4");

    /**
     * JUnit creates a new test instance per test by default, so each test gets its own pool,
     * closed in tearDown.
     */
    private final JedisPool jedisPool = new JedisPool(new GenericObjectPoolConfig<>(), "localhost", 6379, 2000, null, REDIS_DB);
    private final ScraperTaskProperties properties = properties();
    private final MonitoringTaskService monitoringTaskService = new MonitoringTaskServiceImpl(jedisPool, MAPPER);
    /**
     * Mocked, and set in setUp to report its proxies as initialized, so the task managers proceed
     * without any proxy refresh.
     */
    private final ProxyManager readyProxies = mock(ProxyManager.class);
    private Jedis jedis;

    @BeforeEach
    void setUp() {
        jedis = jedisPool.getResource();
        jedis.flushDB();
        when(readyProxies.areProxiesInitialized()).thenReturn(true);
    }

    @AfterEach
    void tearDown() {
        jedis.flushDB();
        jedis.close();
        jedisPool.close();
    }

    @Test
    void proxyRefreshGroupsHostsByPreferredCountry() {
        // Four proxies: Russia, Germany, Estonia, and one with no country. With the preferences
        // from properties(), m.test gets Russia and Estonia (h1, h3) and x.test gets Germany and
        // Estonia (h2, h3); h4 joins neither set, but its details are still stored.
        final ProxyManager manager = new ProxyManager(() -> List.of(proxy(1, ProxyCountry.RUSSIA),
                proxy(2, ProxyCountry.GERMANY), proxy(3, ProxyCountry.ESTONIA), proxy(4, null)), properties, jedisPool);

        manager.manage();

        assertThat(manager.areProxiesInitialized()).isTrue();
        assertThat(jedis.smembers("proxies:https://m.test")).containsExactlyInAnyOrder("h1", "h3");
        assertThat(jedis.smembers("proxies:https://x.test")).containsExactlyInAnyOrder("h2", "h3");
        // Each proxy's connection details live in their own hash, which must carry a time-to-live.
        assertThat(jedis.hgetAll("proxy:h4")).containsEntry("port", "8004").containsEntry("user", "u4")
                .containsEntry("password", "p4");
        assertThat(jedis.ttl("proxy:h4")).isPositive();
    }

    @Test
    void failedProxyFetchSeedsNothing() {
        // A failing source must leave the manager uninitialized, and the task managers built on it
        // must then write nothing, so the database stays empty.
        final ProxyManager manager = new ProxyManager(() -> {
            throw new IOException("provider down");
        }, properties, jedisPool);

        manager.manage();
        // Both task managers run with the uninitialized manager, and the empty database afterwards
        // shows they skipped their work.
        new SingleTaskManager(new StaticTaskServiceImpl(jedisPool, MAPPER), properties, manager).manage();
        new MonitoringTaskManager(monitoringTaskService, properties, manager).manage();

        assertThat(manager.areProxiesInitialized()).isFalse();
        assertThat(jedis.dbSize()).isZero();
    }

    @Test
    void singleTasksAreQueued() {
        new SingleTaskManager(new StaticTaskServiceImpl(jedisPool, MAPPER), properties, readyProxies).manage();

        // Both one-off ids land in the one-off set, and each has a task hash holding its URL and
        // type.
        assertThat(jedis.smembers(TaskUtils.ONEOFF_SET_KEY)).containsExactlyInAnyOrder("s1", "s2");
        assertThat(jedis.hgetAll(TaskUtils.taskHASHKey("s1"))).containsEntry("url", "https://m.test/s1")
                .containsEntry("taskType", "PRE_CATEGORIES");
    }

    @Test
    void monitoringTasksAreSavedAndHandedToAliveHosts() {
        // An offset of 0 makes host a's heartbeat current, so a counts as alive.
        beat("a", 0);

        new MonitoringTaskManager(monitoringTaskService, properties, readyProxies).manage();

        assertThat(jedis.smembers(TaskUtils.MONITORING_SET_KEY)).containsExactlyInAnyOrderElementsOf(MONITORING_IDS);
        // With a single alive host, all four monitoring tasks are handed to it.
        assertThat(jedis.smembers(TaskUtils.hostTasksSETKey("a"))).containsExactlyInAnyOrderElementsOf(MONITORING_IDS);
    }

    @Test
    void bringOrderRunsAndRedisOutageEndsTheRun() {
        beat("b", 0);
        // The monitoring ids are written straight into the set, so only the bring-order pass can
        // hand them to host b.
        jedis.sadd(TaskUtils.MONITORING_SET_KEY, MONITORING_IDS.toArray(new String[0]));

        new BringOrderScheduler(monitoringTaskService, properties).executeBringOrder();

        assertThat(jedis.smembers(TaskUtils.hostTasksSETKey("b"))).containsExactlyInAnyOrderElementsOf(MONITORING_IDS);
        // No Redis listens on port 1, so every call through this pool fails; the bring-order run
        // must absorb that failure instead of throwing.
        try (JedisPool closedPort = new JedisPool("localhost", 1)) {
            assertThatCode(() -> new BringOrderScheduler(new MonitoringTaskServiceImpl(closedPort, MAPPER), properties)
                    .executeBringOrder()).doesNotThrowAnyException();
        }
    }

    private void beat(final String host, final long offsetSeconds) {
        // Stores the Redis server time in seconds plus the offset as the host's heartbeat.
        jedis.hset(TaskUtils.HEARTBEATS_HASH_KEY, host, String.valueOf(ScraperUtils.getRedisSeconds(jedis) + offsetSeconds));
    }

    private static Proxy proxy(final int n, final ProxyCountry country) {
        // Every field derives from n; for example, n = 4 gives host h4, port 8004, user u4 and
        // password p4, which the refresh test checks.
        return new Proxy(ProxyType.HTTP, country, ProxySource.PROXY6_NET, "h" + n, 8000 + n, "u" + n, "p" + n);
    }

    private static Task task(final String id, final TaskType type) {
        final Task task = new Task();
        task.setId(id);
        task.setUrl("https://m.test/" + id);
        task.setTaskType(type);
        return task;
    }

    /**
     * Builds the task and proxy settings by hand, because no Spring context runs here.
     */
    private static ScraperTaskProperties properties() {
        final ScraperTaskProperties properties = new ScraperTaskProperties();
        final ScraperTaskProperties.TaskGroup single = new ScraperTaskProperties.TaskGroup();
        single.setList(List.of(task("s1", TaskType.PRE_CATEGORIES), task("s2", TaskType.PRE_CATEGORIES)));
        properties.setSingle(single);
        final ScraperTaskProperties.TaskGroup monitoring = new ScraperTaskProperties.TaskGroup();
        // Four LIVE_OVERVIEW tasks whose ids match MONITORING_IDS, so the assertions can compare
        // against that list.
        monitoring.setList(MONITORING_IDS.stream().map(id -> task(id, TaskType.LIVE_OVERVIEW)).collect(Collectors.toList()));
        properties.setMonitoring(monitoring);
        // mutable lists as the binder makes them: an unknown (null) country is looked up in them
        final ScraperTaskProperties.ProxyPreference marathon = new ScraperTaskProperties.ProxyPreference();
        marathon.setUrlPrefix("https://m.test");
        // Arrays.asList rather than List.of, because List.of's lists throw NullPointerException
        // when asked whether they contain null.
        marathon.setCountries(Arrays.asList(ProxyCountry.RUSSIA, ProxyCountry.ESTONIA));
        final ScraperTaskProperties.ProxyPreference xbet = new ScraperTaskProperties.ProxyPreference();
        xbet.setUrlPrefix("https://x.test");
        xbet.setCountries(Arrays.asList(ProxyCountry.GERMANY, ProxyCountry.ESTONIA));
        properties.setProxyPreferences(List.of(marathon, xbet));
        return properties;
    }
}
