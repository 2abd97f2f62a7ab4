/*
 * Metrics bean that counts Kafka Streams state transitions through the inherited count method. It
 * keeps one series per state name, so each increment marks one entry into that state; the state
 * listener calls it on every transition.
 */
package ru.brivaren.melbet.kafka.metrics;

import org.apache.kafka.streams.KafkaStreams;

import ru.brivaren.melbet.metrics.AbstractMetrics;

public class KafkaSupportMetrics extends AbstractMetrics {

    private static final String KAFKA_STREAMS_STATE_METRIC_NAME = "kafka.streams.state";
    private static final String KAFKA_STREAMS_STATE_METRIC_DESCRIPTION = "The state of the Kafka Streams application";
    private static final String KAFKA_STREAMS_STATE_TAG_VALUE = "state";

    public void recordKafkaStreamsState(KafkaStreams.State state) {
        super.count(
                KAFKA_STREAMS_STATE_METRIC_NAME,
                KAFKA_STREAMS_STATE_METRIC_DESCRIPTION,
                KAFKA_STREAMS_STATE_TAG_VALUE, state.toString());
    }
}
