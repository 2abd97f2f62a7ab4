/*
 * Keeps the latest odds per event key in a state store and emits, for each incoming parsed event,
 * either its full odds or the result of comparing them with the previous snapshot. The store's
 * name comes from the stores configured for LIVE_DETAIL, and its values are serialized as JSON
 * maps.
 */
package ru.brivaren.melbet.scraper.manager.messaging.impl;

import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Component;

import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.manager.domain.ParsedDetailedEvent;
import ru.brivaren.melbet.scraper.manager.util.MapComparator;
import ru.brivaren.melbet.scraper.manager.util.SingleKeyValStoreTransformer;

@Component
@AllArgsConstructor
public class DetailsTransformer implements
    SingleKeyValStoreTransformer<String, Map<String, Double>, String, ParsedDetailedEvent, String, Map<String, Double>> {

    private final ScraperKafkaProperties scraperKafkaProperties;

    @Override
    public String storeName() {
        return scraperKafkaProperties.getStores().get(TaskType.LIVE_DETAIL);
    }

    @Override
    public Serde<String> storeKeySerde() {
        return Serdes.String();
    }

    @Override
    public Serde<Map<String, Double>> storeValueSerde() {
        return new JsonSerde(Map.class);
    }

    @Override
    public KeyValue<String, Map<String, Double>> transform(
        String key,
        ParsedDetailedEvent value,
        KeyValueStore<String, Map<String, Double>> odds
    ) {
        // The previous snapshot is read before the put overwrites it, so each message is compared
        // with the one just before it for the same key.
        Map<String, Double> oldValues = odds.get(key);
        Map<String, Double> currentValues = value.getOdds();
        odds.put(key, currentValues);
        // The first event for a key has nothing to compare against, so its whole odds map is
        // emitted.
        if (oldValues == null) {
            return KeyValue.pair(key, currentValues);
        }
        return KeyValue.pair(key, MapComparator.diff(oldValues, currentValues));
    }
}
