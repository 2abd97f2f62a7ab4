/*
 * Sends records from an error stream to a Kafka topic, restoring the original value and describing
 * the failure in record headers. accept adds a value transformer that reads the exception from
 * each ProcessError and writes it as headers on the current record through the processor context.
 * It then forwards the bare value to topic with the given serdes.
 */
package ru.brivaren.melbet.scraper.output.processor.util;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.kstream.ValueTransformer;
import org.apache.kafka.streams.processor.ProcessorContext;

import ru.brivaren.melbet.kafka.streams.HeaderInjector;

@AllArgsConstructor
public class ToTopicErrorStreamConsumer<K, V> implements Consumer<KStream<K, KafkaStreamErrorHandling.ProcessError<V>>> {

    public static final String ERR_HEADER_NAME = "error";
    public static final String STACKTRACE_HEADER_NAME = "stacktrace";

    private final String topic;
    private final Serde<K> keySerde;
    private final Serde<V> valueSerde;

    @Override
    public void accept(KStream<K, KafkaStreamErrorHandling.ProcessError<V>> errorStream) {
        errorStream.transformValues( () ->
            new ValueTransformer<KafkaStreamErrorHandling.ProcessError<V>, V>() {

                // Set in init; headers() then refers to the record currently being transformed.
                private ProcessorContext context;

                @Override
                public void init(ProcessorContext context) {
                    this.context = context;
                }

                @Override
                public V transform(KafkaStreamErrorHandling.ProcessError<V> value) {
                    // The error header holds the exception's toString, and the stacktrace header
                    // holds its frames joined by newlines. Frames of any cause are not included,
                    // and getBytes uses the platform default charset.
                    new HeaderInjector(ERR_HEADER_NAME, () -> value.getError().toString().getBytes())
                            .andThen(
                                    new HeaderInjector(STACKTRACE_HEADER_NAME, () -> Arrays.stream(value.getError().getStackTrace())
                                            .map(StackTraceElement::toString)
                                    .collect(Collectors.joining("\n"))
                                            .getBytes()))
                            .accept(context.headers());
                    // The value is the original input, so it must match valueSerde.
                    return value.getValue();
                }

                @Override
                public void close() {
                }
            }
        )
                .to(topic, Produced.with(keySerde, valueSerde));
    }
}
