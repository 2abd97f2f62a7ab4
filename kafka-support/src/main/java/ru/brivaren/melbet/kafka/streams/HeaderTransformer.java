/*
 * Puts a step into a KStream that hands each record's headers to a Consumer, which edits them in
 * place, and then forwards the value unchanged. apply returns a new stream and leaves the given
 * one as it is, so the returned stream must be used. The supplier creates one transformer per
 * stream task, but every transformer shares this single Consumer instance.
 */
package ru.brivaren.melbet.kafka.streams;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;

import org.apache.kafka.common.header.Headers;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.ValueTransformer;
import org.apache.kafka.streams.processor.ProcessorContext;

/**
 * Компонент, позволяющий преобразовать хэдеры kafka стрима с помощью указанного Consumer.
 */
@AllArgsConstructor
public class HeaderTransformer {
    private final Consumer<Headers> consumer;

    public <K, V> KStream<K, V> apply(KStream<K, V> stream) {
        return stream
                .transformValues(() -> new InternalTransformer<>(this.consumer));

    }

    @RequiredArgsConstructor
    private static class InternalTransformer<V> implements ValueTransformer<V, V> {

        private final Consumer<Headers> consumer;
        /**
         * Assigned in init, which Kafka Streams calls before any transform; transform depends on
         * it.
         */
        private ProcessorContext context;

        @Override
        public void init(ProcessorContext context) {
            this.context = context;
        }

        @Override
        public V transform(V value) {
            // context.headers() are the headers of the record currently being processed, so edits
            // travel downstream with that record. The key is untouched, so no repartitioning is
            // implied.
            consumer.accept(context.headers());
            return value;
        }

        @Override
        public void close() {

        }
    }
}
