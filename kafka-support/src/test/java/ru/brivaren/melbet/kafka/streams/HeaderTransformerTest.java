package ru.brivaren.melbet.kafka.streams;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TopologyTestDriver;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.test.TestRecord;
import org.junit.jupiter.api.Test;

import ru.brivaren.melbet.metrics.worker.WorkerProcessingTime;

/**
 * Tests the header consumers used in stream topologies by piping one record through Kafka's
 * TopologyTestDriver, which needs no broker. run() applies a HeaderTransformer built from the
 * given consumer to the stream from topic "in", writes the result to "out", checks that the value
 * passed through unchanged and returns the output headers. The first test chains injectors and
 * cleaners and checks each header key. The second checks that the processing-time filler reports a
 * time when the worker id and start headers are present, and nothing when the id is missing.
 */
class HeaderTransformerTest {

    /** Pipes one record with these headers through a stream transformed by the consumer; returns the output headers. */
    private static Headers run(Consumer<Headers> consumer, Header... headers) {
        StreamsBuilder builder = new StreamsBuilder();
        new HeaderTransformer(consumer)
                .apply(builder.stream("in", Consumed.with(Serdes.String(), Serdes.String())))
                .to("out", Produced.with(Serdes.String(), Serdes.String()));
        Properties props = new Properties();
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, "header-transformer-test");
        // The config requires a bootstrap address, but the test driver never contacts it.
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        try (TopologyTestDriver driver = new TopologyTestDriver(builder.build(), props)) {
            driver.createInputTopic("in", new StringSerializer(), new StringSerializer())
                    .pipeInput(new TestRecord<>("k", "v", new RecordHeaders(headers)));
            TestRecord<String, String> out = driver
                    .createOutputTopic("out", new StringDeserializer(), new StringDeserializer()).readRecord();
            assertEquals("v", out.value());
            return out.headers();
        }
    }

    private static Header header(String key, String value) {
        return new RecordHeader(key, value.getBytes(UTF_8));
    }

    /**
     * Collects every value of one key in header order, so a repeated key shows up as separate
     * entries.
     */
    private static List<String> values(Headers headers, String key) {
        return StreamSupport.stream(headers.headers(key).spliterator(), false)
                .map(h -> new String(h.value(), UTF_8)).collect(Collectors.toList());
    }

    @Test
    void injectorsAndCleanersRewriteAppendAndRemoveHeaders() throws Exception {
        // Each consumer in the chain sees the headers as the one before it left them.
        Headers out = run(new HostnameHeaderInjector("host")
                        .andThen(new DateTimeHeaderInjector("time"))
                        .andThen(new HeaderInjector("kept", () -> "new".getBytes(UTF_8), false))
                        .andThen(new TypeIdHeaderCleaner())
                        .andThen(new HeaderCleaner("gone")),
                header("host", "old"), header("kept", "old"), header("gone", "1"), header("gone", "2"),
                header(TypeIdHeaderCleaner.TYPEID_HEADER_KEY, "some.Dto"), header("other", "o"));

        // The old host value is gone and only the local host name remains, so the hostname
        // injector replaces existing values.
        assertEquals(List.of(InetAddress.getLocalHost().getHostName()), values(out, "host"));
        List<String> time = values(out, "time");
        assertEquals(1, time.size());
        // The injected time must parse as an ISO offset date-time no more than 30 seconds in the
        // past.
        Duration age = Duration.between(OffsetDateTime.parse(time.get(0)), OffsetDateTime.now());
        assertTrue(!age.isNegative() && age.getSeconds() < 30, "time header is now: " + time);
        // With its last argument false, this injector adds its value after the existing one
        // instead of replacing it.
        assertEquals(List.of("old", "new"), values(out, "kept"));
        // Both values of the duplicated "gone" key are removed.
        assertEquals(List.of(), values(out, "gone"));
        assertEquals(List.of(), values(out, TypeIdHeaderCleaner.TYPEID_HEADER_KEY));
        // A header that no consumer names passes through untouched.
        assertEquals(List.of("o"), values(out, "other"));
    }

    @Test
    void processingTimeFillerReportsOnlyFilledHeaders() {
        // The filler passes each result it reports to this list.
        List<WorkerProcessingTime> results = new ArrayList<>();
        // as a topology stamps the end: the date-time injector first, then the filler reads all three headers
        Consumer<Headers> chain = new DateTimeHeaderInjector("w.end")
                .andThen(new WorkerProcessingTimeFiller("puppet", "overview", "w.id", "w.start", "w.end", results::add));
        // The same start header is reused in both runs.
        Header start = header("w.start", "2024-05-01T10:00:00+03:00");

        run(chain, header("w.id", "worker-1"), start, header("other", "x"));
        // The first run carries all three headers, so exactly one time is reported.
        assertEquals(1, results.size());
        WorkerProcessingTime time = results.get(0);
        assertEquals(List.of("puppet", "overview", "worker-1"), List.of(time.getWorkerType(), time.getTask(), time.getWorkerId()));
        assertEquals(OffsetDateTime.parse("2024-05-01T10:00:00+03:00"), time.getStart());
        // The end comes from the injected current time, which is later than the fixed start.
        assertTrue(time.getEnd().isAfter(time.getStart()) && !time.getProcessingTime().isNegative());

        // no worker id header: the filler builds an unfilled time and passes nothing on
        run(chain, start);
        // The count stays at the single result from the first run.
        assertEquals(1, results.size());
    }
}
