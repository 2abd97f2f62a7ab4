/*
 * Drives the topology from TopologyConfiguration through a test driver, feeding JSON task records
 * into the configured input topic and checking what reaches Redis, the meter registry, the odds
 * output topic and the failed-input topic. setUp binds the scraper.kafka and parsing sections of
 * application.yml and builds the parsers, services and four handlers by hand without a Spring
 * context. It then wraps them in a ScraperListenerImpl over the same StreamsBuilder the details
 * handler receives. The Redis keys the tests read are removed before and after each test, so
 * results do not depend on what an earlier run left there.
 */
package ru.brivaren.melbet.scraper.output.processor.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.TestOutputTopic;
import org.apache.kafka.streams.test.TestRecord;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.bind.PropertySourcesPlaceholdersResolver;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.test.util.ReflectionTestUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import ru.brivaren.melbet.metrics.worker.WorkerMetrics;
import ru.brivaren.melbet.scraper.common.service.impl.MonitoringTaskServiceImpl;
import ru.brivaren.melbet.scraper.common.service.impl.StaticTaskServiceImpl;
import ru.brivaren.melbet.scraper.output.processor.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParserConfiguration;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParserFactory;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.messaging.impl.ScraperListenerImpl;
import ru.brivaren.melbet.scraper.output.processor.service.impl.ParsingServiceImpl;
import ru.brivaren.melbet.scraper.output.processor.util.ScraperOutputErrorStreamConsumerFactory;
import ru.brivaren.melbet.test.kafka.TopologyTestDriverEx;

/**
 * The topology as TopologyConfiguration joins it, with the shipped settings and Redis at localhost:6379.
 */
@ExtendWith(OutputCaptureExtension.class)
class ProcessorTopologyTest {

    private static final String MARATHON = "https://www.marathonbet.ru";
    /**
     * Event ids are site paths; the tests expect task hashes under "task:" plus the id and the ids
     * themselves in the monitoring set.
     */
    private static final String EVENT_1 = "/su/live/90091";
    private static final String EVENT_2 = "/su/live/90092";
    /**
     * Category paths the categories page fixture is expected to yield; they are also used as ids
     * in the oneoff set.
     */
    private static final List<String> CATEGORIES = List.of("/line/Football/88637-England/", "/line/Football/118593-Spain/");

    /**
     * Built the way Spring Boot builds its mappers rather than with plain ObjectMapper defaults.
     */
    private final ObjectMapper objectMapper = Jackson2ObjectMapperBuilder.json().build();
    /**
     * The same pool serves the task services and the assertions, so the assertions read exactly
     * what the handlers wrote.
     */
    private final JedisPool jedisPool = new JedisPool("localhost", 6379);
    /**
     * Injected into WorkerMetrics in setUp so that the tests can look up the worker meters
     * afterwards.
     */
    private final SimpleMeterRegistry meterRegistry = new SimpleMeterRegistry();
    private ScraperKafkaProperties kafka;
    private TopologyTestDriverEx driver;
    private TestInputTopic<String, String> input;
    /**
     * Each test gets its own state directory, so store contents, such as previously emitted odds,
     * do not carry over between tests.
     */
    @TempDir
    Path stateDir;

    @BeforeEach
    void setUp() throws Exception {
        List<PropertySource<?>> sources = new YamlPropertySourceLoader()
                .load("application.yml", new ClassPathResource("application.yml"));
        // Placeholders inside application.yml are resolved against the same sources, as they would
        // be in the running application.
        Binder binder = new Binder(ConfigurationPropertySources.from(sources), new PropertySourcesPlaceholdersResolver(sources));
        kafka = binder.bind("scraper.kafka", ScraperKafkaProperties.class).get();
        ParsingProperties parsing = binder.bind("parsing", ParsingProperties.class).get();
        parsing.init();

        ParserConfiguration parsers = new ParserConfiguration();
        ParsingServiceImpl parsingService = new ParsingServiceImpl(new ParserFactory(
                parsers.overviewParserFunction(), parsers.detailsParserFunction(), parsers.categoriesParserFunction()));
        WorkerMetrics metrics = new WorkerMetrics();
        // Set by reflection, since no container wires this field here.
        ReflectionTestUtils.setField(metrics, "meterRegistry", meterRegistry);

        TopologyConfiguration configuration = new TopologyConfiguration(objectMapper, kafka, parsing);
        StreamsBuilder builder = new StreamsBuilder();
        // liveDetailsHandler receives the same builder that buildTopology is given, so anything it
        // registers there is part of the tested topology.
        ScraperListenerImpl listener = new ScraperListenerImpl(builder,
                configuration.liveOverviewHandler(parsingService, new MonitoringTaskServiceImpl(jedisPool, objectMapper),
                        new ScraperOutputErrorStreamConsumerFactory(kafka, objectMapper), metrics),
                configuration.prematchOverviewHandler(),
                configuration.liveDetailsHandler(builder, parsingService),
                configuration.categoriesHandler(parsingService, new StaticTaskServiceImpl(jedisPool, objectMapper)));
        Properties streamsConfig = configuration.getStreamsConfig().asProperties();
        streamsConfig.put(StreamsConfig.STATE_DIR_CONFIG, stateDir.toString());
        driver = new TopologyTestDriverEx(configuration.buildTopology(builder, listener), streamsConfig);
        // The topic name comes from the bound configuration, so the test follows application.yml.
        input = driver.createInputTopic(kafka.getBindings().getInputTopic(), new StringSerializer(), new StringSerializer());
        // Also cleaned before the test, which clears keys left by a run that stopped before
        // tearDown.
        cleanRedis();
    }

