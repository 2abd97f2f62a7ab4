/*
 * Builds the Kafka Streams topology that turns scraped page output into scraping tasks. Input
 * records without content are dropped, then split by task type: pre-match and live overviews go
 * through overviewHandler, live details to LiveDetailsHandler. Each overview page is parsed into
 * an event map and compared with the map stored for the same page id; vanished events are released
 * through processOutDatedSportEvent and current ones dispatched through processSportEvent, which
 * stores a task and delegates it once, or to a live monitoring scraper for dynamic scraping.
 */
package ru.brivaren.melbet.scraper.manager.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Serialized;
import org.apache.kafka.streams.processor.WallclockTimestampExtractor;
import org.apache.kafka.streams.state.KeyValueStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafkaStreams;
import org.springframework.kafka.config.KafkaStreamsConfiguration;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.util.StringUtils;

import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperKafkaProperties;
import ru.brivaren.melbet.scraper.manager.configuration.app.ScraperTaskProperties;
import ru.brivaren.melbet.scraper.manager.configuration.parser.ParsingProperties;
import ru.brivaren.melbet.scraper.manager.domain.Scraper;
import ru.brivaren.melbet.scraper.manager.domain.ScraperType;
import ru.brivaren.melbet.scraper.manager.domain.SportEventMap;
import ru.brivaren.melbet.scraper.manager.domain.TaskType;
import ru.brivaren.melbet.scraper.manager.domain.pageobjects.ParsedEvent;
import ru.brivaren.melbet.scraper.manager.dto.ScraperOutputDto;
import ru.brivaren.melbet.scraper.manager.messaging.impl.LiveDetailsHandler;
import ru.brivaren.melbet.scraper.manager.service.ParsingService;
import ru.brivaren.melbet.scraper.manager.service.ScraperService;
import ru.brivaren.melbet.scraper.manager.service.TaskService;
import ru.brivaren.melbet.scraper.manager.util.KafkaStreamsBrancher;

/**
 * The configuration is skipped whenever the test profile is active.
 */
@Profile("!test")
@EnableKafkaStreams
@Configuration
public class TopologyConfiguration {

    private final ObjectMapper objectMapper;
    private final ScraperKafkaProperties scraperKafkaProperties;
    private final TaskService taskService;
    private final ScraperService scraperService;
    private final ApplicationContext applicationContext;
    private final ParsingProperties parsingProperties;

