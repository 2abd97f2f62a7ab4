/*
 * Outside the "test" profile, provides a KafkaAdmin bean aimed at the configured bootstrap
 * servers. After construction it registers one compacted NewTopic singleton for each binding's
 * store topic, with the shared partition and replication counts. Spring Kafka's KafkaAdmin creates
 * the NewTopic beans it finds in the context on the broker.
 */
package ru.brivaren.melbet.odds.api.configuration.kafka;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.config.TopicConfig;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.core.KafkaAdmin;

@Configuration
@Profile("!test")
@AllArgsConstructor
public class TopicsConfiguration {

    private final ConfigurableBeanFactory configurableBeanFactory;
    private final KafkaProperties kafkaProperties;

    // Runs once dependencies are injected, so kafkaProperties is already bound and validated when
    // the store topics are read here.
    @PostConstruct
    public void init() {
        KafkaProperties.Bindings bindings = kafkaProperties.getBindings();
        registerNewCompactedTopicBean(bindings.getEventState().getStoreTopic());
        registerNewCompactedTopicBean(bindings.getEventScore().getStoreTopic());
        registerNewCompactedTopicBean(bindings.getOutcomeOdds().getStoreTopic());
    }

    @Bean
    public KafkaAdmin admin() {
        Map<String, Object> configs = new HashMap<>();
        configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaProperties.getProps().getBootstrapServers());
        return new KafkaAdmin(configs);
    }

    // The bean name is the topic name, so two bindings that share one store topic would make the
    // second registerSingleton call fail with a duplicate-name error.
    private void registerNewCompactedTopicBean(String topicName) {
        Map<String, String> props = new HashMap<>();
        // Compaction keeps the latest value per key, and a null value is a tombstone that removes
        // the key. The finished-event branch in TopologyConfiguration depends on this to delete
        // live entries.
        props.put(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT);
        configurableBeanFactory.registerSingleton(
                topicName,
                new NewTopic(
                        topicName,
                        kafkaProperties.getNumPartitions(),
                        kafkaProperties.getReplicationFactor()).
                        configs(props));
    }
}
