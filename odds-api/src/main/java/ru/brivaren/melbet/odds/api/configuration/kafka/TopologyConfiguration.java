/*
 * Builds the Kafka Streams application outside the "test" profile. Each store topic is
 * materialized as a named global table, and the score and odds topics are copied straight into
 * their store topics. The event-state topic splits by key status: live records are copied into the
 * state store topic, and finished records produce tombstones that remove that event's live entries
 * from all three store topics. The KafkaStoreProvider bean wraps the factory bean that runs the
 * topology. The finished branch uses it to look up the live odds it must delete.
 */
package ru.brivaren.melbet.odds.api.configuration.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafkaStreams;
import org.springframework.kafka.config.KafkaStreamsConfiguration;
import org.springframework.kafka.config.StreamsBuilderFactoryBean;
import org.springframework.kafka.support.KafkaStreamBrancher;
import org.springframework.kafka.support.serializer.JsonSerde;

import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.odds.api.store.impl.KafkaStoreProviderImpl;
import ru.brivaren.melbet.odds.api.utils.KafkaStoreUtils;
import ru.brivaren.melbet.support.kafka.domain.EventKey;
import ru.brivaren.melbet.support.kafka.domain.EventScore;
import ru.brivaren.melbet.support.kafka.domain.EventState;
import ru.brivaren.melbet.support.kafka.domain.OddsKey;
import ru.brivaren.melbet.support.kafka.serde.EventKeySerde;
import ru.brivaren.melbet.support.kafka.serde.OddsKeySerde;

@Configuration
@Profile("!test")
@EnableKafkaStreams
@AllArgsConstructor
public class TopologyConfiguration {

    private final ObjectMapper objectMapper;
    private final KafkaProperties kafkaProperties;
    private final ApplicationContext applicationContext;

