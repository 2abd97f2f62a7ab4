/*
 * Immutable, builder-made record of one worker task's identity and its start and end timestamps,
 * from which processing and delivery durations are derived; isFilled reports whether every field
 * is set.
 */
package ru.brivaren.melbet.metrics.worker;

import java.time.Duration;
import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class WorkerProcessingTime {

    private final String workerType;

    private final String task;

    private final String workerId;

    private final OffsetDateTime start;

    private final OffsetDateTime end;


    public boolean isFilled() {
        return workerType != null && task != null && workerId != null &&
                start != null && end != null;
    }

    public Duration getProcessingTime() {
        return Duration.between(start, end);
    }

    public Duration getDeliveryTime() {
        // Reads the clock on each call, so later calls return longer durations.
        return Duration.between(end, OffsetDateTime.now());
    }


}
