/*
 * Builds a WorkerProcessingTime for a fixed worker type and task from one record's headers. It
 * passes the result to resultConsumer only when isFilled reports it complete; otherwise the record
 * yields nothing. Header values are decoded with the platform default charset. Start and end are
 * parsed as ISO offset date-times, and malformed text throws DateTimeParseException out of accept,
 * failing the record's processing inside HeaderTransformer.
 */
package ru.brivaren.melbet.kafka.streams;

import java.time.OffsetDateTime;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;

import ru.brivaren.melbet.metrics.worker.WorkerProcessingTime;

/**
 * Компонент для заполнения объекта WorkerProcessingTime из входящих хэдеров.
 * Является Consumer, чтобы его можно было использовать в HeaderTransformer.
 */
@AllArgsConstructor
public class WorkerProcessingTimeFiller implements Consumer<Headers> {
    private final String workerType;
    private final String task;
    private final String headerWorkerId;
    private final String headerWorkerStart;
    private final String headerWorkerEnd;
    private final Consumer<WorkerProcessingTime> resultConsumer;

    @Override
    public void accept(Headers headers) {
        WorkerProcessingTime.WorkerProcessingTimeBuilder builder = WorkerProcessingTime.builder();
        builder.workerType(workerType);
        builder.task(task);
        // All headers are scanned in order. With a repeated key, each occurrence is passed to the
        // builder, the last one last. Keys matching none of the three names are ignored.
        for (Header header : headers) {
            String key = header.key();
            String value = new String(header.value());
            if (key.equals(headerWorkerId)) {
                builder.workerId(value);
            } else if (key.equals(headerWorkerStart)) {
                // Values written by DateTimeHeaderInjector parse here, because an offset time
                // formatted that way carries no region ID.
                builder.start(OffsetDateTime.parse(value));
            } else if (key.equals(headerWorkerEnd)) {
                builder.end(OffsetDateTime.parse(value));
            }
        }
        WorkerProcessingTime workerProcessingTime = builder.build();
        if (workerProcessingTime.isFilled()) {
            resultConsumer.accept(workerProcessingTime);
        }
    }
}
