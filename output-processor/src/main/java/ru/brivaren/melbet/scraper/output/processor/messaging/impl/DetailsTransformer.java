/*
 * Keeps the last full odds map per record key in a Kafka Streams key-value store and emits what
 * changed. On each event it reads the previous map, overwrites it with the new odds (keyed by each
 * outcome's string form), then returns either the full map or MapComparator's diff against the
 * old one.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.parser.ParsedEventDetails;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.util.MapComparator;
import ru.brivaren.melbet.scraper.output.processor.util.SingleKeyValStoreTransformer;

@Component
@AllArgsConstructor
public class DetailsTransformer implements SingleKeyValStoreTransformer<String, Map<String,Double>, String, ParsedEventDetails, String, Map<String,Double>> {

    private final ScraperKafkaProperties scraperKafkaProperties;

    @Override
    public String storeName() {
        // The store name comes from configuration keyed by TaskType.LIVE_DETAIL, so that entry
        // must be present for the store to be named.
        return scraperKafkaProperties.getStores().get(TaskType.LIVE_DETAIL);
    }

    @Override
    public Serde<String> storeKeySerde() {
        return Serdes.String();
    }

    @Override
    public Serde<Map<String, Double>> storeValueSerde() {
        // Values are stored as JSON-serialised maps.
        return new JsonSerde<>(Map.class);
    }

    @Override
    public KeyValue<String, Map<String, Double>> transform(String key,
                                                           ParsedEventDetails value,
                                                           KeyValueStore<String, Map<String, Double>> stateStore) {
        Map<String, Double> oldValues = stateStore.get(key);
        Map<String, Double> odds= value.getOdds().entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue));
        // The full new odds are stored, not the diff, so the next event is compared against the
        // latest snapshot rather than the accumulated changes.
        stateStore.put(key, odds);

        // With no stored entry for the key, every odd counts as new, so the whole map is emitted.
        // For example, a first event with {"win": 1.5} emits {"win": 1.5}.
        if(oldValues == null) {
            return KeyValue.pair(key,odds);
        } else {
            return KeyValue.pair(key,MapComparator.diff(oldValues,odds));
        }
    }
}