    @AfterEach
    void tearDown() {
        driver.close();
        // Must run before the pool is closed, because cleanRedis borrows a connection from it.
        cleanRedis();
        jedisPool.close();
    }

    @Test
    void liveOverviewSavesMonitoringTasksOnceAndEmptyOverviewDeletesTheKeyTask() throws Exception {
        // The overview fixture is expected to list both EVENT_1 and EVENT_2.
        String overview = record("LIVE_OVERVIEW", MARATHON + "/su/live/26418", "football", page("marathon-live-overview"));
        RecordHeaders puppet = new RecordHeaders();
        puppet.add("puppet.id", "scraper-1".getBytes(StandardCharsets.UTF_8));
        // Start three seconds and end one second before now, so the worker timestamps are ordered
        // and in the past; the meters are expected tagged with the puppet.id value.
        puppet.add("puppet.start", OffsetDateTime.now().minusSeconds(3).toString().getBytes(StandardCharsets.UTF_8));
        puppet.add("puppet.end", OffsetDateTime.now().minusSeconds(1).toString().getBytes(StandardCharsets.UTF_8));
        input.pipeInput(new TestRecord<>("marathon-live-football", overview, puppet));

        try (Jedis jedis = jedisPool.getResource()) {
            assertThat(jedis.hgetAll("task:" + EVENT_1)).containsExactlyInAnyOrderEntriesOf(Map.of(
                    "url", MARATHON + EVENT_1, "locator", "#container_EVENTS", "isActive", "true",
                    "taskType", "LIVE_DETAIL", "sportId", "football"));
            assertThat(jedis.smembers("monitoring")).contains(EVENT_1, EVENT_2);
            assertThat(meterRegistry.find("worker.processing.time").tag("worker.id", "scraper-1").summary()).isNotNull();
            assertThat(meterRegistry.find("worker.delivery.time").tag("worker.id", "scraper-1").summary()).isNotNull();

            // The hash is deleted so that any re-creation would show; the replay carries no worker
            // headers.
            jedis.del("task:" + EVENT_1);
            input.pipeInput("marathon-live-football", overview);
            assertThat(jedis.exists("task:" + EVENT_1)).as("same overview within a minute").isFalse();

            // An empty page for EVENT_2's own url is expected to remove both its task hash and its
            // monitoring entry.
            input.pipeInput(EVENT_2, record("LIVE_OVERVIEW", MARATHON + EVENT_2, "football", "<html></html>"));
            assertThat(jedis.exists("task:" + EVENT_2)).isFalse();
            assertThat(jedis.sismember("monitoring", EVENT_2)).isFalse();
        }
    }

    @Test
    void liveDetailEmitsOddsByOutcomeStringThenOnlyChanges() throws Exception {
        TestOutputTopic<String, String> odds = driver.createOutputTopic(kafka.getOutputTopic().getName(),
                new StringDeserializer(), new StringDeserializer());
        String page = page("marathon-football-event");

        input.pipeInput(EVENT_1, record("LIVE_DETAIL", MARATHON + EVENT_1, "football", page));
        // Keys are outcome strings, so only the values are checked on the first emission.
        Map<String, Double> first = objectMapper.readValue(odds.readValue(), Map.class);
        assertThat(first).hasSize(3).containsValue(1.5).containsValue(3.9).containsValue(6.1);

        input.pipeInput(EVENT_1, record("LIVE_DETAIL", MARATHON + EVENT_1, "football", page));
        assertThat(odds.isEmpty()).as("same page again").isTrue();

        // Changing one price from 3.9 to 4.1 is expected to emit a single entry, keyed by an
        // outcome that already appeared in the first emission.
        input.pipeInput(EVENT_1, record("LIVE_DETAIL", MARATHON + EVENT_1, "football", page.replace(">3.9<", ">4.1<")));
        Map<String, Double> changed = objectMapper.readValue(odds.readValue(), Map.class);
        assertThat(changed).hasSize(1).containsValue(4.1);
        assertThat(first).containsKey(changed.keySet().iterator().next());
    }

