/*
 * Gives read-only access to the Kafka Streams key-value store holding live sport event maps under
 * string keys.
 */
package ru.brivaren.melbet.scraper.output.processor.service;

import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;

import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;

public interface KafkaStoreProvider {

    ReadOnlyKeyValueStore<String, SportEventMap> getLiveSportEventStore();
}
