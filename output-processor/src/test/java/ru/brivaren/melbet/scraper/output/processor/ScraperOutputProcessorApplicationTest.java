/*
 * Boots the whole Spring context against the running broker and checks that the Kafka Streams
 * application reaches RUNNING and that its state shows up on the Prometheus actuator endpoint.
 * createTopics runs once before any test so that the input, failed-input and odds topics exist;
 * the test then polls the streams state before asserting.
 */
package ru.brivaren.melbet.scraper.output.processor;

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
import org.springframework.boot.test.autoconfigure.actuate.metrics.AutoConfigureMetrics;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;

/**
 * Starts the program with the shipped settings against the broker at localhost:9092 and Redis at localhost:6379.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMetrics
class ScraperOutputProcessorApplicationTest {

    @Autowired
    private StreamsBuilderFactoryBean streamsBuilderFactoryBean;

    @Autowired
    private TestRestTemplate restTemplate;

    @BeforeAll
    static void createTopics() throws Exception {
        try (AdminClient admin = AdminClient.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092"))) {
            Set<String> existing = admin.listTopics().names().get();
            // Only missing topics are created, because createTopics fails for a topic that already
            // exists; one partition with replication factor 1 suits a single broker.
            List<NewTopic> missing = List.of("scraper-output", "scraper-output-failed", "scraper-odds").stream()
                    .filter(topic -> !existing.contains(topic))
                    .map(topic -> new NewTopic(topic, 1, (short) 1))
                    .collect(Collectors.toList());
            admin.createTopics(missing).all().get();
        }
    }

    @Test
    void startsAndShowsStreamsStateMetric() throws Exception {
        // Up to 300 polls of 200 ms, so about 60 seconds before the assertion below fails.
        for (int i = 0; i < 300 && streamsBuilderFactoryBean.getKafkaStreams().state() != KafkaStreams.State.RUNNING; i++) {
            Thread.sleep(200);
        }
        assertThat(streamsBuilderFactoryBean.getKafkaStreams().state()).isEqualTo(KafkaStreams.State.RUNNING);
        // The expected text includes the trailing comma inside the braces that the Prometheus text
        // output has, and it is matched as plain text.
        assertThat(restTemplate.getForObject("/actuator/prometheus", String.class))
                .contains("kafka_streams_state_total{group=\"KafkaSupportMetrics\",state=\"RUNNING\",}");
    }
}
