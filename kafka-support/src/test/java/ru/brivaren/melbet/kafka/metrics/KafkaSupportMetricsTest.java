/*
 * Checks that KafkaSupportMetrics counts every Kafka Streams state it is told about in a counter
 * of its own, tagged with the state name and with a group tag holding the class's simple name.
 */
package ru.brivaren.melbet.kafka.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.apache.kafka.streams.KafkaStreams;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class KafkaSupportMetricsTest {

    @Test
    void countsStatesPerStateTag() {
        // Registers only a simple meter registry and the metrics bean, which is enough for the
        // bean to record its counters.
        new ApplicationContextRunner()
                .withBean(SimpleMeterRegistry.class)
                .withBean(KafkaSupportMetrics.class)
                .run(ctx -> {
                    KafkaSupportMetrics metrics = ctx.getBean(KafkaSupportMetrics.class);
                    metrics.recordKafkaStreamsState(KafkaStreams.State.RUNNING);
                    metrics.recordKafkaStreamsState(KafkaStreams.State.REBALANCING);
                    metrics.recordKafkaStreamsState(KafkaStreams.State.RUNNING);

                    MeterRegistry registry = ctx.getBean(MeterRegistry.class);
                    // RUNNING was reported twice, so its counter reads 2, while REBALANCING reads
                    // 1.
                    assertEquals(2, registry.get("kafka.streams.state")
                            .tags("group", "KafkaSupportMetrics", "state", "RUNNING").counter().count());
                    assertEquals(1, registry.get("kafka.streams.state").tag("state", "REBALANCING").counter().count());
                    // Exactly two counters exist: one per distinct state, with repeats adding to
                    // the existing one.
                    assertEquals(2, registry.find("kafka.streams.state").counters().size());
                });
    }
}
