/*
 * Starts a Kafka test container and, once the broker is running, creates every topic registered
 * through withTopics, each with the configured partition count and a replication factor of one.
 * Topics and the partition count are only read inside doStart, so both must be set before the
 * container starts. Topic names collect in a set, so a name registered twice is created once. The
 * admin client settings carry only the bootstrap servers address.
 */
package ru.brivaren.melbet.test.kafka;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.springframework.util.CollectionUtils;
import org.testcontainers.containers.KafkaContainer;

/**
 * Extended KafkaContainer, providing an option to create topics
 */
public class KafkaContainerEx extends KafkaContainer {
    public static final int DEFAULT_NUM_PARTITIONS = 1;

    /**
     * Set of topics to create
     */
    private final Set<String> topics = new HashSet<>();
    /**
     * Applied to every created topic, for example withNumPartitions(3) gives each topic three
     * partitions.
     */
    private int numPartitions = DEFAULT_NUM_PARTITIONS;

    public KafkaContainerEx withNumPartitions(int numPartitions) {
        this.numPartitions = numPartitions;
        return this;
    }

    public KafkaContainerEx withTopics(String... topics) {
        return withTopics(Arrays.asList(topics));
    }

    /**
     * Rejects a null or empty collection; calls add up, so withTopics("a", "b") followed by
     * withTopics("a") still leaves two topics.
     */
    public KafkaContainerEx withTopics(@NotEmpty Collection<String> topics) {
        if (CollectionUtils.isEmpty(topics)) {
            throw new IllegalArgumentException("Topics must not be empty");
        }
        this.topics.addAll(topics);
        return this;
    }

    @Override
    protected void doStart() {
        super.doStart();
        // Topics are created only after the base start and the wait, so the admin client can reach
        // the broker.
        waitUntilContainerStarted();
        createTopics();
    }

    private void createTopics() {
        // With no registered topics no admin client is opened at all.
        if (topics.isEmpty()) {
            return;
        }
        List<NewTopic> topicList = topics.stream()
                .map(topic -> new NewTopic(topic, numPartitions, (short) 1))
                .collect(Collectors.toList());

        try (var adminClient = createAdminClient()) {
            adminClient.createTopics(topicList);
        }
    }

    /**
     * The producer bootstrap key is the same property name the admin client reads.
     */
    public Map<String, Object> getAdminClientConfig() {
        Map<String, Object> config = new HashMap<>();
        config.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, super.getBootstrapServers());
        return config;
    }

    /**
     * The caller owns the returned client and must close it.
     */
    public AdminClient createAdminClient() {
        return AdminClient.create(getAdminClientConfig());
    }
}
