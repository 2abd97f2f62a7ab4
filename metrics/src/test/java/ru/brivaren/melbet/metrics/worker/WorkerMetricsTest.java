/*
 * Feeds WorkerMetrics three processing times and one delivery time for two workers, then reads
 * back the distribution summaries. The summaries are kept per worker and tagged with worker type,
 * id and task plus the group tag. Processing time is recorded in whole milliseconds from start to
 * end, and the delivery time check expects it to run from the end to the moment of recording.
 */
package ru.brivaren.melbet.metrics.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.OffsetDateTime;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class WorkerMetricsTest {

    /**
     * Every time shares the puppet worker type and the overview task, differing only in worker id
     * and the two instants.
     */
    private static WorkerProcessingTime time(String workerId, OffsetDateTime start, OffsetDateTime end) {
        return WorkerProcessingTime.builder()
                .workerType("puppet").task("overview").workerId(workerId).start(start).end(end).build();
    }

    @Test
    void recordsProcessingAndDeliveryTimePerWorker() {
        new ApplicationContextRunner()
                .withBean(SimpleMeterRegistry.class)
                .withBean(WorkerMetrics.class)
                .run(ctx -> {
                    WorkerMetrics metrics = ctx.getBean(WorkerMetrics.class);
                    // The end lies five seconds in the past, so the delivery time must come to at
                    // least 5000 ms.
                    OffsetDateTime end = OffsetDateTime.now().minusSeconds(5);
                    metrics.recordProcessingTime(time("w1", end.minusNanos(1_500_900_000), end)); // truncated to 1500
                    metrics.recordProcessingTime(time("w1", end.minusSeconds(1), end));
                    metrics.recordProcessingTime(time("w2", end.minusSeconds(3), end));
                    metrics.recordDeliveryTime(time("w1", end.minusSeconds(1), end));

                    MeterRegistry registry = ctx.getBean(MeterRegistry.class);
                    String[] w1 = {"group", "WorkerMetrics", "worker.type", "puppet", "worker.id", "w1", "worker.task", "overview"};
                    DistributionSummary processing = registry.get("worker.processing.time").tags(w1).summary();
                    assertEquals(2, processing.count());
                    // 1500 from the first record (1.5009 s truncated) plus 1000 from the second
                    // gives 2500 over two records for w1.
                    assertEquals(2500, processing.totalAmount());
                    // w2's single three-second record is summed in its own summary.
                    assertEquals(3000, registry.get("worker.processing.time").tag("worker.id", "w2").summary().totalAmount());

                    DistributionSummary delivery = registry.get("worker.delivery.time").tags(w1).summary();
                    assertEquals(1, delivery.count());
                    // Start to end would be only 1000, so a total of at least 5000 shows the
                    // delivery time runs to the moment of recording; 60 seconds is a loose upper
                    // bound.
                    assertTrue(delivery.totalAmount() >= 5000 && delivery.totalAmount() < 60_000, "delivery " + delivery.totalAmount());
                });
    }
}