    @Test
    void categoriesDelegateOneSingleOverviewTaskPerCategory() throws Exception {
        // A null sport id leaves sportId out of the JSON, and the expected task hash has no
        // sportId field either.
        input.pipeInput("xbet-pre-categories", record("PRE_CATEGORIES", "https://1xbet.com/line/", null, page("xbet-categories")));

        try (Jedis jedis = jedisPool.getResource()) {
            // containsAll, because the page may yield more categories than the two checked.
            assertThat(jedis.smembers("oneoff")).containsAll(CATEGORIES);
            assertThat(jedis.hgetAll("task:" + CATEGORIES.get(0))).containsExactlyInAnyOrderEntriesOf(Map.of(
                    "url", "https://1xbet.com" + CATEGORIES.get(0), "locator", "#games_content", "taskType", "PRE_OVERVIEW"));
        }
    }

    @Test
    void unknownDomainGoesToFailedTopicWhileBlankAndPrematchOutputsAreDropped(CapturedOutput log) throws Exception {
        TestOutputTopic<String, String> failed = driver.createOutputTopic(kafka.getBindings().getFailedInputTopic(),
                new StringDeserializer(), new StringDeserializer());
        try (Jedis jedis = jedisPool.getResource()) {
            // Seeded so the later check can show that blank content did not remove the event from
            // monitoring.
            jedis.sadd("monitoring", EVENT_2);

            input.pipeInput("unknown", record("LIVE_OVERVIEW", "https://unknown.example/live", "football", "<html></html>"));
            // The failed record is expected to keep the original key and JSON, with the error
            // message and stack trace added as headers.
            TestRecord<String, String> record = failed.readRecord();
            assertThat(record.key()).isEqualTo("unknown");
            assertThat(objectMapper.readTree(record.value()).get("url").asText()).isEqualTo("https://unknown.example/live");
            assertThat(new String(record.headers().lastHeader("error").value()))
                    .contains("Domain config not found for url https://unknown.example/live");
            assertThat(record.headers().lastHeader("stacktrace")).isNotNull();

            // A single space counts as blank and is dropped, whereas the earlier "<html></html>"
            // page was processed; the PRE_OVERVIEW record only produces the log line checked
            // below.
            input.pipeInput(EVENT_2, record("LIVE_OVERVIEW", MARATHON + EVENT_2, "football", " "));
            input.pipeInput(EVENT_2, record("PRE_OVERVIEW", MARATHON + EVENT_2, "football", "<html></html>"));
            assertThat(jedis.sismember("monitoring", EVENT_2)).as("blank content dropped, still running").isTrue();
            assertThat(failed.isEmpty()).isTrue();
            assertThat(log).contains("Prematch overview is not implemented.");
        }
    }

    private String record(String taskType, String url, String sportId, String content) throws Exception {
        // Copied into a HashMap because Map.of is immutable and rejects null values, while sportId
        // is added only when present.
        Map<String, String> dto = new java.util.HashMap<>(Map.of("taskType", taskType, "url", url, "content", content));
        if (sportId != null) {
            dto.put("sportId", sportId);
        }
        return objectMapper.writeValueAsString(dto);
    }

    private static String page(String name) throws Exception {
        // Fixtures are read from pages/<name>.html on the test classpath as UTF-8.
        return new String(new ClassPathResource("pages/" + name + ".html").getInputStream().readAllBytes(),
                StandardCharsets.UTF_8);
    }

    /**
     * Removes only the keys and set members these tests write, leaving other Redis data untouched.
     */
    private void cleanRedis() {
        try (Jedis jedis = jedisPool.getResource()) {
            for (String id : List.of(EVENT_1, EVENT_2)) {
                jedis.del("task:" + id);
                jedis.srem("monitoring", id);
            }
            for (String id : CATEGORIES) {
                jedis.del("task:" + id);
                jedis.srem("oneoff", id);
            }
        }
    }
}
