/*
 * Static helper that polls the broker's topic list until every required topic is present or a
 * deadline passes. waitForTopicsAvailable returns the topics still missing, where an empty set
 * means success. ensureTopicsExist turns a non-empty result into a RuntimeException. One
 * AdminClient is built from the given configuration for the whole wait. Each round lists topics
 * with the delay as its timeout, then sleeps for the delay.
 */
package ru.brivaren.melbet.kafka.utils;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.util.CollectionUtils;

/**
 * Утилита для проверки наличия в брокере kafka требуемых топиков.
 */
@Slf4j
public final class TopicChecker {

    // Default and maximum timeouts and delays
    public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(1);
    /**
     * Caps applied silently: a longer timeout or delay is cut down to these values, not rejected.
     */
    public static final Duration MAX_TIMEOUT = Duration.ofMinutes(30);
    public static final Duration DEFAULT_DELAY = Duration.ofSeconds(1);
    public static final Duration MAX_DELAY = Duration.ofSeconds(30);

    /**
     * Prevents instantiation, including by reflection.
     */
    private TopicChecker() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static void ensureTopicsExist(
            @NotNull Set<String> topics,
            @NotNull Map<String, Object> adminClientConfig
    ) throws InterruptedException {
        ensureTopicsExist(topics, adminClientConfig, DEFAULT_TIMEOUT, DEFAULT_DELAY);
    }

    public static void ensureTopicsExist(
            @NotNull Set<String> topics,
            @NotNull Map<String, Object> adminClientConfig,
            @NotNull Duration timeout,
            @NotNull Duration delay
    ) throws InterruptedException {
        // Empty result means every topic was found, or nothing was asked for.
        Set<String> notAvailableTopics = waitForTopicsAvailable(topics, adminClientConfig, timeout, delay);
        if (!CollectionUtils.isEmpty(notAvailableTopics)) {
            throw new RuntimeException("Not all required topics exist: " + notAvailableTopics);
        }
    }

    public static Set<String> waitForTopicsAvailable(
            @NotNull Set<String> topics,
            @NotNull Map<String, Object> adminClientConfig
    ) throws InterruptedException {
        return waitForTopicsAvailable(topics, adminClientConfig, DEFAULT_TIMEOUT, DEFAULT_DELAY);
    }

    public static Set<String> waitForTopicsAvailable(
            @NotNull Set<String> topics,
            @NotNull Map<String, Object> adminClientConfig,
            @NotNull Duration timeout,
            @NotNull Duration delay
    ) throws InterruptedException {
        // A null or empty set returns at once with nothing missing, so ensureTopicsExist passes.
        if (CollectionUtils.isEmpty(topics)) {
            log.warn("Topics set is empty. Nothing to wait.");
            return Collections.emptySet();
        }

        // Example: a 45-minute timeout becomes 1,800,000 ms, and a 60-second delay becomes 30,000
        // ms.
        long timeoutMillis = getTimeoutInMillis(timeout, "timeout", MAX_TIMEOUT);
        long delayMillis = getTimeoutInMillis(delay, "delay", MAX_DELAY);
        // The deadline is checked only after a listing. A round can take up to two delays (list
        // timeout plus sleep), so the wait can run past the deadline by about that much.
        long waitUntilTime = System.currentTimeMillis() + timeoutMillis;

        log.info("Checking if topics available (timeout = {}ms, delay = {}ms): {}...", timeoutMillis, delayMillis, topics);
        // Try-with-resources closes the client on success, on timeout, and when an exception
        // propagates.
        try (AdminClient adminClient = AdminClient.create(adminClientConfig)) {
            while (true) {
                // The delay doubles as the listing timeout. A timed-out listing yields an empty
                // set, so every topic counts as missing for that round.
                Set<String> availableTopics = getAvailableTopics(adminClient, delayMillis);
                log.debug("Current topics available: {}", availableTopics);

                // Extra topics on the broker are ignored; only the required ones must be present.
                boolean allTopicsExist = availableTopics.containsAll(topics);
                if (allTopicsExist) {
                    log.debug("All required topics are available: {}", topics);
                    return Collections.emptySet();
                }

                if (System.currentTimeMillis() >= waitUntilTime) {
                    Set<String> notAvailableTopics = getNotAvailableTopics(topics, availableTopics);
                    log.info("The waiting timeout for topics has expired. Not available topics: {}", notAvailableTopics);
                    return notAvailableTopics;
                }

                // Guarded because computing the missing set costs a pass over the topics even when
                // debug is off.
                if (log.isDebugEnabled()) {
                    log.debug("Not all topics available: {}. Wait for {}ms and try again...",
                            getNotAvailableTopics(topics, availableTopics),
                            delayMillis
                    );
                }

                // An interrupt here propagates as InterruptedException, ending the wait without a
                // result.
                TimeUnit.MILLISECONDS.sleep(delayMillis);
            }
        }
    }

    /**
     * Rejects zero or negative values, including durations under one millisecond. For example, 500
     * microseconds converts to 0 ms and throws IllegalArgumentException. Positive values are
     * clamped to maxValue.
     */
    private static long getTimeoutInMillis(Duration timeout, String name, Duration maxValue) {
        long millis = timeout.toMillis();
        if (millis <= 0) {
            throw new IllegalArgumentException(String.format("The '%s' must be positive", name));
        }
        return Math.min(maxValue.toMillis(), millis);
    }

    /**
     * A listing timeout is treated as "no topics yet" and retried. A failed listing
     * (ExecutionException) aborts the whole wait with a RuntimeException.
     */
    private static Set<String> getAvailableTopics(AdminClient adminClient, long timeoutMillis) throws InterruptedException {
        try {
            return adminClient.listTopics().names().get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            log.warn("Cannot get available topics: list topics timeout");
            return Collections.emptySet();
        } catch (ExecutionException e) {
            throw new RuntimeException("Cannot get available topics", e);
        }
    }

    /**
     * Example: required {a, b, c} and available {a, x} give {b, c}.
     */
    private static Set<String> getNotAvailableTopics(Set<String> topics, Set<String> availableTopics) {
        return topics.stream()
                .filter(topic -> !availableTopics.contains(topic))
                .collect(Collectors.toSet());
    }
}
