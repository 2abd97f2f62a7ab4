/*
 * Checks AbstractMetrics.recordGauge through a small subclass: after two recordings under the same
 * name and tags, the gauge shows the last value.
 */
package ru.brivaren.melbet.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class AbstractMetricsTest {

    /**
     * Records a queue-size gauge tagged queue=q1; the group tag expected below is the subclass's
     * simple name.
     */
    static class GaugeMetrics extends AbstractMetrics {
        void queueSize(int size) {
            recordGauge("queue.size", "Queue size", size, "queue", "q1");
        }
    }

    @Test
    void gaugeShowsTheLatestValue() {
        new ApplicationContextRunner()
                .withBean(SimpleMeterRegistry.class)
                .withBean(GaugeMetrics.class)
                .run(ctx -> {
                    GaugeMetrics metrics = ctx.getBean(GaugeMetrics.class);
                    metrics.queueSize(3);
                    metrics.queueSize(7);

                    // Reads 7, neither 3 nor their sum 10, so a second recording overwrites the
                    // first.
                    assertEquals(7, ctx.getBean(SimpleMeterRegistry.class).get("queue.size")
                            .tags("group", "GaugeMetrics", "queue", "q1").gauge().value());
                });
    }
}
