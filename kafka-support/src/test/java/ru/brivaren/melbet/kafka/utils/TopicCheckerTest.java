/*
 * Runs TopicChecker against a live Kafka broker. A topic with a random name is created once before
 * all tests and deleted after them, and each admin call waits up to 30 seconds. The tests cover
 * three cases: an existing topic passes, a missing topic is returned after the full timeout or
 * raised as an error, and non-positive durations and an empty topic set are handled.
 */
package ru.brivaren.melbet.kafka.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs the Kafka broker of stubs/kafka (127.0.0.1:9092, or -Dkafka.bootstrap). */
class TopicCheckerTest {

    /**
     * The kafka.bootstrap system property can override the broker address, and the same map serves
     * as TopicChecker's admin config.
     */
    private static final Map<String, Object> CONFIG = Map.of(
            AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, System.getProperty("kafka.bootstrap", "127.0.0.1:9092"));
    /**
     * A random suffix keeps each run from seeing topics left over by earlier runs.
     */
    private static final String TOPIC = "topic-checker-" + UUID.randomUUID();

    @BeforeAll
    static void createTopic() throws Exception {
        try (AdminClient admin = AdminClient.create(CONFIG)) {
            // One partition with replication factor 1, which a single broker can host.
            admin.createTopics(List.of(new NewTopic(TOPIC, 1, (short) 1))).all().get(30, TimeUnit.SECONDS);
        }
    }

    @AfterAll
    static void deleteTopic() throws Exception {
        try (AdminClient admin = AdminClient.create(CONFIG)) {
            admin.deleteTopics(List.of(TOPIC)).all().get(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void allTopicsPresent() {
        // Waits up to 20 seconds, checking every second; the existing topic must pass without an
        // exception.
        assertDoesNotThrow(() -> TopicChecker.ensureTopicsExist(
                Set.of(TOPIC), CONFIG, Duration.ofSeconds(20), Duration.ofSeconds(1)));
    }

    @Test
    void missingTopicIsReportedAfterTimeout() throws Exception {
        String missing = "missing-" + UUID.randomUUID();
        long started = System.nanoTime();
        // With a 600 ms timeout and a 200 ms interval, only the missing name comes back, and the
        // call returns only after the whole timeout has passed.
        assertEquals(Set.of(missing), TopicChecker.waitForTopicsAvailable(
                Set.of(TOPIC, missing), CONFIG, Duration.ofMillis(600), Duration.ofMillis(200)));
        assertTrue(System.nanoTime() - started >= TimeUnit.MILLISECONDS.toNanos(600));

        // ensureTopicsExist turns the missing set into a RuntimeException whose message lists it.
        RuntimeException e = assertThrows(RuntimeException.class, () -> TopicChecker.ensureTopicsExist(
                Set.of(missing), CONFIG, Duration.ofMillis(300), Duration.ofMillis(100)));
        assertEquals("Not all required topics exist: [" + missing + "]", e.getMessage());
    }

    @Test
    void rejectsNonPositiveDurationsAndSkipsEmptyTopicSet() throws Exception {
        // A zero timeout and a negative interval are each rejected.
        assertThrows(IllegalArgumentException.class, () -> TopicChecker.waitForTopicsAvailable(
                Set.of(TOPIC), CONFIG, Duration.ZERO, Duration.ofSeconds(1)));
        assertThrows(IllegalArgumentException.class, () -> TopicChecker.waitForTopicsAvailable(
                Set.of(TOPIC), CONFIG, Duration.ofSeconds(1), Duration.ofMillis(-1)));
        // an empty set returns before any admin client is made: an empty config would not build one
        assertEquals(Set.of(), TopicChecker.waitForTopicsAvailable(Set.of(), Map.of()));
    }
}
