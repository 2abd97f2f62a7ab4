/*
 * Runs the real topology from TopologyConfiguration in a test driver with plain string keys and
 * values, so the assertions see the exact text the serdes write. A mocked ApplicationContext gives
 * the finished branch a provider that reads the driver's odds global store. This lets a test check
 * both the tombstones written and what stays queryable afterwards. Each test gets a fresh driver,
 * and that driver is closed after the test.
 */
package ru.brivaren.melbet.odds.api.configuration.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.TestOutputTopic;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import ru.brivaren.melbet.odds.api.store.KafkaStoreProvider;
import ru.brivaren.melbet.odds.api.utils.KafkaStoreUtils;
import ru.brivaren.melbet.test.kafka.TopologyTestDriverEx;

class TopologyConfigurationTest {

    private static final String STATE = "{\"status\":\"2nd half\",\"homeTeam\":\"Home FC\","
            + "\"awayTeam\":\"Away FC\",\"matchStart\":\"2021-05-01 18:00\"}";
    /**
     * Score records are copied to the store topic unchanged, so this text is expected back
     * exactly, not as parsed JSON.
     */
    private static final String SCORE = "{\"score\":{\"home\":1,\"away\":0},\"matchTime\":{\"minutes\":63}}";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private TopologyTestDriverEx driver;
    private TestInputTopic<String, String> stateIn;
    private TestInputTopic<String, String> scoreIn;
    private TestInputTopic<String, Double> oddsIn;
    private TestOutputTopic<String, String> stateStore;
    private TestOutputTopic<String, String> scoreStore;
    private TestOutputTopic<String, Double> oddsStore;
    /**
     * The lambda reads the driver field on each call, so it always uses the driver of the current
     * test, and its store name matches the globalStore that binding sets.
     */
    private final KafkaStoreProvider provider = () -> driver.getKeyValueStore("outcome-odds");

    @BeforeEach
    void setUp() {
        KafkaProperties properties = new KafkaProperties();
        KafkaProperties.Bindings bindings = new KafkaProperties.Bindings();
        bindings.setEventState(binding("event-state"));
        bindings.setEventScore(binding("event-score"));
        bindings.setOutcomeOdds(binding("outcome-odds"));
        properties.setBindings(bindings);
        // Only getBean for KafkaStoreProvider is stubbed, because that is the one lookup
        // processFinishedOutcomeOdds makes.
        ApplicationContext applicationContext = mock(ApplicationContext.class);
        when(applicationContext.getBean(KafkaStoreProvider.class)).thenReturn(provider);

        Properties config = new Properties();
        config.put(StreamsConfig.APPLICATION_ID_CONFIG, "odds-api-test");
        // The driver never connects, but the Streams config still needs a bootstrap server value.
        config.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        driver = new TopologyTestDriverEx(
                new TopologyConfiguration(objectMapper, properties, applicationContext).buildTopology(new StreamsBuilder()),
                config);

        // Keys are written as the raw colon-joined text that EventKeySerde and OddsKeySerde parse,
        // e.g. live:1:42.
        StringSerializer text = new StringSerializer();
        stateIn = driver.createInputTopic("event-state", text, text);
        scoreIn = driver.createInputTopic("event-score", text, text);
        oddsIn = driver.createInputTopic("outcome-odds", text, new DoubleSerializer());
        StringDeserializer textOut = new StringDeserializer();
        stateStore = driver.createOutputTopic("event-state-store", textOut, textOut);
        scoreStore = driver.createOutputTopic("event-score-store", textOut, textOut);
        oddsStore = driver.createOutputTopic("outcome-odds-store", textOut, new DoubleDeserializer());
    }

    @AfterEach
    void tearDown() {
        driver.close();
    }

    @Test
    void liveStateScoreAndOddsReachTheirStoreTopicsOtherStatusesAreDropped() throws Exception {
        stateIn.pipeInput("live:1:42", STATE);
        // The status prematch matches neither branch, so this record must not reach the state
        // store topic.
        stateIn.pipeInput("prematch:1:42", STATE);
        scoreIn.pipeInput("live:1:42", SCORE);
        oddsIn.pipeInput("live:1:42:pkg.Win#v1.team(HOME)", 1.85);

        List<KeyValue<String, String>> states = stateStore.readKeyValuesToList();
        assertThat(states).extracting(kv -> kv.key).containsExactly("live:1:42");
        // The state goes through JsonSerde, which may rewrite field order or spacing, so it is
        // compared as parsed JSON.
        assertThat(objectMapper.readTree(states.get(0).value)).isEqualTo(objectMapper.readTree(STATE));
        assertThat(scoreStore.readKeyValuesToList()).containsExactly(KeyValue.pair("live:1:42", SCORE));
        assertThat(oddsStore.readKeyValuesToList())
                .containsExactly(KeyValue.pair("live:1:42:pkg.Win#v1.team(HOME)", 1.85));
    }

    @Test
    void finishedStateTombstonesThatEventsLiveStateScoreAndOdds() {
        stateIn.pipeInput("live:1:42", STATE);
        scoreIn.pipeInput("live:1:42", SCORE);
        oddsIn.pipeInput("live:1:42:pkg.Win#v1.team(HOME)", 1.85);
        oddsIn.pipeInput("live:1:42:pkg.Total#v1.over(2.5)", 2.1);
        // This key has the same sport but a different event, so its odds must survive, which shows
        // the range stops at event 42's keys.
        oddsIn.pipeInput("live:1:43:pkg.Win#v1.team(HOME)", 3.0);
        // Draining the output topics here keeps the setup records out of the assertions that
        // follow.
        stateStore.readKeyValuesToList();
        scoreStore.readKeyValuesToList();
        oddsStore.readKeyValuesToList();

        stateIn.pipeInput("finished:1:42", STATE);

        assertThat(stateStore.readKeyValuesToList()).containsExactly(KeyValue.pair("live:1:42", null));
        assertThat(scoreStore.readKeyValuesToList()).containsExactly(KeyValue.pair("live:1:42", null));
        // The tombstones come out in the store's key order, which differs from the order of input
        // here, so order is not checked.
        assertThat(oddsStore.readKeyValuesToList()).containsExactlyInAnyOrder(
                KeyValue.pair("live:1:42:pkg.Win#v1.team(HOME)", null),
                KeyValue.pair("live:1:42:pkg.Total#v1.over(2.5)", null));
        // Reading the global store after the tombstones shows they were applied to the table and
        // were not only written to the topic.
        assertThat(outcomes("43")).containsExactly("pkg.Win#v1.team(HOME)");
        assertThat(outcomes("42")).isEmpty();
    }

    private List<String> outcomes(String eventId) {
        List<String> outcomes = new ArrayList<>();
        KafkaStoreUtils.getOutcomeOdds(provider, "live", "1", eventId)
                .forEachRemaining(kv -> outcomes.add(kv.key.getOutcome()));
        return outcomes;
    }

    /**
     * The store topic is the topic name plus "-store" and the global store takes the topic's own
     * name, which matches the names the test opens.
     */
    private static KafkaProperties.TopicProperties binding(String topic) {
        KafkaProperties.TopicProperties binding = new KafkaProperties.TopicProperties();
        binding.setTopic(topic);
        binding.setStoreTopic(topic + "-store");
        binding.setGlobalStore(topic);
        return binding;
    }
}
