/*
 * Boots the whole Spring context against a local broker. It first creates the three input topics
 * that the required-topics check needs at start, then waits for the Streams client to reach
 * RUNNING and checks that the store topics exist.
 */
package ru.brivaren.melbet.odds.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.streams.KafkaStreams;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;

/**
 * Starts the program with the shipped settings against the broker at localhost:9092.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OddsApiApplicationTest {

    private static final Map<String, Object> ADMIN = Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");

    @Autowired
    private StreamsBuilderFactoryBean streamsBuilderFactoryBean;

    @BeforeAll
    static void createInputTopics() throws Exception {
        try (AdminClient admin = AdminClient.create(ADMIN)) {
            Set<String> existing = admin.listTopics().names().get();
            // Only topics that are not already present are requested, so a rerun does not try to
            // create a name that exists. Each new topic gets one partition and replication factor
            // 1, which a single broker can hold.
            List<NewTopic> missing = List.of("event-state", "event-score", "outcome-odds").stream()
                    .filter(topic -> !existing.contains(topic))
                    .map(topic -> new NewTopic(topic, 1, (short) 1))
                    .collect(Collectors.toList());
            admin.createTopics(missing).all().get();
        }
    }

    @Test
    void startsAndCreatesStoreTopics() throws Exception {
        // Polls up to 300 times at 200 ms, about 60 seconds in all, because the Streams client is
        // started by the factory bean and moves through other states before RUNNING.
        for (int i = 0; i < 300 && streamsBuilderFactoryBean.getKafkaStreams().state() != KafkaStreams.State.RUNNING; i++) {
            Thread.sleep(200);
        }
        assertThat(streamsBuilderFactoryBean.getKafkaStreams().state()).isEqualTo(KafkaStreams.State.RUNNING);
        // Nothing in this test creates the store topics, so they must have appeared once the
        // application was running.
        try (AdminClient admin = AdminClient.create(ADMIN)) {
            assertThat(admin.listTopics().names().get())
                    .contains("event-state-store", "event-score-store", "outcome-odds-store");
        }
    }
}
