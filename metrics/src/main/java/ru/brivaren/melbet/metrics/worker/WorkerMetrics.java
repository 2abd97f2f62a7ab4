/*
 * Records worker task timings as Micrometer distribution summaries. Each method takes a
 * WorkerProcessingTime, turns one of its durations into whole milliseconds and passes it to
 * recordAmount, tagged with worker type, worker id and task on top of the base class's group tag.
 */
package ru.brivaren.melbet.metrics.worker;

import lombok.extern.slf4j.Slf4j;

import ru.brivaren.melbet.metrics.AbstractMetrics;

@Slf4j
public class WorkerMetrics extends AbstractMetrics {

    private static final String WORKER_PROCESSING_TIME_METRIC_NAME = "worker.processing.time";
    private static final String WORKER_PROCESSING_TIME_METRIC_DESCRIPTION =
            "The time (in millis) that the worker took for processing one task";

    private static final String WORKER_DELIVERY_TIME_METRIC_NAME = "worker.delivery.time";
    private static final String WORKER_DELIVERY_TIME_METRIC_DESCRIPTION =
            "The time (in millis) that took for delivery the worker's task result";

    private static final String WORKER_TYPE_TAG = "worker.type";
    private static final String WORKER_ID_TAG = "worker.id";
    private static final String WORKER_TASK_TAG = "worker.task";


    /**
     * The duration runs from start to end, and toMillis truncates, so 1999 microseconds is
     * recorded as 1.
     */
    public void recordProcessingTime(WorkerProcessingTime processingTime) {

        super.recordAmount(WORKER_PROCESSING_TIME_METRIC_NAME,
                WORKER_PROCESSING_TIME_METRIC_DESCRIPTION,
                processingTime.getProcessingTime().toMillis(),
                WORKER_TYPE_TAG, processingTime.getWorkerType(),
                WORKER_ID_TAG, processingTime.getWorkerId(),
                WORKER_TASK_TAG, processingTime.getTask());

    }

    /**
     * Delivery time runs from end to the moment of this call, so call it once the result has been
     * delivered; a null end throws.
     */
    public void recordDeliveryTime(WorkerProcessingTime processingTime) {

        super.recordAmount(WORKER_DELIVERY_TIME_METRIC_NAME,
                WORKER_DELIVERY_TIME_METRIC_DESCRIPTION,
                processingTime.getDeliveryTime().toMillis(),
                WORKER_TYPE_TAG, processingTime.getWorkerType(),
                WORKER_ID_TAG, processingTime.getWorkerId(),
                WORKER_TASK_TAG, processingTime.getTask());
    }

}