    // Spring Kafka's @EnableKafkaStreams looks up its Streams configuration under exactly this
    // bean name, so renaming it breaks startup.
    @Bean(name = "defaultKafkaStreamsConfig")
    KafkaStreamsConfiguration getStreamsConfig() {
        Map<String, Object> props = new HashMap<>();
        KafkaProperties.Props configProps = kafkaProperties.getProps();
        props.put(CommonClientConfigs.CLIENT_ID_CONFIG, configProps.getClientId());
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, configProps.getApplicationId());
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, configProps.getBootstrapServers());
        // Record timestamps are replaced by processing wall-clock time rather than taken from the
        // records.
        props.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, WallclockTimestampExtractor.class);
        return new KafkaStreamsConfiguration(props);
    }

    @Bean
    public Topology buildTopology(@Autowired StreamsBuilder streamsBuilder) {
        KafkaProperties.Bindings bindings = kafkaProperties.getBindings();
        // A global table loads its store topic in full on every instance, and the globalStore name
        // is how the stores are later looked up.
        streamsBuilder.globalTable(
                bindings.getEventState().getStoreTopic(),
                Materialized.
                        <EventKey, EventState, KeyValueStore<Bytes, byte[]>>
                                as(bindings.getEventState().getGlobalStore()).
                                withKeySerde(new EventKeySerde()).
                                withValueSerde(new JsonSerde(EventState.class, objectMapper)));
        streamsBuilder.globalTable(
                bindings.getEventScore().getStoreTopic(),
                Materialized.
                        <EventKey, EventScore, KeyValueStore<Bytes, byte[]>>
                                as(bindings.getEventScore().getGlobalStore()).
                                withKeySerde(new EventKeySerde()).
                                withValueSerde(new JsonSerde(EventScore.class, objectMapper)));
        // Odds values are plain doubles, so a null written to this topic deletes the key from the
        // table.
        streamsBuilder.globalTable(
                bindings.getOutcomeOdds().getStoreTopic(),
                Materialized.
                        <OddsKey, Double, KeyValueStore<Bytes, byte[]>>
                                as(bindings.getOutcomeOdds().getGlobalStore()).
                                withKeySerde(new OddsKeySerde()).
                                withValueSerde(Serdes.Double()));

        // No Consumed or Produced is given, so these copies use the configured default serdes, not
        // EventKeySerde, OddsKeySerde or JsonSerde.
        streamsBuilder.stream(bindings.getEventScore().getTopic()).to(
                bindings.getEventScore().getStoreTopic());
        streamsBuilder.stream(bindings.getOutcomeOdds().getTopic()).to(
                bindings.getOutcomeOdds().getStoreTopic());

        // The brancher below has no default branch, so records whose key status is neither "live"
        // nor "finished" are dropped.
        KStream<EventKey, EventState> eventStateStream = streamsBuilder.stream(
                bindings.getEventState().getTopic(),
                Consumed.with(new EventKeySerde(), new JsonSerde(EventState.class, objectMapper)));

        // Live states go to the store; finished events clear the corresponding live records
        new KafkaStreamBrancher<EventKey, EventState>()
                .branch((eventKey, eventState) -> "live".equals(eventKey.getStatus()),
                        live -> live.to(
                                bindings.getEventState().getStoreTopic(),
                                Produced.with(new EventKeySerde(), new JsonSerde(EventState.class, objectMapper))))
                .branch((eventKey, eventState) -> "finished".equals(eventKey.getStatus()),
                        finished -> {
                            // Each call attaches its own pipeline to the same finished stream, so
                            // every finished record feeds all three.
                            processFinishedOutcomeOdds(finished);
                            processFinishedEventScore(finished);
                            processFinishedEventState(finished);
                        }).onTopOf(eventStateStream);

        // Build runs only after every source, table and sink above is defined, because later
        // additions would not be part of this Topology.
        return streamsBuilder.build();
    }

    // Built from the factory bean so that it can reach the KafkaStreams instance once the factory
    // has started it.
    @Bean
    public KafkaStoreProvider kafkaStoreProvider(@Autowired StreamsBuilderFactoryBean streamsBuilderFactoryBean){
        return new KafkaStoreProviderImpl(streamsBuilderFactoryBean, kafkaProperties);
    }

    // Writes tombstones for all live outcome odds of the finished event
    private void processFinishedOutcomeOdds(KStream<EventKey, EventState> kStream) {
        kStream.
                flatMap((k, v) -> {
                    List<KeyValue<OddsKey, Double>> list = new ArrayList<>();
                    KafkaStoreUtils.getOutcomeOdds(
                            applicationContext.getBean(KafkaStoreProvider.class),
                            "live",
                            k.getSportId(),
                            k.getEventId()).
                            forEachRemaining(kv -> list.add(KeyValue.pair(kv.key, kv.value)));
                    return list;
                }).
                mapValues(v -> (Double)null).
                to(kafkaProperties.getBindings().getOutcomeOdds().getStoreTopic(),
                        Produced.with(new OddsKeySerde(),
                                new Serdes.DoubleSerde()));
    }

    // Writes a tombstone for the live score of the finished event
    private void processFinishedEventScore(KStream<EventKey, EventState> kStream) {
        kStream.
                map((k, v) -> {
                    // The incoming key has status "finished", but the store holds the live key.
                    // For example, (finished, sport 1, event 42) is rewritten to (live, 1, 42) so
                    // that the tombstone hits the right entry.
                    EventKey liveEventKey = EventKey.builder().
                            status("live").
                            sportId(k.getSportId()).
                            eventId(k.getEventId()).
                            build();
                    return KeyValue.pair(liveEventKey, (EventScore)null);
                }).
                to(kafkaProperties.getBindings().getEventScore().getStoreTopic(),
                        Produced.with(new EventKeySerde(),
                                new JsonSerde(EventScore.class, objectMapper)));
    }

    // Writes a tombstone for the live state of the finished event
    private void processFinishedEventState(KStream<EventKey, EventState> kStream) {
        kStream.map((k, v) -> {
            // This is the same live-key rewrite as for scores. Without it, the tombstone would
            // target the "finished" key, which the live branch never writes, and the live state
            // would stay in the store.
            EventKey liveEventKey = EventKey.builder().
                    status("live").
                    sportId(k.getSportId()).
                    eventId(k.getEventId()).
                    build();
            return KeyValue.pair(liveEventKey, (EventState)null);
        }).to(kafkaProperties.getBindings().getEventState().getStoreTopic(),
                Produced.with(new EventKeySerde(), new JsonSerde(EventState.class, objectMapper)));
    }
}
