package ru.brivaren.melbet.odds.api.store.impl;

import lombok.AllArgsConstructor;

import org.apache.kafka.streams.StoreQueryParameters;
import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;

import ru.brivaren.melbet.odds.api.configuration.kafka.KafkaProperties;
import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;

/**
 * Looks the global stores up by their configured names on each call, since the KafkaStreams
 * instance exists only once the factory bean has started it.
 */
@AllArgsConstructor
public class KafkaStoreProviderImpl implements KafkaStoreProvider {

    private final StreamsBuilderFactoryBean streamsBuilderFactoryBean;
    private final KafkaProperties kafkaProperties;

    @Override
    public ReadOnlyKeyValueStore<OddsKey, Double> getOutcomeOddsStore() {
        return streamsBuilderFactoryBean.getKafkaStreams().store(
                StoreQueryParameters.fromNameAndType(
                        kafkaProperties.getBindings().getOutcomeOdds().getGlobalStore(),
                        QueryableStoreTypes.keyValueStore()));
    }
}
