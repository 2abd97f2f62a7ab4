/*
 * Lets an implementer describe a stateful flat-map step by supplying a store name, key and value
 * serdes, and a per-record transform. transformStream registers an in-memory key-value store under
 * that name and wires a flatTransform whose transformer passes each record, together with the
 * task's store, to that transform. The implementer's init runs once for each transformer instance,
 * after the store has been fetched.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Transformer;
import org.apache.kafka.streams.processor.ProcessorContext;
import org.apache.kafka.streams.state.KeyValueBytesStoreSupplier;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.streams.state.StoreBuilder;
import org.apache.kafka.streams.state.Stores;

public interface FlatKeyValStoreTransformer<SK, SV, IK, IV, RK, RV> {

    String storeName();

    Serde<SK> storeKeySerde();

    Serde<SV> storeValueSerde();

    /**
     * Called once per input record; the result keys and values may differ in type from both the
     * input and the store.
     */
    Iterable<KeyValue<RK, RV>> transform(IK key, IV value, KeyValueStore<SK, SV> stateStore);

    default void init(ProcessorContext context) {
        //do nothing
    }

    default void close() {
        //do nothing
    }

    default KStream<RK, RV> transformStream(StreamsBuilder builder, KStream<IK, IV> input) {
        String storeName = storeName();

        KeyValueBytesStoreSupplier storeSupplier = Stores.inMemoryKeyValueStore(storeName);
        StoreBuilder<KeyValueStore<SK, SV>> storeBuilder = Stores.keyValueStoreBuilder(storeSupplier, storeKeySerde(), storeValueSerde());
        // The store is added to the builder so that the flatTransform below can connect to it by
        // name.
        builder.addStateStore(storeBuilder);

        // The supplier builds a new transformer for each stream task, so each task keeps its own
        // store handle; passing storeName attaches the store to this processor.
        return input.flatTransform(() -> new Transformer<IK, IV, Iterable<KeyValue<RK, RV>>>() {

            private KeyValueStore<SK, SV> stateStore;

            @Override
            public void init(ProcessorContext context) {
                // The store is fetched before the implementer's init runs, so the store is already
                // set when the first record reaches transform.
                stateStore = context.getStateStore(storeName);
                FlatKeyValStoreTransformer.this.init(context);
            }

            @Override
            public Iterable<KeyValue<RK, RV>> transform(IK key, IV value) {
                // Each returned pair becomes one output record, and an empty iterable emits
                // nothing for this input.
                return FlatKeyValStoreTransformer.this.transform(key, value, stateStore);
            }

            @Override
            public void close() {
                //do nothing
            }
        }, storeName);
    }
}
