/*
 * Stamps timing headers onto Kafka stream records at the start and end of processing and reports
 * worker timings to WorkerMetrics. transformStartHeaders goes earlier in a topology and writes a
 * hostname as sop.id and a date-time as sop.start. transformEndHeaders later writes sop.end and
 * passes the sop header names to a WorkerProcessingTimeFiller.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import lombok.experimental.UtilityClass;

import org.apache.kafka.streams.kstream.KStream;

import ru.brivaren.melbet.kafka.streams.DateTimeHeaderInjector;
import ru.brivaren.melbet.kafka.streams.HeaderTransformer;
import ru.brivaren.melbet.kafka.streams.HostnameHeaderInjector;
import ru.brivaren.melbet.kafka.streams.WorkerProcessingTimeFiller;
import ru.brivaren.melbet.metrics.worker.WorkerMetrics;

@UtilityClass
public final class MetricHeaderTransformer {

    /**
     * The puppet headers describe the upstream worker. Its timing is recorded both as processing
     * time and as delivery time, while the end step records only processing time.
     */
    public static <K, V> KStream<K, V> transformStartHeaders(KStream<K, V> stream, WorkerMetrics metrics, String puppetTask) {
        return new HeaderTransformer(
                new HostnameHeaderInjector("sop.id")
                        .andThen(new DateTimeHeaderInjector("sop.start"))
                        .andThen(new WorkerProcessingTimeFiller(
                                "puppet",
                                puppetTask,
                                "puppet.id",
                                "puppet.start",
                                "puppet.end",
                                workerProcessingTime -> {
                                    metrics.recordProcessingTime(workerProcessingTime);
                                    metrics.recordDeliveryTime(workerProcessingTime);
                                }
                        ))
        ).apply(stream);
    }

    public static <K, V> KStream<K, V> transformEndHeaders(KStream<K, V> stream, WorkerMetrics metrics, String sopWorkerType, String sopTask) {
        return new HeaderTransformer(
                new DateTimeHeaderInjector("sop.end")
                        .andThen(new WorkerProcessingTimeFiller(
                                sopWorkerType,
                                sopTask,
                                "sop.id",
                                "sop.start",
                                "sop.end",
                                metrics::recordProcessingTime
                        ))
        ).apply(stream);
    }
}
