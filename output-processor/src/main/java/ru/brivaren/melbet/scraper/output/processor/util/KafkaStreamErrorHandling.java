/*
 * Wraps a per-record mapping step so that a RuntimeException sends the record to a separate error
 * stream instead of failing the stream. map and mapValues both delegate to process, which runs the
 * function inside mapValues and tags each outcome as a ProcessResult. It then branches failures to
 * the caller's consumer as a ProcessError holding the original value, and returns the successful
 * branch unwrapped.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.KeyValueMapper;
import org.apache.kafka.streams.kstream.ValueMapperWithKey;
import org.springframework.kafka.support.KafkaStreamBrancher;

@Slf4j
public final class KafkaStreamErrorHandling {

    private KafkaStreamErrorHandling() {
    }

    public static <K, V, KR, VR> KStream<KR, VR> map(KStream<K, V> stream,
                                                   KeyValueMapper<K, V, KeyValue<KR, VR>> mapper,
                                                   Consumer<KStream<K, ProcessError<V>>> errorStreamConsumer) {
        // Failures never reach this map, so getResult here is always the mapper's output.
        return process(stream, mapper::apply, errorStreamConsumer)
                .map((key, result) -> result.getResult());
    }

    public static <K, V, VR> KStream<K, VR> mapValues(KStream<K, V> stream,
                                                      ValueMapperWithKey<K, V, VR> mapper,
                                                      Consumer<KStream<K, ProcessError<V>>> errorStreamConsumer) {
        return process(stream, mapper::apply, errorStreamConsumer)
                .mapValues((key, result) -> result.getResult());
    }

    private static <K, V, R> KStream<K, ProcessResult<V, R>> process(KStream<K, V> stream,
                                                             BiFunction<K, V, R> processFunction,
                                                             Consumer<KStream<K, ProcessError<V>>> errorStreamConsumer) {
        KStream<K, ProcessResult<V, R>> processResultStream = stream.mapValues((k, v) -> {
            try {
                return ProcessResult.successful(v, processFunction.apply(k, v));
            } catch (RuntimeException e) {
                log.warn("Stream processing error", e);
                return ProcessResult.failed(v, e);
            }
        });
        // The holder lets the default-branch lambda hand its stream out. onTopOf builds the
        // branches immediately, so the holder is filled before the get below.
        AtomicReference<KStream<K, ProcessResult<V, R>>> result = new AtomicReference<>();
        new KafkaStreamBrancher<K, ProcessResult<V, R>>()
                .branch((key, value) -> value.hasError(),
                        ks -> errorStreamConsumer.accept(
                                ks.mapValues((key, value) -> new ProcessError<>(value.getValue(), value.getError()))
                        ))
                .defaultBranch(result::set)
                .onTopOf(processResultStream);
        return result.get();
    }

    @Getter
    @AllArgsConstructor
    public static class ProcessError<V> {
        /**
         * The original input value that failed, kept so the error sink can emit it again.
         */
        private final V value;
        private final RuntimeException error;
    }

    @Getter
    @AllArgsConstructor
    private static class ProcessResult<V, R> {
        private final V value;
        private final R result;
        /**
         * Null exactly when the function completed; hasError relies on this.
         */
        private final RuntimeException error;

        static <V, R> ProcessResult<V, R> successful(V value, R result) {
            return new ProcessResult<>(value, result, null);
        }

        static <K, V, R> ProcessResult<V, R> failed(V value, RuntimeException error) {
            return new ProcessResult<>(value, null, error);
        }

        boolean hasError() {
            return error != null;
        }
    }
}
