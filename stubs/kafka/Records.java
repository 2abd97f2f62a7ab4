// Writes or reads records on the real broker for local runs (called by kafka.sh produce and
// kafka.sh consume; run as a single source file on the broker's classpath). Keys and text values are
// UTF-8; --double writes/reads values with Kafka's DoubleSerializer/DoubleDeserializer.
//   java -cp <classpath> Records.java produce BOOTSTRAP [--double] TOPIC KEY VALUE [HEADER=VALUE...]
//       VALUE '-' reads the whole of stdin
//   java -cp <classpath> Records.java consume BOOTSTRAP [--double] TOPIC TIMEOUT_MS
//       prints headers<TAB>key<TAB>value of every record from the beginning ("null" for a tombstone)
//       and stops once no record came for TIMEOUT_MS
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.DoubleSerializer;

/**
 * Reads mode, bootstrap address, optional --double flag and topic from args in that fixed order,
 * then either produces one record or passes on to consume. The producer waits on the send future,
 * so the printed partition and offset come from the broker's acknowledgement. Header arguments
 * split at their first '=', so header values may contain '='. Consume assigns every partition of
 * the topic itself and seeks to the start instead of joining a consumer group.
 */
public class Records {
    public static void main(String[] args) throws Exception {
        int i = 0;
        String mode = args[i++];
        Properties props = new Properties();
        props.put("bootstrap.servers", args[i++]);
        boolean asDouble = args[i].equals("--double");
        if (asDouble) {
            i++;
        }
        String topic = args[i++];
        if (mode.equals("consume")) {
            consume(props, topic, asDouble, Long.parseLong(args[i]));
            return;
        }
        String key = args[i++];
        String text = args[i].equals("-")
                ? new String(System.in.readAllBytes(), StandardCharsets.UTF_8)
                : args[i];
        i++;
        byte[] value = asDouble
                ? new DoubleSerializer().serialize(topic, Double.valueOf(text.trim()))
                : text.getBytes(StandardCharsets.UTF_8);
        ProducerRecord<byte[], byte[]> record =
                new ProducerRecord<>(topic, key.getBytes(StandardCharsets.UTF_8), value);
        for (; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            record.headers().add(args[i].substring(0, eq),
                    args[i].substring(eq + 1).getBytes(StandardCharsets.UTF_8));
        }
        props.put("max.block.ms", "15000");
        try (KafkaProducer<byte[], byte[]> producer =
                     new KafkaProducer<>(props, new ByteArraySerializer(), new ByteArraySerializer())) {
            RecordMetadata m = producer.send(record).get();
            System.out.println("Written to " + m.topic() + "-" + m.partition() + "@" + m.offset());
        }
    }

    private static void consume(Properties props, String topic, boolean asDouble, long timeoutMs) {
        try (KafkaConsumer<byte[], byte[]> consumer =
                     new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> partitions = new ArrayList<>();
            consumer.partitionsFor(topic).forEach(p -> partitions.add(new TopicPartition(topic, p.partition())));
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            int count = 0;
            ConsumerRecords<byte[], byte[]> records;
            while (!(records = consumer.poll(Duration.ofMillis(timeoutMs))).isEmpty()) {
                for (ConsumerRecord<byte[], byte[]> r : records) {
                    String headers = StreamSupport.stream(r.headers().spliterator(), false)
                            .map(h -> h.key() + ":" + new String(h.value(), StandardCharsets.UTF_8))
                            .collect(Collectors.joining(","));
                    String value = r.value() == null ? "null"
                            : asDouble ? String.valueOf(new DoubleDeserializer().deserialize(topic, r.value()))
                            : new String(r.value(), StandardCharsets.UTF_8);
                    System.out.println((headers.isEmpty() ? "NO_HEADERS" : headers) + "\t"
                            + (r.key() == null ? "null" : new String(r.key(), StandardCharsets.UTF_8)) + "\t" + value);
                    count++;
                }
            }
            System.out.println("Read " + count + " records");
        }
    }
}
