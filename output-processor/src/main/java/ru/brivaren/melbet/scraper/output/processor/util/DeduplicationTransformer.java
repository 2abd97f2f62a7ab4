/*
 * Filters repeat records in a Kafka Streams value transform by remembering each event id, keyed at
 * the record timestamp, in a window store. transform derives the id, asks isDuplicate whether that
 * id was stored within the last maintainDurationPerEventInMs of the current record time, and if
 * not stores it through rememberNewEvent. init must run first so that the context and the store
 * are set, and the store must be registered under storeName with event-id keys and Long values.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import org.apache.kafka.streams.kstream.KeyValueMapper;
import org.apache.kafka.streams.kstream.ValueTransformerWithKey;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.state.WindowStore;
import org.apache.kafka.streams.state.WindowStoreIterator;

/**
 * Simple duplicates filter based on windows store.
 * For every processed event checks whether such event was recently processed
 * If so drops it, otherwise remembers it and passes forward
 *
 * @param <K> key
 * @param <V> value type
 * @param <E> event id type
 * @see WindowStore
 */
public class DeduplicationTransformer<K, V, E> implements ValueTransformerWithKey<K, V, V> {

    private final String storeName;
    private ProcessorContext context;

    /**
     * Only whether a key exists in a time range matters; the stored Long is always 0.
     */
    private WindowStore<E, Long> eventIdStore;
    private final long maintainDurationPerEventInMs;
    private final KeyValueMapper<K, V, E> idExtractor;

    /**
     * @param maintainDurationPerEventInMs how long to remember events
     * @param idExtractor                  function to extract event identifier to distinguish duplicates
     * @param storeName                    state store name
     */
    public DeduplicationTransformer(long maintainDurationPerEventInMs,
                                    KeyValueMapper<K, V, E> idExtractor,
                                    String storeName) {
        this.storeName = storeName;
        if (maintainDurationPerEventInMs < 1) {
            throw new IllegalArgumentException("maintain duration per event must be >= 1");
        }
        this.maintainDurationPerEventInMs = maintainDurationPerEventInMs;
        this.idExtractor = idExtractor;
    }

    @Override
    public void init(ProcessorContext context) {
        this.context = context;
        eventIdStore = context.getStateStore(storeName);
    }

    @Override
    public V transform(K key, V value) {
        // A null id turns the check off: the record passes and nothing is stored.
        E eventId = idExtractor.apply(key, value);
        V output;
        if (eventId == null) {
            output = value;
        } else {
            if (isDuplicate(eventId)) {
                // A duplicate comes out as a null value, which the downstream topology has to
                // filter out to actually drop the record.
                output = null;
            } else {
                output = value;
                rememberNewEvent(eventId, context.timestamp());
            }
        }
        return output;
    }

    private boolean isDuplicate(E eventId) {
        long eventTime = context.timestamp();
        // The range is inclusive and ends at the current record time. For example, a duration of
        // 60000 and a timestamp of 100000 search 40000..100000, so an earlier copy at 39999 no
        // longer counts. Try-with-resources closes the iterator.
        try (WindowStoreIterator<Long> timeIterator = eventIdStore.fetch(
                eventId,
                eventTime - maintainDurationPerEventInMs,
                eventTime)
        ) {
            return timeIterator.hasNext();
        }
    }

    private void rememberNewEvent(E eventId, long timestamp) {
        eventIdStore.put(eventId, 0L, timestamp);
    }

    @Override
    public void close() {
    }
}
