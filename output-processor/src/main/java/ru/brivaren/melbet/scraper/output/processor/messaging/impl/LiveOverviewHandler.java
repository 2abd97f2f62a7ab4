/*
 * Turns scraped live-overview pages arriving on a Kafka stream into monitoring tasks for the
 * individual events listed on them. Each record's HTML is parsed into a map of events keyed by
 * event id, with start and end metric headers recorded around the parse and parse failures sent to
 * an error-stream consumer. A page that yields no events causes its originating task to be
 * deleted. Otherwise each event passes through a one-minute windowed dedup store and is saved as a
 * task of the generated task type. buildStore must register the store on the same StreamsBuilder
 * before accept wires the stream, since the transformer refers to the store by name.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.state.StoreBuilder;
import org.apache.kafka.streams.state.Stores;
import org.apache.kafka.streams.state.WindowStore;
import org.springframework.kafka.support.KafkaStreamBrancher;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerde;

import redis.clients.jedis.exceptions.JedisException;

import ru.brivaren.melbet.metrics.worker.WorkerMetrics;
import ru.brivaren.melbet.overview.pageobjects.Domain;
import ru.brivaren.melbet.overview.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.common.domain.Task;
import ru.brivaren.melbet.scraper.common.domain.TaskType;
import ru.brivaren.melbet.scraper.common.service.MonitoringTaskService;
import ru.brivaren.melbet.scraper.output.processor.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.output.processor.domain.ParsingTarget;
import ru.brivaren.melbet.scraper.output.processor.domain.SportEventMap;
import ru.brivaren.melbet.scraper.output.processor.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.output.processor.messaging.Constants;
import ru.brivaren.melbet.scraper.output.processor.service.ParsingService;
import ru.brivaren.melbet.scraper.output.processor.util.DeduplicationTransformer;
import ru.brivaren.melbet.scraper.output.processor.util.KafkaStreamErrorHandling;
import ru.brivaren.melbet.scraper.output.processor.util.MetricHeaderTransformer;
import ru.brivaren.melbet.scraper.output.processor.util.ScraperOutputErrorStreamConsumerFactory;

@Slf4j
@AllArgsConstructor
public class LiveOverviewHandler implements BiConsumer<KStream<String, ScraperOutputDto>, TaskType> {

    /**
     * Serves as the store's retention period, as its window size, and as the dedup interval handed
     * to the transformer in milliseconds (60000).
     */
    public static final Duration OVERVIEW_WINDOW_DURATION = Duration.ofMinutes(1);
    /**
     * The same name is used both to register the store and to connect it to transformValues, so
     * the two must stay equal or the topology cannot find the store.
     */
    public static final String OVERVIEW_STORE_NAME = "overview-dedup-store";


    private final ObjectMapper objectMapper;
    private final ParsingProperties parsingProperties;
    private final ParsingService parsingService;
    private final MonitoringTaskService monitoringTaskService;
    private final ScraperOutputErrorStreamConsumerFactory
            scraperOutputErrorStreamConsumerFactory;
    private final WorkerMetrics metrics;

    /**
     * Builds a persistent window store whose retention and window size are both one minute, with
     * duplicates not retained (the false flag). Keys are strings, which downstream are event ids,
     * and values are longs.
     */
    public static void buildStore(StreamsBuilder streamsBuilder) {
        StoreBuilder<WindowStore<String, Long>> dedupStoreBuilder = Stores.windowStoreBuilder(
                Stores.persistentWindowStore(OVERVIEW_STORE_NAME,
                        OVERVIEW_WINDOW_DURATION,
                        OVERVIEW_WINDOW_DURATION,
                        false),
                Serdes.String(),
                Serdes.Long());

        streamsBuilder.addStateStore(dedupStoreBuilder);
    }

    @Override
    public void accept(KStream<String, ScraperOutputDto> stream, TaskType taskType) {
        JsonSerde<SportEventMap> sportEventMapSerde = new JsonSerde<>(SportEventMap.class, objectMapper);
        sportEventMapSerde.configure(Collections.singletonMap(JsonDeserializer.TRUSTED_PACKAGES,
                "ru.brivaren.melbet.scraper.output.processor.domain.pageobjects"), false);

        stream = MetricHeaderTransformer.transformStartHeaders(stream, metrics,
                Constants.Puppet.TASK_LIVE_OVERVIEW);
        // For each record, the domain is resolved from the page URL and the page content is parsed
        // into a SportEventMap. The error consumer is created once per accept call and receives
        // records whose mapping fails.
        KStream<String, SportEventMap> overviewStream = KafkaStreamErrorHandling.mapValues(stream, (k, v) -> {
            Domain domain = parsingProperties.getDomainByUrl(v.getUrl());
            return parsingService.parseOverview(ParsingTarget.builder()
                    .domain(domain)
                    .sportId(v.getSportId())
                    .url(v.getUrl())
                    .redirectedUrl(v.getRedirectedUrl())
                    .html(v.getContent())
                    .build()
            );
        }, scraperOutputErrorStreamConsumerFactory.create());
        overviewStream = MetricHeaderTransformer.transformEndHeaders(overviewStream, metrics,
                Constants.Sop.LiveOverview.WORKER_TYPE,
                Constants.Sop.LiveOverview.TASK_PARSING);

        // Branches are tested in order, so a record with an empty map goes only to
        // processNoEvents, and every other record goes to saveTasks.
        new KafkaStreamBrancher<String, SportEventMap>()
                .branch((k, v) -> v.isEmpty(), this::processNoEvents)
                .defaultBranch(s -> saveTasks(s, taskType))
                .onTopOf(overviewStream);
    }

    /**
     * The record key is the task id of the scraped page. A JedisException is logged and swallowed
     * so the stream keeps running, and any other exception is not caught here.
     */
    private void processNoEvents(KStream<String, SportEventMap> overviewKafkaStream) {
        overviewKafkaStream.foreach((taskId, empty) -> {
            try {
                log.debug("deleteTask overview: {}", taskId);
                monitoringTaskService.deleteTask(taskId);
            } catch (JedisException e) {
                log.warn("Cannot connect to Redis: {}", e.getMessage());
            }
        });
    }

    /**
     * flatMap re-keys the stream from task id to event id. For example, a page with events "a" and
     * "b" becomes two records keyed "a" and "b". Because of this, the key extractor (k, v) -> k
     * makes the event id the dedup key. Values the transformer returns as null are dropped before
     * saving.
     */
    private void saveTasks(KStream<String, SportEventMap> overviewKafkaStream, TaskType taskType) {
        overviewKafkaStream
                .flatMap((taskId, eventsMap) -> eventsMap.entrySet()
                        .stream()
                        .map(e -> KeyValue.pair(e.getKey(), e.getValue()))
                        .collect(Collectors.toList())
                )
                .transformValues(() -> new DeduplicationTransformer<>(
                                OVERVIEW_WINDOW_DURATION.toMillis(), (k, v) -> k, OVERVIEW_STORE_NAME),
                        OVERVIEW_STORE_NAME
                )
                .filter((k, v) -> v != null)
                .foreach((k, v) -> saveSportEventTask(v, taskType));
    }

    /**
     * The new task takes the event's id, URL and sport id, and is marked active. Its type is the
     * generated type of the incoming type, and its locator is looked up on the event URL's domain
     * for that generated type. A Redis failure is only logged, so the task is not saved and
     * processing continues.
     */
    private void saveSportEventTask(final ParsedEvent sportEvent,
                                    final TaskType taskType) {
        TaskType newTaskType = taskType.getGeneratedType();
        Domain domain = parsingProperties.getDomainByUrl(sportEvent.getUrl());
        Task task = new Task();
        task.setId(sportEvent.getId());
        task.setUrl(sportEvent.getUrl());
        task.setSportId(sportEvent.getSportId());
        task.setLocator(domain.getLocatorByTaskType(newTaskType));
        task.setTaskType(newTaskType);
        task.setIsActive(true);

        try {
            log.debug("saveTask detail: {}", task.getId());
            monitoringTaskService.saveTask(task);
        } catch (JedisException e) {
            log.warn("Cannot connect to Redis: {}", e.getMessage());
        }
    }

}
