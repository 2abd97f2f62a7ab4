package ru.brivaren.melbet.odds.api.store;

import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;

import ru.brivaren.melbet.support.kafka.domain.OddsKey;

/**
 * Gives the global stores of the running Kafka Streams program.
 */
public interface KafkaStoreProvider {

    ReadOnlyKeyValueStore<OddsKey, Double> getOutcomeOddsStore();
}
