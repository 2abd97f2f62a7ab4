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
import ru.brivaren.melbet.scraper.output.processor.messaging.Constants;

@UtilityClass
public final class MetricHeaderTransformer {

    /**
     * The puppet headers describe the upstream worker. Its timing is recorded both as processing
     * time and as delivery time, while the end step records only processing time.
     */
    public static <K, V> KStream<K, V> transformStartHeaders(KStream<K, V> stream, WorkerMetrics metrics, String puppetTask) {
        return new HeaderTransformer(
                new HostnameHeaderInjector(Constants.Sop.HEADER_ID)
                        .andThen(new DateTimeHeaderInjector(Constants.Sop.HEADER_START))
                        .andThen(new WorkerProcessingTimeFiller(
                                Constants.Puppet.WORKER_TYPE,
                                puppetTask,
                                Constants.Puppet.HEADER_ID,
                                Constants.Puppet.HEADER_START,
                                Constants.Puppet.HEADER_END,
                                workerProcessingTime -> {
                                    metrics.recordProcessingTime(workerProcessingTime);
                                    metrics.recordDeliveryTime(workerProcessingTime);
                                }
                        ))
        ).apply(stream);
    }

    public static <K, V> KStream<K, V> transformEndHeaders(KStream<K, V> stream, WorkerMetrics metrics, String sopWorkerType, String sopTask) {
        return new HeaderTransformer(
                new DateTimeHeaderInjector(Constants.Sop.HEADER_END)
                        .andThen(new WorkerProcessingTimeFiller(
                                sopWorkerType,
                                sopTask,
                                Constants.Sop.HEADER_ID,
                                Constants.Sop.HEADER_START,
                                Constants.Sop.HEADER_END,
                                metrics::recordProcessingTime
                        ))
        ).apply(stream);
    }
}