    /**
     * Named so that EnableKafkaStreams picks it up as the default streams configuration.
     */
    @Bean(name = "defaultKafkaStreamsConfig")
    KafkaStreamsConfiguration getStreamsConfig() {
        Map<String, Object> props = new HashMap<>();
        ScraperKafkaProperties.Props configProps = scraperKafkaProperties.getProps();
        props.put(StreamsConfig.CLIENT_ID_CONFIG, configProps.getClientId());
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, configProps.getApplicationId());
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, configProps.getBootstrapServers());
        // Internal repartition and changelog topics are created with a single replica.
        props.put(StreamsConfig.REPLICATION_FACTOR_CONFIG, 1);
        // Records are stamped with processing wall-clock time, not the timestamp stored in the
        // record.
        props.put(StreamsConfig.DEFAULT_TIMESTAMP_EXTRACTOR_CLASS_CONFIG, WallclockTimestampExtractor.class);

        return new KafkaStreamsConfiguration(props);
    }

    @Bean
    public Topology buildTopology(@Autowired StreamsBuilder streamsBuilder) {

        // Keys are read as strings and values as JSON into ScraperOutputDto through the shared
        // ObjectMapper.
        KStream<String, ScraperOutputDto> dtoStream = streamsBuilder
                .stream(
                        scraperKafkaProperties.getInputTopic(),
                        Consumed.with(Serdes.String(), new JsonSerde<>(ScraperOutputDto.class, objectMapper))
                );

        // Records with null, empty or blank content are dropped before branching; the two overview
        // branches differ only in the task type passed on, which selects the scraper type and the
        // state store.
        new KafkaStreamsBrancher<String, ScraperOutputDto>()
                .addBranch(
                        (String key, ScraperOutputDto output) -> output.getTaskType() == TaskType.PRE_OVERVIEW,
                        ks -> overviewHandler(ks, TaskType.PRE_OVERVIEW)
                )
                .addBranch(
                        (String key, ScraperOutputDto output) -> output.getTaskType() == TaskType.LIVE_OVERVIEW,
                        ks -> overviewHandler(ks, TaskType.LIVE_OVERVIEW)
                )
                .addBranch(
                        (String key, ScraperOutputDto output) -> output.getTaskType() == TaskType.LIVE_DETAIL,
                        liveDetailsHandler(streamsBuilder)
                )
                .onTopOf(
                        dtoStream
                                .filter(
                                        (String key, ScraperOutputDto value) -> StringUtils.hasText(value.getContent())
                                )
                );

        return streamsBuilder.build();
    }

    private void overviewHandler(KStream<String, ScraperOutputDto> stream, TaskType taskType) {
        // Used for the repartition on the new key, with the package its JSON payload classes may
        // be deserialized from marked as trusted.
        JsonSerde<SportEventMap> sportEventMapSerde = new JsonSerde<>(SportEventMap.class, objectMapper);
        sportEventMapSerde.configure(
                Collections.singletonMap(JsonDeserializer.TRUSTED_PACKAGES, "ru.brivaren.melbet.scraper.manager.domain.pageobjects"),
                false);
        // The store name comes from the properties keyed by task type, so each overview type keeps
        // its own store.
        stream
                .map(
                        (String key, ScraperOutputDto value) -> {
                            // The parsing service bean is looked up on every record by the name
                            // the parsing properties give for the page URL.
                            ParsingService parsingService = (ParsingService) applicationContext
                                    .getBean(parsingProperties.getParsingServiceByUrl(value.getUrl()));
                            SportEventMap sportEventMap = parsingService.parseOverview(value.getContent());
                            // Re-keying by the output's id makes the aggregate hold one event map
                            // per overview page, and makes Kafka Streams repartition before
                            // grouping.
                            return KeyValue.pair(value.getId(), sportEventMap);
                        }
                )
                .groupByKey(Serialized.with(Serdes.String(), sportEventMapSerde))
                .aggregate(
                        SportEventMap::new,
                        // Releases events missing from the new overview, then dispatches tasks for the current ones
                        (String key, SportEventMap value, SportEventMap aggregate) -> {

                            // Ids are collected into a separate set first, because removing them
                            // from the aggregate while streaming its key set would throw
                            // ConcurrentModificationException.
                            Set<String> outDatedSportEventIds = aggregate.keySet()
                                    .stream()
                                    .filter(k -> !value.containsKey(k))
                                    .collect(Collectors.toSet());

                            // Outdated events are released before current ones are dispatched:
                            // stored A and B with a new page of B and C releases and removes A,
                            // sends B as a duplicate if unchanged, C as new, and leaves B and C
                            // stored.
                            outDatedSportEventIds.forEach(
                                    taskId -> {
                                        processOutDatedSportEvent(taskId, taskType.getScraperType());
                                        aggregate.remove(taskId);
                                    }
                            );

                            value.entrySet().forEach(e -> {
                                // Equality with the stored copy under the same id decides
                                // duplication; an unseen id compares against null and never counts
                                // as a duplicate.
                                boolean isDuplicate = e.getValue().equals(aggregate.get(e.getKey()));
                                processSportEvent(e.getValue(), taskType, isDuplicate);
                            });

                            // Merging only after the loop keeps the previous copies visible to the
                            // duplicate check.
                            aggregate.putAll(value);
                            return aggregate;
                        },
                        Materialized
                                .<String, SportEventMap, KeyValueStore<Bytes, byte[]>>as(scraperKafkaProperties.getStores().get(taskType))
                                .withKeySerde(Serdes.String())
                                .withValueSerde(new JsonSerde<>(SportEventMap.class, objectMapper))
                );
    }


    /**
     * Also registered as a bean; buildTopology calls this method for the consumer of the live
     * detail branch.
     */
    @Bean
    public LiveDetailsHandler liveDetailsHandler(StreamsBuilder streamsBuilder) {
        return new LiveDetailsHandler(applicationContext, parsingProperties, streamsBuilder);
    }


    private void processSportEvent(ParsedEvent sportEvent, TaskType taskType, boolean isDuplicate) {
        // Unchanged pre-match events are skipped, while live events are sent again even when
        // unchanged.
        if (isDuplicate && TaskType.PRE_OVERVIEW.equals(taskType)) {
            return;
        }

        // The overview's task type decides whether the event is scraped once (STATIC) or monitored
        // (DYNAMIC), and its generated type becomes the new task's type.
        ScraperType scraperType = taskType.getScraperType();
        ScraperTaskProperties.Task task = new ScraperTaskProperties.Task();
        task.setId(sportEvent.getId());
        task.setUrl(sportEvent.getUrl());
        task.setLocator("#container_EVENTS");
        task.setTaskType(taskType.getGeneratedType());

        if (ScraperType.DYNAMIC.equals(scraperType)) {
            // Static tasks leave isActive unset.
            task.setIsActive(true);
        }

        // The task is stored before either kind of delegation.
        taskService.updateTask(task);

        if (ScraperType.STATIC.equals(scraperType)) {
            taskService.delegateSingleTask(task);
        } else {
            Map<Scraper, Set<String>> scraperToCurrentTaskIds = taskService
                    .getCurrentMonitoringTaskIds(scraperService.getAliveMonitoringScrapers());

            // A task already held by any live monitoring scraper is not handed out again, so a
            // live event seen on each overview keeps one owner.
            boolean taskIsAlreadySet = scraperToCurrentTaskIds.values().stream()
                    .flatMap(Collection::stream)
                    .anyMatch(task.getId()::equals);

            if (!taskIsAlreadySet) {
                // findAny takes an arbitrary live scraper with no regard to how many tasks it
                // holds; with no live scrapers the task is stored but not delegated.
                scraperToCurrentTaskIds
                        .keySet()
                        .stream()
                        .findAny().map(Scraper::getId)
                        .ifPresent(
                                scraperId -> taskService.delegateMonitoringTask(task, scraperId)
                        );
            }
        }
    }

    private void processOutDatedSportEvent(String taskId, ScraperType scraperType) {
        // Static tasks go to rejectSingleTask; dynamic ones are freed from the set
        // getMonitoringScrapers returns, not only the live ones; other scraper types are ignored.
        if (ScraperType.STATIC.equals(scraperType)) {
            taskService.rejectSingleTask(taskId);
        } else if (ScraperType.DYNAMIC.equals(scraperType)) {
            Set<Scraper> scrapers = scraperService.getMonitoringScrapers();
            taskService.freeScrapersFromMonitoringTask(scrapers, taskId);
        }
    }

    @Bean
    Topology getTopology(@Autowired StreamsBuilder builder) {
        return null;
    }

    /**
     * Spring injects every dependency through this single constructor.
     */
    public TopologyConfiguration(ObjectMapper objectMapper, ScraperKafkaProperties scraperKafkaProperties, TaskService taskService, ScraperService scraperService, ApplicationContext applicationContext, ParsingProperties parsingProperties) {
        this.objectMapper = objectMapper;
        this.scraperKafkaProperties = scraperKafkaProperties;
        this.taskService = taskService;
        this.scraperService = scraperService;
        this.applicationContext = applicationContext;
        this.parsingProperties = parsingProperties;
    }
}
