/*
 * Resolves queryable Kafka Streams stores by name. The live getter takes the store name configured
 * for the live-overview task type and asks the streams instance held by the Spring factory bean
 * for a read-only key-value view of it.
 */
package ru.brivaren.melbet.scraper.output.processor.service.impl;

import lombok.AllArgsConstructor;

import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;

import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.service.KafkaStoreProvider;

@AllArgsConstructor
public class KafkaStoreProviderImpl implements KafkaStoreProvider {

    private final StreamsBuilderFactoryBean streamsBuilderFactoryBean;
    private final ScraperKafkaProperties scraperKafkaProperties;

    @Override
    public ReadOnlyKeyValueStore<String, SportEventMap> getLiveSportEventStore() {
        return store(scraperKafkaProperties.getStores().get(TaskType.LIVE_OVERVIEW));
    }

    /**
     * K and V are inferred from the caller's expected type and are not checked against the serdes
     * the store was built with.
     */
    private <K, V> ReadOnlyKeyValueStore<K, V> store(String storeName) {
        // Kafka Streams rejects the query while the store is not queryable, for example before the
        // streams have started or during a rebalance.
        return streamsBuilderFactoryBean.getKafkaStreams()
                .store(storeName, QueryableStoreTypes.keyValueStore());
    }
}
