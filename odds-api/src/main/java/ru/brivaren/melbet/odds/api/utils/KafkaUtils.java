/*
 * Polls the Kafka cluster's topic list until every requested topic appears or a deadline passes.
 * ensureTopicsExist wraps waitForTopicsAvailable and turns a non-empty result of missing topics
 * into a RuntimeException. The two-argument overloads use a one-minute timeout and a one-second
 * delay. One AdminClient, built from the KafkaAdmin configuration, serves every poll and is closed
 * when the wait ends.
 */
package ru.brivaren.melbet.odds.api.utils;

import static java.lang.System.currentTimeMillis;
import static java.util.Collections.emptySet;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.springframework.util.CollectionUtils.isEmpty;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;
import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.kafka.core.KafkaAdmin;

@UtilityClass
@Slf4j
public class KafkaUtils {

    /**
     * Defaults for the shorter overloads; both still pass through the caps in getTimeoutInMillis.
     */
    public static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(1);
    public static final Duration DEFAULT_DELAY = Duration.ofSeconds(1);

    public static void ensureTopicsExist(@NotNull Set<String> topics,
                                         @NotNull KafkaAdmin kafkaAdmin)
            throws InterruptedException {
        ensureTopicsExist(topics, kafkaAdmin, DEFAULT_TIMEOUT, DEFAULT_DELAY);
    }

    public static void ensureTopicsExist(@NotNull Set<String> topics,
                                         @NotNull KafkaAdmin kafkaAdmin,
                                         @NotNull Duration timeout,
                                         @NotNull Duration delay) throws InterruptedException {
        Set<String> notAvailableTopics = waitForTopicsAvailable(topics, kafkaAdmin, timeout, delay);
        if (!isEmpty(notAvailableTopics)) {
            throw new RuntimeException("Not all required topics exist: " + notAvailableTopics);
        }
    }

    public static Set<String> waitForTopicsAvailable(@NotNull Set<String> topics,
                                                     @NotNull KafkaAdmin kafkaAdmin)
            throws InterruptedException {
        return waitForTopicsAvailable(topics, kafkaAdmin, DEFAULT_TIMEOUT, DEFAULT_DELAY);
    }

    public static Set<String> waitForTopicsAvailable(@NotNull Set<String> topics,
                                                     @NotNull KafkaAdmin kafkaAdmin,
                                                     @NotNull Duration timeout,
                                                     @NotNull Duration delay)
            throws InterruptedException {
        if (isEmpty(topics)) {
            log.warn("Topics set is empty. Nothing to wait.");
            return emptySet();
        }

        // The timeout is capped at one hour and the delay at ten seconds. For example, a 90-minute
        // timeout becomes 3600000 ms, and a zero or negative value throws
        // IllegalArgumentException.
        long timeoutMillis = getTimeoutInMillis(timeout, "timeout", Duration.ofHours(1));
        long delayMillis = getTimeoutInMillis(delay, "delay", Duration.ofSeconds(10));
        // The deadline is checked only after a poll, so the wait can overrun it by about one
        // listing timeout plus one sleep, roughly two delays.
        long waitUntilTime = System.currentTimeMillis() + timeoutMillis;
        log.info("Checking if topics available (timeout = {}ms, delay = {}ms): {}...",
                    timeoutMillis, delayMillis, topics);

        try (AdminClient adminClient = AdminClient.create(kafkaAdmin.getConfigurationProperties())) {
            while (true) {
                // The delay also bounds each listTopics call. A listing timeout returns an empty
                // set, which counts as nothing available, so the loop retries instead of failing.
                Set<String> availableTopics = getAvailableTopics(adminClient, delayMillis);
                log.debug("Current topics available: {}", availableTopics);

                // Extra topics on the cluster are ignored; only the requested ones must be
                // present.
                boolean allTopicsExist = availableTopics.containsAll(topics);
                if (allTopicsExist) {
                    return emptySet();
                }

                // Availability is tested before the deadline, so topics that show up in the final
                // poll still succeed.
                if (currentTimeMillis() >= waitUntilTime) {
                    Set<String> notAvailableTopics = getNotAvailableTopics(topics, availableTopics);
                    log.info(
                            "The waiting timeout for topics has expired. Not available topics: {}",
                            notAvailableTopics);
                    return notAvailableTopics;
                }

                // The guard avoids computing the missing-topic set when debug logging is off.
                if (log.isDebugEnabled()) {
                    log.debug("Not all topics available: {}. Wait for {}ms and try again...",
                            getNotAvailableTopics(topics, availableTopics), delayMillis);
                }

                // Interruption propagates as InterruptedException, and try-with-resources still
                // closes the client.
                MILLISECONDS.sleep(delayMillis);
            }
        }
    }

    private static long getTimeoutInMillis(Duration timeout, String name, Duration maxValue) {
        long millis = timeout.toMillis();
        if (millis <= 0) {
            throw new IllegalArgumentException(String.format("The '%s' must be positive", name));
        }
        // Keeps the smaller of the capped maximum and the requested value.
        return Math.min(maxValue.toMillis(), millis);
    }

    private static Set<String> getAvailableTopics(AdminClient adminClient,
                                                  long timeoutMillis) throws InterruptedException {
        try {
            return adminClient.listTopics()
                    .names()
                    .get(timeoutMillis, MILLISECONDS);
        } catch (TimeoutException e) {
            log.warn("Cannot get available topics: list topics timeout");
            return Collections.emptySet();
        } catch (ExecutionException e) {
            throw new RuntimeException("Cannot get available topics", e);
        }
    }

    private static Set<String> getNotAvailableTopics(Set<String> topics,
                                                     Set<String> availableTopics) {
        // Set difference of requested minus available; the result has no defined order.
        return topics.stream()
                .filter(topic -> !availableTopics.contains(topic))
                .collect(Collectors.toSet());
    }
}
